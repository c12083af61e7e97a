package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The README's start command: does the host's part under Robolectric. Points the settings at
 * -Dserver=host:port when given and runs the services the app starts, then starts the launcher
 * intent, or -Dactivity=ClassName with -Dextras="key=text;key:int=1;key:bool=true", types into
 * the fields named in -Dtype="id1=text;id2=text", clicks the views named in -Dclick=id1,id2, keeps running for -Dwait=seconds, prints the texts the screen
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
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        for (String typed : System.getProperty("type", "").split(";")) {
            if (typed.isEmpty()) continue;
            int id = activity.getResources().getIdentifier(typed.substring(0, typed.indexOf('=')), "id", app.getPackageName());
            ((TextView) activity.findViewById(id)).setText(typed.substring(typed.indexOf('=') + 1));
        }
        for (String click : System.getProperty("click", "").split(",")) {
            if (click.isEmpty()) continue;
            int id = activity.getResources().getIdentifier(click, "id", app.getPackageName());
            System.out.println("click " + click + ": " + activity.findViewById(id).performClick());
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
        Intent next = shadow.peekNextStartedActivity();
        if (next != null) System.out.println("== started " + next + " " + next.getExtras());
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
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
