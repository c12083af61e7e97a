/*
 * Screen for creating a new group or editing an existing one in the application's group
 * controller; the edit_mode and position extras read in onCreate choose which. On save, the name
 * is upper-cased and checked for emptiness, spaces and clashes with names already in the list. A
 * Group is then built from the check boxes, and the ptt_group preference is set or cleared. In
 * edit mode the group is written to the controller at once; in create mode a GroupSaveTask gets
 * the name and password. The registered receiver stores the pending group when an authorize
 * broadcast reports code 0 or 1, and closes the screen when an update broadcast has no error.
 * refreshUi restyles every view from ThemeSettings and the check box states, so each option
 * handler calls it after changing a box.
 */
package com.lornevex.android.apps.lifering;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.group.model.Group;

import com.lornevex.android.apps.lifering.ui.AnimCheckBox;

import java.util.ArrayList;

/**
 * The fields are shared by the save listener, the broadcast receiver and the password dialog;
 * group keeps the last Group built on save so the receiver can store it.
 */
public class GroupAddActivity extends AppCompatActivity {

	/**
	 * Set from the edit_mode extra; when true, the name field and encryption box are locked and
	 * save updates the group instead of creating one.
	 */
	boolean editMode = false;
	
	/**
	 * Index of the edited group in the controller's list, or -1. With editMode true and position
	 * -1, onCreate builds the form without the encryption listener, and save neither updates nor
	 * starts a save task.
	 */
	int position = -1;
	
	EditText nameInput, passwordInput;
	
	/**
	 * Filled by the password dialog; emptied by Clear, by the dialog's Cancel and by the
	 * encryption listener when the box is unchecked.
	 */
	String password;
	
	/**
	 * Built anew on each save and read later by groupReceiver; it is null until the first save,
	 * which is why the receiver's storing branches check it.
	 */
	Group group = null;
	
	AnimCheckBox alertOption, encryptOption, stealthOption;
	AnimCheckBox c2Option, colorOption, commandOption, pttOption;
	
	TextView onButton, offButton, clearButton, setButton, c2Label, colorLabel, commandLabel, pttLabel, stealthLabel, deleteButton;
	
	/**
	 * Loaded in onCreate before any styling; every style method reads colours, sizes and the
	 * monospace flag from it.
	 */
	ThemeSettings theme;
    
    /**
     * Shared by the back and save buttons of the custom action bar; the view id picks the action.
     */
    final View.OnClickListener clickButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.back_text:
				finish();
				// Set right after finish so the exit uses the fade-in and slide-down pair.
				overridePendingTransition(com.agisinc.media.android.R.anim.abc_fade_in,R.anim.activity_slide_down_exit);
				break;
			case R.id.save_text: {
				// Trimming and upper-casing come first, so "red " and "RED" compare equal; inner
				// spaces survive trim and are caught below.
				String name = nameInput.getText().toString().toUpperCase().trim();
				if(name.isEmpty()) {
					Toast.makeText(GroupAddActivity.this,"Group name cannot be empty",Toast.LENGTH_SHORT).show();
					// Leaves the switch without touching the group list or the preferences.
					break;
				} else {
					// Writes the normalised name back so the field shows exactly what will be
					// saved.
					nameInput.setText(name);
				}
				
				if(name.contains(" ")) {
					Toast t = Toast.makeText(GroupAddActivity.this,"No Spaces Allowed in Group Names",Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					InputMethodManager inputManager = (InputMethodManager) 
		                    getSystemService(Context.INPUT_METHOD_SERVICE);		  

					inputManager.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);  
					// Puts the cursor just after the first space; e.g. "RED TEAM" has its space at
					// index 3, so the cursor lands at 4.
					nameInput.setSelection(name.indexOf(" ") + 1);
					nameInput.setCursorVisible(true);
					return;
				}
				
				// Scans the whole list. In create mode any equal name rejects the save; in edit
				// mode only a match at an index other than position does, so a group can keep its
				// own name.
				ArrayList<Group> groups = LifeRingApplication.getInstance().getGroupController().getGroups();
				for(int i = 0; i < groups.size(); i++) {
					if(groups.get(i).getName().equals(name) && !editMode) {
						Toast t = Toast.makeText(GroupAddActivity.this,"Group already exists, please modify to continue.",Toast.LENGTH_SHORT);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
						InputMethodManager inputManager = (InputMethodManager) 
			                    getSystemService(Context.INPUT_METHOD_SERVICE);		  

						inputManager.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);  
						nameInput.setSelection(name.length());
						nameInput.setCursorVisible(true);
						// A rejected create also unchecks encryption.
						if(!editMode && encryptOption.isChecked()) {
							encryptOption.setChecked(false);
						}
						return;
					} else if (groups.get(i).getName().equals(name) && editMode && position != i) {
						Toast t = Toast.makeText(GroupAddActivity.this,"Group already exists, please modify to continue.",Toast.LENGTH_SHORT);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
						InputMethodManager inputManager = (InputMethodManager) 
			                    getSystemService(Context.INPUT_METHOD_SERVICE);		  

						inputManager.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);  
						nameInput.setSelection(name.length());
						nameInput.setCursorVisible(true);
						if(!editMode && encryptOption.isChecked()) {
							encryptOption.setChecked(false);
						}
						return;
					}
				}	
				
				// Focus, cursor and keyboard are cleared before the group is built.
				nameInput.clearFocus();
				nameInput.setCursorVisible(false);
				dismissKeyboard(v);
				
				// Arguments are passed in this order: name, stealth, 0L, alert, C2, colour,
				// command, encrypt. The ptt box is not passed; it is kept in preferences instead.
				group = new Group(name,stealthOption.isChecked(),0L,alertOption.isChecked(),c2Option.isChecked(),colorOption.isChecked(),commandOption.isChecked(),encryptOption.isChecked());

				// Checking ptt makes this name the ptt_group preference, replacing any other
				// group; commit writes it synchronously.
				if(pttOption.isChecked()) {
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance());
					SharedPreferences.Editor editor = sharedPref.edit().putString("ptt_group", name);
					editor.commit();
				} else if(editMode && name.equals(PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance()).getString("ptt_group", LifeRingApplication.getInstance().getDefaultPttGroup()))) {
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance());
					SharedPreferences.Editor editor = sharedPref.edit().putString("ptt_group", "");
					editor.commit();
				}
				
				// Edit path: it replaces the entry at position, flags groups as changed and
				// persists, then returns without starting the save task or closing the screen.
				if(editMode && position != -1) {
					LifeRingApplication.getInstance().getGroupController().updateGroup(group,position);
					GroupAddActivity.this.overridePendingTransition(com.agisinc.media.android.R.anim.abc_fade_in,R.anim.activity_slide_down_exit);
					LifeRingApplication.getInstance().setGroupsChanged(true);
					LifeRingApplication.getInstance().getGroupController().save();
					return;
				}
				GroupAddActivity.this.overridePendingTransition(com.agisinc.media.android.R.anim.abc_fade_in,R.anim.activity_slide_down_exit);
				
				// Create path passes the name and the password, or "" when there is none. From
				// Honeycomb on, executeOnExecutor with the thread pool runs the task in parallel
				// instead of on the serial default executor.
				if(!editMode) {
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						new GroupSaveTask().execute(name,(password != null && password.length() > 0) ? password : "");
					} else {
						new GroupSaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name,(password != null && password.length() > 0) ? password : "");
					}
				}
				break;
			}
			}
		}
    };
    
    /**
     * Only the two actions added to the filter in onCreate are handled; any other action returns
     * at once.
     */
    final BroadcastReceiver groupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if(!"com.lornevex.android.private.ACTION_GROUP_REST_REQUEST_AUTHORIZE".equals(action) &&
					   !"com.lornevex.android.private.ACTION_GROUP_REST_REQUEST_UPDATED".equals(action)) {
					return;
				}
	
				if("com.lornevex.android.private.ACTION_GROUP_REST_REQUEST_AUTHORIZE".equals(action)) {
					// Authorize broadcasts carry the result code as the string extra "resp";
					// without it nothing happens.
					if(!intent.hasExtra("resp")) {
						return;
					}
					
					int r = -1;
					
					try {
						// A non-numeric resp throws NumberFormatException, which the catch below
						// only prints.
						r = Integer.parseInt(intent.getStringExtra("resp"));
						
						// Codes 0 and 1 both store the pending group; 2, 3 and 4 show a message
						// and, in create mode, uncheck encryption; any other code does nothing.
						switch(r) {
						case 0: {
							if(group == null) {
								Toast.makeText(LifeRingApplication.getInstance(), R.string.create_group_error, Toast.LENGTH_SHORT).show();
								return;
							}
	
							// Replaces the entry at position when editing, otherwise appends the
							// new group.
							if(editMode && position != -1) {
								LifeRingApplication.getInstance().getGroupController().updateGroup(group, position);
							} else {
								LifeRingApplication.getInstance().getGroupController().addGroup(group);
							}
							// The groups-changed flag is raised here only when alerts are on,
							// while save() runs in every case.
							if(alertOption.isChecked()) {
								LifeRingApplication.getInstance().setGroupsChanged(true);
							}
							LifeRingApplication.getInstance().getGroupController().save();
							break;
						}
						case 1: {
							if(group == null) {
								Toast.makeText(LifeRingApplication.getInstance(), R.string.create_group_error, Toast.LENGTH_SHORT).show();
								return;
							}
	
							if(editMode && position != -1) {
								LifeRingApplication.getInstance().getGroupController().updateGroup(group, position);
							} else {
								LifeRingApplication.getInstance().getGroupController().addGroup(group);
							}
							if(alertOption.isChecked()) {
								LifeRingApplication.getInstance().setGroupsChanged(true);
							}
							LifeRingApplication.getInstance().getGroupController().save();
							break;
						}
						case 2: {
							if(!editMode && encryptOption.isChecked()) {
								encryptOption.setChecked(false);
							}
							Toast.makeText(LifeRingApplication.getInstance(), R.string.user_unauthorized, Toast.LENGTH_SHORT).show();
							break;
						}
						case 3: {
							if(!editMode && encryptOption.isChecked()) {
								encryptOption.setChecked(false);
							}
							Toast.makeText(LifeRingApplication.getInstance(), R.string.group_not_exists, Toast.LENGTH_SHORT).show();
							break;
						}
						case 4: {
							if(!editMode && encryptOption.isChecked()) {
								encryptOption.setChecked(false);
							}
							Toast.makeText(LifeRingApplication.getInstance(), R.string.url_not_found, Toast.LENGTH_SHORT).show();
							break;
						}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				} else if("com.lornevex.android.private.ACTION_GROUP_REST_REQUEST_UPDATED".equals(action)) {
					// Update broadcast: if the "error" extra is missing, the screen closes;
					// otherwise the pending group is removed from the controller and the error
					// text is shown.
					String error = intent.getStringExtra("error");	
					if(error == null) {
						GroupAddActivity.this.finish();
					} else {
						LifeRingApplication.getInstance().getGroupController().removeGroup(group);
						Toast.makeText(LifeRingApplication.getInstance(), error, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {}
		}
    };

    /**
     * Scales by display density and rounds; e.g. 9 dp at density 2.0 gives 18 px, and 0.4 dp at
     * 1.0 gives 0.
     */
    private int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // Replaces the alpha channel of the color with the clamped alpha fraction
    private int withAlpha(int color, float alpha) {
        // Alpha is clamped to 0..1, then scaled to 0..255; e.g. 0.10 gives round(25.5) = 26.
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        // Keeps the low 24 colour bits and puts the alpha in the top byte; e.g. 0xFFFF0000 with 26
        // becomes 0x1AFF0000.
        return (color & 0x00FFFFFF) | (a << 24);
    }

    /**
     * Active containers get a faint warning-colour fill and a warning border; inactive ones use
     * the panel colour.
     */
    private void styleContainer(View view, boolean active) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(active ? withAlpha(theme.warningColor, 0.10f) : theme.panelColor);
        bg.setCornerRadius(dpToPx(theme.monospace ? 4f : theme.panelCornerRadius));

        // The stroke is at least 1 px even when 0 dp is asked for, so inactive panels without
        // monospace still get a border, drawn in the panel colour so it blends in.
        int strokeWidth = Math.max(1, dpToPx(theme.monospace || active ? 1f : 0f));
        // The border is the warning colour when active, the border colour in monospace, and
        // otherwise the panel colour itself.
        bg.setStroke(strokeWidth, active ? theme.warningColor : (theme.monospace ? theme.borderColor : theme.panelColor));
        view.setBackground(bg);
    }

    private void styleButton(Button button) {
        button.setTextColor(theme.accentColor);
        button.setTypeface(theme.monospace ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
        button.setTextSize(theme.monospace ? 13f : 15f);
        if(theme.monospace) {
            // In monospace, the button's text is replaced with its upper-case form.
            button.setText(button.getText().toString().toUpperCase());
        }
    }

    private void styleEditText(EditText edit) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(theme.inputColor);
        bg.setCornerRadius(dpToPx(theme.monospace ? 4f : 9f));
        // The border is 1 dp, but never under 1 px on low-density screens.
        bg.setStroke(Math.max(1, dpToPx(1f)), theme.borderColor);
        edit.setBackground(bg);
        edit.setTextColor(theme.textColor);
        edit.setHintTextColor(theme.hintColor);
        edit.setTextSize(theme.monospace ? 12f : theme.inputTextSize);
        edit.setTypeface(theme.monospace ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
    }

    private void styleLabel(TextView label) {
        label.setTextColor(theme.hintColor);
        label.setTextSize(theme.monospace ? 10f : 10f);
        label.setTypeface(theme.monospace ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
    }

    /**
     * Makes the label toggle its box: it flips the box through the two-argument setChecked, then
     * restyles so the label's tick and colours follow.
     */
    private void bindToggle(TextView label, final AnimCheckBox option) {
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                option.setChecked(!option.isChecked(), false);
                refreshUi();
            }
        });
    }

    /**
     * A selected segment gets an accent tint and accent text; an unselected one uses the input
     * colour and hint text.
     */
    private void styleOption(TextView option, boolean selected) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(selected ? withAlpha(theme.accentColor, 0.14f) : theme.inputColor);
        bg.setCornerRadius(dpToPx(theme.monospace ? 4f : 9f));
        option.setBackground(bg);
        option.setTextColor(selected ? theme.accentColor : theme.hintColor);
        option.setTextSize(theme.monospace ? 12f : theme.inputTextSize);
        option.setTypeface(theme.monospace ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
    }

    private void styleToggleLabel(TextView toggle, boolean selected, String value) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(selected ? withAlpha(theme.accentColor, 0.08f) : theme.inputColor);
        bg.setCornerRadius(dpToPx(theme.monospace ? 4f : 9f));
        bg.setStroke(Math.max(1, dpToPx(1f)), selected ? theme.accentColor : theme.borderColor);
        toggle.setBackground(bg);
        toggle.setText((selected ? "\u2713 " : "") + value);
        toggle.setTextColor(selected ? theme.accentColor : theme.hintColor);
        toggle.setTextSize(theme.monospace ? 10f : theme.captionTextSize);
        toggle.setTypeface(theme.monospace ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
    }

    /**
     * Rebuilds every background drawable from theme and the current box states; it needs all
     * fields from onCreate to be assigned first.
     */
    private void refreshUi() {
        View root = findViewById(R.id.addGroupLayout);
        root.setBackgroundColor(theme.backgroundColor);

        styleContainer(findViewById(R.id.name_input), false);
        styleContainer(findViewById(R.id.mode_container), false);
        styleContainer(findViewById(R.id.encrypt_input), false);
        styleContainer(findViewById(R.id.group_items_header), false);

        styleEditText(nameInput);
        styleLabel((TextView) findViewById(R.id.name_text));
        styleLabel((TextView) findViewById(R.id.mode_text));
        styleLabel((TextView) findViewById(R.id.encrypt_text));
        styleLabel((TextView) findViewById(R.id.group_items_header_text));

        TextView groupItems = (TextView) findViewById(R.id.group_items_text);
        groupItems.setTextColor(theme.hintColor);
        groupItems.setTextSize(theme.monospace ? 10f : theme.captionTextSize);
        groupItems.setTypeface(theme.monospace ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.NORMAL);

        // On/Off follow the alert box and Clear/Set follow the encryption box, so exactly one of
        // each pair is highlighted.
        styleOption(onButton, alertOption.isChecked());
        styleOption(offButton, !alertOption.isChecked());
        styleOption(clearButton, !encryptOption.isChecked());
        styleOption(setButton, encryptOption.isChecked());

        styleToggleLabel(c2Label, c2Option.isChecked(), "C2");
        styleToggleLabel(colorLabel, colorOption.isChecked(), "Col");
        styleToggleLabel(commandLabel, commandOption.isChecked(), "Cmd");
        styleToggleLabel(pttLabel, pttOption.isChecked(), "PTT");
        styleToggleLabel(stealthLabel, stealthOption.isChecked(), "Stealth");

        // Delete is shown only in edit mode.
        deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        styleDeleteButton();

        // Setting status and navigation bar colours needs API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(theme.barColor);
            getWindow().setNavigationBarColor(theme.backgroundColor);
        }
    }

    /**
     * Returns without action unless in edit mode with position inside the current list.
     */
    private void deleteGroup() {
        if(!editMode || position < 0 || position >= LifeRingApplication.getInstance().getGroupController().getGroups().size()) {
            return;
        }

        // The group is read back from the controller by position, not taken from the field group.
        Group deleted = LifeRingApplication.getInstance().getGroupController().getGroups().get(position);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance());
        String ptt = sharedPref.getString("ptt_group", LifeRingApplication.getInstance().getDefaultPttGroup());
        // Blanks ptt_group if it names the deleted group; the application default counts when the
        // preference is unset.
        if(deleted.getName().equals(ptt)) {
            sharedPref.edit().putString("ptt_group", "").commit();
        }

        // Deletes by name with an empty second argument, flags the change, then closes the screen.
        LifeRingApplication.getInstance().getGroupController().deleteGroup(deleted.getName(), "");
        LifeRingApplication.getInstance().setGroupsChanged(true);
        finish();
        overridePendingTransition(com.agisinc.media.android.R.anim.abc_fade_in,R.anim.activity_slide_down_exit);
    }

    private void styleDeleteButton() {
        styleContainer(deleteButton, true);
        deleteButton.setTextColor(theme.warningColor);
        deleteButton.setTextSize(theme.monospace ? 12f : theme.inputTextSize);
        deleteButton.setTypeface(theme.monospace ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
    }

    /**
     * Each option button changes one box, then calls refreshUi so the highlighted pair follows.
     */
    private void bindListeners() {
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertOption.setChecked(true, false);
                refreshUi();
            }
        });
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertOption.setChecked(false, false);
                refreshUi();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear and Set do nothing once encryption is disabled, which onCreate does in
                // edit mode.
                if(!encryptOption.isEnabled()) {
                    return;
                }
                encryptOption.setChecked(false, false);
                // Clear also drops any password entered earlier.
                password = "";
                refreshUi();
            }
        });
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!encryptOption.isEnabled()) {
                    return;
                }
                // Set only checks the box; this handler asks for no password.
                encryptOption.setChecked(true, false);
                refreshUi();
            }
        });

        bindToggle(c2Label, c2Option);
        bindToggle(colorLabel, colorOption);
        bindToggle(commandLabel, commandOption);
        bindToggle(pttLabel, pttOption);
        bindToggle(stealthLabel, stealthOption);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteGroup();
            }
        });
    }
    
    /**
     * Builds a new EditText on every call, prefilled with the current password, inside a dialog
     * that cannot be cancelled by back or outside touch. A failed check calls this method again,
     * so the dialog reopens until a valid password is given or Cancel is pressed.
     */
    public void showPasswordDialog(final Context context) {
    	passwordInput = new EditText(this);
    	passwordInput.setTextColor(theme.textColor);
    	if(password != null && password.length() > 0) {
    		passwordInput.setText(password);
    	}
    	styleEditText(passwordInput);

    	InputFilter[] filters = new InputFilter[1];
        // Limits the password to 50 characters.
        filters[0] = new InputFilter.LengthFilter(50);
        passwordInput.setFilters(filters);
        passwordInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Swallow the enter key
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                	return true;
                }
                return false;
            }
        });
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false)
               .setMessage(R.string.group_password)
               .setView(passwordInput)
                   .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                    	   try {
                    		   // The trimmed text is stored first; if a check fails, the reopened
                    		   // dialog is prefilled with it.
                    		   password = passwordInput.getText().toString().trim();
                    		   if(password.length() <= 0) {
                    			   Toast.makeText(LifeRingApplication.getInstance(), R.string.password_invalid, Toast.LENGTH_SHORT).show();
   								   showPasswordDialog(context);
                    		   } else if(passwordInput.getText().toString().trim().matches("^.*[^a-zA-Z0-9!@#:;?'$&()\\-_><=].*$")) {
	    						Toast.makeText(context, R.string.password_not_valid, Toast.LENGTH_SHORT).show();
	    						showPasswordDialog(context);
	    					}
                    	   } catch(Exception e) {
                    		   e.printStackTrace();
                    	   }
                       }
                   })
                   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   // Cancel unchecks encryption, forgets the password and redraws, so
                    	   // Set/Clear show Clear.
                    	   encryptOption.setChecked(false);
                    	   password = "";
                    	   refreshUi();
                       }
                   });
        
       DialogHelper.show(builder, context);
    }

    /**
     * Hides the keyboard only while the input method reports it is accepting text; the passed
     * view's window token names the window.
     */
    public void dismissKeyboard(View view) {
        InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    
	/**
	 * Back, the home item and the back button all finish with the same fade-in and slide-down
	 * exit.
	 */
	@Override
	public void onBackPressed() {
	    finish();
	    overridePendingTransition(com.agisinc.media.android.R.anim.abc_fade_in,R.anim.activity_slide_down_exit);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Slides this screen up while the previous one fades out.
		overridePendingTransition(R.anim.activity_slide_up_enter,com.agisinc.media.android.R.anim.abc_fade_out);
		setContentView(R.layout.activity_add_group);
		// The theme must be loaded before any view below is styled.
		theme = ThemeSettings.forContext(this);
		
		// Drawing system bar backgrounds is needed for the bar colours set in refreshUi to show.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}     
		
        // Without extras the screen opens in create mode with position -1.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            editMode = extras.getBoolean("edit_mode",false);
            position = extras.getInt("position", -1);
        }
        
		// The home icon and title are hidden, and the inflated custom view takes their place.
		final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);		
		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.action_bar_title, null);
		
		final Button backButton = (Button)v.findViewById(R.id.back_text);
		final Button saveButton = (Button)v.findViewById(R.id.save_text);
		final TextView mTitleTextView = (TextView) v.findViewById(R.id.title_text);
		
		backButton.setOnClickListener(clickButtonListener);
		saveButton.setOnClickListener(clickButtonListener);
		
		actionBar.setCustomView(v);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(theme.barColor));
		v.setBackgroundColor(theme.barColor);
		styleButton(backButton);
		styleButton(saveButton);
		mTitleTextView.setTextColor(theme.titleColor);
		mTitleTextView.setTypeface(theme.monospace ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
		mTitleTextView.setTextSize(theme.monospace ? 18f : 18f);
		
		((Toolbar)v.getParent()).setContentInsetsAbsolute(0, 0);
		
		nameInput = (EditText) findViewById(R.id.name_edit_text);
		alertOption = (AnimCheckBox) findViewById(R.id.alert_cb);
		encryptOption = (AnimCheckBox) findViewById(R.id.encrypt_cb);
		stealthOption = (AnimCheckBox) findViewById(R.id.stealth_cb);

		c2Option = (AnimCheckBox) findViewById(R.id.c2_cb);
		colorOption = (AnimCheckBox) findViewById(R.id.color_cb);
		commandOption = (AnimCheckBox) findViewById(R.id.command_cb);
		pttOption = (AnimCheckBox) findViewById(R.id.ptt_cb);
		onButton = (TextView) findViewById(R.id.on_button);
		offButton = (TextView) findViewById(R.id.off_button);
		clearButton = (TextView) findViewById(R.id.clear_button);
		setButton = (TextView) findViewById(R.id.set_button);
		c2Label = (TextView) findViewById(R.id.c2_label);
		colorLabel = (TextView) findViewById(R.id.color_label);
		commandLabel = (TextView) findViewById(R.id.command_label);
		pttLabel = (TextView) findViewById(R.id.ptt_label);
		stealthLabel = (TextView) findViewById(R.id.stealth_label);
		deleteButton = (TextView) findViewById(R.id.delete_group_button);
		// Runs only after every field above is assigned, since it registers listeners on each of
		// them.
		bindListeners();
		
		if(editMode && position != -1) {
			// Edit mode loads the group at position and locks the name, so later checks compare
			// against the original name.
			Group editedGroup = LifeRingApplication.getInstance().getGroupController().getGroups().get(position);
			TextView titleText = (TextView)v.findViewById(R.id.title_text);
			titleText.setText("Edit Group");
			nameInput.setText(editedGroup.getName());
			nameInput.setSelection(editedGroup.getName().length());
			nameInput.setEnabled(false);
			nameInput.setFocusableInTouchMode(false);
			nameInput.setFocusable(false);
			nameInput.clearFocus();
			
			alertOption.setChecked(editedGroup.isAlertsEnabled(), false);
			// Encryption shows its stored state but cannot be changed for an existing group.
			encryptOption.setChecked(editedGroup.isEncrypted());
			encryptOption.setEnabled(false);
			stealthOption.setChecked(editedGroup.isStealth(), false);
			c2Option.setChecked(editedGroup.isC2(), false);
			colorOption.setChecked(editedGroup.isColor(), false);
			commandOption.setChecked(editedGroup.isCommand(), false);
			
			// The ptt box is checked when ptt_group names this group; here an unset preference
			// counts as "", while save and delete use the application default.
			if(editedGroup.getName().equals(PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance()).getString("ptt_group", ""))) {
				pttOption.setChecked(true, false);
			} else {
				pttOption.setChecked(false, false);
			}
			
		} else {
			if(!editMode) {
				nameInput.setFocusableInTouchMode(true);
				nameInput.requestFocus();
				nameInput.setOnTouchListener(new View.OnTouchListener() {
				    @Override
				    public boolean onTouch(View v, MotionEvent event) {
				        if(event.getAction() == MotionEvent.ACTION_DOWN) {
				            InputMethodManager imm= (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
				            // Touching the field toggles the soft keyboard and shows the cursor;
				            // returning true consumes the touch.
				            imm.toggleSoftInputFromWindow(v.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
				            nameInput.setCursorVisible(true);
				            return true;
				        }
				        return false;
				    }
				});
				
				encryptOption.setChecked(false, false);
				encryptOption.setEnabled(true);
				
				// In create mode, checking encryption opens the password dialog, and unchecking
				// clears the password.
				encryptOption.setOnCheckedChangeListener(new AnimCheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(boolean isChecked) {
						if(isChecked) {
							if(isChecked) {
								showPasswordDialog(GroupAddActivity.this);
								return;
							} else {
								if(passwordInput != null) {
									if(passwordInput.isShown()) {
										passwordInput.setVisibility(View.GONE);
									}
								}
							}
						}
						password = "";
					}
				});
			}
			// Both create cases start with stealth and ptt off.
			stealthOption.setChecked(false, false);
			pttOption.setChecked(false, false);
		}
		// First styling pass, run after every box state is set.
		refreshUi();
		
		nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	// Done upper-cases the text as typed; save also trims it.
		        	nameInput.setText((nameInput.getText().toString().toUpperCase()));
		        	nameInput.clearFocus();
					nameInput.setCursorVisible(false);
					dismissKeyboard(v);
		        	return true;
		        }
		        return false;
		    }
		});

		LinearLayout ll = (LinearLayout) findViewById(R.id.addGroupLayout);
		// Touching the background hides the keyboard and cursor; returning false leaves the touch
		// unconsumed.
		ll.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View view, MotionEvent motionEvent) {
		        dismissKeyboard(view);
		        nameInput.setCursorVisible(false);
		        return false;
		    }
		});
				
		IntentFilter grFilter = new IntentFilter();
		grFilter.addAction("com.lornevex.android.private.ACTION_GROUP_REST_REQUEST_AUTHORIZE");
		grFilter.addAction("com.lornevex.android.private.ACTION_GROUP_REST_REQUEST_UPDATED");
		// From API 33, a receiver registered at runtime must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(groupReceiver, grFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(groupReceiver, grFilter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration at the end of onCreate, so the receiver stops getting
		// broadcasts once the screen is destroyed.
		unregisterReceiver(groupReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The home item closes the screen with the same animations as back; other items go to the
	    // superclass.
	    switch (item.getItemId()) {
	       case android.R.id.home:
	            finish();
	            overridePendingTransition(com.agisinc.media.android.R.anim.abc_fade_in,R.anim.activity_slide_down_exit);
	            return true;
	       default:
	          return super.onOptionsItemSelected(item);
	    }
	}	
}
