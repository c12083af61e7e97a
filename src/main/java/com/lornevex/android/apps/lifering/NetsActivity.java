/*
 * Edits a net configuration laid out in nine rows: row 0 has only a checkbox, and rows 1 to 8 also
 * have a name field, a value label and a mode spinner. onCreate binds the layout's widgets into a
 * ConfigViews, fills them from the application's NetConfig, and appends to the container a second
 * set of widgets laid out like the bound ones. Confirm copies the bound widgets back into the
 * config entries, saves the config and persists the application on a background thread. When one
 * row's spinner picks position 1, the spinner listener moves any other row at 1 to 2.
 */
package com.lornevex.android.apps.lifering;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.agisinc.media.android.R;

import app.group.model.NetConfig;
import app.group.model.NetEntry;

public class NetsActivity extends BaseActivity {

  private LinearLayout container;
  /**
   * These are the bound widgets; both confirm and the spinner listener read them.
   */
  private ConfigViews views;
  private Button confirmButton;
  private Button cancelButton;
  /**
   * Null slots are skipped, since slot 0 has no edit text.
   */
  private void disableEnterKey(ConfigViews aViews) {
    EditText[] editTexts = aViews.editTexts;
    for (EditText editText : editTexts) {
      if (editText == null) continue;
      editText.setOnKeyListener(new View.OnKeyListener() {
        public boolean onKey(View view, int keyCode, KeyEvent event) {
          return keyCode == KeyEvent.KEYCODE_ENTER;
        }
      });
    }
  }

  /**
   * Builds fresh widgets for all nine rows with the same layout params as source; index 0 gets
   * only a checkbox. Only layout params are copied, with no text, state or listeners, and the
   * widgets are not added to the new root.
   */
  private ConfigViews copyViews(ConfigViews source) {
    ConfigViews newViews = new ConfigViews();
    newViews.rootLayout = new LinearLayout(this);
    newViews.rootLayout.setLayoutParams(source.rootLayout.getLayoutParams());
    for (int i = 0; i < 9; i++) {
      newViews.checkBoxes[i] = new CheckBox(this);
      newViews.checkBoxes[i].setLayoutParams(source.checkBoxes[i].getLayoutParams());
      if (i > 0) {
        newViews.editTexts[i] = new EditText(this);
        newViews.editTexts[i].setLayoutParams(source.editTexts[i].getLayoutParams());
        newViews.textViews[i] = new TextView(this);
        newViews.textViews[i].setLayoutParams(source.textViews[i].getLayoutParams());
        newViews.spinners[i] = new Spinner(this);
        newViews.spinners[i].setLayoutParams(source.spinners[i].getLayoutParams());
      }
    }
    return newViews;
  }

  /**
   * Widgets are looked up by id in the activity, not in rootView. Slots 1 to 8 are filled fully
   * and slot 0 gets only a checkbox. Every spinner shares spinnerListener, and both buttons share
   * buttonListener.
   */
  public void bindViews(ViewGroup rootView, ConfigViews aViews) {
    aViews.rootLayout = rootView;
    aViews.checkBoxes[0] = (CheckBox) findViewById(R.id.checkBox0);
    aViews.editTexts[1] = (EditText) findViewById(R.id.editText1);
    aViews.checkBoxes[1] = (CheckBox) findViewById(R.id.checkBox1);
    aViews.textViews[1] = (TextView) findViewById(R.id.textView1);
    aViews.spinners[1] = (Spinner) findViewById(R.id.spinner1);
    aViews.spinners[1].setOnItemSelectedListener(spinnerListener);
    aViews.editTexts[2] = (EditText) findViewById(R.id.editText2);
    aViews.checkBoxes[2] = (CheckBox) findViewById(R.id.checkBox2);
    aViews.textViews[2] = (TextView) findViewById(R.id.textView2);
    aViews.spinners[2] = (Spinner) findViewById(R.id.spinner2);
    aViews.spinners[2].setOnItemSelectedListener(spinnerListener);
    aViews.editTexts[3] = (EditText) findViewById(R.id.editText3);
    aViews.checkBoxes[3] = (CheckBox) findViewById(R.id.checkBox3);
    aViews.textViews[3] = (TextView) findViewById(R.id.textView3);
    aViews.spinners[3] = (Spinner) findViewById(R.id.spinner3);
    aViews.spinners[3].setOnItemSelectedListener(spinnerListener);
    aViews.editTexts[4] = (EditText) findViewById(R.id.editText4);
    aViews.checkBoxes[4] = (CheckBox) findViewById(R.id.checkBox4);
    aViews.textViews[4] = (TextView) findViewById(R.id.textView4);
    aViews.spinners[4] = (Spinner) findViewById(R.id.spinner4);
    aViews.spinners[4].setOnItemSelectedListener(spinnerListener);
    aViews.editTexts[5] = (EditText) findViewById(R.id.editText5);
    aViews.checkBoxes[5] = (CheckBox) findViewById(R.id.checkBox5);
    aViews.textViews[5] = (TextView) findViewById(R.id.textView5);
    aViews.spinners[5] = (Spinner) findViewById(R.id.spinner5);
    aViews.spinners[5].setOnItemSelectedListener(spinnerListener);
    aViews.editTexts[6] = (EditText) findViewById(R.id.editText6);
    aViews.checkBoxes[6] = (CheckBox) findViewById(R.id.checkBox6);
    aViews.textViews[6] = (TextView) findViewById(R.id.textView6);
    aViews.spinners[6] = (Spinner) findViewById(R.id.spinner6);
    aViews.spinners[6].setOnItemSelectedListener(spinnerListener);
    aViews.editTexts[7] = (EditText) findViewById(R.id.editText7);
    aViews.checkBoxes[7] = (CheckBox) findViewById(R.id.checkBox7);
    aViews.textViews[7] = (TextView) findViewById(R.id.textView7);
    aViews.spinners[7] = (Spinner) findViewById(R.id.spinner7);
    aViews.spinners[7].setOnItemSelectedListener(spinnerListener);
    aViews.editTexts[8] = (EditText) findViewById(R.id.editText8);
    aViews.checkBoxes[8] = (CheckBox) findViewById(R.id.checkBox8);
    aViews.textViews[8] = (TextView) findViewById(R.id.textView8);
    aViews.spinners[8] = (Spinner) findViewById(R.id.spinner8);
    aViews.spinners[8].setOnItemSelectedListener(spinnerListener);
    confirmButton = (Button) findViewById(R.id.nets_button_confirm);
    cancelButton = (Button) findViewById(R.id.nets_button_cancel);
    confirmButton.setOnClickListener(buttonListener);
    cancelButton.setOnClickListener(buttonListener);
  }

  /**
   * Reads getCount() entries into arrays of nine slots, so the count is expected to be at most
   * nine. Null entries leave their row unchanged.
   */
  public void loadValues(ConfigViews aViews) {
    NetConfig netConfig = LifeRingApplication.getInstance().getNetConfig();
    if (netConfig != null) {
      int size = netConfig.getCount();
      // One adapter is shared by all eight spinners, so they all offer the same choices.
      ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.ListenSendProceed, android.R.layout.simple_spinner_item);
      spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      for (int i = 0; i < size; i++) {
        NetEntry netEntry = netConfig.getEntry(i);
        if (netEntry != null) {
          aViews.checkBoxes[i].setChecked(netEntry.isEnabled());
          if (i > 0) {
            aViews.editTexts[i].setText(netEntry.getName());
            aViews.textViews[i].setText(netEntry.getValue() + "");
            aViews.spinners[i].setAdapter(spinnerAdapter);
            int spinnerValue = netEntry.getMode();
            aViews.spinners[i].setSelection(spinnerValue);
            // A mode at or above PROMPTS.length uses PROMPTS[0] as its prompt, while the selection
            // is still set to the mode as read.
            if (spinnerValue < Constants.PROMPTS.length) {
              aViews.spinners[i].setPrompt(Constants.PROMPTS[spinnerValue]);
            } else {
              aViews.spinners[i].setPrompt(Constants.PROMPTS[0]);
            }
          }
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_nets);
    container = (LinearLayout) findViewById(R.id.nets_container);
    ConfigViews containerViews = new ConfigViews();
    ViewGroup rootView = (ViewGroup) findViewById(R.id.root_layout);
    bindViews(rootView, containerViews);
    // views must be set before copyViews, disableEnterKey and any spinner or button callback, all
    // of which read it.
    views = containerViews;
    loadValues(containerViews);
    ConfigViews newViews = copyViews(views);
    container.addView(newViews.rootLayout);
    disableEnterKey(views);
  }

  final View.OnClickListener buttonListener = new View.OnClickListener() {
    public void onClick(View view) {
      // Any exception in the handler is swallowed, so the activity then stays open.
      try {
        int viewId = view.getId();
        if (viewId == R.id.nets_button_confirm) {
            try {
              NetConfig netConfig = LifeRingApplication.getInstance().getNetConfig();
              if (netConfig != null) {
                // Writes back a fixed nine rows, unlike loadValues, which uses getCount().
                for (int i = 0; i < 9; i++) {
                  NetEntry netEntry = netConfig.getEntry(i);
                  if (netEntry != null) {
                    netEntry.setChecked(views.checkBoxes[i].isChecked());
                    if (i > 0) {
                      netEntry.setName(views.editTexts[i].getText().toString());
                      // If the label does not parse as an integer, the inner catch skips the
                      // remaining rows and save(), yet persist still runs and the activity
                      // finishes.
                      netEntry.setValue(Integer.parseInt(views.textViews[i].getText().toString()));
                      netEntry.setMode(views.spinners[i].getSelectedItemPosition());
                    }
                  }
                }
                netConfig.save();
              }
            } catch (Exception ex) {
            }
            // Persists off the UI thread; this starts even when the config is null or saving
            // failed.
            new Thread(new Runnable() {
              public void run() {
                LifeRingApplication.getInstance().persist();
              }
            }).start();
        } else if (viewId != R.id.nets_button_cancel) {
          return;
        }
        finish();
      } catch (Exception ex) {
      }
    }
  };
  /**
   * Only a selection at position 1 acts, and the loop starts at row 1. For example, if row 3 picks
   * position 1 while row 5 is at 1, row 5 is set to 2.
   */
  final AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      if (parent.getSelectedItemPosition() == 1) {
        for (int i = 1; i < views.spinners.length; i++) {
          if (views.spinners[i] != parent) {
            if (views.spinners[i].getSelectedItemPosition() == 1) {
              views.spinners[i].setSelection(2);
            }
          }
        }
      }
    }

    public void onNothingSelected(AdapterView<?> parent) { }
  };

  /**
   * Holds one set of row widgets in arrays of nine indexed by row; only checkBoxes uses index 0.
   */
  static class ConfigViews {
    ViewGroup rootLayout;
    EditText[] editTexts = new EditText[9];
    CheckBox[] checkBoxes = new CheckBox[9];
    TextView[] textViews = new TextView[9];
    Spinner[] spinners = new Spinner[9];
  }
}
