/*
 * Looks a command key up in a static table of screens and starts that screen with an Intent whose
 * extras depend on the command. The session comes from the main screen's sheet when its target is
 * a ClientSession, else from ClientHub. Its place in the session manager's list is the track
 * number that the report and history screens receive. A key missing from the table returns before
 * anything else is read.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.content.Intent;

import com.lornevex.android.apps.lifering.helpAndFeedback.HelpAndFeedbackActivity;
import com.lornevex.android.apps.lifering.voicecall.history.CallHistoryActivity;

import java.util.HashMap;

import app.group.model.ClientHub;
import app.group.model.ClientSession;

/**
 * Starts the screen that a command of the button grid or of the details sheet names, for the
 * session the main screen's sheet shows (the own session when there is none), with the extras
 * that screen reads. A command whose screen the app doesn't hold does nothing.
 */
public class ActionHandler {

    /** The screen each command starts. */
    static final HashMap<String, Class<? extends Activity>> SCREENS = new HashMap<String, Class<? extends Activity>>();

    static {
        SCREENS.put("MSG_FREETEXT", TextMsgActivity.class);
        SCREENS.put("MSG_PHOTO", PhotoActivity.class);
        SCREENS.put("CALL", CallHistoryActivity.class);
        // CALL and MUMBLE_CALL open the same call history screen, and neither gets extras.
        SCREENS.put("MUMBLE_CALL", CallHistoryActivity.class);
        SCREENS.put("MSG_CHAT", MessagesMain.class);
        SCREENS.put("CONTACT", CustomizedListView.class);
        SCREENS.put("MEDEVAC", MedevacActivity.class);
        SCREENS.put("SPOT", SpotActivity.class);
        SCREENS.put("UXO", UxoActivity.class);
        SCREENS.put("DB_REPORT", ReadReportActivity.class);
        SCREENS.put("SITE_AMP", SiteAmpActivity.class);
        SCREENS.put("TLEVEL", TreeViewListComboActivity.class);
        SCREENS.put("HISTORY", TrackHistoryActivity.class);
        SCREENS.put("CSIGN", CustomizeSelfActivity.class);
        SCREENS.put("SETUP", ServerActivity.class);
        SCREENS.put("LOGS", HelpAndFeedbackActivity.class);
        SCREENS.put("GROUP_ADMIN", GroupAdminActivity.class);
        SCREENS.put("GROUP_MAILBOX", GroupMailBoxActivity.class);
        SCREENS.put("GROUP_MY_GROUPS", GroupMyGroupsActivity.class);
        SCREENS.put("NETS", NetsActivity.class);
        SCREENS.put("EMERGENCY", DistressEmergencyActivity.class);
    }

    public void handleAction(String key) {
        Class<? extends Activity> screen = SCREENS.get(key);
        if (screen == null) {
            return;
        }
        LifeRingApplication app = LifeRingApplication.getInstance();
        LifeRingMain main = app.getMainView();
        ClientSession own = ClientHub.getCurrentSession();
        // Falls back to the own session when no main screen exists or its sheet holds something
        // other than a ClientSession.
        ClientSession session = main != null && main.sheetTarget instanceof ClientSession ? (ClientSession) main.sheetTarget : own;
        // The session's track number, -1 for one that isn't a track (the own session).
        int track = app.getSessionManager().getAll().indexOf(session);
        Intent intent = new Intent(app, screen);
        // Free text to another member fills in that member's id as phoneNum and its name; for the
        // own session the screen opens without a recipient.
        if ("MSG_FREETEXT".equals(key) && session != own) {
            intent.putExtra("phoneNum", session.getUser().getId()).putExtra("name", session.getUser().getName());
        } else if ("CONTACT".equals(key)) {
            intent.putExtra("type", Constants.LIST_TYPE_CONTACTS);
        } else if ("MEDEVAC".equals(key) || "SPOT".equals(key) || "UXO".equals(key)) {
            // The three report forms start at the chosen session's position, with db false.
            intent.putExtra("db", false).putExtra("lat", session.getLatitude()).putExtra("lon", session.getLongitude());
        } else if ("DB_REPORT".equals(key)) {
            // A session at list index 2 gives hooked true and trackNum 2; the own session, at -1,
            // gives hooked false.
            intent.putExtra("hooked", track >= 0).putExtra("trackNum", track);
        } else if ("HISTORY".equals(key)) {
            intent.putExtra("trackNumber", track);
        } else if ("TLEVEL".equals(key)) {
            intent.putExtra("isMyTrack", session == own);
        }
        // An Activity context starts the screen in the current task; the application context has
        // no task, so Android requires FLAG_ACTIVITY_NEW_TASK there.
        if (main != null) {
            main.startActivity(intent);
        } else {
            app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
