/*
 * Robolectric tests of the help-and-feedback screen and the video tutorial screens. Each test
 * begins with the Logger closed and the log directory emptied, then builds a fresh
 * HelpAndFeedbackActivity. Button clicks open AlertDialogs, which are read after the main looper
 * has been idled. The log tests write lines through Logger.d and read them back through a dialog,
 * the export folder, the clipboard or the LogStore. The tutorial tests read the "filename" extra
 * that a tutorial button sends to JavaVideoActivity and resolve it through the app's content
 * provider.
 */
package com.lornevex.android.apps.lifering.helpAndFeedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lornevex.android.apps.lifering.Constants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.R;
import com.lornevex.android.apps.lifering.util.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import app.core.common.data.logging.model.LogStore;

@RunWith(RobolectricTestRunner.class)
public class HelpAndFeedbackTest {

    private HelpAndFeedbackActivity help;

    @Before
    public void startWithNoLogs() {
        // Each test is a new run: no log is open and none is left from another test.
        Logger.close();
        // listFiles returns null when the directory does not exist, hence the check before
        // deleting.
        File[] old = Constants.LOG_DIRECTORY.listFiles();
        if (old != null) for (File f : old) f.delete();
        help = Robolectric.buildActivity(HelpAndFeedbackActivity.class).setup().get();
    }

    private static AlertDialog click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling the main looper runs the posted work, so the dialog is showing before the latest
        // one is fetched.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the log chooser and picks the entry at the given place; returns the log's text view. */
    private TextView viewLog(int entry) {
        AlertDialog chooser = click(help, R.id.btnCheckLog);
        // The chooser always offers four logs, whether or not each of them exists.
        assertEquals(4, chooser.getListView().getAdapter().getCount());
        Shadows.shadowOf(chooser.getListView()).performItemClick(entry);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(chooser.isShowing());
        // The log dialog's view is a ScrollView whose first child is the text view.
        return (TextView) ((ScrollView) Shadows.shadowOf(shown).getView()).getChildAt(0);
    }

    @Test
    public void eulaShowsTheAssetTextAndOkCloses() throws Exception {
        AlertDialog eula = click(help, R.id.btnEULA);
        String text = Shadows.shadowOf(eula).getMessage().toString();
        // Only the start and end of the asset text are checked, not the whole licence.
        assertTrue(text.startsWith("LIFERING END USER LICENCE AGREEMENT\n"));
        assertTrue(text.endsWith("you must then delete LifeRing.\n"));
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(eula.isShowing());
    }

    @Test
    public void patentsShowsTheExplanation() {
        AlertDialog patents = click(help, R.id.btnPatents);
        assertEquals("Patents", Shadows.shadowOf(patents).getTitle().toString());
        assertEquals(help.getString(R.string.explanation_ideas), Shadows.shadowOf(patents).getMessage().toString());
    }

    @Test
    public void exportCopiesTheLogsIntoTheFolderTheToastNames() throws Exception {
        Logger.d("Test", "worth exporting");
        // Running AsyncTask work inline on the calling thread means the export has finished before
        // the toast is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        click(help, R.id.btnExportLog);
        String toast = ShadowToast.getTextOfLatestToast();
        // The folder is named logs_ followed by 8 digits, an underscore and 6 digits; the toast
        // ends with a period.
        assertTrue(toast, toast.matches("Log files saved in .*/LifeRing/export/logs_\\d{8}_\\d{6}\\."));
        // The folder path is what remains after cutting off the prefix and the final period.
        File folder = new File(toast.substring("Log files saved in ".length(), toast.length() - 1));
        String copy = new String(Files.readAllBytes(new File(folder, Logger.LOG_FILE).toPath()));
        // The copy keeps the Logger line format: level letter, tag, colon and message.
        assertTrue(copy.endsWith("D/Test: worth exporting\n"));
    }

    @Test
    public void chosenLogShowsAndCopyAllPutsItOnTheClipboard() {
        Logger.d("Test", "viewable line");
        TextView log = viewLog(0);
        assertTrue(log.getText().toString().endsWith("D/Test: viewable line\n"));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button copies the shown log text and reports it with a toast.
        shown.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) help.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(log.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Log copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLogThatIsNotThereShowsNothingToDisplay() {
        Logger.d("Test", "only this run");
        // Only one run's log exists, so the fourth entry shows the placeholder text.
        assertEquals("Nothing to Display", viewLog(3).getText().toString());
    }

    @Test
    public void eachOpeningStartsANewLogAndKeepsThreeBefore() throws Exception {
        // Closing the Logger after each run makes the next Logger.d open a new log. After five
        // runs, four files hold runs 5, 4, 3 and 2, and run 1 has been dropped.
        for (int run = 1; run <= 5; run++) {
            Logger.d("Test", "run " + run + " first");
            Logger.d("Test", "run " + run + " second");
            Logger.close();
        }
        LogStore store = LifeRingApplication.getInstance().getLogStore();
        // With true the lines are returned newest first, so "second" comes before "first"; with
        // false they come in file order.
        assertTrue(store.getLog(true, LogStore.LOG_TYPE_FIRST).matches("(?s).*run 5 second\n.*run 5 first\n"));
        assertTrue(store.getLog(false, LogStore.LOG_TYPE_SECOND).matches("(?s).*run 4 first\n.*run 4 second\n"));
        assertTrue(store.getLog(true, LogStore.LOG_TYPE_FOURTH).contains("run 2 second"));
        // A fifth file index is never kept.
        assertFalse(new File(Constants.LOG_DIRECTORY, LogStore.fileName(4)).exists());
    }

    /** Clicks the tutorial button under the current language; returns the started intent's file. */
    private static String tutorial(int button) {
        // A fresh tutorial list screen is built on each call, so it reads the default locale in
        // effect at that moment.
        VideoTutorialsActivity list = Robolectric.buildActivity(VideoTutorialsActivity.class).setup().get();
        list.findViewById(button).performClick();
        Intent started = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(JavaVideoActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("filename");
    }

    @Test
    public void tutorialButtonPlaysItsVideoFromTheAppsContentProvider() throws Exception {
        String file = tutorial(R.id.btnAISTargets);
        // The path is the language folder, then "videos/", then the video's file name.
        assertEquals("en/videos/" + Constants.VIDEO_AIS_TARGETS, file);
        JavaVideoActivity player = Robolectric.buildActivity(JavaVideoActivity.class,
                new Intent().putExtra("filename", file)).setup().get();
        String uri = Shadows.shadowOf((VideoView) player.findViewById(R.id.AndroidVideoView)).getVideoPath();
        // The provider URI is the package authority followed by the asset path.
        assertEquals("content://com.lornevex.android.apps.lifering/en/videos/ais_targets.mp4", uri);
        AssetFileDescriptor video = player.getContentResolver().openAssetFileDescriptor(Uri.parse(uri), "r");
        // The descriptor's length from the provider must equal the asset's own length, which shows
        // the provider serves that asset.
        assertEquals(player.getAssets().openFd(file).getLength(), video.getLength());
    }

    @Test
    public void localizedVideoIsChosenWhenPresentElseEnglish() {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRENCH);
            // A French copy exists for this video, but not for the next one, which falls back to
            // English.
            assertEquals("fr/videos/" + Constants.VIDEO_LIFE_RING, tutorial(R.id.btnLifeRing));
            assertEquals("en/videos/" + Constants.VIDEO_GEN_WX, tutorial(R.id.btnGenWX));
        } finally {
            // The default locale is restored so it does not carry over into other tests.
            Locale.setDefault(before);
        }
    }
}
