package com.lornevex.android.apps.lifering;

import static com.lornevex.android.apps.lifering.ModelLinkTest.intent;
import static com.lornevex.android.apps.lifering.ModelLinkTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.link.Protocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.group.model.ClientHub;
import app.group.model.ClientSettings;
import standin.StandInServer;

/** Issue 4: the first run, the user's profile and picture, the photo screens and annotating. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePhotoTest {

    /**
     * Shared application singleton; every test reads settings, resources and directories through
     * it.
     */
    private final LifeRingApplication app = LifeRingApplication.getInstance();
    /**
     * Set only by pickedPictureIsAttachedSavedAndPublished; every other test leaves it null.
     */
    private StandInServer server;
    private ServiceController<LongRunningService> service;

    /**
     * Destroys the service while its server is still open, then closes the server; the null checks
     * let tests that never connected run the same teardown.
     */
    @After
    public void stop() throws Exception {
        if (service != null) service.destroy();
        if (server != null) server.close();
    }

    /** The next screen the activity started, with its request code, taken off both of Robolectric's lists. */
    private static ShadowActivity.IntentForResult next(Activity activity) {
        // A start-for-result is recorded in both of Robolectric's started-activity lists, so the
        // plain list is popped first. Without that pop, a later getNextStartedActivity on the same
        // activity would still return this intent.
        Shadows.shadowOf(activity).getNextStartedActivity();
        return Shadows.shadowOf(activity).getNextStartedActivityForResult();
    }

    /** A photo file of one colour. */
    private static File image(File file, int color) throws Exception {
        // Creates directories such as "gallery/" under the cache before the stream opens, because
        // FileOutputStream does not create them.
        file.getParentFile().mkdirs();
        // The 320x240 size is what annotateDrawsOnACopyAndReturnsItWithTheCaption relies on, both
        // for its width check and for its centre pixel at (160, 120).
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so every pixel keeps the exact
            // colour; that is why a later check can compare a pixel with Color.BLUE for equality.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * All three events share downTime t and are spaced 50 ms apart, with the move at the midpoint.
     * For example, swipe(flow, 300, 50, 100) drags leftwards through x=175 at y=100.
     */
    private static void swipe(View view, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static String page(View flow) {
        // Treats the flow's first child as the TextView that shows the current page's text.
        return ((TextView) ((ViewGroup) flow).getChildAt(0)).getText().toString();
    }

    /**
     * A first launch routes through the intro. Cancelling leaves the preference unset, and "don't
     * show again" stores false. The intro waits for the profile screen's result (request 137)
     * before it finishes, and a later launch starts nothing.
     */
    @Test
    public void firstLaunchShowsIntroUntilDontShowAgain() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The intro is started by the main screen, so it is taken from the main screen's queue.
        Intent intro = next(start(LifeRingMain.class)).intent;
        assertEquals(StartUpScreens.class.getName(), intro.getComponent().getClassName());
        // The same intent is reused so both runs get identical extras.
        StartUpScreens cancelled = start(StartUpScreens.class, intro);
        cancelled.findViewById(R.id.startup_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        // Nothing is stored on cancel, so the intro would appear again on the next launch.
        assertFalse(prefs.contains("startup.screens"));

        StartUpScreens screen = start(StartUpScreens.class, intro);
        View flow = screen.findViewById(R.id.viewflow);
        String[] pages = app.getResources().getStringArray(R.array.startup_pages);
        assertEquals(pages[0], page(flow));
        // Dragging right-to-left (300 to 50) moves forward one page, and the reverse drag goes
        // back to page 0.
        swipe(flow, 300, 50, 100);
        assertEquals(pages[1], page(flow));
        swipe(flow, 50, 300, 100);
        assertEquals(pages[0], page(flow));
        screen.findViewById(R.id.checkbox_hide).performClick();
        screen.findViewById(R.id.submit).performClick();
        // The default passed here is true, so the check passes only if false was actually stored.
        assertFalse(prefs.getBoolean("startup.screens", true));
        ShadowActivity.IntentForResult profile = next(screen);
        assertEquals(CustomizeSelfActivity.class.getName(), profile.intent.getComponent().getClassName());
        assertEquals(137, profile.requestCode);
        // The intro stays open while the profile screen is pending and finishes only when result
        // 137 arrives.
        assertFalse(screen.isFinishing());
        Shadows.shadowOf(screen).callOnActivityResult(137, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());

        // A fresh main screen, with the preference now false, launches no intro.
        assertNull(Shadows.shadowOf(start(LifeRingMain.class)).getNextStartedActivity());
    }

    /**
     * Without a user name, both Done and Back are refused. A dialog explains why, and its neutral
     * button opens the setup dialog prefilled with the default name. Once a name is saved, Back
     * closes the screen.
     */
    @Test
    public void doneAndBackNeedAUserNameSetInTheUserSetup() {
        CustomizeSelfActivity screen = start(CustomizeSelfActivity.class);
        screen.findViewById(R.id.done).performClick();
        assertFalse(screen.isFinishing());
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You must select a user name", Shadows.shadowOf(asked).getMessage().toString());
        asked.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The setup dialog is shown by a posted task, so the main looper is drained before the
        // latest dialog is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = setup.findViewById(R.id.user_name);
        assertEquals(ClientSettings.DEFAULT_USER_NAME, name.getText().toString());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.title).performClick();
        setup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) setup.findViewById(R.id.user_name)).setText("  Alice ");
        // The typed value is "  Alice " with padding on both sides.
        setup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        app.getClientSettings().reload();
        // Surrounding spaces are trimmed: "  Alice " is stored as "Alice" in the settings and also
        // on the session's user.
        assertEquals("Alice", app.getClientSettings().getUserName().getName());
        assertEquals("Alice", ClientHub.getCurrentSession().getUser().getName());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pickedPictureIsAttachedSavedAndPublished() throws Exception {
        server = new StandInServer(0);
        service = ModelLinkTest.join(server);
        CustomizeSelfActivity screen = start(CustomizeSelfActivity.class);
        screen.findViewById(R.id.pick_picture).performClick();
        ShadowActivity.IntentForResult pick = next(screen);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        Uri picked = Uri.parse("content://media/external/images/media/beach.png");
        File made = image(new File(app.getCacheDir(), "gallery/made.png"), Color.BLUE);
        // The shadow resolver serves the blue PNG's bytes for the picked URI, since nothing else
        // backs it.
        Shadows.shadowOf(app.getContentResolver()).registerInputStream(picked, new FileInputStream(made));
        Shadows.shadowOf(screen).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(picked));

        ShadowActivity.IntentForResult shown = next(screen);
        // After the pick, the profile screen shows the picture in PhotoActivity under request 104
        // and waits for its acceptance.
        assertEquals(104, shown.requestCode);
        PhotoActivity photo = start(PhotoActivity.class, shown.intent);
        photo.findViewById(R.id.photo_from_camera_take_this).performClick();
        Intent accepted = Shadows.shadowOf(photo).getResultIntent();
        Shadows.shadowOf(screen).callOnActivityResult(104, Shadows.shadowOf(photo).getResultCode(), accepted);

        // The stored copy is named after the URI's last segment, "beach.png".
        File file = new File(accepted.getStringExtra("path"));
        assertEquals("beach.png", file.getName());
        assertEquals(file.length(), accepted.getLongExtra("size", 0));
        app.getClientSettings().reload();
        assertEquals(file.getPath(), app.getClientSettings().getPicturePath());
        assertTrue(ClientHub.getCurrentSession().getUser().hasPicture());
        String id = app.getClientSettings().getUserId();
        // The FILE header carries the user id, "P", the id again, the name and the byte length.
        // The record line continues past it.
        String sent = Protocol.encode(Protocol.FILE, id, "P", id, "beach.png", String.valueOf(file.length()));
        ModelLinkTest.await(() -> server.getRecord().stream().anyMatch(line -> line.startsWith(sent)));
        // The +1 skips the single separator between the header and the Base64 data. The decoded
        // data must be exactly as long as the saved file.
        String data = server.getRecord().stream().filter(line -> line.startsWith(sent)).findFirst().get().substring(sent.length() + 1);
        assertEquals(file.length(), Base64.decode(data, Base64.DEFAULT).length);
    }

    /**
     * Simulates PhotoActivity accepting a picture under request 104. The size is passed separately
     * so a test can claim a size different from the file's real length.
     */
    private static void accept(Activity screen, File file, long size) {
        Shadows.shadowOf(screen).callOnActivityResult(104, Activity.RESULT_OK,
                new Intent().putExtra("path", file.getPath()).putExtra("size", size));
    }

    /**
     * The limit on file names is 48 characters. A 44-character stem plus ".png" makes 48 and is
     * accepted; a 45-character stem makes 49 and is refused.
     */
    @Test
    public void pictureNamesOver48KeepTheOldPictureAndLargeOnesAreShrunk() throws Exception {
        ClientSettings settings = app.getClientSettings();
        CustomizeSelfActivity screen = start(CustomizeSelfActivity.class);
        File longest = image(new File(app.getCacheDir(), String.join("", Collections.nCopies(44, "a")) + ".png"), Color.RED);
        accept(screen, longest, longest.length());
        assertEquals(longest.getPath(), settings.getPicturePath());

        File tooLong = image(new File(app.getCacheDir(), String.join("", Collections.nCopies(45, "b")) + ".png"), Color.RED);
        accept(screen, tooLong, tooLong.length());
        // The refusal shows a toast and leaves the previous picture path and the session's picture
        // in place.
        assertEquals("File name may not exceed 48 characters", ShadowToast.getTextOfLatestToast());
        assertEquals(longest.getPath(), settings.getPicturePath());
        assertTrue(ClientHub.getCurrentSession().getUser().hasPicture());

        // The same file reported as 2,000,000 bytes is stored instead as picture_<userId>.jpg in
        // the files directory.
        accept(screen, longest, 2000000L);
        File shrunk = new File(settings.getPicturePath());
        assertEquals(new File(app.getFilesDir(), "picture_" + settings.getUserId() + ".jpg"), shrunk);
        // The stored size stays at the reported 2,000,000, not the length of the new JPEG.
        assertEquals(2000000L, settings.getPictureSize());
    }

    @Test
    public void messageAndCameraModesReturnWhatTheirCallersRead() throws Exception {
        File photo = image(new File(app.getCacheDir(), "shot.png"), Color.GREEN);
        // The trailing arguments are extra name/value pairs; "msg" mode shows the caption footer.
        PhotoActivity message = start(PhotoActivity.class, "msg", true, "path", photo.getPath());
        assertEquals(View.VISIBLE, message.findViewById(R.id.photo_from_camera_relative_layout_footer).getVisibility());
        ((EditText) message.findViewById(R.id.photo_from_camera_edit_txt_message)).setText("Gate");
        message.findViewById(R.id.photo_from_camera_take_this).performClick();
        Intent result = Shadows.shadowOf(message).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(message).getResultCode());
        assertEquals("shot.png", result.getStringExtra("filename"));
        assertEquals("Gate", result.getStringExtra("caption"));
        // "size" equals the length of the file at the returned path.
        assertEquals(new File(result.getStringExtra("path")).length(), result.getLongExtra("size", 0));

        // Camera mode, with hook index 0 and "own" set, shows a retry button and a marker button.
        PhotoActivity camera = start(PhotoActivity.class, "camera", true, "path", photo.getPath(), "hookIdx", 0, "own", true);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.photo_from_camera_try_again).getVisibility());
        camera.findViewById(R.id.photo_from_camera_marker).performClick();
        // Creating a marker with no active group only toasts, and the screen stays open.
        assertEquals("You must be active in a group before you can create a marker", ShadowToast.getTextOfLatestToast());
        assertFalse(camera.isFinishing());
        // In camera mode Back retakes the picture: it starts ACTION_IMAGE_CAPTURE with an
        // EXTRA_OUTPUT URI instead of finishing.
        camera.onBackPressed();
        ShadowActivity.IntentForResult capture = next(camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the file the camera would have saved at that URI before returning OK.
        image(new File(output.getPath()), Color.YELLOW);
        Shadows.shadowOf(camera).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        camera.findViewById(R.id.photo_from_camera_send).performClick();
        result = Shadows.shadowOf(camera).getResultIntent();
        // Send returns its own view id under "id", plus the path and size of the new capture.
        assertEquals(R.id.photo_from_camera_send, result.getIntExtra("id", 0));
        assertEquals(output.getPath(), result.getStringExtra("path"));
        assertEquals(new File(output.getPath()).length(), result.getLongExtra("size", 0));
    }

    /**
     * With destination MARKER_ATTACH, PhotoActivity goes straight to AnnotateActivity and forwards
     * the caption. The annotated result comes back as four parallel lists: paths, captions, sizes
     * and filenames. Empty lists cancel the screen with a toast.
     */
    @Test
    public void markerAttachReturnsTheAnnotatedListsAndRefusesAnEmptyOne() throws Exception {
        File photo = image(new File(app.getCacheDir(), "gate.png"), Color.GREEN);
        Intent request = intent(PhotoActivity.class, "photo_composer_destination", "MARKER_ATTACH", "path", photo.getPath(), "caption", "Gate");
        PhotoActivity marker = start(PhotoActivity.class, request);
        ShadowActivity.IntentForResult composer = next(marker);
        assertEquals(AnnotateActivity.class.getName(), composer.intent.getComponent().getClassName());
        assertEquals("Gate", composer.intent.getStringExtra("caption"));
        AnnotateActivity annotate = start(AnnotateActivity.class, composer.intent);
        annotate.findViewById(R.id.annotate_save).performClick();
        Intent edited = Shadows.shadowOf(annotate).getResultIntent();
        Shadows.shadowOf(marker).callOnActivityResult(composer.requestCode, Activity.RESULT_OK, edited);
        Intent result = Shadows.shadowOf(marker).getResultIntent();
        File file = new File(edited.getStringExtra("path"));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(marker).getResultCode());
        assertEquals(Arrays.asList(file.getPath()), result.getStringArrayListExtra("paths"));
        assertEquals(Arrays.asList("Gate"), result.getStringArrayListExtra("captions"));
        assertEquals(file.length(), result.getLongArrayExtra("sizes")[0]);
        assertEquals(Arrays.asList(file.getName()), result.getStringArrayListExtra("filenames"));

        PhotoActivity empty = start(PhotoActivity.class, request);
        // Only empty paths and captions lists are sent, which the screen treats as nothing
        // accessible.
        Shadows.shadowOf(empty).callOnActivityResult(next(empty).requestCode, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("paths", new ArrayList<String>()).putStringArrayListExtra("captions", new ArrayList<String>()));
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(empty).getResultCode());
        assertEquals(app.getString(R.string.the_file_was_not_accessible), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Drawing and saving writes to a new file. The original photo keeps its colour, and the
     * caption comes back with the edited file's path.
     */
    @Test
    public void annotateDrawsOnACopyAndReturnsItWithTheCaption() throws Exception {
        File photo = image(new File(app.getCacheDir(), "plain.png"), Color.BLUE);
        AnnotateActivity screen = start(AnnotateActivity.class, "path", photo.getPath());
        View drawing = screen.findViewById(R.id.annotate_drawing);
        // The stroke runs across the view's middle row from edge to edge, and the check then reads
        // the saved bitmap's centre pixel (160, 120).
        swipe(drawing, 1, drawing.getWidth() - 1, drawing.getHeight() / 2f);
        ((EditText) screen.findViewById(R.id.annotate_caption)).setText("Here");
        screen.findViewById(R.id.annotate_save).performClick();
        Intent result = Shadows.shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        assertEquals("Here", result.getStringExtra("caption"));
        Bitmap edited = BitmapFactory.decodeStream(new FileInputStream(result.getStringExtra("path")));
        assertEquals(320, edited.getWidth());
        int drawn = edited.getPixel(160, 120);
        // The stroke is strongly red (red above 200, blue below 60), unlike the blue background.
        assertTrue(Color.red(drawn) > 200 && Color.blue(drawn) < 60);
        // The source file still reads exactly blue, so the drawing was made on a copy.
        assertEquals(Color.BLUE, BitmapFactory.decodeStream(new FileInputStream(photo)).getPixel(160, 120));
    }
}
