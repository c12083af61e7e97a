package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.os.Looper;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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
        app.getClientSettings().reload();
        return Robolectric.buildService(LongRunningService.class).create().startCommand(0, 1);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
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
        assertEquals(2, app.getJoinState());
        String userId = app.getClientSettings().getUserId();
        assertEquals(Protocol.HELLO + "\t" + userId + "\t" + userId, server.getRecord().get(0));

        // A second client joins: it is told of this app, and this app adds it as a track.
        try (Socket other = new Socket("127.0.0.1", server.getPort())) {
            PrintWriter out = new PrintWriter(other.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(other.getInputStream(), StandardCharsets.UTF_8));
            out.println(Protocol.encode(Protocol.HELLO, "b2", "Bob"));
            assertEquals(Protocol.encode(Protocol.HELLO, userId, userId), in.readLine());
            assertEquals(Protocol.encode(Protocol.WELCOME, Protocol.SERVER), in.readLine());
            await(() -> app.getSessionManager().getSession(0) != null);
            assertEquals("Bob", app.getSessionManager().getSession(0).getUser().getName());
            // A line this app sends is relayed to the other client.
            app.getLink().send("NOTE", userId, "a\tb");
            assertEquals(Protocol.encode("NOTE", userId, "a\tb"), in.readLine());
        }

        server.close();
        await(app::hasConnectionFailed);
        assertTrue(app.getConnectionState() != 0);
    }

    @Test
    public void linesSentBeforeJoiningWaitForTheLink() throws Exception {
        LifeRingApplication app = LifeRingApplication.getInstance();
        app.getLink().send("NOTE", "me", "early");
        server = new StandInServer(0);
        server.start();
        service = startLink(server);
        await(() -> server.getRecord().size() == 2);
        assertEquals(Protocol.encode("NOTE", "me", "early"), server.getRecord().get(1));
    }

    @Test
    public void protocolFieldsSurviveEncoding() {
        String[] fields = {"TEXT", "u1", "tab\there", "line\nbreak", "back\\slash\\t", ""};
        assertArrayEquals(fields, Protocol.decode(Protocol.encode(fields)));
        assertEquals(1, Protocol.decode("WELCOME").length);
    }

    @Test
    public void segmentQueueKeepsNewest120AndFillsRecords() {
        SegmentQueue queue = new SegmentQueue();
        while (queue.poll() != null) { }
        GroupMember owner = new GroupMember("owner1");
        for (int i = 0; i < 125; i++) {
            queue.enqueue(new DrawingSegment(owner, i, Arrays.asList(new PointF(0, 0), new PointF(1, 1)), 0xFF00FF00, 2.5f, 1, 100L, 200L, 3));
        }
        queue.enqueue(null);
        assertEquals(120, queue.size());
        DrawingSegment oldest = queue.poll();
        assertEquals(5, oldest.getSegmentId());
        DrawingRecord record = queue.toRecord(oldest);
        assertEquals("owner1", record.owner.getValue());
        assertEquals(0, record.startIndex);
        assertEquals(2, record.pointCount);
        assertEquals(0xFF00FF00, record.color);
        assertEquals(2.5f, record.width, 0f);
        assertEquals(200L, record.endTime);
        assertEquals(3, record.layer);
        assertEquals(Arrays.asList(5), LifeRingApplication.getInstance().getStatusManager().getSegments("owner1"));
        assertNull(queue.toRecord(null));
        assertEquals(6, queue.poll().getSegmentId());
    }

    @Test
    public void trackHistoryShowsAndStoresValues() {
        LifeRingApplication app = LifeRingApplication.getInstance();
        app.getSessionManager().onLine(new String[] {Protocol.HELLO, "t1", "Track one"});
        ClientSession track = app.getSessionManager().getSession(0);
        track.setTrackHistoryV1(7);
        TrackHistoryActivity screen = Robolectric.buildActivity(TrackHistoryActivity.class,
                new android.content.Intent(app, TrackHistoryActivity.class).putExtra("trackNumber", 0)).setup().get();
        EditText first = screen.findViewById(R.id.trackHistoryV1);
        EditText second = screen.findViewById(R.id.trackHistoryV2);
        assertEquals("7", first.getText().toString());
        assertEquals("0", second.getText().toString());

        first.setText("x1");
        screen.findViewById(R.id.ok_btn).performClick();
        assertEquals("Please retry", ShadowToast.getTextOfLatestToast());
        assertEquals("0", first.getText().toString());
        assertFalse(screen.isFinishing());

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
        File def = new File(Constants.SHORTCUT_DIR, "agis_overlay_shortcuts.def");
        Files.write(def.toPath(), ";  Menu Proc \tMenu Label \nPTT\t\tTalk\n".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(LifeRingMain.class).setup();
        assertEquals(Arrays.asList("PTT"), LifeRingMain.menuShortcuts);

        ShortcutSelectActivity screen = Robolectric.buildActivity(ShortcutSelectActivity.class).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals(5, list.getAdapter().getCount());
        TextView firstLabel = list.getChildAt(0).findViewById(R.id.text);
        assertEquals("Talk", firstLabel.getText().toString());
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.check)).isChecked());
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.check)).isChecked());
        ((CheckBox) list.getChildAt(2).findViewById(R.id.check)).setChecked(true);

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList(";  Menu Proc \tMenu Label ", "PTT\t\tTalk", "HOME\t\tCNTR"), Files.readAllLines(def.toPath()));
    }
}
