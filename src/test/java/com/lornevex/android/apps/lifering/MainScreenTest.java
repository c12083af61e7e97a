/*
 * Robolectric tests of the main screen. Each test turns off the intro flag, starts LifeRingMain
 * through ModelLinkTest.start and lets the main looper run, then taps views found by shown text or
 * id and checks the intent the screen started. The shadow hands out each started intent once, so
 * each read of it gets the next intent, or null when there is none. Other tests check the grid
 * file's parsed tables, the ActionHandler's command-to-screen map and its extras, and the details
 * sheet for the own track, another kind of target and a reports request. The tests share state
 * through the application singleton, its client hub, session manager and report list.
 */
package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.bottomsheet.DetailsSheetFragment;
import com.lornevex.android.widget.WidgetConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.group.model.ClientHub;
import app.group.model.QueuedReport;
import app.group.model.ReportRequest;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private LifeRingApplication app;

    @Before
    public void noIntro() {
        app = LifeRingApplication.getInstance();
        // Committed in @Before, before any screen exists, so the main screen finds startup.screens
        // already false when it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startup.screens", false).commit();
    }

    /**
     * Every test reaches the screen through this, so the idle pass always runs before views are
     * read.
     */
    private LifeRingMain main() {
        LifeRingMain main = ModelLinkTest.start(LifeRingMain.class);
        idle();
        return main;
    }

    /** Runs the main looper and its clock a little, so posted work and layout are done. */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Walks depth first, so texts come in tree order. Only a TextView's own visibility is checked,
     * so a visible TextView inside a hidden group is still collected.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) into.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    /**
     * Finds the first exact match in pre-order, or null, so a label that appears twice resolves to
     * the earlier view.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Consumes the intent it returns, so two calls in a row give two different starts. It returns
     * null once every start has been read.
     */
    private static Intent started(LifeRingMain main) {
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void mainMenuShowsGridButtonsAndTapStartsScreen() {
        LifeRingMain main = main();
        View menu = main.findViewById(R.id.main_menu);
        // The first six visible texts in tree order are the grid labels. Any texts after them are
        // cut off by subList.
        assertEquals(Arrays.asList("Text", "Photo", "Call", "Chats", "Contacts", "Medevac"), texts(menu, new ArrayList<String>()).subList(0, 6));
        TextView text = (TextView) withText(menu, "Text");
        // Index 1 of the compound drawables is the top one, so each button carries an icon above
        // its label.
        assertTrue(text.getCompoundDrawables()[1] != null);
        withText(menu, "Medevac").performClick();
        Intent intent = started(main);
        assertEquals(MedevacActivity.class.getName(), intent.getComponent().getClassName());
        // The default is true, so the check fails if the extra is missing as well as when it is
        // true.
        assertFalse(intent.getBooleanExtra("db", true));
    }

    @Test
    public void gridFileParsedAtStart() throws Exception {
        // The shipped grid: primary buttons by row and column, quoted labels unquoted.
        assertEquals("MSG_FREETEXT", WidgetConfig.names[0][0]);
        // The descriptions are held as char arrays, so they are wrapped in a String to compare.
        assertEquals("Site Amp", new String(WidgetConfig.descriptions[1][4]));
        assertNull(WidgetConfig.names[4][0]);
        assertEquals(Integer.valueOf(R.drawable.ic_text_white_24dp), WidgetConfig.iconResources.get("MSG_FREETEXT"));
        ClientHub hub = app.getClientHub();
        assertEquals(Arrays.asList("MSG_FREETEXT", "MSG_PHOTO", "CALL"), hub.commandNames.subList(0, 3));
        // Both indexes are equal only if EMERGENCY appears at most once in the command list.
        assertEquals(hub.commandNames.indexOf("EMERGENCY"), hub.commandNames.lastIndexOf("EMERGENCY"));
        assertEquals("My Groups", hub.labels.get("GROUP_MY_GROUPS"));
        // Comments and PC lines are skipped; a line of another column count stops the load.
        WidgetConfig.load(new ByteArrayInputStream("; note\n\n-,5,4 PC Desk DESK FALSE\n24,5,4\tPPC  \"Two words\"  TWO HOLD\n".getBytes()));
        assertNull(WidgetConfig.names[5][4]);
        assertEquals("TWO", WidgetConfig.pagedNames[24][5][4]);
        assertEquals("Two words", new String(WidgetConfig.pagedDescriptions[24][5][4]));
        assertEquals(327680, WidgetConfig.pagedFlagValues[24][5][4]);
        // A line with fewer columns must throw IllegalArgumentException. If load returns normally,
        // the AssertionError fails the test.
        try {
            WidgetConfig.load(new ByteArrayInputStream("24,5,3 BOTH Short\n".getBytes()));
            throw new AssertionError("loaded a short line");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void handlerStartsEachCommandsScreenForTheSheetTarget() {
        LifeRingMain main = main();
        ActionHandler handler = app.getActionHandler();
        // Every grid command with a screen starts it; the others start nothing.
        for (String command : app.getClientHub().commandNames) {
            handler.handleAction(command);
            Intent intent = started(main);
            if (ActionHandler.SCREENS.containsKey(command)) {
                assertEquals(command, ActionHandler.SCREENS.get(command).getName(), intent.getComponent().getClassName());
            } else {
                assertNull(command, intent);
            }
        }
        handler.handleAction("HISTORY");
        // The default of 0 makes the check fail if trackNumber is absent. -1 is what the own track
        // gives.
        assertEquals(-1, started(main).getIntExtra("trackNumber", 0));
        handler.handleAction("TLEVEL");
        assertTrue(started(main).getBooleanExtra("isMyTrack", false));
        // For another member's track, the extras name it.
        int track = app.getSessionManager().addSession(1.5, 2.5, Constants.ContactType.ID_FRIEND, Constants.TrackType.TT_GRND, "m2");
        main.setSheetTarget(app.getSessionManager().getSession(track));
        handler.handleAction("MSG_FREETEXT");
        Intent text = started(main);
        assertEquals("m2", text.getStringExtra("phoneNum"));
        assertEquals("m2", text.getStringExtra("name"));
        handler.handleAction("DB_REPORT");
        Intent reports = started(main);
        assertTrue(reports.getBooleanExtra("hooked", false));
        assertEquals(track, reports.getIntExtra("trackNum", -1));
        handler.handleAction("SPOT");
        assertEquals(1.5, started(main).getDoubleExtra("lat", 0), 0);
        handler.handleAction("TLEVEL");
        assertFalse(started(main).getBooleanExtra("isMyTrack", true));
    }

    @Test
    public void sheetShowsOwnQuickActionsThatStartScreensAndExpandsAFullRow() {
        LifeRingMain main = main();
        // At start the sheet targets the current session itself, not a copy.
        assertSame(ClientHub.getCurrentSession(), main.sheetTarget);
        RecyclerView actions = (RecyclerView) main.findViewById(R.id.lifering_sheet_actions);
        TextView toggle = (TextView) main.findViewById(R.id.lifering_sheet_toggle);
        assertEquals("Quick Actions", ((TextView) main.findViewById(R.id.lifering_sheet_title)).getText().toString());
        assertEquals(Arrays.asList("Call", "Text"), texts(actions, new ArrayList<String>()));
        // The own track offers only the two actions Call and Text, so no toggle is shown.
        assertEquals(View.GONE, toggle.getVisibility());
        String own = ClientHub.getCurrentSession().getUser().getId();
        assertTrue(texts(main.findViewById(R.id.lifering_agis_android_details_info_frame), new ArrayList<String>()).get(0).contains("Id: " + own));
        withText(actions, "Call").performClick();
        assertEquals("com.lornevex.android.apps.lifering.voicecall.history.CallHistoryActivity", started(main).getComponent().getClassName());
        withText(actions, "Text").performClick();
        assertEquals(TextMsgActivity.class.getName(), started(main).getComponent().getClassName());
        // A target of another kind offers every grid command: the first row shows, the toggle the rest.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.lifering_sheet_frame, DetailsSheetFragment.newInstance(null)).commitNow();
        idle();
        actions = (RecyclerView) main.findViewById(R.id.lifering_sheet_actions);
        // Collapsed, the list holds one row of four commands. After the toggle it holds more than
        // four.
        assertEquals(4, actions.getAdapter().getItemCount());
        assertEquals("Show More", toggle.getText().toString());
        toggle.performClick();
        idle();
        assertEquals("Show Less", toggle.getText().toString());
        assertTrue(actions.getAdapter().getItemCount() > 4);
    }

    @Test
    public void sheetForReportsRequestListsActivityLatestOrOldest() {
        // The list is cleared so that only these two reports exist. They differ in the "old"/"new"
        // field and in the last field, 1000 against 2000.
        app.getReportList().clear();
        app.getReportList().add(QueuedReport.create(new String[] {"1", "c", "t", "0", "1", "2", "n", "id", "old", "1000"}));
        app.getReportList().add(QueuedReport.create(new String[] {"1", "c", "t", "0", "1", "2", "n", "id", "new", "2000"}));
        ReportRequest request = new ReportRequest(Constants.MessageType.REPORTS);
        request.setSenderName("Ann");
        LifeRingMain main = main();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.lifering_sheet_frame, DetailsSheetFragment.newInstance(request)).commitNow();
        idle();
        // The sort frame's first child holds both reports' text, so their order shows in that one
        // TextView.
        TextView activity = (TextView) ((ViewGroup) main.findViewById(R.id.lifering_agis_android_sort_frame)).getChildAt(0);
        assertTrue(activity.getText().toString().indexOf("new") < activity.getText().toString().indexOf("old"));
        assertTrue(texts(main.findViewById(R.id.lifering_agis_android_reports_frame), new ArrayList<String>()).get(0).contains("Ann"));
        // A reports request hides the details card.
        assertEquals(View.GONE, main.findViewById(R.id.lifering_agis_android_details_card).getVisibility());
        TextView sort = (TextView) main.findViewById(R.id.lifering_agis_android_sort_title);
        assertEquals("Latest", sort.getText().toString());
        // A tap flips the label from Latest to Oldest and reverses the order in the same TextView,
        // with no idle needed.
        sort.performClick();
        assertEquals("Oldest", sort.getText().toString());
        assertTrue(activity.getText().toString().indexOf("old") < activity.getText().toString().indexOf("new"));
    }

    @Test
    public void shortcutsAndReportIndicatorShowOnMain() throws Exception {
        // The file is written before main(), so the screen reads it when it starts. Its first line
        // starts with ";" and is a comment; the second gives SETUP the label Srv.
        File file = new File(Constants.SHORTCUT_DIR, "agis_overlay_shortcuts.def");
        file.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(file)) {
            out.println(";  Menu Proc \tMenu Label ");
            out.println("SETUP\t\tSrv");
        }
        LifeRingMain main = main();
        withText(main.findViewById(R.id.main_shortcuts), "Srv").performClick();
        assertEquals(ServerActivity.class.getName(), started(main).getComponent().getClassName());
        main.findViewById(R.id.main_shortcut_select).performClick();
        assertEquals(ShortcutSelectActivity.class.getName(), started(main).getComponent().getClassName());
        View indicator = main.findViewById(R.id.main_report_indicator);
        // updateReportIndicator is static yet changes this screen's view, so it reaches the shown
        // main screen without a reference to it.
        LifeRingMain.updateReportIndicator(true);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        LifeRingMain.updateReportIndicator(false);
        assertEquals(View.GONE, indicator.getVisibility());
    }
}
