/*
 * Builds the help-and-feedback screen, which opens the license text from the app assets, a patents
 * dialog, the video tutorial list, or a log export, depending on the button tapped. onCreate
 * registers the activity as the click listener for the buttons, and onClick switches on the view
 * id. LogChoiceModule replaces the log preference's own input, so choosing an entry reads one of
 * four log types from the application's LogStore and shows it in a scrollable dialog with a copy
 * button. The toolbar title and an optional logo loaded from the logo directory are set once at
 * creation.
 */
package com.lornevex.android.apps.lifering.helpAndFeedback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lornevex.android.apps.lifering.Constants;
import com.lornevex.android.apps.lifering.DialogHelper;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.R;
import com.lornevex.android.apps.lifering.util.LogExportTask;
import com.yarolegovich.mp.MaterialChoicePreference;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

import app.core.common.data.logging.model.LogStore;

public class HelpAndFeedbackActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Application singleton, read when the field is initialised; it supplies resources for the
     * toolbar title and the LogStore used by LogChoiceModule.
     */
    LifeRingApplication application = LifeRingApplication.getInstance();



    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id; an id with no matching case falls through the switch
        // and does nothing.
        switch (v.getId()) {
            case R.id.btnEULA: {
                StringBuffer eulaText = new StringBuffer();
                try {
                    InputStream inputStream;

                    // The license text is read from the asset file whenever the button is tapped;
                    // it is not cached between taps.
                    inputStream = getAssets().open("agisEULA.txt");
                    Scanner scanner = new Scanner(inputStream);

                    // nextLine strips the line terminator, so a newline is appended back. Because
                    // hasNext looks for a token, the loop stops once only whitespace-only lines
                    // remain, so trailing blank lines are not appended.
                    while (scanner.hasNext())
                        eulaText.append(scanner.nextLine() + "\n");
                    // Closing the scanner closes the asset stream too.
                    scanner.close();

                    // The full-screen light theme gives the license text the whole screen; OK only
                    // cancels the dialog.
                    DialogHelper.show( new AlertDialog.Builder(HelpAndFeedbackActivity.this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
                            .setMessage(eulaText)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }), this );
                } catch (Exception e) {

                }

                break;
            }
            case R.id.btnPatents: {
                AlertDialog.Builder builder = new AlertDialog.Builder(HelpAndFeedbackActivity.this);
                // The title is a literal string, while the message comes from the
                // explanation_ideas string resource.
                builder.setTitle("Patents")
                        .setMessage(getResources().getString(R.string.explanation_ideas))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                DialogHelper.show(builder,this);
                break;
            }
            case R.id.btnVideoTuorials: {
                // Opens the list of tutorial videos, which in turn launches JavaVideoActivity for
                // playback.
                startActivity(new Intent(this, VideoTutorialsActivity.class));
                break;
            }
            case R.id.btnExportLog: {
                exportLogFiles();
                break;


            }
        }
    }

    /**
     * Exports the files under Constants.LOG_DIRECTORY through an anonymous LogExportTask subclass.
     * onPreExecute shows the progress dialog, each progress update replaces its message with the
     * first value, and onPostExecute dismisses it and reports the returned location in a toast.
     */
    private void exportLogFiles() {

        // Created before the task, so all three callbacks capture the same final dialog instance.
        final ProgressDialog dialog = new ProgressDialog(this);
        // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
        dialog.setCancelable(false);

        new LogExportTask(this) {
            @Override
            protected void onProgressUpdate(String... values) {
                // Only values[0] is shown; any further values in the same update are ignored.
                dialog.setMessage(values[0]);
            }

            @Override
            protected void onPreExecute() {
                dialog.show();
            }

            @Override
            protected void onPostExecute(File result) {
                dialog.dismiss();
                // Uses the result File's path in the message, so the user sees where the export
                // was written.
                Toast.makeText(context,String.format("Log files saved in %s.", result.toString()), Toast.LENGTH_LONG).show();
            }
        }.execute(Constants.LOG_DIRECTORY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helpandfeedback);


        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is wrapped in a font tag and passed through Html.fromHtml so it renders white.
        toolbar.setTitle(Html.fromHtml("<font color='#ffffff'>" + application.getResources().getString(R.string.helpAndFeedback) + "</font>"));
        setSupportActionBar(toolbar);

        // Shows the up arrow; its taps arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        findViewById(R.id.btnVideoTuorials).setOnClickListener(this);
        findViewById(R.id.btnEULA).setOnClickListener(this);
        findViewById(R.id.btnPatents).setOnClickListener(this);
        findViewById(R.id.btnAbout).setOnClickListener(this);
        findViewById(R.id.btnExportLog).setOnClickListener(this);

        MaterialChoicePreference mc = (MaterialChoicePreference) findViewById(R.id.btnCheckLog);
        // Swaps the preference's input for LogChoiceModule, so tapping it opens the log chooser
        // defined below.
        mc.setUserInputModule(new LogChoiceModule());

        ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);

        // The logo is optional; the image is replaced only if logo.png exists and decodes, because
        // createFromPath returns null for an unreadable file, leaving the layout's default image.
        File lastLogo = new File( Constants.LOGO_DIRECTORY, "logo.png");
        if (lastLogo.exists()) {
            Drawable d = Drawable.createFromPath(lastLogo.getPath());
            if (d != null)
                ivLogo.setImageDrawable(d);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                // Up simply finishes this activity, returning to whatever screen launched it.
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }

    /**
     * Builds a choice dialog from the preference's entries and, on selection, shows the chosen
     * log. The callback is never invoked, so the preference records no chosen value.
     */
    public class LogChoiceModule implements com.yarolegovich.mp.io.UserInputModule{
        @Override
        public void showSingleChoiceInput(String key, CharSequence title, CharSequence[] entries, CharSequence[] entryValues, com.yarolegovich.mp.io.UserInputModule.Listener<String> callback) {

            // Only the entries are shown; entryValues are not used, and the selection is mapped to
            // a log type by position alone.
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(HelpAndFeedbackActivity.this, android.R.layout.simple_list_item_1, entries);

            com.yarolegovich.lovelydialog.LovelyChoiceDialog dialog = new com.yarolegovich.lovelydialog.LovelyChoiceDialog(HelpAndFeedbackActivity.this);
            dialog.setTopColorRes(R.color.colorPrimary);
            dialog.setTitle(R.string.log_view);
            dialog.setIcon(R.drawable.ic_cancel_white_24dp);

            dialog.setItems(adapter, new com.yarolegovich.lovelydialog.LovelyChoiceDialog.OnItemSelectedListener<CharSequence>() {
                @Override
                public void onItemSelected(int index, CharSequence item) {
                    try {
                        String log = "";
                        // Entry positions 0 to 3 map to LOG_TYPE_FIRST through LOG_TYPE_FOURTH;
                        // any other index leaves log empty.
                        switch (index) {
                            case 0:
                                log = application.getLogStore().getLog(true, LogStore.LOG_TYPE_FIRST);
                            break;
                            case 1:
                                log = application.getLogStore().getLog(true, LogStore.LOG_TYPE_SECOND);
                                break;
                            case 2:
                                log = application.getLogStore().getLog(true, LogStore.LOG_TYPE_THIRD);
                                break;
                            case 3:
                                log = application.getLogStore().getLog(true, LogStore.LOG_TYPE_FOURTH);
                                break;
                        }
                        // An empty log becomes a placeholder message, which is also what Copy All
                        // copies in that case.
                        if (log.equals(""))
                            log="Nothing to Display";
                        // A final copy is needed so the Copy All listener can capture the text.
                        final String logText = log;
                        ScrollView scrollView = new ScrollView(HelpAndFeedbackActivity.this);
                        TextView tv = new TextView(HelpAndFeedbackActivity.this);
                        scrollView.addView(tv);
                        tv.setText(log);
                        tv.setPadding(20, 20, 20, 20);
                        tv.setTextSize(10);
                        // Selectable text lets the user copy part of the log; Copy All copies the
                        // whole text.
                        tv.setTextIsSelectable(true);
                        DialogHelper.show( new AlertDialog.Builder(HelpAndFeedbackActivity.this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
                                .setView(scrollView)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).setNeutralButton("Copy All", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        // Puts the full log text on the clipboard under the label
                                        // "Log", replacing the current primary clip.
                                        ClipData clip = ClipData.newPlainText("Log", logText);
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(HelpAndFeedbackActivity.this, "Log copied to clipboard", Toast.LENGTH_SHORT).show();
                                    }
                                }), HelpAndFeedbackActivity.this );

                    }catch (Exception e) {}
                }
            });

            dialog.show();
        }
    }

}
