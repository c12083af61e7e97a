/*
 * Intro screens shown in a swipeable ViewFlow with a circle page indicator. The OK button opens
 * CustomizeSelfActivity for request code 137, and the cancel button closes the screens. Whichever
 * of these is clicked, a ticked checkbox first stores "startup.screens" as false in the default
 * shared preferences. Any OK or cancelled result for request 137 also closes these screens. The
 * back key is swallowed, so the buttons are the only way out.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.agisinc.media.android.R;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class StartUpScreens extends BaseActivity implements View.OnClickListener {

    private ViewFlow screenFlow;
    private CheckBox dontShowAgainBox;

    SharedPreferences prefs = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setTitle(R.string.app_name);
        setContentView(R.layout.startup_layout);

        screenFlow = (ViewFlow) findViewById(R.id.viewflow);

        screenFlow.setAdapter(new FlowAdapter(this), 0);

        CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
        screenFlow.setFlowIndicator(indic);

        final Button okButton = (Button) findViewById(R.id.submit);
        okButton.setOnClickListener(this);

        final View cancelButton = findViewById(R.id.startup_cancel);
        cancelButton.setOnClickListener(this);

        dontShowAgainBox = (CheckBox) findViewById(R.id.checkbox_hide);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                // The "name" extra sets the customized flag only while the application is not yet
                // customized, so it can turn the flag on but never off.
                if (!LifeRingApplication.getInstance().isCustomized()) {
                    LifeRingApplication.getInstance().setCustomized(extras.getBoolean("name", false));
                }
            } catch (Exception e) {
            }
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

    }

    public void onClick(View v) {

        // The preference is written before the switch, so ticking the box takes effect with either
        // button. commit() writes synchronously.
        if (dontShowAgainBox.isChecked()) {
            final SharedPreferences.Editor editor = prefs.edit();

            // A preference value is set
            editor.putBoolean("startup.screens", false);

            // Commit the edits!
            editor.commit();
        }

        switch (v.getId()) {
        case R.id.submit:
            final Intent intent = new Intent(LifeRingApplication.getInstance(), CustomizeSelfActivity.class);
            startActivityForResult(intent, 137);

            break;
        case R.id.startup_cancel:
            finish();
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        // Other keys return false without calling super, so they get no default handling here.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Passes configuration changes to the ViewFlow so it can lay itself out again.
        screenFlow.onConfigurationChanged(newConfig);
    }

    /** Handle results from the started sub-activities. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes other than OK and cancelled are ignored. Other request codes never close
        // the screen.
        switch (resultCode) {

        case RESULT_OK:
            if (requestCode == 137) {
                finish();
            }

            break;

        case RESULT_CANCELED:
            if (requestCode == 137) {
                finish();
            }
            break;
        }

    }

}
