/*
 * Lists the tutorial videos and launches JavaVideoActivity for the one tapped. onCreate registers
 * the activity as the click listener for 21 buttons, and onClick maps each of those ids to a
 * filename constant. onClick then builds a language-prefixed asset path and falls back to US
 * English if the localized asset cannot be opened. The chosen path goes to JavaVideoActivity,
 * which resolves it under the app's content URI. If no video name results, a "not yet recorded"
 * toast is shown instead.
 */
package com.lornevex.android.apps.lifering.helpAndFeedback;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lornevex.android.apps.lifering.Constants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.R;

import java.io.File;
import java.util.Locale;

public class VideoTutorialsActivity extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Application singleton, used here only for the resources of the toolbar title.
     */
    LifeRingApplication application = LifeRingApplication.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videotutorial);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is wrapped in a font tag so Html.fromHtml renders it white.
        toolbar.setTitle(Html.fromHtml("<font color='#ffffff'>" + application.getResources().getString(R.string.videoTutorials) + "</font>"));
        setSupportActionBar(toolbar);

        // Enables the up arrow, handled as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.btnLifeRing).setOnClickListener(this);
        findViewById(R.id.btnTelegram).setOnClickListener(this);
        findViewById(R.id.btnCalc).setOnClickListener(this);
        findViewById(R.id.btnFOK).setOnClickListener(this);
        findViewById(R.id.btnEquId).setOnClickListener(this);
        findViewById(R.id.btnGenLab).setOnClickListener(this);
        findViewById(R.id.btnGenExt).setOnClickListener(this);
        findViewById(R.id.btnGenFOK).setOnClickListener(this);
        findViewById(R.id.btnGenName).setOnClickListener(this);
        findViewById(R.id.btnGenRoute).setOnClickListener(this);
        findViewById(R.id.btnGenBounds).setOnClickListener(this);
        findViewById(R.id.btnGenPrelim).setOnClickListener(this);
        findViewById(R.id.btnGenFin).setOnClickListener(this);
        findViewById(R.id.btnAIS).setOnClickListener(this);
        findViewById(R.id.btnAISBoundaries).setOnClickListener(this);
        findViewById(R.id.btnAISTargets).setOnClickListener(this);
        findViewById(R.id.btnAISHistory).setOnClickListener(this);
        findViewById(R.id.btnInstallData).setOnClickListener(this);
        findViewById(R.id.btnAUtoRoute).setOnClickListener(this);
        findViewById(R.id.btnGenWX).setOnClickListener(this);
        findViewById(R.id.btnWXPredict).setOnClickListener(this);

        ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);

        // The logo is optional: it is shown only if logo.png exists and decodes to a non-null
        // drawable.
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
                // Up finishes this activity, returning to the help screen that launched it.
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

    @Override
    public void onClick(View v) {
        // Starts empty, so a click that matches no case leads to the not-recorded toast.
        String filename = "";
        // Every button registered in onCreate has a case here. Each case only picks a constant,
        // and the path logic below is shared.
        switch (v.getId()) {
            case R.id.btnLifeRing: {
                filename = Constants.VIDEO_LIFE_RING;
                break;
            }
            case R.id.btnTelegram: {
                filename = Constants.VIDEO_TELEGRAM;
                break;
            }
            case R.id.btnCalc: {
                filename = Constants.VIDEO_CALC;
                break;
            }
            case R.id.btnFOK: {
                filename = Constants.VIDEO_FOK;
                break;
            }
            case R.id.btnEquId: {
                filename = Constants.VIDEO_EQU_ID;
                break;
            }
            case R.id.btnGenLab: {
                filename = Constants.VIDEO_GEN_LAB;
                break;
            }
            case R.id.btnGenName: {
                filename = Constants.VIDEO_GEN_NAME;
                break;
            }
            case R.id.btnGenRoute: {
                filename = Constants.VIDEO_GEN_ROUTE;
                break;
            }
            case R.id.btnGenExt: {
                filename = Constants.VIDEO_GEN_EXT;
                break;
            }
            case R.id.btnGenFOK: {
                filename = Constants.VIDEO_GEN_FOK;
                break;
            }
            case R.id.btnGenFin: {
                filename = Constants.VIDEO_GEN_FIN;
                break;
            }
            case R.id.btnGenPrelim: {
                filename = Constants.VIDEO_GEN_PRELIM;
                break;
            }
            case R.id.btnWXPredict: {
                filename = Constants.VIDEO_WX_PREDICT;
                break;
            }
            case R.id.btnGenWX: {
                filename = Constants.VIDEO_GEN_WX;
                break;
            }
            case R.id.btnGenBounds: {
                filename = Constants.VIDEO_GEN_BOUNDS;
                break;
            }
            case R.id.btnAUtoRoute: {
                filename = Constants.VIDEO_AUTO_ROUTE;
                break;
            }
            case R.id.btnInstallData: {
                filename = Constants.VIDEO_INSTALL_DATA;
                break;
            }
            case R.id.btnAIS: {
                filename = Constants.VIDEO_AIS;
                break;
            }
            case R.id.btnAISBoundaries: {
                filename = Constants.VIDEO_AIS_BOUNDARIES;
                break;
            }
            case R.id.btnAISTargets: {
                filename = Constants.VIDEO_AIS_TARGETS;
                break;
            }
            case R.id.btnAISHistory: {
                filename = Constants.VIDEO_AIS_HISTORY;
                break;
            }
        }

        // A video is launched only if a non-empty name was chosen; an empty constant takes the
        // same else branch as an unmatched id.
        if (filename.length() > 0) {
            Intent intent = new Intent(this, JavaVideoActivity.class);
            // Prefixes the device language code, for example "fr" plus "/videos/" plus the
            // constant gives "fr/videos/<name>".
            String filenamefull = Locale.getDefault().getLanguage() + "/videos/" + filename;
            AssetManager am = getAssets();
            // Fall back to the US English video when the localized asset can't be opened
            try {

                // openFd only probes for the localized asset at filenamefull; nothing from the
                // descriptor is used, only whether the call throws.
                am.openFd(filenamefull);
                // The same value as filenamefull, kept once the probe succeeds.
                filename = Locale.getDefault().getLanguage() + "/videos/" + filename;
            } catch (Exception e) {
                // Locale.US.getLanguage() is "en", so a missing French asset resolves to
                // "en/videos/<name>" with no further check that this file exists.
                filename = Locale.US.getLanguage() + "/videos/" + filename;

            }

            // Only "filename" is sent, so JavaVideoActivity keeps its default of true for
            // "tutorial" and treats the path as internal.
            intent.putExtra("filename", filename);
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.not_yet_recorded, Toast.LENGTH_SHORT).show();
        }
    }


}
