/*
 * Robolectric tests that start each simple screen of the app through ModelLinkTest.start,
 * sometimes with extras given as name and value pairs. Each test then checks the views the screen
 * fills and the result code or finishing state its buttons leave. Where a screen shows stored
 * data, the test first writes that data to shared preferences or to a server list file under the
 * data directory. It then reloads the application's copy before starting the screen, so the
 * written values are the ones shown.
 */
package com.lornevex.android.apps.lifering;

import static com.lornevex.android.apps.lifering.ModelLinkTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;

import app.group.model.ServerList;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    @Test
    public void launcherIntentShowsMain() {
        // The intent is resolved by the package manager the way a launcher would resolve it, so
        // this checks that the manifest's launcher entry names LifeRingMain.
        Intent launch = LifeRingApplication.getInstance().getPackageManager()
                .getLaunchIntentForPackage(LifeRingApplication.getInstance().getPackageName());
        assertEquals(LifeRingMain.class.getName(), launch.getComponent().getClassName());
        // The screen is started with the resolved launch intent itself rather than with a
        // hand-built one.
        LifeRingMain main = start(LifeRingMain.class, launch);
        assertEquals("LifeRing", ((TextView) main.findViewById(R.id.main_title)).getText().toString());
    }

    @Test
    public void helpShowsGivenTextElseItsOwn() {
        HelpActivity own = start(HelpActivity.class);
        String ownText = ((TextView) own.findViewById(R.id.helpText)).getText().toString();
        assertEquals(own.getString(R.string.help_text), ownText);
        // Extras are passed as name and value pairs: here the "text" extra holds "Given".
        HelpActivity given = start(HelpActivity.class, "text", "Given");
        assertEquals("Given", ((TextView) given.findViewById(R.id.helpText)).getText().toString());
        // An empty "text" extra is treated like a missing one: the screen falls back to its own
        // help string, the same text the first screen showed.
        HelpActivity empty = start(HelpActivity.class, "text", "");
        assertEquals(ownText, ((TextView) empty.findViewById(R.id.helpText)).getText().toString());
    }

    @Test
    public void textViewShowsTextAndCloses() {
        TextViewActivity screen = start(TextViewActivity.class, "text", "Hello");
        assertEquals("Hello", ((TextView) screen.findViewById(R.id.textview_message)).getText().toString());
        screen.findViewById(R.id.cancel).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void serverShowsStoredHostAndPort() {
        // commit writes synchronously, so the reload below is certain to see both values; mode 0
        // is the private mode.
        LifeRingApplication.getInstance().getSharedPreferences("client_settings", 0).edit()
                .putString("server.host", "relay.example").putInt("server.port", 9000).commit();
        LifeRingApplication.getInstance().getClientSettings().reload();
        ServerActivity screen = start(ServerActivity.class);
        assertEquals("relay.example", ((EditText) screen.findViewById(R.id.hostname)).getText().toString());
        // The int port is shown as its decimal text, so 9000 appears as "9000".
        assertEquals("9000", ((EditText) screen.findViewById(R.id.port)).getText().toString());
        // Confirming with the fields left unchanged still finishes with RESULT_OK.
        screen.findViewById(R.id.button_ok).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        // A second instance is needed because the first one has already set its result.
        ServerActivity cancelled = start(ServerActivity.class);
        cancelled.findViewById(R.id.button_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void serverSelectListsFileAndShowsTappedServer() throws Exception {
        File dir = new File(Constants.DATA_DIR);
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, ServerList.FILE_NAME))) {
            // Of the three lines, the middle one has no commas; the list keeps only the two
            // well-formed servers, so adapter item 1 is "Field" from the third line.
            out.write("Home,10.0.0.2,7000\nbroken line\nField,10.0.0.3,7001\n");
        }
        LifeRingApplication.getInstance().getServerList().load();
        ServerSelectActivity screen = start(ServerSelectActivity.class);
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Field", list.getAdapter().getItem(1));
        // Tapping row 1 fills the ip and port labels of the tapped server, with the prefixes "IP "
        // and "Port ".
        Shadows.shadowOf(list).performItemClick(1);
        assertEquals("IP 10.0.0.3", ((TextView) screen.findViewById(R.id.ip)).getText().toString());
        assertEquals("Port 7001", ((TextView) screen.findViewById(R.id.port)).getText().toString());
        screen.findViewById(R.id.button_ok).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
    }

    @Test
    public void pathPrefillsAndReturns() {
        PathActivity screen = start(PathActivity.class);
        // The first four path fields are prefilled with the same default, and the fifth is left
        // empty.
        for (int id : new int[] {R.id.field1, R.id.field2, R.id.field3, R.id.field4}) {
            assertEquals("LR_Camera", ((EditText) screen.findViewById(id)).getText().toString());
        }
        assertEquals("", ((EditText) screen.findViewById(R.id.field5)).getText().toString());
        screen.findViewById(R.id.nets_button_confirm).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        PathActivity cancelled = start(PathActivity.class);
        cancelled.findViewById(R.id.nets_button_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(cancelled).getResultCode());
    }

    @Test
    public void contactTrackReturnsCategoryOrCancel() {
        // Each button's array index is its category number: clicking category_3 must return 3 in
        // the "cat" extra.
        int[] buttons = {R.id.category_0, R.id.category_1, R.id.category_2, R.id.category_3, R.id.category_4};
        for (int cat = 0; cat < buttons.length; cat++) {
            // A fresh screen is started on each pass because every click finishes the screen with
            // its result.
            ContactTrackActivity screen = start(ContactTrackActivity.class);
            screen.findViewById(buttons[cat]).performClick();
            ShadowActivity shadow = Shadows.shadowOf(screen);
            assertEquals(Activity.RESULT_OK, shadow.getResultCode());
            assertEquals(cat, shadow.getResultIntent().getIntExtra("cat", -1));
        }
        ContactTrackActivity cancelled = start(ContactTrackActivity.class);
        cancelled.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(cancelled).getResultCode());
        // Cancel still leaves a result intent behind, but that intent has no "cat" extra.
        assertFalse(Shadows.shadowOf(cancelled).getResultIntent().hasExtra("cat"));
    }
}
