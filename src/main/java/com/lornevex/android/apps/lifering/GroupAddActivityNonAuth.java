/*
 * Shows a form for creating a group or, when started with edit_mode true and a position, editing
 * the group at that index of the group controller's list. onCreate reads the extras, builds a
 * custom action bar with Cancel and Save, binds the name field and six checkboxes and, in edit
 * mode, fills them from the stored group and the ptt_group preference. Save upper-cases the name
 * and rejects it if it is empty, contains a space or duplicates another group. It then writes or
 * clears ptt_group, updates or adds the group and closes. Cancel, Back and the home item all close
 * with the same transition.
 */
package com.lornevex.android.apps.lifering;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.group.model.Group;

import com.lornevex.android.apps.lifering.ui.AnimCheckBox;
import com.agisinc.media.android.R;

import java.util.ArrayList;

public class GroupAddActivityNonAuth extends AppCompatActivity {

    /**
     * Set only from the "edit_mode" extra in onCreate, and read again on save to choose between
     * updating and adding.
     */
    boolean editMode = false;
    /**
     * Index into the controller's group list, taken from the "position" extra; -1 means none, and
     * then save adds a new group even in edit mode.
     */
    int position = -1;

    /**
     * Built when the object is created, before the view fields below are assigned, so it only
     * works once onCreate has bound groupNameEdit and the checkboxes.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();
            if (id == R.id.btnCancel) {
                finish();
                overridePendingTransition(R.anim.abc_fade_in, R.anim.activity_close);
            } else if (id == R.id.btnSave) {

                // Upper-casing comes before trim, so only outer whitespace is dropped and inner
                // spaces survive to the space check below.
                final String newGroupName = groupNameEdit.getText().toString().toUpperCase().trim();

                // A blank name ends the save silently: no toast, and the screen stays open.
                if (newGroupName.isEmpty()) {
                    return;
                }

                // Writes the normalized text back so the field shows exactly the name being
                // validated.
                groupNameEdit.setText(newGroupName);

                if (newGroupName.contains(" ")) {
                    final Toast toast = Toast.makeText(GroupAddActivityNonAuth.this, "No Spaces Allowed in Group Names", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(groupNameEdit, InputMethodManager.SHOW_IMPLICIT);

                    // Puts the cursor just after the first space, for example "MY GROUP" has its
                    // space at index 2, so the selection goes to 3.
                    groupNameEdit.setSelection(newGroupName.indexOf(" ") + 1);
                    groupNameEdit.setCursorVisible(true);
                    return;
                }

                final ArrayList<Group> sessionGroups = LifeRingApplication.getInstance().getGroupController().getGroups();
                boolean contained = false;
                for (int i = 0; i < sessionGroups.size(); i++) {
                    // Any equal name counts as a duplicate in add mode; in edit mode the group's
                    // own slot is skipped, so saving the edited group at position 2 with an
                    // unchanged name matches only index 2 and is allowed.
                    if ((sessionGroups.get(i).getName().equals(newGroupName) && !editMode) ||
                            (sessionGroups.get(i).getName().equals(newGroupName) && editMode && position != i)) {
                        contained = true;
                        break;
                    }
                }

                if (contained) {
                    final Toast toast = Toast.makeText(GroupAddActivityNonAuth.this, "Group already exisits, please modify to continute.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(groupNameEdit, InputMethodManager.SHOW_IMPLICIT);

                    groupNameEdit.setSelection(newGroupName.length());
                    groupNameEdit.setCursorVisible(true);
                    return;
                }

                groupNameEdit.clearFocus();
                groupNameEdit.setCursorVisible(false);
                dismissKeyboard(v);

                // trackCheck is passed before locationCheck, so argument order differs from screen order.
                // Keep this in step with the getters that fill the boxes in onCreate.
                final Group newGroup = new Group(newGroupName, "", 0, trackCheck.isChecked(), 0, locationCheck.isChecked(), chatCheck.isChecked(), alertsCheck.isChecked(), mapCheck.isChecked(), false, false);
                // Checking PTT stores this group's name as ptt_group; unchecking it in edit mode
                // clears ptt_group only if the stored value, or the application's default when
                // none is stored, equals the new name.
                if (pttCheck.isChecked()) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance()).edit().putString("ptt_group", newGroupName);
                    editor.commit();
                } else if (editMode && newGroupName.equals(PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance()).getString("ptt_group", LifeRingApplication.getInstance().getDefaultPttGroup()))) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance()).edit().putString("ptt_group", "");
                    editor.commit();
                }
                // Edit mode with a valid index replaces the group in place; otherwise it is
                // appended.
                if (editMode && position != -1)
                    LifeRingApplication.getInstance().getGroupController().updateGroup(newGroup, position);
                else
                    LifeRingApplication.getInstance().getGroupController().addGroup(newGroup);

                if (locationCheck.isChecked())
                    LifeRingApplication.getInstance().setGroupsChanged(true);

                finish();
                overridePendingTransition(R.anim.abc_fade_in, R.anim.activity_close);
                LifeRingApplication.getInstance().setGroupsChanged(true);
            }
        }

    };
    AnimCheckBox locationCheck;
    AnimCheckBox trackCheck;
    AnimCheckBox chatCheck;
    AnimCheckBox alertsCheck;
    AnimCheckBox mapCheck;
    AnimCheckBox pttCheck;
    EditText groupNameEdit;

    /**
     * This hides the soft keyboard for the view's window.
     */
    public void dismissKeyboard(View editTextView) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextView.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.activity_close);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opening transition; the close paths use the matching fade-in and activity_close pair.
        overridePendingTransition(R.anim.activity_open, R.anim.abc_fade_out);
        setContentView(R.layout.activity_group_add);
        // On Lollipop and later, drops the translucent status bar and lets the window draw the
        // system bar background itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            editMode = extras.getBoolean("edit_mode", false);
            position = extras.getInt("position", -1);
        }

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        View mCustomView = LayoutInflater.from(this).inflate(R.layout.actionbar_add_group, null);

        Button mCancelButton = (Button) mCustomView.findViewById(R.id.btnCancel);
        Button mSaveButton = (Button) mCustomView.findViewById(R.id.btnSave);
        mCancelButton.setOnClickListener(clickListener);
        mSaveButton.setOnClickListener(clickListener);

        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
        // The custom view's parent is cast to a Toolbar, and its insets are zeroed so the
        // Cancel/Save bar spans the full width.
        final Toolbar parent = (Toolbar) mCustomView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        groupNameEdit = (EditText) findViewById(R.id.groupNameEdit);
        groupNameEdit.setFocusableInTouchMode(true);
        groupNameEdit.requestFocus();
        locationCheck = (AnimCheckBox) findViewById(R.id.checkOne);
        trackCheck = (AnimCheckBox) findViewById(R.id.checkTwo);
        chatCheck = (AnimCheckBox) findViewById(R.id.checkThree);
        alertsCheck = (AnimCheckBox) findViewById(R.id.checkFour);
        mapCheck = (AnimCheckBox) findViewById(R.id.checkFive);
        pttCheck = (AnimCheckBox) findViewById(R.id.pttCheck);

        // The index refers to the group list, the same list the duplicate check scans on save.
        if (editMode && position != -1) {
            final Group loadedGroup = LifeRingApplication.getInstance().getGroupController().getGroups().get(position);
            TextView mTextView = (TextView) mCustomView.findViewById(R.id.title);
            mTextView.setText("Edit Group");
            groupNameEdit.setText(loadedGroup.getName());
            groupNameEdit.setSelection(loadedGroup.getName().length());
            locationCheck.setChecked(loadedGroup.isLocationShared(), false);
            trackCheck.setChecked(loadedGroup.isTrackRequired(), false);
            chatCheck.setChecked(loadedGroup.isChatEnabled(), false);
            alertsCheck.setChecked(loadedGroup.isAlertsEnabled(), false);
            mapCheck.setChecked(loadedGroup.isMapVisible(), false);
            // PTT is checked only when the stored ptt_group equals this group's name; with no
            // stored value the default is the empty string.
            if (loadedGroup.getName().equals(PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance()).getString("ptt_group", ""))) {
                pttCheck.setChecked(true, false);
            } else {
                pttCheck.setChecked(false, false);
            }
        } else {
            // For a new group only track and PTT are forced off; the other boxes keep whatever the
            // layout sets.
            trackCheck.setChecked(false, false);
            pttCheck.setChecked(false, false);
        }

        groupNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Done upper-cases the text and hides the keyboard, and returning true consumes
                // the action; other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    groupNameEdit.setText(groupNameEdit.getText().toString().toUpperCase());
                    groupNameEdit.clearFocus();
                    groupNameEdit.setCursorVisible(false);
                    dismissKeyboard(v);
                    return true;
                }
                return false;
            }
        });


        groupNameEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning true on ACTION_DOWN means the EditText's own touch handling does not
                // run for that event; the keyboard is toggled here instead.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(v.getWindowToken(), InputMethodManager.SHOW_IMPLICIT,
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                    groupNameEdit.setCursorVisible(true);
                    return true;
                }
                return false;
            }
        });

        final LinearLayout mLayout = (LinearLayout) findViewById(R.id.groupAddLayout);
        mLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Returning false lets the touch keep propagating after the keyboard is hidden.
                dismissKeyboard(view);
                groupNameEdit.setCursorVisible(false);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item closes with the same transition as Cancel and Back.
            case android.R.id.home: {
                finish();
                overridePendingTransition(R.anim.abc_fade_in, R.anim.activity_close);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
