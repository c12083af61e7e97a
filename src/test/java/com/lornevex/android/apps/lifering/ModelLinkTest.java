/*
 * Robolectric tests of the app's link to a StandInServer and of model pieces: protocol encoding,
 * the segment queue, the track history screen and the shortcut file. The file also holds static
 * helpers that MessagingTest uses. startLink writes host and port into client_settings and starts
 * LongRunningService, await polls a condition while draining the main looper, and join chains
 * server start, link start and the wait for a connection. start launches an activity with extras,
 * and Client is a plain socket peer that speaks the tab-separated line protocol.
 */
package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.data.DrawingRecord;
import com.lornevex.android.apps.lifering.link.Protocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.group.DrawingSegment;
import app.group.model.ClientSession;
import app.group.model.GroupMember;
import app.group.model.SegmentQueue;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ModelLinkTest {

    private StandInServer server;
    private ServiceController<LongRunningService> service;

    /** Points the settings at a stand-in server on a free loopback port and starts the link. */
    static ServiceController<LongRunningService> startLink(StandInServer server) {
        LifeRingApplication app = LifeRingApplication.getInstance();
        app.getSharedPreferences("client_settings", 0).edit()
                .putString("server.host", "127.0.0.1").putInt("server.port", server.getPort()).commit();
        // The settings are committed first and then reloaded, so the service created next connects
        // to the new host and port.
        app.getClientSettings().reload();
        return Robolectric.buildService(LongRunningService.class).create().startCommand(0, 1);
    }

    /**
     * Tries up to 300 times, 50 ms apart (about 15 s), idling the main looper each round so
     * callbacks posted from link threads run. The final assert fails the test if the condition
     * never held.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the stand-in, points the link at it and waits until the app has joined. */
    static ServiceController<LongRunningService> join(StandInServer server) throws Exception {
        // The server has to be listening before startLink, or the link's first connect has nothing
        // to reach.
        server.start();
        ServiceController<LongRunningService> service = startLink(server);
        // Connection state 0 is the connected state that all tests here wait for.
        await(() -> LifeRingApplication.getInstance().getConnectionState() == 0);
        return service;
    }

    /** Waits until the stand-in has recorded the line of these fields. */
    static void awaitRecord(StandInServer server, String... fields) throws InterruptedException {
        // The fields are encoded the same way the server records lines, so tabs and other escaped
        // characters compare equal.
        await(() -> server.getRecord().contains(Protocol.encode(fields)));
    }

    /** A screen's intent with extras given as name, value pairs. */
    static Intent intent(Class<?> type, Object... extras) {
        Intent intent = new Intent(LifeRingApplication.getInstance(), type);
        // Extras come in name, value pairs; an odd count makes extras[i + 1] throw, and each value
        // must be Serializable.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra((String) extras[i], (Serializable) extras[i + 1]);
        }
        return intent;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume, so its views are ready to
        // use.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T start(Class<T> type, Object... extras) {
        return start(type, intent(type, extras));
    }

    /** Another client of the stand-in on a plain socket, joined under id and name. */
    static final class Client implements AutoCloseable {
        private final Socket socket;
        private final PrintWriter out;
        final BufferedReader in;

        Client(StandInServer server, String id, String name) throws IOException {
            socket = new Socket("127.0.0.1", server.getPort());
            // A 15 s read timeout makes readLine throw instead of hanging when an expected line
            // never arrives.
            socket.setSoTimeout(15000);
            // Auto-flush sends each println at once, so the server sees every line without an
            // explicit flush.
            out = new PrintWriter(socket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // The peer joins as soon as it is built, so the server knows it before any test line.
            says(Protocol.HELLO, id, name);
        }

        void says(String... fields) {
            out.println(Protocol.encode(fields));
        }

        /** The next line of that kind that reaches this client. */
        String reads(String kind) throws IOException {
            // Lines of other kinds are skipped; null means the stream ended before a matching
            // line.
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith(kind + "\t")) return line;
            }
            return null;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    @After
    public void stop() throws Exception {
        if (service != null) service.destroy();
        if (server != null) server.close();
    }

    @Test
    public void linkJoinsRelaysAndReportsFailure() throws Exception {
        server = new StandInServer(0);
        server.start();
        LifeRingApplication app = LifeRingApplication.getInstance();
        service = startLink(server);
        assertTrue(LongRunningService.isCreated() && LongRunningService.isStarted());
        await(() -> app.getConnectionState() == 0);
        // After connecting, the join state is 2.
        assertEquals(2, app.getJoinState());
        String userId = app.getClientSettings().getUserId();
        // The first recorded line is this app's HELLO, with the user id in both fields because no
        // name has been set; the next test shows a set name in the second field.
        assertEquals(Protocol.HELLO + "\t" + userId + "\t" + userId, server.getRecord().get(0));

        // A second client joins: it is told of this app, and this app adds it as a track.
        try (Client bob = new Client(server, "b2", "Bob")) {
            // A new client first gets the HELLO of each member already there, then a WELCOME from
            // the server.
            assertEquals(Protocol.encode(Protocol.HELLO, userId, userId), bob.in.readLine());
            assertEquals(Protocol.encode(Protocol.WELCOME, Protocol.SERVER), bob.in.readLine());
            await(() -> app.getSessionManager().getSession(0) != null);
            assertEquals("Bob", app.getSessionManager().getSession(0).getUser().getName());
            // A line this app sends is relayed to the other client.
            app.getLink().send("NOTE", userId, "a\tb");
            assertEquals(Protocol.encode("NOTE", userId, "a\tb"), bob.in.readLine());
        }

        server.close();
        // Closing the server makes the app report a failed connection and leave state 0.
        await(app::hasConnectionFailed);
        assertTrue(app.getConnectionState() != 0);
    }

    @Test
    public void helloCarriesTheNameTheUserSet() throws Exception {
        LifeRingApplication app = LifeRingApplication.getInstance();
        app.getSharedPreferences("client_settings", 0).edit().putString("user.name", "Alice").commit();
        // onCreate runs again so the app picks up the user.name just written before the link
        // starts.
        app.onCreate();
        server = new StandInServer(0);
        service = join(server);
        String me = app.getClientSettings().getUserId();
        assertEquals(Protocol.encode(Protocol.HELLO, me, "Alice"), server.getRecord().get(0));

        // A name set while connected goes with the HELLO of the next connect.
        start(CustomizeSelfActivity.class).findViewById(R.id.title).performClick();
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) setup.findViewById(R.id.user_name)).setText("Ann");
        setup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new server reuses the old port, so the link's reconnect reaches it and sends a fresh
        // HELLO.
        int port = server.getPort();
        server.close();
        await(app::hasConnectionFailed);
        server = new StandInServer(port);
        server.start();
        awaitRecord(server, Protocol.HELLO, me, "Ann");
    }

    @Test
    public void linesSentBeforeJoiningWaitForTheLink() throws Exception {
        LifeRingApplication app = LifeRingApplication.getInstance();
        // The line is sent before any server exists; it is held and sent after HELLO, so the
        // record holds 2 lines with the NOTE second.
        app.getLink().send("NOTE", "me", "early");
        server = new StandInServer(0);
        server.start();
        service = startLink(server);
        await(() -> server.getRecord().size() == 2);
        assertEquals(Protocol.encode("NOTE", "me", "early"), server.getRecord().get(1));
    }

    @Test
    public void protocolFieldsSurviveEncoding() {
        // The fields cover tab, newline, backslash sequences and an empty last field, all of which
        // must decode back unchanged.
        String[] fields = {"TEXT", "u1", "tab\there", "line\nbreak", "back\\slash\\t", ""};
        assertArrayEquals(fields, Protocol.decode(Protocol.encode(fields)));
        // A line without tabs decodes to a single field.
        assertEquals(1, Protocol.decode("WELCOME").length);
    }

    @Test
    public void segmentQueueKeepsNewest120AndFillsRecords() {
        SegmentQueue queue = new SegmentQueue();
        // Empties anything the new queue already holds, so the counts below start from zero.
        while (queue.poll() != null) { }
        GroupMember owner = new GroupMember("owner1");
        // Enqueues 125 segments with ids 0 to 124; keeping the newest 120 drops ids 0 to 4.
        for (int i = 0; i < 125; i++) {
            queue.enqueue(new DrawingSegment(owner, i, Arrays.asList(new PointF(0, 0), new PointF(1, 1)), 0xFF00FF00, 2.5f, 1, 100L, 200L, 3));
        }
        // A null enqueue is ignored: the size stays 120.
        queue.enqueue(null);
        assertEquals(120, queue.size());
        DrawingSegment oldest = queue.poll();
        assertEquals(5, oldest.getSegmentId());
        // The record takes the segment's owner, color, width, end time and layer; startIndex 0 and
        // pointCount 2 come from the segment's two points.
        DrawingRecord record = queue.toRecord(oldest);
        assertEquals("owner1", record.owner.getValue());
        assertEquals(0, record.startIndex);
        assertEquals(2, record.pointCount);
        assertEquals(0xFF00FF00, record.color);
        assertEquals(2.5f, record.width, 0f);
        assertEquals(200L, record.endTime);
        assertEquals(3, record.layer);
        // Converting segment 5 also registers its id with the status manager under the owner's id.
        assertEquals(Arrays.asList(5), LifeRingApplication.getInstance().getStatusManager().getSegments("owner1"));
        assertNull(queue.toRecord(null));
        assertEquals(6, queue.poll().getSegmentId());
    }

    @Test
    public void trackHistoryShowsAndStoresValues() {
        LifeRingApplication app = LifeRingApplication.getInstance();
        app.getSessionManager().onLine(new String[] {Protocol.HELLO, "t1", "Track one"});
        ClientSession track = app.getSessionManager().getSession(0);
        // Only the first value is set, so the second field shows its default, "0".
        track.setTrackHistoryV1(7);
        TrackHistoryActivity screen = start(TrackHistoryActivity.class, "trackNumber", 0);
        EditText first = screen.findViewById(R.id.trackHistoryV1);
        EditText second = screen.findViewById(R.id.trackHistoryV2);
        assertEquals("7", first.getText().toString());
        assertEquals("0", second.getText().toString());

        // A value that is not a number shows a toast, resets the field to "0" and keeps the screen
        // open.
        first.setText("x1");
        screen.findViewById(R.id.ok_btn).performClick();
        assertEquals("Please retry", ShadowToast.getTextOfLatestToast());
        assertEquals("0", first.getText().toString());
        assertFalse(screen.isFinishing());

        // The second field holds -3, but after OK the track keeps the 4 set directly below, while
        // the first value, 12, is stored.
        first.setText("12");
        second.setText("-3");
        track.setTrackHistoryV2(4);
        screen.findViewById(R.id.ok_btn).performClick();
        assertEquals(12, track.getTrackHistoryV1());
        assertEquals(4, track.getTrackHistoryV2());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shortcutsListCheckedThenDefaultsAndBackWritesTheFile() throws Exception {
        // The file starts with a ';' header line, then one entry with procedure PTT and label
        // Talk, separated by two tabs.
        File def = new File(Constants.SHORTCUT_DIR, "agis_overlay_shortcuts.def");
        Files.write(def.toPath(), ";  Menu Proc \tMenu Label \nPTT\t\tTalk\n".getBytes(StandardCharsets.UTF_8));
        // LifeRingMain reads the file at start, giving the one listed procedure.
        start(LifeRingMain.class);
        assertEquals(Arrays.asList("PTT"), LifeRingMain.menuShortcuts);

        ShortcutSelectActivity screen = start(ShortcutSelectActivity.class);
        // The activity's content root holds the ListView as its only child.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // Five rows: checked entries from the file first, then unchecked defaults.
        assertEquals(5, list.getAdapter().getCount());
        TextView firstLabel = list.getChildAt(0).findViewById(R.id.text);
        assertEquals("Talk", firstLabel.getText().toString());
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.check)).isChecked());
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.check)).isChecked());
        ((CheckBox) list.getChildAt(2).findViewById(R.id.check)).setChecked(true);

        // The back key writes the file: the header and existing entry are kept, and the newly
        // checked row is added as HOME with label CNTR.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList(";  Menu Proc \tMenu Label ", "PTT\t\tTalk", "HOME\t\tCNTR"), Files.readAllLines(def.toPath()));
    }
}
