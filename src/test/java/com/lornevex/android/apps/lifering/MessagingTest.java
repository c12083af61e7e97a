/*
 * Robolectric tests of the messaging screens (chat list, mailbox, text form and member lists),
 * driven through the LifeRingApplication singleton and its MessageStore. Tests that need a network
 * link call startServer, which starts a StandInServer and joins the app to it through the
 * ModelLinkTest helpers; stop destroys the service and closes the server after each test. Screens
 * are launched with ModelLinkTest.start, and list measures and lays out their ListView so that
 * child rows exist. Rows are read through text, which gives null for hidden fields, and through
 * onTheRight, which checks a bubble's alignment rules.
 */
package com.lornevex.android.apps.lifering;

import static com.lornevex.android.apps.lifering.ModelLinkTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.link.Protocol;
import com.lornevex.android.apps.lifering.util.BatchWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.group.model.ClientHub;
import app.group.model.GroupMember;
import app.group.model.Message;
import app.group.model.MessageStore;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Set only by startServer, so it stays null in tests that never open a link.
     */
    private StandInServer server;
    private ServiceController<LongRunningService> service;

    @After
    public void stop() throws Exception {
        // The null checks let tests that never called startServer pass through teardown.
        if (service != null) service.destroy();
        if (server != null) server.close();
    }

    /**
     * Port 0 lets the server take a free port; join blocks until the app reports connection state
     * 0, so callers can send and receive at once.
     */
    private LifeRingApplication startServer() throws Exception {
        server = new StandInServer(0);
        service = ModelLinkTest.join(server);
        return LifeRingApplication.getInstance();
    }

    /**
     * ListView only creates child rows after measure and layout, so getChildAt would return null
     * without these calls. The 2000-pixel height bounds how many rows exist to inspect.
     */
    private static ListView list(Activity screen) {
        ListView list = screen.findViewById(R.id.message_list_view);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Both INVISIBLE and GONE give null, so assertNull on this result checks that a field is
     * hidden.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void type(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.message)).setText(text);
    }

    /** True when the row's bubble sits on the right, as outgoing ones do. */
    private static boolean onTheRight(View row) {
        // A RelativeLayout rule is set when its slot is nonzero, so the bubble counts as
        // right-aligned only if the right rule is set and the left rule is not.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) row.findViewById(R.id.message_row).getLayoutParams();
        return params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0 && params.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] == 0;
    }

    @Test
    public void relayedTextShowsInChatsWhichOpenItsMailbox() throws Exception {
        LifeRingApplication app = startServer();
        try (ModelLinkTest.Client bob = new ModelLinkTest.Client(server, "b2", "Bob")) {
            // Session 0 appearing means Bob's HELLO has been handled, so the texts that follow go
            // to a known sender.
            ModelLinkTest.await(() -> app.getSessionManager().getSession(0) != null);
            // A text for another user is not kept; one for everyone is.
            bob.says(Protocol.TEXT, "b2", "x9", "0", "R", "U", "Not for you");
            bob.says(Protocol.TEXT, "b2", "", "0", "R", "U", "Where are you?");
            // The count of exactly one shows that only the text with the empty recipient was
            // stored.
            ModelLinkTest.await(() -> app.getMessageStore().getAll().size() == 1);
        }
        // Bob has already left, yet the outgoing text is still stored and becomes the chat's
        // latest preview, prefixed with "Me: ".
        app.getMessageSender().sendText(false, 'U', 'R', "At the gate", new GroupMember("b2"));

        // Type 1 opens the chat list: two header rows ("Previous chats", "Today"), then one row
        // for Bob. The unread count of 1 counts only Bob's incoming text, not the sent one.
        MessagesMain screen = start(MessagesMain.class, "type", 1);
        ListView list = list(screen);
        assertEquals(3, list.getCount());
        assertEquals("Previous chats", text(list.getChildAt(0), R.id.sender));
        assertEquals("Today", text(list.getChildAt(1), R.id.sender));
        View chat = list.getChildAt(2);
        assertEquals("Bob", text(chat, R.id.sender));
        assertEquals("Me: At the gate", text(chat, R.id.preview));
        assertEquals("1", text(chat, R.id.unread_count));

        // The writer is opened before query. Finding display_name "Bob" for b2 shows that the name
        // from Bob's HELLO was saved.
        BatchWriter writer = app.getBatchWriter();
        writer.open();
        Cursor row = writer.query("b2");
        assertTrue(row.moveToFirst());
        assertEquals("Bob", row.getString(row.getColumnIndex("display_name")));
        row.close();

        // Clicking row 2 starts MailBoxActivity2 with Bob's id, his name and type 3, the same
        // extras the mailbox tests pass.
        list.performItemClick(chat, 2, 2);
        Intent mailbox = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(MailBoxActivity2.class.getName(), mailbox.getComponent().getClassName());
        assertEquals("b2", mailbox.getStringExtra("fromNumber"));
        assertEquals("Bob", mailbox.getStringExtra("name"));
        assertEquals(3, mailbox.getIntExtra("type", 0));
    }

    @Test
    public void mailboxShowsTheConversationAsBubblesUnderDateRows() {
        // No link is started: messages go straight into the store, and the mailbox reads them from
        // there.
        LifeRingApplication app = LifeRingApplication.getInstance();
        String me = app.getClientSettings().getUserId();
        MessageStore store = app.getMessageStore();
        store.add(new Message("b2", "text", "Where are you?", "2026-03-01 09:00:00"));
        // A sender of the own id, an underscore, then the peer id marks a message this user sent
        // to b2; it appears on the right without a sender name.
        store.add(new Message(me + "_b2", "text", "At the gate", "2026-03-01 09:01:00"));
        // This message belongs to another conversation, so the mailbox shows 5 rows: one date row
        // plus the four b2 messages.
        store.add(new Message("c3", "text", "Elsewhere", "2026-03-01 09:02:00"));
        store.add(new Message(me + "_b2", "photo", "/no/such/photo.jpg", "2026-03-01 09:03:00"));
        // Registers a 65000 ms duration for the clip, which the audio row shows as 65 s, i.e.
        // "01:05".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/clip.m4a"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        store.add(new Message("b2", "audio", "/sdcard/clip.m4a", "2026-03-01 09:04:00"));

        MailBoxActivity2 screen = start(MailBoxActivity2.class, "type", 3, "fromNumber", "b2", "name", "Bob");
        assertEquals("Bob", screen.getTitle().toString());
        ListView list = list(screen);
        assertEquals(5, list.getCount());
        assertEquals("Sunday, Mar 1, 2026", text(list.getChildAt(0), R.id.date_header));
        // The date row is disabled, so it cannot be clicked or checked like a bubble.
        assertFalse(list.getAdapter().isEnabled(0));
        View incoming = list.getChildAt(1);
        assertEquals("b2", text(incoming, R.id.sender));
        assertEquals("Where are you?", text(incoming, R.id.preview));
        assertEquals("09:00", text(incoming, R.id.time));
        assertFalse(onTheRight(incoming));
        View outgoing = list.getChildAt(2);
        assertNull(text(outgoing, R.id.sender));
        assertTrue(onTheRight(outgoing));
        View photo = list.getChildAt(3);
        // The photo row shows its frame even though the file does not exist, and it hides the
        // preview text.
        assertEquals(View.VISIBLE, photo.findViewById(R.id.videoFrame).getVisibility());
        assertNull(text(photo, R.id.preview));
        View audio = list.getChildAt(4);
        assertEquals("01:05", text(audio, R.id.audio_duration));
        audio.findViewById(R.id.audio_play).performClick();
        // Advancing the main looper by 1500 ms runs the playback progress callbacks; the duration
        // field then shows elapsed time, "00:01", instead of the total.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The list is laid out again so that the row rebound after the progress update is fetched.
        audio = list(screen).getChildAt(4);
        assertEquals("00:01", text(audio, R.id.audio_duration));
        ImageView play = audio.findViewById(R.id.audio_play);
        assertEquals(R.drawable.pause_recorded, Shadows.shadowOf(play.getDrawable()).getCreatedFromResId());
        // getAll is read in the order added: index 0 is b2's first text, marked read by opening
        // the mailbox, and index 2 is the c3 text, which stays unread.
        assertTrue(store.getAll().get(0).isRead());
        assertFalse(store.getAll().get(2).isRead());

        // A text that arrives while the mailbox is open shows at once, under a new day's row.
        store.add(new Message("b2", "text", "Now?", MessageStore.now()));
        list = list(screen);
        // Five rows plus a new date row and the new text make 7, with the text last at index 6.
        assertEquals(7, list.getCount());
        assertEquals("Now?", text(list.getChildAt(6), R.id.preview));
    }

    @Test
    public void audioRowsShowTheirOwnClipAndPlayingKeepsOneProgressLoop() {
        // Only the first clip gets media info. The second path has none and shows "00:00".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/clip.m4a"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer created, so the player used to read a row's
        // duration can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MessageStore store = LifeRingApplication.getInstance().getMessageStore();
        store.add(new Message("b2", "audio", "/sdcard/clip.m4a", "2026-03-01 09:04:00"));
        store.add(new Message("b2", "audio", "/sdcard/gone.m4a", "2026-03-01 09:05:00"));

        MailBoxActivity2 screen = start(MailBoxActivity2.class, "type", 3, "fromNumber", "b2", "name", "Bob");
        ListView list = list(screen);
        assertEquals("01:05", text(list.getChildAt(1), R.id.audio_duration));
        assertEquals("00:00", text(list.getChildAt(2), R.id.audio_duration));
        // The first player, created to read the clip's length, has been released (END) and is not
        // kept open by the row.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        list.getChildAt(1).findViewById(R.id.audio_play).performClick();
        // Each pass rebinds all rows, including the playing one, which could post another progress
        // callback each time.
        for (int i = 0; i < 3; i++) {
            ((MessageAdapter) list.getAdapter()).notifyDataSetChanged();
            list(screen);
        }
        // However often the playing row is bound again, one progress update is pending.
        StringBuilder queue = new StringBuilder();
        Looper.getMainLooper().dump(queue::append, "");
        // Two parts after the split mean the class name occurs once in the queue dump, i.e. one
        // pending message from MessageAdapter.
        assertEquals(2, queue.toString().split("MessageAdapter").length);
    }

    @Test
    public void aDeselectedBubbleIsNoLongerShownSelected() {
        LifeRingApplication.getInstance().getMessageStore().add(new Message("b2", "text", "Where are you?", "2026-03-01 09:00:00"));
        MailBoxActivity2 screen = start(MailBoxActivity2.class, "type", 3, "fromNumber", "b2", "name", "Bob");
        MessageAdapter adapter = (MessageAdapter) list(screen).getAdapter();
        // Position 1 is the bubble, as position 0 is the date row. list is called again after each
        // toggle so the row is rebound before its activated state is read.
        adapter.toggleChecked(1);
        assertTrue(list(screen).getChildAt(1).isActivated());
        adapter.toggleChecked(1);
        assertFalse(list(screen).getChildAt(1).isActivated());
    }

    @Test
    public void submitSendsNonBlankTextsAndCancelCloses() throws Exception {
        LifeRingApplication app = startServer();
        String me = app.getClientSettings().getUserId();
        // The voice_alert extra makes the form show the voice alert checkbox with the contact's
        // name in its label.
        TextMsgActivity screen = start(TextMsgActivity.class, "voice_alert", true, "phoneNum", "b2", "name", "Bob");
        assertEquals("Send Voice Alert to Bob", ((CheckBox) screen.findViewById(R.id.checkbox_voiceAlert)).getText().toString());
        // A blank text still finishes the form but sends nothing: the server later records only
        // HELLO and one TEXT.
        type(screen, "   ");
        screen.findViewById(R.id.submit).performClick();
        assertTrue(screen.isFinishing());

        screen = start(TextMsgActivity.class, "voice_alert", true, "phoneNum", "b2", "name", "Bob");
        // Surrounding spaces are trimmed, so "Hello Bob" is sent.
        type(screen, " Hello Bob ");
        screen.findViewById(R.id.submit).performClick();
        assertTrue(screen.isFinishing());
        ModelLinkTest.await(() -> server.getRecord().size() >= 2);
        // The TEXT goes to b2 with "1" in its fourth field; in the periodic test, which gives no
        // voice_alert extra, that field is "0".
        assertEquals(Arrays.asList(Protocol.encode(Protocol.HELLO, me, me), Protocol.encode(Protocol.TEXT, me, "b2", "1", "R", "U", "Hello Bob")),
                server.getRecord());
        // The checkbox state is saved to client_settings under voice.alert.
        assertTrue(app.getSharedPreferences("client_settings", 0).getBoolean("voice.alert", false));
        assertEquals(me + "_b2", app.getMessageStore().getAll().get(0).getSender());

        screen = start(TextMsgActivity.class);
        type(screen, "Unsent");
        screen.findViewById(R.id.cancel).performClick();
        assertTrue(screen.isFinishing());
        // Cancel finishes without storing "Unsent", so only the earlier text remains.
        assertEquals(1, app.getMessageStore().getAll().size());
    }

    @Test
    public void periodicSendModeHoldsTextsForThePeriod() throws Exception {
        LifeRingApplication app = startServer();
        app.getSharedPreferences("client_settings", 0).edit().putString("send.mode", "Periodic").commit();
        // reload follows the commit so ClientSettings reads the new send mode; the same pattern is
        // used for every settings change here.
        app.getClientSettings().reload();
        TextMsgActivity screen = start(TextMsgActivity.class);
        type(screen, "Later");
        screen.findViewById(R.id.submit).performClick();
        // In Periodic mode the submitted text is held: nothing is stored until the period passes.
        assertTrue(app.getMessageStore().getAll().isEmpty());

        // Advancing the main looper by one full SEND_PERIOD_MS releases the held text to the store
        // and to the link.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ClientHub.SEND_PERIOD_MS));
        assertEquals("Later", app.getMessageStore().getAll().get(0).getBody());
        ModelLinkTest.await(() -> server.getRecord().size() == 2);
        String me = app.getClientSettings().getUserId();
        // With no recipient given, the text goes out with an empty recipient and "0" in the fourth
        // field. Record index 0 is the HELLO.
        assertEquals(Protocol.encode(Protocol.TEXT, me, "", "0", "R", "U", "Later"), server.getRecord().get(1));
    }

    @Test
    public void voiceCommandsDictateDeleteSubmitAndCancel() {
        LifeRingApplication app = LifeRingApplication.getInstance();
        app.getSharedPreferences("client_settings", 0).edit().putBoolean("voice.control", true).commit();
        app.getClientSettings().reload();
        TextMsgActivity screen = start(TextMsgActivity.class);
        EditText message = screen.findViewById(R.id.message);

        // Voice commands arrive as broadcasts whose action is the spoken command. Idling the
        // looper delivers each broadcast before the next step.
        screen.sendBroadcast(new Intent("start text"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("head north")));
        // The recognizer result is appended to the message with a trailing space, so further
        // dictation joins with one space.
        Shadows.shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        assertEquals("head north ", message.getText().toString());

        screen.sendBroadcast(new Intent("delete text"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", message.getText().toString());

        message.setText("Go");
        // "okay" submits like the submit button: the form finishes and "Go" is stored.
        screen.sendBroadcast(new Intent("okay"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals("Go", app.getMessageStore().getAll().get(0).getBody());

        screen = start(TextMsgActivity.class);
        screen.sendBroadcast(new Intent("cancel"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // "cancel" finishes the form with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(screen).getResultCode());
    }

    @Test
    public void aCoveredFormTakesNoVoiceCommands() {
        // setup then pause leaves the form created but covered.
        ActivityController<TextMsgActivity> form = Robolectric.buildActivity(TextMsgActivity.class).setup().pause();
        type(form.get(), "Go");
        form.get().sendBroadcast(new Intent("okay"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // While paused, the "okay" broadcast neither finishes the form nor stores the text.
        assertFalse(form.get().isFinishing());
        assertTrue(LifeRingApplication.getInstance().getMessageStore().getAll().isEmpty());
        // After resume, the same broadcast submits, so commands are taken only while the form is
        // in front.
        form.resume().get().sendBroadcast(new Intent("okay"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.get().isFinishing());
    }

    @Test
    public void contactAndTeamListsShowTheirMembersSorted() {
        LifeRingApplication app = LifeRingApplication.getInstance();
        // Feeding HELLO lines to the session manager adds tracks without a server.
        app.getSessionManager().onLine(new String[] {Protocol.HELLO, "t1", "Zed"});
        app.getSessionManager().onLine(new String[] {Protocol.HELLO, "t2", "Amy"});

        // Contacts are sorted by name, so Amy comes before Zed even though she was added second;
        // the preview field shows the member's id.
        ListView contacts = list(start(CustomizedListView.class, "type", Constants.LIST_TYPE_CONTACTS));
        assertEquals(2, contacts.getCount());
        assertEquals("Amy", text(contacts.getChildAt(0), R.id.sender));
        assertEquals("t2", text(contacts.getChildAt(0), R.id.preview));
        assertEquals("Zed", text(contacts.getChildAt(1), R.id.sender));

        CustomizedListView screen = start(CustomizedListView.class, "type", Constants.LIST_TYPE_TEAM);
        ListView team = list(screen);
        // The team list holds the two tracks plus this user, 3 rows.
        assertEquals(3, team.getCount());
        String me = app.getClientSettings().getUserId();
        for (int i = 0; i < 3; i++) {
            View row = team.getChildAt(i);
            // Only the row whose preview is this user's own id sits on the right.
            assertEquals(me.equals(text(row, R.id.preview)), onTheRight(row));
        }
        // Position 3 is past the end, and getItem gives null instead of throwing.
        assertNull(team.getAdapter().getItem(3));
        // An adapter built with a null list also gives null for position 0.
        assertNull(new MessageAdapter(screen, 0, screen, null, 0, 1f).getItem(0));
    }

    @Test
    public void contactAndTeamListsLeaveOutTheReportsTracks() throws Exception {
        LifeRingApplication app = startServer();
        try (ModelLinkTest.Client bob = new ModelLinkTest.Client(server, "b2", "Bob")) {
            // Bob joins and then closes at the end of the block, but his session remains.
            ModelLinkTest.await(() -> app.getSessionManager().getSession(0) != null);
        }
        // Submitting a SPOT and a MEDEVAC report each adds a session, so the manager holds Bob
        // plus two more.
        start(SpotActivity.class).findViewById(R.id.submit).performClick();
        start(MedevacActivity.class).findViewById(R.id.nets_button_confirm).performClick();
        assertEquals(3, app.getSessionManager().getAll().size());

        ListView contacts = list(start(CustomizedListView.class, "type", Constants.LIST_TYPE_CONTACTS));
        // Contacts show only Bob. The team count of 2 is Bob plus this user, as in the earlier
        // test where two tracks gave three rows.
        assertEquals(1, contacts.getCount());
        assertEquals("Bob", text(contacts.getChildAt(0), R.id.sender));
        assertEquals(2, list(start(CustomizedListView.class, "type", Constants.LIST_TYPE_TEAM)).getCount());
    }
}
