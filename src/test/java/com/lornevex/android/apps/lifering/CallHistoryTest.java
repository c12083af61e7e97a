/*
 * Robolectric tests of the call history screen, run against the app's call log. Some tests add
 * entries directly and check the rows, tabs, dialogs and saved file. Others start a StandInServer
 * and a second client, Bob, to check calling back over the link. CallLogRepository.add puts each
 * call at the front, so entries added oldest first read newest first.
 */
package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.link.Protocol;
import com.lornevex.android.apps.lifering.voicecall.history.CallHistoryActivity;
import com.lornevex.android.apps.lifering.voicecall.history.CallLogEntry;
import com.lornevex.android.apps.lifering.voicecall.history.CallLogRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import standin.StandInServer;

/** Tall enough to show every row the tests log. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CallHistoryTest {

    private final LifeRingApplication app = LifeRingApplication.getInstance();
    private StandInServer server;
    private ServiceController<LongRunningService> service;
    private ModelLinkTest.Client bob;

    /**
     * Only joinBobAndCall sets these, so each is checked for null; the client is closed before the
     * service and the server.
     */
    @After
    public void stop() throws Exception {
        if (bob != null) bob.close();
        if (service != null) service.destroy();
        if (server != null) server.close();
    }

    /** Starts the stand-in and the link, joins Bob as a second client and has him call this app. */
    private String joinBobAndCall(String... invitees) throws Exception {
        server = new StandInServer(0);
        service = ModelLinkTest.join(server);
        bob = new ModelLinkTest.Client(server, "b2", "Bob");
        String me = app.getClientSettings().getUserId();
        // The line Bob sends is Protocol.CALL, his number, this app's user id, then any invitees.
        List<String> call = new ArrayList<String>(Arrays.asList(Protocol.CALL, "b2", me));
        call.addAll(Arrays.asList(invitees));
        bob.says(call.toArray(new String[0]));
        // The wait ends once the call is logged as the only entry, so the log must start empty.
        ModelLinkTest.await(() -> app.getCallLog().getEntries().size() == 1);
        return me;
    }

    private static CallLogEntry entry(String number, String name, String direction, String status, long time) {
        // A direct, zero-length, unseen call whose only party is the number itself, with the name
        // given.
        return new CallLogEntry(number, direction, "direct", status, time, 0L, false,
                Arrays.asList(new CallLogEntry.Participant(number, name)));
    }

    private static CallHistoryActivity open() {
        // setup drives the activity to resumed, and layOut then runs the work posted to the main
        // looper.
        return layOut(Robolectric.buildActivity(CallHistoryActivity.class).setup().get());
    }

    private static CallHistoryActivity layOut(CallHistoryActivity screen) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The texts of the list's rows, in order, for the given view ids (a header's own text has id -1). */
    private static List<String> rows(CallHistoryActivity screen, int... ids) {
        RecyclerView list = screen.findViewById(R.id.call_history_recycler_view);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Headers are bare TextViews that give one text each; call rows give one text per id
            // asked for. Only laid-out children are read.
            if (row instanceof TextView) texts.add(((TextView) row).getText().toString());
            else for (int id : ids) texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static AlertDialog dialog() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets a dialog opened by a click be shown before it is fetched.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Today at noon: a call logged a minute before it is still today, whatever the time the tests run. */
    private static Calendar noon() {
        Calendar day = Calendar.getInstance();
        // Only the hour is set, so the minutes and seconds keep their current values, and a minute
        // earlier is still today.
        day.set(Calendar.HOUR_OF_DAY, 12);
        return day;
    }

    @Test
    public void logListsDaysNewestFirstPersistsAndMarksSeenMissedCalls() {
        Calendar day = noon();
        // Times are in seconds: now, one day back, then three days back, which is old enough to be
        // headed by its date.
        long now = day.getTimeInMillis() / 1000L;
        day.add(Calendar.DAY_OF_YEAR, -1);
        long yesterday = day.getTimeInMillis() / 1000L;
        day.add(Calendar.DAY_OF_YEAR, -2);
        long older = day.getTimeInMillis() / 1000L;
        CallLogRepository log = app.getCallLog();
        // Once all four are added, the log reads b2 now, d4 a minute earlier, b2 yesterday, then
        // c3 three days back.
        log.add(entry("c3", "", "incoming", "missed", older));
        log.add(entry("b2", "Bob", "outgoing", "no_answer", yesterday));
        log.add(entry("d4", "Dan", "incoming", "missed", now - 60));
        log.add(entry("b2", "Bob", "incoming", "missed", now));

        CallHistoryActivity screen = open();
        String olderTitle = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(older * 1000L));
        // c3 has no name, so its row shows the number; the three-day-old call is headed by its own
        // date.
        assertEquals(Arrays.asList("Today", "Bob", "Incoming · Missed", "Dan", "Incoming · Missed",
                        "Yesterday", "Bob", "Outgoing · No answer", olderTitle, "c3", "Incoming · Missed"),
                rows(screen, R.id.recent_call_name, R.id.recent_call_detail));
        // The missed calls shown are now seen; the log, read again as at a restart, keeps that.
        List<CallLogEntry> reread = new CallLogRepository(new File(app.getFilesDir(), "call_log.txt")).getEntries();
        assertEquals(4, reread.size());
        // Indexes 0, 1 and 3 are the missed calls; index 2, Bob's unanswered outgoing call, is not
        // checked.
        assertTrue(reread.get(0).isRead() && reread.get(1).isRead() && reread.get(3).isRead());
        assertEquals("Dan", reread.get(1).getParticipants().get(0).getName());
        assertEquals(older, reread.get(3).getTime());
    }

    @Test
    public void missedTabShowsOnlyMissedCallsOrTheEmptyView() {
        long now = noon().getTimeInMillis() / 1000L;
        app.getCallLog().add(entry("b2", "Bob", "outgoing", "no_answer", now - 60));
        CallHistoryActivity screen = open();
        // The only call is an outgoing no_answer, so the missed tab shows the empty view.
        screen.findViewById(R.id.missed_calls_tab).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_history_empty_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.call_history_recycler_view).getVisibility());
        // A missed call logged while the screen shows reaches it.
        app.getCallLog().add(entry("d4", "Dan", "incoming", "missed", now));
        // The visibility changes at once, but the new rows can only be read after a layout pass.
        assertEquals(View.GONE, screen.findViewById(R.id.call_history_empty_container).getVisibility());
        layOut(screen);
        assertEquals(Arrays.asList("Today", "Dan"), rows(screen, R.id.recent_call_name));
        screen.findViewById(R.id.all_calls_tab).performClick();
        layOut(screen);
        // On the all calls tab, Dan's call at now comes before Bob's, which is a minute earlier.
        assertEquals(Arrays.asList("Today", "Dan", "Bob"), rows(screen, R.id.recent_call_name));
    }

    @Test
    public void callBackIsRelayedToTheCalleeAndIsBusyWhileInACall() throws Exception {
        // Bob's call goes unanswered and is logged as incoming and missed; his row reads
        // Available.
        String me = joinBobAndCall();
        CallHistoryActivity screen = open();
        assertEquals(Arrays.asList("Today", "Bob", "Incoming · Missed", "Available"),
                rows(screen, R.id.recent_call_name, R.id.recent_call_detail, R.id.recent_call_action_text));
        screen.findViewById(R.id.recent_call_button).performClick();
        // Calling back sends Protocol.CALL with this app first and Bob second, and closes the
        // screen.
        assertEquals(Protocol.encode(Protocol.CALL, me, "b2"), bob.reads(Protocol.CALL));
        assertTrue(screen.isFinishing());
        CallLogEntry placed = app.getCallLog().getEntries().get(0);
        assertEquals(Arrays.asList("outgoing", "no_answer", "b2", "Bob"),
                Arrays.asList(placed.getDirection(), placed.getStatus(), placed.getNumber(), placed.getParticipants().get(0).getName()));

        // While the call rings, another call is busy, and the rows say so.
        app.getCallLog().add(entry("c3", "Carol", "incoming", "missed", System.currentTimeMillis() / 1000L));
        CallHistoryActivity again = open();
        // The rows are Carol's new call, then the outgoing and the incoming Bob calls; while the
        // call rings, Carol's row reads Unavailable and Bob's read Busy.
        assertEquals(Arrays.asList("Today", "Unavailable", "Busy", "Busy"), rows(again, R.id.recent_call_action_text));
        // Calling Carol while the call rings only toasts Busy, and the screen stays open.
        again.onCallClicked("c3");
        assertEquals("Busy", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        // Unanswered, the call ends after its ring time.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(app.getVoiceCallSession().isInCall());
    }

    @Test
    public void callToANumberThatIsNotConnectedIsUnavailable() throws Exception {
        // Only Bob is joined to the link; x9 never is.
        joinBobAndCall();
        CallHistoryActivity screen = open();
        // Not known to the link at all: the session won't place it.
        app.getCallLog().add(entry("x9", "", "incoming", "missed", System.currentTimeMillis() / 1000L));
        screen.onCallClicked("x9");
        assertEquals("Unavailable", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Known, but gone: the stand-in answers so, and the call ends as unavailable.
        bob.close();
        // Waiting until the server no longer sees Bob makes the next call go to a number that is
        // gone.
        ModelLinkTest.await(() -> !server.isConnected("b2"));
        // Clears the earlier Unavailable toast, so the check below sees the toast from this call.
        ShadowToast.reset();
        screen.onCallClicked("b2");
        assertTrue(screen.isFinishing());
        // The call ends asynchronously, so the test waits for the newest entry's status to become
        // unavailable.
        ModelLinkTest.await(() -> "unavailable".equals(app.getCallLog().getEntries().get(0).getStatus()));
        assertEquals("Unavailable", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getVoiceCallSession().isInCall());
    }

    @Test
    public void groupEntryInvitesThePickedPartiesToTheGroupCall() throws Exception {
        // A HELLO line for Carol makes her known to the session manager; Dan never sends one.
        app.getSessionManager().onLine(new String[] {Protocol.HELLO, "c3", "Carol"});
        // Bob's call invites c3 and d4, so its row is titled Group call.
        String me = joinBobAndCall("c3", "d4");
        CallHistoryActivity screen = open();
        assertEquals(Arrays.asList("Today", "Group call"), rows(screen, R.id.recent_call_name));
        screen.findViewById(R.id.recent_call_button).performClick();
        AlertDialog pick = dialog();
        // Carol can be reached and is ticked, Dan can't and isn't.
        assertEquals(2, pick.getListView().getCount());
        assertTrue(pick.getListView().isItemChecked(0));
        assertFalse(pick.getListView().isItemChecked(1));
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Only the ticked Carol is invited, so the line sent carries this app, Bob, then c3.
        assertEquals(Protocol.encode(Protocol.CALL, me, "b2", "c3"), bob.reads(Protocol.CALL));
        assertTrue(screen.isFinishing());
        assertEquals("group", app.getCallLog().getEntries().get(0).getType());
    }

    @Test
    public void rowOpensTheContactOfItsNumber() {
        app.getCallLog().add(entry("d4", "Dan", "incoming", "missed", System.currentTimeMillis() / 1000L));
        CallHistoryActivity screen = open();
        // A click on the row itself, not on its call button, opens the contact dialog.
        screen.findViewById(R.id.recent_call_container).performClick();
        AlertDialog contact = dialog();
        String text = ((TextView) contact.findViewById(android.R.id.message)).getText().toString();
        // The message starts with the number on its own line and ends with the direction and
        // status of its one call.
        assertTrue(text, text.startsWith("d4\n") && text.endsWith("Incoming · Missed"));
    }

    @Test
    public void clearEmptiesTheLogAfterTheConfirm() {
        app.getCallLog().add(entry("d4", "Dan", "incoming", "missed", System.currentTimeMillis() / 1000L));
        CallHistoryActivity screen = open();
        screen.findViewById(R.id.call_history_menu_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the first item, the one that asks to clear.
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        AlertDialog confirm = dialog();
        // Cancelling the confirm leaves the entry in place.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, app.getCallLog().getEntries().size());
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getCallLog().getEntries().isEmpty());
        // Reading the file again shows the clear was also written out.
        assertTrue(new CallLogRepository(new File(app.getFilesDir(), "call_log.txt")).getEntries().isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_history_empty_container).getVisibility());
    }
}
