package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The README's start command (its options are listed there): does the host's part under
 * Robolectric, starts the screen, does the clicks, prints what the screen shows and saves it to
 * target/screen.png. Left out of the test run (see the pom); run it with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp", application = Launch.Handset.class)
public class Launch {

    @Test
    public void start() throws Exception {
        LifeRingApplication app = LifeRingApplication.getInstance();
        String server = System.getProperty("server", "");
        startServices(app);
        if (!server.isEmpty()) run(5, () -> app.getConnectionState() == 0);
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()) : screen(app, name);
        intent.putExtras(typed(System.getProperty("extras", "").split(";")));
        // Background tasks run at once, so a click's whole job is done before the next.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Deque<Activity> screens = new ArrayDeque<Activity>();
        Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();
        screens.push(start(intent));
        startServices(app);
        follow(screens, requestCodes);
        for (String click : System.getProperty("click", "").split(",")) {
            if (click.isEmpty()) continue;
            Activity top = screens.peek();
            Dialog dialog = ShadowDialog.getLatestDialog();
            View window = (dialog != null && dialog.isShowing() ? dialog.getWindow() : top.getWindow()).getDecorView();
            if (click.equals("BACK")) {
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                System.out.println("click BACK: " + top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
            } else if (click.matches("WAIT\\d*")) {
                run(click.length() > 4 ? Integer.parseInt(click.substring(4)) : 1, () -> false);
            } else if (click.startsWith("RELAUNCH")) {
                System.out.println("== launch again");
                String[] parts = click.split("\\+");
                Intent again = parts[0].startsWith("RELAUNCH:") ? screen(app, parts[0].substring(9)) : new Intent(intent);
                again.putExtras(typed(parts));
                // The screens it replaces are closed: the one shown paused and stopped, each destroyed.
                if (!screens.isEmpty()) controllers.get(screens.peek()).pause().stop();
                while (!screens.isEmpty()) controllers.remove(screens.pop()).destroy();
                screens.push(start(again));
            } else if (click.contains("=")) {
                // A name that is no id types into the first text field, such as a dialog's own; on a spinner it picks the item of that text.
                View field = byId(window, click.substring(0, click.indexOf('=')));
                String text = click.substring(click.indexOf('=') + 1);
                if (field instanceof AdapterView) {
                    AdapterView<?> spinner = (AdapterView<?>) field;
                    int item = 0;
                    while (item < spinner.getCount() && find(spinner.getAdapter().getView(item, null, spinner), shows(text)) == null) item++;
                    if (item == spinner.getCount()) throw new IllegalArgumentException(click + ": no such item");
                    spinner.setSelection(item);
                    System.out.println("select " + click);
                } else {
                    ((TextView) (field != null ? field : find(window, EditText.class::isInstance))).setText(text);
                    System.out.println("type " + click);
                }
            } else if (byId(window, click) != null) {
                System.out.println("click " + click + ": " + byId(window, click).performClick());
            } else if (popupItem(click) != null) {
                System.out.println("pick " + click + ": " + Shadows.shadowOf(ShadowPopupMenu.getLatestPopupMenu())
                        .getOnMenuItemClickListener().onMenuItemClick(popupItem(click)));
            } else {
                // The view of that text, or of the text after "/" inside the view of an id before it: as a tap,
                // it goes to the first view around the text that takes clicks, else picks the list row that holds it.
                View scope = click.contains("/") ? byId(window, click.substring(0, click.indexOf('/'))) : null;
                String text = scope != null ? click.substring(click.indexOf('/') + 1) : click;
                View view = find(scope != null ? scope : window, shows(text));
                // Else the first view whose text holds it, such as a row's two-line text.
                if (view == null) view = find(scope != null ? scope : window, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
                if (view == null) throw new IllegalArgumentException(click + ": no view shows it");
                while (!view.isClickable() && !(view.getParent() instanceof AbsListView) && view.getParent() instanceof View) view = (View) view.getParent();
                if (view.getParent() instanceof AbsListView && !view.isClickable()) {
                    AbsListView list = (AbsListView) view.getParent();
                    int position = list.getPositionForView(view);
                    System.out.println("pick " + click + ": " + list.performItemClick(view, position, list.getItemIdAtPosition(position)));
                } else {
                    System.out.println("click " + click + ": " + view.performClick());
                }
            }
            // The host runs what the click posted (a dialog's list is laid out then).
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            startServices(app);
            follow(screens, requestCodes);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Activity activity = screens.peek();
        if (ShadowToast.getLatestToast() != null) System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog shows:");
            print(dialog.getWindow().getDecorView());
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        print(root);
        if (activity.isFinishing()) System.out.println("== finished with result" + result(activity));
        for (Notification n : Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            Intent opens = n.contentIntent == null ? null : Shadows.shadowOf(n.contentIntent).getSavedIntent();
            System.out.println("== status bar: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (opens != null && opens.getComponent() != null ? " (opens " + opens.getComponent().getShortClassName() + ")" : ""));
        }
        for (Field field : activity.getClass().getDeclaredFields()) {
            if (field.getType() != Camera.class) continue;
            field.setAccessible(true);
            Camera camera = (Camera) field.get(activity);
            System.out.println("== camera: " + (camera == null ? "closed" : "open, flash mode " + camera.getParameters().getFlashMode()));
        }
        Intent next = Shadows.shadowOf(activity).peekNextStartedActivity();
        if (next != null) System.out.println("== started " + describe(next));
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A first frame starts the screen's animations; the picture is taken once they have ended.
        root.draw(canvas);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        bitmap.eraseColor(Color.TRANSPARENT);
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

    /**
     * The host handset, set up before the app starts, as a device is: it has an ANDROID_ID, a back
     * camera with a flash, the files given with -Dfiles on its shared storage, and the app's
     * settings that -Dserver and -Dsettings give.
     */
    public static class Handset extends LifeRingApplication {
        @Override
        public void onCreate() {
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c9e1f0b7d2468");
            Shadows.shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
            ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
            String files = System.getProperty("files", "");
            if (!files.isEmpty()) {
                Path from = Paths.get(files);
                try (Stream<Path> paths = Files.walk(from)) {
                    for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                        Path to = Environment.getExternalStorageDirectory().toPath().resolve(from.relativize(file).toString());
                        Files.createDirectories(to.getParent());
                        Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            SharedPreferences.Editor settings = getSharedPreferences("client_settings", 0).edit();
            String server = System.getProperty("server", "");
            if (!server.isEmpty()) {
                int colon = server.lastIndexOf(':');
                settings.putString("server.host", server.substring(0, colon)).putInt("server.port", Integer.parseInt(server.substring(colon + 1)));
            }
            Bundle values = typed(System.getProperty("settings", "").split(";"));
            for (String key : values.keySet()) {
                Object value = values.get(key);
                if (value instanceof Integer) settings.putInt(key, (Integer) value);
                else if (value instanceof Boolean) settings.putBoolean(key, (Boolean) value);
                else if (value instanceof Double) settings.putFloat(key, ((Double) value).floatValue());
                else settings.putString(key, (String) value);
            }
            settings.commit();
            super.onCreate();
        }
    }

    /**
     * With -Dfollow=true: starts each screen that the top one started (the clicks then go to it),
     * hands a finished screen's result back to the one below, and does the gallery's and the
     * camera's part (ACTION_PICK, ACTION_IMAGE_CAPTURE) with an image made for it.
     */
    private static void follow(Deque<Activity> screens, Map<Activity, Integer> requestCodes) throws Exception {
        for (boolean moved = Boolean.getBoolean("follow"); moved; ) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Activity top = screens.peek();
            ShadowActivity shadow = Shadows.shadowOf(top);
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null) {
                shadow.getNextStartedActivity();
                System.out.println("== started " + describe(next.intent));
                Uri output = next.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (Intent.ACTION_PICK.equals(next.intent.getAction()) || output != null) {
                    File image = output != null ? new File(output.getPath())
                            : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "picked.jpg");
                    image.getParentFile().mkdirs();
                    Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.rgb(30, 136, 229));
                    try (FileOutputStream out = new FileOutputStream(image)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                    System.out.println("== the host answers with " + image);
                    shadow.callOnActivityResult(next.requestCode, Activity.RESULT_OK,
                            output != null ? null : new Intent().setData(Uri.fromFile(image)));
                } else if (next.intent.getComponent() != null) {
                    // As a handset does: the screen below is paused, the new one shown, then the one below stopped.
                    controllers.get(top).pause();
                    screens.push(start(next.intent));
                    controllers.get(top).stop();
                    requestCodes.put(screens.peek(), next.requestCode);
                }
            } else if (top.isFinishing() && screens.size() > 1) {
                // The finished screen is paused, the one below shown again with its result, then the finished one stopped and destroyed.
                screens.pop();
                System.out.println("== " + top.getClass().getSimpleName() + " finished with result" + result(top));
                controllers.get(top).pause();
                ActivityController<?> below = controllers.get(screens.peek()).restart();
                if (requestCodes.get(top) >= 0) {
                    Shadows.shadowOf(screens.peek()).callOnActivityResult(requestCodes.get(top), shadow.getResultCode(), shadow.getResultIntent());
                }
                below.resume();
                controllers.remove(top).stop().destroy();
            } else {
                moved = false;
            }
        }
    }

    /** The intent of the declared screen of that name (a simple name is in the app's package). */
    private static Intent screen(Context app, String name) throws ClassNotFoundException {
        return new Intent(app, Class.forName(name.contains(".") ? name : app.getPackageName() + "." + name));
    }

    /** The host's handle on each screen it started, to take it through its lifecycle. */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Runs the services that the app started (the host starts them), each created and started. */
    @SuppressWarnings("unchecked")
    private static void startServices(LifeRingApplication app) throws Exception {
        for (Intent service; (service = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
            Robolectric.buildService(type, service).create().startCommand(0, 1);
        }
    }

    /** Runs the main looper and its clock for up to seconds, until done; prints each new status bar text. */
    private static void run(int seconds, BooleanSupplier done) throws InterruptedException {
        NotificationManager nm = (NotificationManager) LifeRingApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            // Task by task, so that each status the app posts is seen.
            for (; !looper.isIdle(); printStatus(nm)) looper.runOneTask();
            looper.idleFor(Duration.ofMillis(100));
            printStatus(nm);
            Thread.sleep(100);
        }
        looper.idle();
    }

    private static String shown = "";

    private static void printStatus(NotificationManager nm) {
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (!text.equals(shown)) System.out.println("== status bar now: " + (shown = text));
        }
    }

    private static String describe(Intent intent) {
        return intent + " " + intent.getExtras() + (intent.getData() != null ? " " + intent.getDataString() : "");
    }

    private static String result(Activity activity) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        return " " + shadow.getResultCode() + (shadow.getResultIntent() != null ? " " + shadow.getResultIntent().getExtras() : "");
    }

    private static MenuItem popupItem(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; popup != null && Shadows.shadowOf(popup).isShowing() && i < popup.getMenu().size(); i++) {
            if (title.contentEquals(popup.getMenu().getItem(i).getTitle())) return popup.getMenu().getItem(i);
        }
        return null;
    }

    /** The view of the app's id of that name, else of the framework's (a dialog's button1..3), if shown. */
    private static View byId(View window, String name) {
        // A name that is no id gives 0, which is no view's id either (a tree row may carry it).
        int id = window.getResources().getIdentifier(name, "id", window.getContext().getPackageName());
        View view = id != 0 ? window.findViewById(id) : null;
        id = window.getResources().getIdentifier(name, "id", "android");
        return view != null || id == 0 ? view : window.findViewById(id);
    }

    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** Each key=text, key:int=1, key:bool=true or key:double=1.5; other items are skipped. */
    private static Bundle typed(String[] items) {
        Bundle values = new Bundle();
        for (String item : items) {
            if (!item.contains("=")) continue;
            String key = item.substring(0, item.indexOf('='));
            String value = item.substring(item.indexOf('=') + 1);
            if (key.endsWith(":int")) values.putInt(key.substring(0, key.length() - 4), Integer.parseInt(value));
            else if (key.endsWith(":bool")) values.putBoolean(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
            else if (key.endsWith(":double")) values.putDouble(key.substring(0, key.length() - 7), Double.parseDouble(value));
            else values.putString(key, value);
        }
        return values;
    }

    private static Predicate<View> shows(String text) {
        return v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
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
