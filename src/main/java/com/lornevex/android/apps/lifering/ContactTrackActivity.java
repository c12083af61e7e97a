/*
 * Lets the user pick one of five categories or cancel, and hands the choice back to the activity
 * that started this one. onCreate inflates the layout and then bindButtons attaches one shared
 * listener to all six buttons. The listener maps the clicked button's id to an integer from 0 to 4
 * under the "cat" extra, sets RESULT_OK with that intent and finishes. Cancel instead sets
 * RESULT_CANCELED with an intent that carries no "cat" extra.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ContactTrackActivity extends BaseActivity {
    private Button categoryZeroButton;
    private Button categoryOneButton;
    private Button categoryTwoButton;
    private Button categoryThreeButton;
    private Button categoryFourButton;

    private Button cancelButton;

    /**
     * Must run after setContentView, because findViewById only finds views in the inflated layout.
     * Every button shares the same listener instance.
     */
    public void bindButtons() {
        categoryZeroButton   = (Button) findViewById(R.id.category_0);
        categoryOneButton    = (Button) findViewById(R.id.category_1);
        categoryTwoButton    = (Button) findViewById(R.id.category_2);
        categoryThreeButton  = (Button) findViewById(R.id.category_3);
        categoryFourButton   = (Button) findViewById(R.id.category_4);
        cancelButton         = (Button) findViewById(R.id.cancel);
        categoryZeroButton.setOnClickListener(clickListener);
        categoryOneButton.setOnClickListener(clickListener);
        categoryTwoButton.setOnClickListener(clickListener);
        categoryThreeButton.setOnClickListener(clickListener);
        categoryFourButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
    }

    /**
     * Field initializers run when the activity is constructed, so this listener already exists by
     * the time onCreate calls bindButtons.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            Intent returnIntent = new Intent();
            if (v.getId() == R.id.category_0) {
                returnIntent.putExtra("cat", 0);
            }
            else if (v.getId() == R.id.category_1) {
                returnIntent.putExtra("cat", 1);
            }
            else if (v.getId() == R.id.category_2) {
                returnIntent.putExtra("cat", 2);
            }
            else if (v.getId() == R.id.category_3) {
                returnIntent.putExtra("cat", 3);
            }
            else if (v.getId() == R.id.category_4) {
                returnIntent.putExtra("cat", 4);
            }
            else if (v.getId() == R.id.cancel) {
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
                return;
            }
            // Every id except cancel reaches this line, so an id that matches none of the branches
            // also returns RESULT_OK, but without a "cat" extra.
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_track);
        bindButtons();
    }
}
