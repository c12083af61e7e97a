/*
 * A five-field report form (name, phone, address, notes, actions) with two submit paths, chosen by
 * the boolean "db" extra. With that flag set, it builds a ReportRequest at the latitude and
 * longitude from the extras. It then either sends the request directly or returns it to the caller
 * as the "report" result. Otherwise it adds a tracked session at the user's own position and
 * stores a SpotReport as a QueuedReport through a DatabaseWriter. It then adds the entry to the
 * application's report list, updates the new session and sends the report. Submit and cancel both
 * close the form, except when saving to the database fails.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.group.model.ClientHub;
import app.group.model.ClientSession;
import app.group.model.QueuedReport;
import app.group.model.ReportList;
import app.group.model.ReportRequest;
import app.group.model.SpotReport;
import com.lornevex.android.apps.lifering.util.DatabaseWriter;
import com.lornevex.android.apps.lifering.util.ReportSender;

public class SpotActivity extends BaseActivity {
	
	private EditText nameEdit;
	private EditText phoneEdit;
	private EditText addressEdit;
	private EditText notesEdit;
	private EditText actionsEdit;
	private Button submitButton;
	private Button cancelButton;
	
	/**
	 * Read from the "db" extra; it selects which submit path runs.
	 */
	boolean fromDatabase = false;
	double latitude;
	double longitude;
	
	String userId;
	String userName;
	
	/**
	 * Blocks the Enter key in all five text fields.
	 */
	private void bindEnterKeyFilter() {
		
		EditText[] editList = new EditText[] { nameEdit, phoneEdit, 
				addressEdit, notesEdit, actionsEdit };
		
		for (EditText edit : editList) {
			edit.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Returning true for Enter consumes that key, so it has no effect in the
					// field; all other keys return false and are handled normally.
					return keyCode == KeyEvent.KEYCODE_ENTER;
				}
			});
		}
	}
	
	/**
	 * Joins a fixed "1;7;" prefix and the five fields with ';', with no separator after actions.
	 * For example, name "Ann", phone "555", an empty address, notes "n" and empty actions give
	 * "1;7;Ann;555;;n;". trim() only strips whitespace at the ends of the whole string.
	 */
	protected String buildReportText() {
		StringBuffer tokens = new StringBuffer();
		
		tokens.append("1;");
		tokens.append("7;");
		tokens.append(nameEdit.getText().toString() + ";");
		tokens.append(phoneEdit.getText().toString() + ";");
		tokens.append(addressEdit.getText().toString() + ";");
		tokens.append(notesEdit.getText().toString() + ";");
		tokens.append(actionsEdit.getText().toString());
		
		if (tokens.toString() == null || tokens.toString().length() <= 0) {
			return "";
		}
		
		return tokens.toString().trim();
	}
	
	final View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.submit:
				
				if (fromDatabase) {
					ReportRequest request = new ReportRequest(Constants.MessageType.REPORTS);
				
					request.setLatitude(latitude);
					request.setLongitude(longitude);
					request.setPriority(0);
					// The body and the text both get the same string, built twice.
					request.setReportBody(buildReportText());
					request.setReportText(buildReportText());
					ClientSession me = ClientHub.getCurrentSession();
					request.setSenderName(me != null ? me.getUser().getName() : "");
					request.setTimestamp(0L);
					request.setReportType("1");
					
					// Message mode 1 sends the request directly. Any other mode hands it back to the
					// caller as the "report" result.
					if (LifeRingApplication.getInstance().getClientSettings().getMessageMode() == 1) {
						ReportSender.send(request, true, true);
					}
					else {
						try {
							Intent data = new Intent();
							data.putExtra("report", request);
							setResult(RESULT_OK, data);
						}
						catch (Exception e) {
							;
						}
					}
				}
				else {
					// The user id comes from the client settings. It is also used as the sender
					// identifier when there is no current session.
					userId = String.valueOf(LifeRingApplication.getInstance().getClientSettings().getUserId());
					
					// Stays -1 when there is no own session or addSession fails.
					int rowId = -1;
					ClientSession me = ClientHub.getCurrentSession();
					
					if (me != null) {
						userName = me.getUser().getName();
						
						// Adds a friend-type ground-track session at the user's own position. A
						// non-negative row id marks the tracks as changed.
						rowId = LifeRingApplication.getInstance().getSessionManager().addSession(me.getLatitude(), me.getLongitude(), Constants.ContactType.ID_FRIEND, Constants.TrackType.TT_GRND, "");
						
						if (rowId >= 0) {
							LifeRingApplication.getInstance().tracksChanged = true;
						}
						
					}
					else {
						userName = "";
					}
					
					SpotReport sreport = new SpotReport(nameEdit.getText().toString(), phoneEdit.getText().toString(),
							addressEdit.getText().toString(), notesEdit.getText().toString(), 
							actionsEdit.getText().toString(), userName, userId, me != null ? me.getIdentifier().getValue() : userId);
					
					DatabaseWriter writer = LifeRingApplication.getInstance().getDatabaseWriter();
					
					// When the application has no writer, a new one is created on the application
					// context for this insert.
					if (writer == null) {
						writer = new DatabaseWriter(LifeRingApplication.getInstance());
					}
					
					try {
						// The writer is opened and closed around the single insert. On
						// SQLException it is closed in the catch, the user is told and the form stays open.
						writer.open();
						
						QueuedReport entry = new QueuedReport(sreport);
						writer.insert(entry);
						
						writer.close();
						
						ReportList reports = LifeRingApplication.getInstance().getReportList();
						
						if (reports != null) {
							reports.add(entry);
						}
						
						// The row id is -1 when no session was added; the update only runs if a
						// session is found for that id.
						ClientSession addedSession = LifeRingApplication.getInstance().getSessionManager().getSession(rowId);
						
						if (addedSession != null) {
							LifeRingApplication.getInstance().getSessionManager().updateSession(addedSession, true);
						}
						
						// The report is sent with the SpotReport's own UUID.
						LifeRingApplication.getInstance().getMessageSender().sendReport(entry, sreport.getUuid());
					}
					catch (SQLException e) {
						// The writer is closed here because the close() inside the try was
						// skipped.
						e.getMessage();
						writer.close();
						LifeRingApplication.getInstance().showMessage("The report could not be saved", 1, 'N', "SpotActivity::onClick", true);
						// Returning here skips the finish() below.
						return;
					}
				}
				
				break;
				
			// Cancel breaks to finish() without setting a result.
			case R.id.cancel:
				
				break;
				
			default:
				// Other view ids return without closing the form.
				return;
			}
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spot_layout);
		
		submitButton = (Button) findViewById(R.id.submit);
        cancelButton = (Button) findViewById(R.id.cancel);

        submitButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

		nameEdit = (EditText) findViewById(R.id.name);
		phoneEdit = (EditText) findViewById(R.id.phone);
		addressEdit = (EditText) findViewById(R.id.address);
		notesEdit = (EditText) findViewById(R.id.notes);
		actionsEdit = (EditText) findViewById(com.morlunk.jumble.R.id.actions);
		
		bindEnterKeyFilter();
		
		final Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			try {
				// Defaults apply for missing keys: false for "db", and 0.0 for "lat" and "lon".
				fromDatabase = extras.getBoolean("db", false);
				
				latitude = extras.getDouble("lat", 0.0);
				longitude = extras.getDouble("lon", 0.0);
				
				if (fromDatabase == true) {
					submitButton.setText(R.string.submit);
				}
			}
			catch (Exception e) {
				;
			}
		}
		
		ScreenHelper.apply(this);
	}
}
