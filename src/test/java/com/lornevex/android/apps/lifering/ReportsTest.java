package com.lornevex.android.apps.lifering;

import static com.lornevex.android.apps.lifering.ModelLinkTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.link.Protocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.group.model.ClientHub;
import app.group.model.MedevacReport;
import app.group.model.QueuedReport;
import app.group.model.ReportRequest;
import app.group.model.SpotReport;
import app.group.model.UxoReport;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private StandInServer server;
    private ServiceController<LongRunningService> service;
    private LifeRingApplication app;
    private String me;

    /**
     * The company is added before joining so the site-amp form can find it. The user id read here
     * is what every sent line is checked against.
     */
    @Before
    public void connect() throws Exception {
        server = new StandInServer(0);
        server.addCompany("Acme");
        app = LifeRingApplication.getInstance();
        me = app.getClientSettings().getUserId();
        service = ModelLinkTest.join(server);
    }

    @After
    public void stop() throws Exception {
        service.destroy();
        server.close();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Polls until a line whose first field is exactly the kind is recorded. The tab stops a kind
     * name from matching a longer kind that begins with it.
     */
    private void awaitRecorded(String kind) throws InterruptedException {
        ModelLinkTest.await(() -> server.getRecord().stream().anyMatch(line -> line.startsWith(kind + "\t")));
    }

    private String recorded(String kind) {
        // reduce((a, b) -> b) keeps the last matching line, and null is returned when none
        // matches.
        return server.getRecord().stream().filter(line -> line.startsWith(kind + "\t")).reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void medevacIsKeptSentAndReadBackOnStart() throws Exception {
        MedevacActivity screen = start(MedevacActivity.class);
        type(screen, R.id.firstLine, "BN-7");
        type(screen, R.id.seventhLine, "2");
        screen.findViewById(R.id.nets_button_confirm).performClick();
        assertTrue(screen.isFinishing());
        // Confirming requires session 0 to exist and the tracks-changed flag to be set.
        assertTrue(app.getSessionManager().getSession(0) != null && app.tracksChanged);

        // The sent line carries the user id, type "0", the battle id and, in field 9, "Urgent".
        awaitRecorded(Protocol.REPORT);
        String[] line = Protocol.decode(recorded(Protocol.REPORT));
        assertEquals(me, line[1]);
        assertEquals("0", line[2]);
        assertEquals("BN-7", line[3]);
        assertEquals("Urgent", line[9]);

        // The app starts again: the list is read back from the database.
        app.getReportList().clear();
        app.startReports();
        assertEquals(1, app.getReportList().getCount());
        MedevacReport read = (MedevacReport) app.getReportList().get(0).getReport();
        assertEquals("BN-7", read.getBattleId());
        assertEquals("2", read.getLitters());
        assertEquals(me, read.getUuid());
    }

    @Test
    public void spotIsKeptAndSent() throws Exception {
        SpotActivity screen = start(SpotActivity.class);
        type(screen, R.id.name, "CO-3");
        type(screen, R.id.actions, "11.6");
        screen.findViewById(R.id.submit).performClick();
        assertTrue(screen.isFinishing());
        SpotReport report = (SpotReport) app.getReportList().get(0).getReport();
        assertEquals("CO-3", report.getCarryOverId());
        assertEquals("11.6", report.getLongitude());
        awaitRecorded(Protocol.REPORT);
        // Spot field order after the type: name, three empty fields, then the longitude.
        // startsWith is used because more fields follow.
        assertTrue(recorded(Protocol.REPORT).startsWith(Protocol.encode(Protocol.REPORT, me, "1", "CO-3", "", "", "", "11.6")));
    }

    @Test
    public void uxoIsKeptAndSent() throws Exception {
        UxoActivity screen = start(UxoActivity.class);
        type(screen, R.id.countEdit, "3");
        ((Spinner) screen.findViewById(R.id.unitSpinner)).setSelection(1);
        screen.findViewById(R.id.buttonOK).performClick();
        assertTrue(screen.isFinishing());
        UxoReport report = (UxoReport) app.getReportList().get(0).getReport();
        assertEquals("3", report.getQuantity());
        // Spinner position 1 is stored as "m".
        assertEquals("m", report.getContainerUse());
        awaitRecorded(Protocol.REPORT);
        assertEquals("2", Protocol.decode(recorded(Protocol.REPORT))[2]);
    }

    @Test
    public void aReportTheDatabaseRefusesIsToldAndTheFormStaysOpen() throws Exception {
        // Dropping the reports table makes every save fail.
        app.getDatabaseWriter().getWritableDatabase().execSQL("DROP TABLE reports");
        Activity[] forms = {start(MedevacActivity.class), start(SpotActivity.class), start(UxoActivity.class)};
        int[] buttons = {R.id.nets_button_confirm, R.id.submit, R.id.buttonOK};
        for (int i = 0; i < forms.length; i++) {
            forms[i].findViewById(buttons[i]).performClick();
            assertFalse(forms[i].isFinishing());
            // Exactly one toast per click: the count grows 1, 2, 3, and each form stays open.
            assertEquals(i + 1, ShadowToast.shownToastCount());
        }
        assertEquals("The report could not be saved", ShadowToast.getTextOfLatestToast());
        // A refused report is not added to the in-memory list either.
        assertEquals(0, app.getReportList().getCount());
    }

    @Test
    public void formForACallerHandsBackOrSendsAsTheSendModePicks() throws Exception {
        // With "db" set, the form is filled for a caller. Here it returns a ReportRequest in the
        // result instead of keeping the report.
        UxoActivity handBack = start(UxoActivity.class, "db", true, "lat", 48.5);
        type(handBack, R.id.nameEdit, "Mortar");
        handBack.findViewById(R.id.buttonOK).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(handBack).getResultCode());
        String[] fields = ((ReportRequest) Shadows.shadowOf(handBack).getResultIntent().getSerializableExtra("report")).toFields();
        assertEquals("48.5", fields[1]);
        assertEquals("2", fields[4]);
        // The report's own fields travel as one semicolon-joined string.
        assertEquals("2;14;Mortar;0;;;;;Low;0;;;;0", fields[7]);
        assertEquals(0, app.getReportList().getCount());

        // Message mode 1 is committed synchronously before reload, so the next form already sees
        // it.
        app.getSharedPreferences("client_settings", 0).edit().putInt("message.mode", 1).commit();
        app.getClientSettings().reload();
        MedevacActivity sends = start(MedevacActivity.class, "db", true);
        // In this mode the confirm button reads "send report", and the form sends a REPORT_REQUEST
        // itself with no result intent.
        assertEquals(app.getString(R.string.send_report), ((TextView) sends.findViewById(R.id.nets_button_confirm)).getText().toString());
        sends.findViewById(R.id.nets_button_confirm).performClick();
        assertTrue(sends.isFinishing());
        assertNull(Shadows.shadowOf(sends).getResultIntent());
        awaitRecorded(Protocol.REPORT_REQUEST);
        String[] line = Protocol.decode(recorded(Protocol.REPORT_REQUEST));
        // Field 2 names the target "REPORTS", and field 9 holds the medevac fields joined by
        // semicolons.
        assertEquals("REPORTS", line[2]);
        assertEquals("0;15;;;;;;;0;;;0;0;0;0", line[9]);

        UxoActivity cancelled = start(UxoActivity.class);
        cancelled.findViewById(R.id.buttonCancel).performClick();
        // Cancel returns RESULT_CANCELED and keeps nothing.
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(cancelled).getResultCode());
        assertEquals(0, app.getReportList().getCount());
    }

    @Test
    public void siteAmpListsTheServersCompaniesAndSendsTheForm() throws Exception {
        SiteAmpActivity screen = start(SiteAmpActivity.class, "name", "Dana", "company", "Acme");
        Spinner company = screen.findViewById(R.id.company);
        // The company spinner fills asynchronously from the server, so the test waits for its
        // single entry.
        ModelLinkTest.await(() -> company.getCount() == 1);
        assertEquals("Acme", company.getSelectedItem());
        type(screen, R.id.position, "Site lead");
        screen.findViewById(R.id.okButton).performClick();
        assertTrue(screen.isFinishing());
        // Submitting also adds an alert with the given name to the session profile.
        assertEquals("Dana", ClientHub.getCurrentSession().getProfile().getAlerts().get(0).name);
        awaitRecorded(Protocol.SITEAMP);
        String[] line = Protocol.decode(recorded(Protocol.SITEAMP));
        // Field 2 starts with the user id twice. Fields 3 to 8 are name, three empty fields,
        // position and company.
        assertTrue(line[2].startsWith(me + ";" + me + ";"));
        assertArrayEquals(new String[] {"Dana", "", "", "", "Site lead", "Acme"}, Arrays.copyOfRange(line, 3, 9));
    }

    /**
     * The list grows when another member reports, shows details for the selected row and deletes
     * only what is selected. "Delete all" asks first, then empties both memory and the database.
     */
    @Test
    public void queuedReportsShowDetailsTakeServerReportsAndDelete() throws Exception {
        start(SpotActivity.class).findViewById(R.id.submit).performClick();
        ReadReportActivity screen = start(ReadReportActivity.class, "hooked", false);
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());

        // A report from another member joins the list and the screen reloads.
        try (ModelLinkTest.Client bob = new ModelLinkTest.Client(server, "b2", "Bob")) {
            bob.says(new QueuedReport(new MedevacReport("BN-9", "", "", "", "", "", "1", "", "", "", "", "", "", "Bob", "b2", "b2")).toFields(Protocol.REPORT, "b2"));
            // The open screen's adapter grows to 2 without being reopened.
            ModelLinkTest.await(() -> list.getAdapter().getCount() == 2);
        }

        screen.findViewById(R.id.button_delete).performClick();
        // Delete with nothing selected only toasts.
        assertEquals("Please select an item to delete", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 1);
        String detail = ((TextView) screen.findViewById(R.id.report_detail)).getText().toString();
        assertTrue(detail, detail.startsWith(app.getString(R.string.report_battle_id) + "BN-9\n"));
        assertTrue(detail, detail.contains(app.getString(R.string.report_precedence) + "Priority\n"));
        list.performItemClick(null, 0, 0);
        screen.findViewById(R.id.button_delete).performClick();
        assertEquals(1, app.getReportList().getCount());
        // The one report left is type 0, the received medevac, so row 0 was the local spot report.
        assertEquals(0, app.getReportList().get(0).type);
        app.getReportList().clear();
        app.startReports();
        // After a reload nothing remains: the deleted spot report is gone from the database, and
        // the received medevac was not stored there.
        assertEquals(0, app.getReportList().getCount());

        start(UxoActivity.class).findViewById(R.id.buttonOK).performClick();
        ReadReportActivity again = start(ReadReportActivity.class, "hooked", false);
        again.findViewById(R.id.button_delete_all).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // After the confirm button is pressed and the looper drained, the screen finishes. The
        // empty reload confirms the database was cleared too.
        assertTrue(again.isFinishing());
        assertEquals(0, app.getReportList().getCount());
        app.startReports();
        assertEquals(0, app.getReportList().getCount());
    }

    @Test
    public void hookedToATrackListsAndDeletesOnlyItsReports() throws Exception {
        try (ModelLinkTest.Client bob = new ModelLinkTest.Client(server, "b2", "Bob")) {
            // Session 0 appears only once the other member has joined; the spot report needs it.
            ModelLinkTest.await(() -> app.getSessionManager().getSession(0) != null);
            start(SpotActivity.class).findViewById(R.id.submit).performClick();
            bob.says(new QueuedReport(new SpotReport("B1", "", "", "", "", "Bob", "b2", "b2")).toFields(Protocol.REPORT, "b2"));
            ModelLinkTest.await(() -> app.getReportList().getCount() == 2);
        }
        ReadReportActivity screen = start(ReadReportActivity.class, "hooked", true, "trackNum", 0);
        ListView list = screen.findViewById(android.R.id.list);
        // Hooked to track 0, the screen lists only the other member's report and not the local
        // one.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("b2", ((QueuedReport) list.getAdapter().getItem(0)).getReport().getUuid());

        list.performItemClick(null, 0, 0);
        screen.findViewById(R.id.button_delete).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(1, app.getReportList().getCount());
        assertEquals(me, app.getReportList().get(0).getReport().getUuid());
        // A single delete empties the filtered list but keeps the local report, and unlike
        // delete-all it leaves the screen open.
        assertFalse(screen.isFinishing());
    }
}
