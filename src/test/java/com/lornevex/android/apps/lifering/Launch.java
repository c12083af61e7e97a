package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The README's start command: does the host's part under Robolectric. Points the settings at
 * -Dserver=host:port when given and runs the services the app starts, then starts the launcher
 * intent, or -Dactivity=ClassName with -Dextras="key=text;key:int=1;key:bool=true", clicks the
 * views named in -Dclick=id1,id2, keeps running for -Dwait=seconds, prints the texts the screen
 * and the status bar show and saves the screen to target/screen.png.
 * Left out of the test run (see the pom); run it with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        LifeRingApplication app = LifeRingApplication.getInstance();
        String server = System.getProperty("server", "");
        if (!server.isEmpty()) {
            app.getSharedPreferences("client_settings", 0).edit()
                    .putString("server.host", server.substring(0, server.lastIndexOf(':')))
                    .putInt("server.port", Integer.parseInt(server.substring(server.lastIndexOf(':') + 1))).commit();
            app.getClientSettings().reload();
        }
        for (Intent service; (service = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceType = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
            Robolectric.buildService(serviceType, service).create().startCommand(0, 1);
        }
        if (!server.isEmpty()) run(5, () -> app.getConnectionState() == 0);
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            String className = name.contains(".") ? name : app.getPackageName() + "." + name;
            intent = new Intent(app, Class.forName(className));
        }
        for (String extra : System.getProperty("extras", "").split(";")) {
            if (extra.isEmpty()) continue;
            String key = extra.substring(0, extra.indexOf('='));
            String value = extra.substring(extra.indexOf('=') + 1);
            if (key.endsWith(":int")) intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
            else if (key.endsWith(":bool")) intent.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Background tasks run at once, so a click's whole job is done before the next.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        for (String click : System.getProperty("click", "").split(",")) {
            if (click.isEmpty()) continue;
            // An id name (android:name for the framework's, as a dialog's button1), else the text
            // of a row in the open dialog's list.
            int id = activity.getResources().getIdentifier(click, "id", app.getPackageName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            View view = id == 0 ? null : activity.findViewById(id);
            if (view == null && dialog != null && dialog.isShowing()) view = id == 0 ? find(dialog.getWindow().getDecorView(), click) : dialog.findViewById(id);
            MenuItem item = view == null ? popupItem(click) : null;
            if (item != null) {
                System.out.println("pick " + click + ": " + Shadows.shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item));
            } else if (id == 0 && view != null && view.getParent() instanceof ListView) {
                ListView list = (ListView) view.getParent();
                System.out.println("pick " + click + ": " + list.performItemClick(view, list.getPositionForView(view), 0));
            } else {
                System.out.println("click " + click + ": " + view.performClick());
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        run(Integer.parseInt(System.getProperty("wait", "0")), () -> false);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        print(root);
        ShadowActivity shadow = Shadows.shadowOf(activity);
        if (activity.isFinishing()) System.out.println("== finished with result " + shadow.getResultCode()
                + (shadow.getResultIntent() != null ? " " + shadow.getResultIntent().getExtras() : ""));
        for (Notification n : Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("== status bar: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog shows:");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        Intent next = shadow.peekNextStartedActivity();
        if (next != null) System.out.println("== started " + next + " " + next.getExtras());
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            // The open dialog, drawn centred over the screen.
            View top = dialog.getWindow().getDecorView();
            boolean full = dialog.getWindow().getAttributes().width == ViewGroup.LayoutParams.MATCH_PARENT;
            int mode = full ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
            top.measure(View.MeasureSpec.makeMeasureSpec(480, mode), View.MeasureSpec.makeMeasureSpec(800, mode));
            top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
            canvas.translate((480 - top.getWidth()) / 2f, (800 - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/screen.png");
    }

    /** Runs the main looper for up to seconds, until done; prints each new status bar text. */
    private static void run(int seconds, BooleanSupplier done) throws InterruptedException {
        NotificationManager nm = (NotificationManager) LifeRingApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        String shown = "";
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
                String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (!text.equals(shown)) System.out.println("== status bar now: " + (shown = text));
            }
            Thread.sleep(100);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The item of that title in the open popup menu, or null. */
    private static MenuItem popupItem(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; popup != null && Shadows.shadowOf(popup).isShowing() && i < popup.getMenu().size(); i++) {
            if (title.contentEquals(popup.getMenu().getItem(i).getTitle())) return popup.getMenu().getItem(i);
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
