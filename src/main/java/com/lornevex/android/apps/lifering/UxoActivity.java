/*
 * Collects a report through eight text fields and four spinners, then either hands it on as a
 * request or saves and sends it. When started with the "db" extra set, OK builds a ReportRequest
 * at the "lat"/"lon" position using the semicolon text from buildReportText; in message mode 1 it
 * sends the request at once, and in any other mode it returns it as the "report" result. Without
 * that extra, OK adds an ID_HOSTILE, TT_GRND track at the current session's position, builds an
 * UxoReport from the form, stores it as a QueuedReport, adds it to the report list and sends it.
 * Either path then finishes the activity unless saving fails.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import app.group.model.ClientHub;
import app.group.model.ClientSession;
import app.group.model.QueuedReport;
import app.group.model.ReportList;
import app.group.model.ReportRequest;
import app.group.model.UxoReport;

import com.lornevex.android.apps.lifering.util.DatabaseWriter;
import com.lornevex.android.apps.lifering.util.ReportSender;

public class UxoActivity extends BaseActivity {

    String reporterName;
    String reporterId;

    private EditText nameEdit;
    private EditText countEdit;
    private EditText sizeEdit;
    private EditText lengthEdit;
    private EditText widthEdit;
    private EditText depthEdit;
    private EditText latitudeEdit;
    private EditText longitudeEdit;

    /**
     * Read from the "lat" and "lon" extras, defaulting to 0, and used only for the request built
     * in database mode.
     */
    double latitude;
    double longitude;

    private Button sendButton;
    private Button cancelButton;

    Spinner categorySpinner;
    Spinner subtypeSpinner;
    Spinner typeSpinner;
    Spinner unitSpinner;

    /**
     * True when the "db" extra is set. It switches OK from saving a new report to building a
     * request, and relabels the send button.
     */
    boolean fromDatabase = false;

    /**
     * Cancel returns RESULT_CANCELED, and clicks from any other view are ignored.
     */
    final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.buttonOK){
                if (fromDatabase){
                    // Body and text both get the same buildReportText string. The timestamp is 0
                    // and the report type is "2", the same value that opens that text.
                    ReportRequest request = new ReportRequest(Constants.MessageType.REPORTS);
                    request.setLatitude(latitude);
                    request.setLongitude(longitude);
                    request.setPriority(0);
                    request.setReportBody(buildReportText());
                    request.setReportText(buildReportText());
                    ClientSession session = ClientHub.getCurrentSession();
                    request.setSenderName(session != null ? session.getUser().getName() : "");
                    request.setTimestamp(0L);
                    request.setReportType("2");
                    // In message mode 1 the request is sent directly and no result is set;
                    // otherwise it goes back to the caller as the "report" extra.
                    if (LifeRingApplication.getInstance().getClientSettings().getMessageMode() == 1){
                        ReportSender.send(request, true, true);
                    }else{
                        try{
                            Intent data = new Intent();
                            data.putExtra("report", request);
                            setResult(RESULT_OK, data);
                        }catch(Exception e){}
                    }
                }else{
                    // When there is no session, reporterId also serves as the last UxoReport
                    // argument.
                    reporterId = String.valueOf(LifeRingApplication.getInstance().getClientSettings().getUserId());
                    int trackId = -1;
                    ClientSession session = ClientHub.getCurrentSession();
                    if (session != null){
                        reporterName = session.getUser().getName();
                        // The track is placed at the session's own position, not at the typed
                        // coordinates.
                        trackId = LifeRingApplication.getInstance().getSessionManager().addSession(session.getLatitude(), session.getLongitude(), Constants.ContactType.ID_HOSTILE, Constants.TrackType.TT_GRND, "");
                        // addSession reports failure with a negative id, and only a real track flags
                        // the tracks as updated.
                        if (trackId >= 0){
                            LifeRingApplication.getInstance().tracksChanged = true;
                        }
                    }else{
                        reporterName = "";
                    }

                    // Spinner values go in here as display text, whereas buildReportText sends
                    // positions for category, type and unit.
                    UxoReport report = new UxoReport(nameEdit.getText().toString(), 
                            categorySpinner.getSelectedItem().toString(), countEdit.getText().toString(), 
                            sizeEdit.getText().toString(), lengthEdit.getText().toString(), 
                            widthEdit.getText().toString(), subtypeSpinner.getSelectedItem().toString(), 
                            typeSpinner.getSelectedItem().toString(), depthEdit.getText().toString(), 
                            latitudeEdit.getText().toString(), longitudeEdit.getText().toString(),
                            unitSpinner.getSelectedItem().toString(), reporterName, 
                            reporterId, session != null ? session.getIdentifier().getValue() : reporterId);
                    // Uses the application's shared writer when it has one, and otherwise a new
                    // writer over the application; either way the writer is opened and closed
                    // within this click.
                    DatabaseWriter writer = LifeRingApplication.getInstance().getDatabaseWriter();
                    if (writer == null){
                        writer = new DatabaseWriter(LifeRingApplication.getInstance());
                    }
                    try {
                        // The record is written and added to the in-memory list before sending. On
                        // SQLException the writer is closed, nothing is sent, the user is told and the
                        // form stays open.
                        writer.open();
                        QueuedReport reportRecord = new QueuedReport(report);

                        writer.insert(reportRecord);
                        writer.close();
                        ReportList list = LifeRingApplication.getInstance().getReportList();
                        if (list != null){
                            list.add(reportRecord);
                        }
                        // trackId stays -1 when there is no local session or addSession failed.
                        ClientSession track = LifeRingApplication.getInstance().getSessionManager().getSession(trackId);
                        if (track != null){
                            LifeRingApplication.getInstance().getSessionManager().updateSession(track, true);
                        }
                        LifeRingApplication.getInstance().getMessageSender().sendReport(reportRecord, report.getUuid());
                    } catch (SQLException e) {
                        e.getMessage();
                        writer.close();
                        LifeRingApplication.getInstance().showMessage("The report could not be saved", 1, 'N', "UxoActivity::onClick", true);
                        return;
                    }
                }
            }else if (v.getId() == R.id.buttonCancel){
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
            }else{
                return;
            }
            finish();
        }
    };

    /**
     * Enter is consumed in each of the eight fields, so it never reaches the field's default
     * handling. Because the key action is not checked, this holds for both key down and key up.
     */
    private void installEnterKeyListeners() {
        EditText[] keyedEdits = new EditText[]{nameEdit, countEdit, sizeEdit, lengthEdit, 
                widthEdit, depthEdit, latitudeEdit, longitudeEdit};

        for (int i = 0; i < keyedEdits.length; i++) {
            EditText nextKeyEdit = keyedEdits[i];
            nextKeyEdit.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Builds 14 ';'-separated fields: the fixed values 2 and 14, then the form values in the same
     * order UxoReport takes them. Category, type and unit are sent as spinner positions and
     * subtype as its text, so reordering those string arrays changes what the positions mean.
     * Empty fields keep their slot; a blank name, for example, gives "2;14;;".
     */
    protected String buildReportText(){
        StringBuffer sb = new StringBuffer();
        sb.append("2;");
        sb.append("14;");
        sb.append(nameEdit.getText().toString() + ";");
        sb.append(categorySpinner.getSelectedItemPosition() + ";");
        sb.append(countEdit.getText().toString() + ";");
        sb.append(sizeEdit.getText().toString() + ";");
        sb.append(lengthEdit.getText().toString() + ";");
        sb.append(widthEdit.getText().toString() + ";");
        sb.append(subtypeSpinner.getSelectedItem().toString() + ";");
        sb.append(typeSpinner.getSelectedItemPosition() + ";");
        sb.append(depthEdit.getText().toString() + ";");
        sb.append(latitudeEdit.getText().toString() + ";");
        sb.append(longitudeEdit.getText().toString() + ";");
        sb.append(unitSpinner.getSelectedItemPosition());
        if ((sb.toString() != null) && (sb.toString().length() > 0)){
            return sb.toString().trim();
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uxo_view);

        sendButton = (Button) findViewById(R.id.buttonOK);
        cancelButton = (Button) findViewById(R.id.buttonCancel);
        sendButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);

        initSpinners();

        nameEdit = (EditText) findViewById(R.id.nameEdit);
        countEdit = (EditText) findViewById(R.id.countEdit);
        sizeEdit = (EditText) findViewById(R.id.sizeEdit);
        lengthEdit = (EditText) findViewById(R.id.lengthEdit);
        widthEdit = (EditText) findViewById(R.id.widthEdit);
        depthEdit = (EditText) findViewById(R.id.depthEdit);
        latitudeEdit = (EditText) findViewById(R.id.latitudeEdit);
        longitudeEdit = (EditText) findViewById(R.id.longitudeEdit);

        installEnterKeyListeners();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            try{
                fromDatabase = bundle.getBoolean("db", false);
                latitude = bundle.getDouble("lat", 0);
                longitude = bundle.getDouble("lon", 0);
                if (fromDatabase){
                    sendButton.setText(R.string.menu_view_reports);
                }
            }catch (Exception e){
            }
        }

        ScreenHelper.apply(this);
    }

    /**
     * Each spinner is filled from its own string-array resource, and the array order sets the
     * positions that buildReportText sends.
     */
    public void initSpinners(){
        categorySpinner = (Spinner) findViewById(R.id.categorySpinner);
        subtypeSpinner = (Spinner) findViewById(R.id.subtypeSpinner);
        typeSpinner = (Spinner) findViewById(R.id.typeSpinner);
        unitSpinner = (Spinner) findViewById(R.id.unitSpinner);

        ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(this, R.array.outer_groups, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> subtypeAdapter = ArrayAdapter.createFromResource(this, R.array.ratings, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this, R.array.group_names, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> unitAdapter = ArrayAdapter.createFromResource(this, R.array.dimension_units, android.R.layout.simple_spinner_item);

        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subtypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        categorySpinner.setAdapter(categoryAdapter);
        subtypeSpinner.setAdapter(subtypeAdapter);
        typeSpinner.setAdapter(typeAdapter);
        unitSpinner.setAdapter(unitAdapter);
    }
}
