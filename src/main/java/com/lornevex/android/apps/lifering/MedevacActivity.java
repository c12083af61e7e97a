/*
 * Collects a medevac report from eight text fields and five spinners, then either passes it on as
 * a ReportRequest or stores and sends it as a QueuedReport. The "db" intent extra chooses the
 * path. With "db" set, confirm builds a semicolon string from the form and either sends it through
 * ReportSender or returns it to the caller as the "report" result extra, depending on the message
 * mode. Without it, confirm adds a ground track at the current session's position, writes the
 * report to the database, adds it to the report list and hands it to the message sender. Cancel
 * just finishes.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.lornevex.android.apps.lifering.util.DatabaseWriter;
import com.lornevex.android.apps.lifering.util.ReportSender;
import com.agisinc.media.android.R;

import app.group.model.ClientHub;
import app.group.model.ClientSession;
import app.group.model.MedevacReport;
import app.group.model.QueuedReport;
import app.group.model.ReportList;
import app.group.model.ReportRequest;

public class MedevacActivity extends BaseActivity {

  private Button confirmButton;
  private Button cancelButton;

  private EditText firstEdit;
  private EditText secondEdit;
  private EditText thirdEdit;
  private EditText fourthEdit;
  private EditText fifthEdit;
  private EditText sixthEdit;
  private EditText seventhEdit;
  private EditText eighthEdit;

  Spinner firstSpinner;
  Spinner secondSpinner;
  Spinner thirdSpinner;
  Spinner fourthSpinner;
  Spinner fifthSpinner;

  /**
   * Read from the "lat" and "lon" extras, 0 when absent; they are used only on the "db" path.
   */
  double latitude;
  double longitude;

  /**
   * True when the activity was launched with the "db" extra; it selects the confirm path and
   * relabels the confirm button.
   */
  boolean fromDatabase = false;

  /**
   * unitName and unitId are filled only on the non-db path of confirm.
   */
  String unitName;
  String unitId;

  @Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.medevac_report);

    confirmButton = (Button) findViewById(R.id.nets_button_confirm);
    cancelButton = (Button) findViewById(R.id.nets_button_cancel);

    confirmButton.setOnClickListener(clickListener);
    cancelButton.setOnClickListener(clickListener);

    // All widgets must be bound here before bindKeyListeners runs and before any click, since the
    // click listener reads every field and spinner.
    initSpinners();

    firstEdit = (EditText) findViewById(R.id.firstLine);
    secondEdit = (EditText) findViewById(R.id.secondLine);
    thirdEdit = (EditText) findViewById(R.id.thirdLine);
    fourthEdit = (EditText) findViewById(R.id.fourthLine);
    fifthEdit = (EditText) findViewById(R.id.fifthLine);
    sixthEdit = (EditText) findViewById(R.id.sixthLine);
    seventhEdit = (EditText) findViewById(R.id.seventhLine);
    eighthEdit = (EditText) findViewById(R.id.eighthLine);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // Any failure while reading extras is swallowed and the defaults stay, which means the
      // non-db path at position 0, 0.
      try {
        fromDatabase = extras.getBoolean("db", false);
        latitude = extras.getDouble("lat", 0);
        longitude = extras.getDouble("lon", 0);
        if (fromDatabase) confirmButton.setText(R.string.send_report);
      } catch (Exception ex) {
      }
    }

    bindKeyListeners();

    ScreenHelper.apply(this);
  }

  /**
   * Each spinner gets its own adapter from a string array resource. The item order in each array
   * fixes both the positions that buildReportString writes and the labels stored in MedevacReport.
   */
  public void initSpinners() {
    firstSpinner = (Spinner) findViewById(R.id.firstSpinner);
    secondSpinner = (Spinner) findViewById(R.id.secondSpinner);
    thirdSpinner = (Spinner) findViewById(R.id.thirdSpinner);
    fourthSpinner = (Spinner) findViewById(R.id.fourthSpinner);
    fifthSpinner = (Spinner) findViewById(R.id.fifthSpinner);

    ArrayAdapter<CharSequence> firstSpinnerAdapter =
        ArrayAdapter.createFromResource(this, R.array.medevac_precedence,
            android.R.layout.simple_spinner_item);
    ArrayAdapter<CharSequence> secondSpinnerAdapter =
        ArrayAdapter.createFromResource(this, R.array.medevac_type_of_medical_attention,
            android.R.layout.simple_spinner_item);
    ArrayAdapter<CharSequence> thirdSpinnerAdapter =
        ArrayAdapter.createFromResource(this, R.array.medevac_special_equipment,
            android.R.layout.simple_spinner_item);
    ArrayAdapter<CharSequence> fourthSpinnerAdapter =
        ArrayAdapter.createFromResource(this, R.array.medevac_litter_patients,
            android.R.layout.simple_spinner_item);
    ArrayAdapter<CharSequence> fifthSpinnerAdapter =
        ArrayAdapter.createFromResource(this, R.array.medevac_security,
            android.R.layout.simple_spinner_item);

    firstSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    secondSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    thirdSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    fourthSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    fifthSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    firstSpinner.setAdapter(firstSpinnerAdapter);
    secondSpinner.setAdapter(secondSpinnerAdapter);
    thirdSpinner.setAdapter(thirdSpinnerAdapter);
    fourthSpinner.setAdapter(fourthSpinnerAdapter);
    fifthSpinner.setAdapter(fifthSpinnerAdapter);
  }

  /**
   * Every field consumes the Enter key because onKey returns true for it, so Enter adds no
   * newline; all other keys pass through.
   */
  private void bindKeyListeners() {
    EditText[] editTexts = new EditText[8];
    editTexts[0] = firstEdit;
    editTexts[1] = secondEdit;
    editTexts[2] = thirdEdit;
    editTexts[3] = fourthEdit;
    editTexts[4] = fifthEdit;
    editTexts[5] = sixthEdit;
    editTexts[6] = seventhEdit;
    editTexts[7] = eighthEdit;
    for (EditText editText : editTexts) {
      editText.setOnKeyListener(new View.OnKeyListener() {
        public boolean onKey(View view, int keyCode, KeyEvent event) {
          return keyCode == KeyEvent.KEYCODE_ENTER;
        }
      });
    }
  }

  /**
   * Only the confirm and cancel buttons reach finish(); a click from any other view returns early.
   */
  final View.OnClickListener clickListener = new View.OnClickListener() {
    public void onClick(View view) {
      if (view.getId() == R.id.nets_button_confirm) {
          ClientSession session;
          int recordIndex = -1;
          // This request uses fixed values: priority 0, timestamp 0 and report type "0". Body and
          // text are both the semicolon string.
          if (fromDatabase) {
            ReportRequest request = new ReportRequest(Constants.MessageType.REPORTS);
            request.setLatitude(latitude);
            request.setLongitude(longitude);
            request.setPriority(0);
            request.setReportBody(buildReportString());
            request.setReportText(buildReportString());
            session = ClientHub.getCurrentSession();
            // The sender name is empty when there is no current session.
            request.setSenderName(session != null ? session.getUser().getName() : "");
            request.setTimestamp(0l);
            request.setReportType(String.valueOf(0));
            // Mode 1 sends the request directly; any other mode returns it to the caller with
            // RESULT_OK. Either way the activity then finishes.
            if (LifeRingApplication.getInstance().getClientSettings().getMessageMode() == 1) {
              ReportSender.send(request, true, true);
            } else {
              try {
                Intent it = new Intent();
                it.putExtra("report", request);
                setResult(Activity.RESULT_OK, it);
              } catch (Exception e) {
              }
            }
          } else {
            unitId = String.valueOf(LifeRingApplication.getInstance().getClientSettings().getUserId());
            session = ClientHub.getCurrentSession();
            if (session != null) {
              unitName = session.getUser().getName();
              // addSession returns the new record index. Only an index of 0 or more marks the
              // tracks as changed, and recordIndex stays -1 when there is no current session.
              recordIndex =
                  LifeRingApplication.getInstance().getSessionManager().addSession(session.getLatitude(), session.getLongitude(),
                      Constants.ContactType.ID_FRIEND, Constants.TrackType.TT_GRND, "");
              if (recordIndex >= 0) {
                LifeRingApplication.getInstance().tracksChanged = true;
              }
            } else {
              unitName = "";
            }
            // The constructor takes the six first edit texts, the first spinner's label, edits
            // seven and eight, spinners two to five, unitName and unitId. The last argument is the
            // session identifier, or unitId again when there is no session.
            MedevacReport report = new MedevacReport(firstEdit.getText().toString(),
                secondEdit.getText().toString(),
                thirdEdit.getText().toString(),
                fourthEdit.getText().toString(),
                fifthEdit.getText().toString(),
                sixthEdit.getText().toString(),
                firstSpinner.getSelectedItem().toString(),
                seventhEdit.getText().toString(),
                eighthEdit.getText().toString(),
                secondSpinner.getSelectedItem().toString(),
                thirdSpinner.getSelectedItem().toString(),
                fourthSpinner.getSelectedItem().toString(),
                fifthSpinner.getSelectedItem().toString(),
                unitName,
                unitId,
                session != null ? session.getIdentifier().getValue() : unitId
            );
            DatabaseWriter dbWriter = LifeRingApplication.getInstance().getDatabaseWriter();
            // A new writer is built when the application holds none.
            if (dbWriter == null) dbWriter = new DatabaseWriter(LifeRingApplication.getInstance());
            // On SQLException the writer is still ended. The report is then neither added to the
            // list nor dispatched; the user is told and the form stays open.
            try {
              dbWriter.open();
              QueuedReport nr = new QueuedReport(report);
              dbWriter.insert(nr);
              dbWriter.close();
              ReportList list = LifeRingApplication.getInstance().getReportList();
              if (list != null) list.add(nr);
              // The track added above is looked up by its record index and, if it is found,
              // updated.
              ClientSession addedSession = LifeRingApplication.getInstance().getSessionManager().getSession(recordIndex);
              if (addedSession != null) {
                LifeRingApplication.getInstance().getSessionManager().updateSession(addedSession, true);
              }
              LifeRingApplication.getInstance().getMessageSender().sendReport(nr, report.getUuid());
            } catch (SQLException ex) {
              ex.getMessage();
              dbWriter.close();
              LifeRingApplication.getInstance().showMessage("The report could not be saved", 1, 'N', "MedevacActivity::onClick", true);
              return;
            }
          }
      } else if (view.getId() != R.id.nets_button_cancel) {
        return;
      }
      finish();
    }
  };

  /**
   * Joins the form with ';', starting with the fixed tokens "0" and "15". Edit fields contribute
   * their text and spinners their selected position rather than their label, with no trailing
   * separator. For example, all fields empty and every spinner at position 0 gives
   * "0;15;;;;;;;0;;;0;0;0;0".
   */
  protected String buildReportString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("0;");
    buffer.append("15;");
    buffer.append(firstEdit.getText().toString() + ";");
    buffer.append(secondEdit.getText().toString() + ";");
    buffer.append(thirdEdit.getText().toString() + ";");
    buffer.append(fourthEdit.getText().toString() + ";");
    buffer.append(fifthEdit.getText().toString() + ";");
    buffer.append(sixthEdit.getText().toString() + ";");
    buffer.append(firstSpinner.getSelectedItemPosition() + ";");
    buffer.append(seventhEdit.getText().toString() + ";");
    buffer.append(eighthEdit.getText().toString() + ";");
    buffer.append(secondSpinner.getSelectedItemPosition() + ";");
    buffer.append(thirdSpinner.getSelectedItemPosition() + ";");
    buffer.append(fourthSpinner.getSelectedItemPosition() + ";");
    buffer.append(fifthSpinner.getSelectedItemPosition());
    String out = "";
    if (buffer.toString() != null && buffer.toString().length() > 0) out = buffer.toString().trim();
    return out;
  }
}
