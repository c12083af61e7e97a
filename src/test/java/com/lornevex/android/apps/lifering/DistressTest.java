/*
 * Robolectric tests for DistressEmergencyActivity. They check that opening the screen records the
 * handset's identity and phone number in the client settings and restarts the link service. They
 * also check that its buttons declare and cancel an emergency, place calls, switch the torch and
 * open the message screens. host() sets ANDROID_ID and the line number before every test, and
 * tests that need a server call link() before open(). The activity's service starts are only
 * queued, so runStartedServices() builds each LongRunningService by hand and adds it to services;
 * stop() then destroys every service before closing the server.
 */
package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.lornevex.android.apps.lifering.link.Protocol;
import com.lornevex.android.apps.lifering.link.ServerLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.group.model.ClientHub;
import app.group.model.ClientSettings;
import app.group.model.StatusNotifier;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DistressTest {

    /**
     * Written as the handset's ANDROID_ID in host(); openRegistersTheHandsetAndRestartsTheLink
     * expects the handset name to equal this text exactly.
     */
    private static final String ANDROID_ID = "fa3c9e1f0b7d2468";

    private LifeRingApplication app;
    private StandInServer server;
    /**
     * Holds every service controller built by link() or runStartedServices(), so stop() can
     * destroy each one. It is a list because opening the screen starts the service again after
     * link() has already started it once.
     */
    private final List<ServiceController<LongRunningService>> services = new ArrayList<ServiceController<LongRunningService>>();
    /**
     * open() overwrites this, so after a second open() it drives only the latest screen's
     * lifecycle (pause, stop, destroy).
     */
    private ActivityController<DistressEmergencyActivity> controller;

    @Before
    public void host() {
        app = LifeRingApplication.getInstance();
        // The host handset: its ANDROID_ID (hex, high bit set) and its line's number.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // The number is set in formatted form; the settings keep only its digits without the
        // leading country code, so "+1 (555) 123-4567" is read back as "5551234567".
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+1 (555) 123-4567");
    }

    @After
    public void stop() throws Exception {
        // Services go down first, then the server; server stays null in tests that never call
        // link().
        for (ServiceController<LongRunningService> service : services) service.destroy();
        if (server != null) server.close();
    }

    private DistressEmergencyActivity open() {
        // setup() runs create, start and resume, so the screen's registration and link restart
        // have already happened when this returns.
        controller = Robolectric.buildActivity(DistressEmergencyActivity.class).setup();
        return controller.get();
    }

    /** Starts the link at the stand-in server and waits until it has joined. */
    private void link() throws Exception {
        // Port 0 lets the system choose a free port.
        server = new StandInServer(0);
        services.add(ModelLinkTest.join(server));
    }

    /** Does the host's part for the services the app started. */
    private void runStartedServices() {
        // Each call pops one queued service intent and returns null once the queue is empty, so
        // the loop drains every start made since the last drain or clear.
        for (Intent started; (started = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            // Any started service other than LongRunningService fails the test here.
            assertEquals(LongRunningService.class.getName(), started.getComponent().getClassName());
            // create() then startCommand(flags 0, startId 1) plays the system's part, so the
            // service's onStartCommand runs as it would on a device.
            services.add(Robolectric.buildService(LongRunningService.class, started).create().startCommand(0, 1));
        }
    }

    private void click(View screenOrDialog, int id) {
        screenOrDialog.findViewById(id).performClick();
        // Runs the work the click posted to the main looper (dialogs, state changes) before the
        // caller asserts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private boolean active() {
        // Reads the emergency flag from the model's current session, not from the screen's
        // widgets.
        return ClientHub.getCurrentSession().getUser().getEmergencyState().isActive();
    }

    private List<Notification> notifications() {
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void openRegistersTheHandsetAndRestartsTheLink() throws Exception {
        link();
        // Drops the service starts queued by link(), so runStartedServices() below builds only the
        // service started by opening the screen.
        Shadows.shadowOf(app).clearStartedServices();
        DistressEmergencyActivity screen = open();

        assertEquals(ANDROID_ID, app.getClientSettings().getHandsetName().toString());
        assertEquals("5551234567", app.getClientSettings().getPhoneNumber().getId());
        assertTrue(new File(app.getClientSettings().getAudioPath()).isDirectory());
        assertEquals(View.VISIBLE, screen.declareButton.getVisibility());
        assertEquals(View.GONE, screen.cancelButton.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        // The running link was stopped and the service started again: the app joins a second time.
        assertFalse(app.getLink().isRunning());
        runStartedServices();
        // Connection state 0 is the joined state every test in this class waits for.
        ModelLinkTest.await(() -> app.getConnectionState() == 0);
        // Two HELLO lines are expected: one from the join in link() and one from the restarted
        // service.
        assertEquals(2, server.getRecord().stream().filter(line -> line.startsWith(Protocol.HELLO)).count());
    }

    @Test
    public void aHandsetWithoutAndroidIdEndsTheScreenAndGetsAGeneratedName() {
        // An empty ANDROID_ID replaces the value set in host() for this test only.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        DistressEmergencyActivity screen = open();
        assertTrue(screen.isFinishing());
        // The toast text, trailing space included, must match exactly.
        assertTrue(ShadowToast.showedToast("Must have valid android number "));
        // The generated name is "Handset " followed by exactly four digits.
        assertTrue(app.getClientSettings().getHandsetName().toString().matches("Handset \\d{4}"));
    }

    @Test
    public void anEmergencyIconDeclaresItAndTheLinkSendsTheCommand() throws Exception {
        link();
        DistressEmergencyActivity screen = open();
        runStartedServices();
        // The left emergency icon declares an emergency; click() idles the looper, so the state
        // below is already updated.
        click(screen.getWindow().getDecorView(), R.id.emergency_left_icon);

        assertTrue(active());
        assertEquals(View.GONE, screen.declareButton.getVisibility());
        assertEquals(View.VISIBLE, screen.cancelButton.getVisibility());
        assertEquals(View.VISIBLE, screen.menuLayout.getVisibility());
        // The link reports the declaration to the server as a COMMAND line carrying this user's id
        // and "J".
        ModelLinkTest.awaitRecord(server, Protocol.COMMAND, app.getClientSettings().getUserId(), "J");
    }

    @Test
    public void inDistressAtLiteLevelOnlyAConfirmedEmergencyPostsTheNotificationThatOpensThisScreen() throws Exception {
        // Both preferences are written before open(), so the settings the screen reads already
        // hold the DISTRESS activity type and the LITE service level.
        app.getSharedPreferences(ClientSettings.PREFS_NAME, 0).edit()
                .putString("activity.type", "DISTRESS").putString("service.level", "LITE").commit();
        link();
        DistressEmergencyActivity screen = open();
        runStartedServices();
        ModelLinkTest.await(() -> app.getConnectionState() == 0);
        // Joining alone posts no notification; only the confirmed emergency below does.
        assertTrue(notifications().isEmpty());

        click(screen.getWindow().getDecorView(), R.id.emergency_top_icon);
        // Idling for 300 ms lets a delayed post run, which a plain idle() would not.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Notification notification = notifications().get(0);
        assertEquals("EMERGENCY", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's content intent reopens this same screen.
        assertEquals(DistressEmergencyActivity.class.getName(),
                Shadows.shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void cancelAsksOnlyDuringAnEmergencyThenClearsItAndSendsF() throws Exception {
        link();
        DistressEmergencyActivity screen = open();
        runStartedServices();
        View root = screen.getWindow().getDecorView();
        // With no emergency active, cancel does nothing and shows no dialog.
        click(root, R.id.cancel_emergency_button);
        assertNull(ShadowDialog.getLatestDialog());

        // The bottom "other" icon also declares an emergency, so the next cancel press has
        // something to confirm.
        click(root, R.id.emergency_bottom_icon_other);
        click(root, R.id.cancel_emergency_button);
        assertTrue(dialog().isShowing());
        // Showing the confirmation dialog does not yet clear the emergency.
        assertTrue(active());
        // button1 is the AlertDialog's positive button; pressing it confirms the cancel.
        click(dialog().getWindow().getDecorView(), android.R.id.button1);

        assertFalse(active());
        assertEquals(View.VISIBLE, screen.declareButton.getVisibility());
        assertEquals(View.GONE, screen.cancelButton.getVisibility());
        // Cancelling sends a COMMAND line with "F" and a trailing empty field.
        ModelLinkTest.awaitRecord(server, Protocol.COMMAND, app.getClientSettings().getUserId(), "F", "");
    }

    @Test
    public void callButtonsCallTheirNumbersAndShowTheEmergency() {
        DistressEmergencyActivity screen = open();
        View root = screen.getWindow().getDecorView();
        // With no security.phone preference set, the security button falls back to tel:911.
        click(root, R.id.security_button);
        assertEquals("tel:911", Shadows.shadowOf(screen).getNextStartedActivity().getDataString());

        app.getSharedPreferences(ClientSettings.PREFS_NAME, 0).edit().putString("security.phone", "555-0100").commit();
        // reload() is needed; without it the settings keep the number read before the preference
        // changed.
        app.getClientSettings().reload();
        click(root, R.id.security_button);
        Intent call = Shadows.shadowOf(screen).getNextStartedActivity();
        // The call is placed directly with ACTION_CALL rather than only opening the dialler.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0100", call.getDataString());
        click(root, R.id.phone911_button);
        assertEquals("tel:911", Shadows.shadowOf(screen).getNextStartedActivity().getDataString());
        // Pressing a call button also declares an emergency.
        assertTrue(active());
        assertEquals(View.VISIBLE, screen.cancelButton.getVisibility());
    }

    @Test
    public void flashButtonTurnsTheTorchOnAndOff() {
        // Reporting flash support and adding a camera with id 0 lets the screen open a camera.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        DistressEmergencyActivity screen = open();
        View root = screen.getWindow().getDecorView();
        click(root, R.id.flash_button);
        // The camera is kept here because the second click sets screen.camera to null.
        Camera camera = screen.camera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(Shadows.shadowOf(camera).isPreviewing());
        click(root, R.id.flash_button);
        assertNull(screen.camera);
        assertTrue(Shadows.shadowOf(camera).isReleased());
    }

    @Test
    public void leavingTheScreenWithTheTorchOnReleasesTheCamera() {
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        DistressEmergencyActivity screen = open();
        click(screen.getWindow().getDecorView(), R.id.flash_button);
        Camera camera = screen.camera;
        // Destroying the screen while the torch is on must release the camera.
        controller.destroy();
        assertTrue(Shadows.shadowOf(camera).isReleased());
    }

    @Test
    public void messageButtonsOpenTheMailboxAndTheMessages() {
        DistressEmergencyActivity screen = open();
        View root = screen.getWindow().getDecorView();
        click(root, R.id.red_button);
        Intent mailbox = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(MailBoxActivity2.class.getName(), mailbox.getComponent().getClassName());
        assertTrue(mailbox.getBooleanExtra("allMessages", false));
        // The mailbox opens with every message shown and type 3.
        assertEquals(3, mailbox.getIntExtra("type", 0));
        click(root, R.id.noflash_button);
        assertEquals(MessagesMain.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesAtOnceButAsksDuringAnEmergencyAndLeavingCancelsIt() {
        DistressEmergencyActivity screen = open();
        // With no emergency, back finishes at once with result -1 (RESULT_OK).
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(-1, Shadows.shadowOf(screen).getResultCode());

        // A fresh screen; controller now drives this second one.
        screen = open();
        click(screen.getWindow().getDecorView(), R.id.emergency_right_icon);
        screen.onBackPressed();
        // During an emergency, back asks in a dialog with this title instead of finishing.
        assertFalse(screen.isFinishing());
        assertEquals("Exiting will cancel the emergency.", Shadows.shadowOf(dialog()).getTitle().toString());
        click(dialog().getWindow().getDecorView(), android.R.id.button1);
        assertTrue(screen.isFinishing());
        assertEquals(-1, Shadows.shadowOf(screen).getResultCode());
        controller.destroy();
        // The emergency is checked again only after destroy, and must be inactive by then.
        assertFalse(active());
    }

    /** Closed over the main screen in a handset's order, the screen leaves the app a link that sends again. */
    @Test
    public void closingOverTheMainScreenBringsTheLinkBack() throws Exception {
        link();
        // The main screen is resumed and then paused, as it is when a new screen starts on top of
        // it.
        ActivityController<LifeRingMain> main = Robolectric.buildActivity(LifeRingMain.class).setup().pause();
        DistressEmergencyActivity screen = open();
        // The main screen is stopped only after the distress screen is showing, in the order a
        // handset uses.
        main.stop();
        runStartedServices();
        ModelLinkTest.await(() -> app.getConnectionState() == 0);
        screen.onBackPressed();
        // Pausing this screen, resuming the main one, then stopping and destroying this one
        // follows the order Android uses when returning.
        controller.pause();
        main.restart().resume();
        controller.stop().destroy();
        // Runs the work posted during the lifecycle steps; the service start it queues is drained
        // below.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        ModelLinkTest.await(() -> app.getConnectionState() == 0);
        // A text sent from a new screen must reach the server as a TEXT line, which proves the
        // link sends again after the return.
        TextMsgActivity text = ModelLinkTest.start(TextMsgActivity.class, "phoneNum", "b2", "name", "Bob");
        ((EditText) text.findViewById(R.id.message)).setText("Back again");
        text.findViewById(R.id.submit).performClick();
        ModelLinkTest.awaitRecord(server, Protocol.TEXT, app.getClientSettings().getUserId(), "b2", "0", "R", "U", "Back again");
    }

    /** Issue 3's status job: the notification and the status codes follow the real link. */
    @Test
    public void statusGoesFromAcquiringToSecuredToFailed() throws Exception {
        // The server is built but not started, so its connections are not yet accepted.
        server = new StandInServer(0);
        // Not yet accepting: the connection waits in the server's backlog, unanswered.
        services.add(ModelLinkTest.startLink(server));
        ModelLinkTest.await(() -> app.getConnectionState() == ServerLink.STATE_JOINING);
        assertStatus("Acquiring to 127.0.0.1", R.drawable.ic_device_access_not_secure, "Server Status: Acquire");

        // Accepting now lets the waiting connection finish joining.
        server.start();
        ModelLinkTest.await(() -> app.getConnectionState() == 0);
        assertStatus("Secured to 127.0.0.1", R.drawable.ic_device_access_secure, "Server Status: Server");

        // Closing the server makes the link report a failed connection.
        server.close();
        ModelLinkTest.await(app::hasConnectionFailed);
        assertStatus("Connecting...", R.drawable.ic_device_access_secure_faded, "Server Status: Failed to connect");
    }

    /**
     * Checks the first posted notification's text and what StatusNotifier gives for serverState. A
     * newly built StatusNotifier is asked, so the icon and status text must come from state held
     * outside that instance.
     */
    private void assertStatus(String text, int icon, String status) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text, notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        StatusNotifier notifier = new StatusNotifier();
        assertEquals(Integer.valueOf(icon), notifier.getIconMap().get(R.id.serverState));
        assertTrue(notifier.getStatusText(R.id.serverState).endsWith(status));
    }
}
