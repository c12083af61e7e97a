/*
 * Edits two integer values of a ClientSession chosen by the "trackNumber" extra. initViews loads
 * the session and fills both inputs, showing "0" for any value that is not positive. The OK button
 * parses both inputs, writes them back to the session and closes the screen; Cancel closes without
 * saving. onCreate calls initViews before setupKeyListeners because the key listeners attach to
 * input fields that initViews assigns.
 */
package com.lornevex.android.apps.lifering;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.group.model.ClientSession;

public class TrackHistoryActivity extends BaseActivity{
	private Button okButton;
	private Button cancelButton;
	EditText firstInput;
	EditText secondInput;
	ClientSession track;

	/**
	 * Enter is consumed by returning true, so it never reaches either input. Every other key
	 * returns false and is handled as usual.
	 */
	private void setupKeyListeners() {
		for(EditText eText : new EditText[] {firstInput, secondInput}) {
			eText.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_ENTER) {
						return true;
					} else {
						return false;
					}
				}
			});
		}

	}
	public void initViews()
	{
		okButton = (Button)findViewById(R.id.ok_btn);
		cancelButton = (Button)findViewById(R.id.cancel_btn);

		okButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);

		firstInput = (EditText)findViewById(R.id.trackHistoryV1);
		secondInput = (EditText)findViewById(R.id.trackHistoryV2);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			try {
				// Bundle.getInt returns 0 when the key is missing, so a missing extra passes the
				// check below and loads session 0.
				int trackNumber = bundle.getInt("trackNumber");
				if(trackNumber >= 0) {
					track =  LifeRingApplication.getInstance().getSessionManager().getSession(trackNumber);
					if (track != null) { 
						int firstValue =  track.getTrackHistoryV1();
						if (firstValue > 0){
							firstInput.setText(firstValue+"");
						}else {
							firstInput.setText("0");
						}
						int secondValue = track.getTrackHistoryV2();
						if (secondValue > 0) {
							secondInput.setText(secondValue+"");
						} else {
							secondInput.setText("0");
						}
					}
				}
			} catch (NumberFormatException nfe) {
				firstInput.setText("0");
				secondInput.setText("0");
			}
		} 
	}

	final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int first = 0;
			int second = 0;
			try {
				if(v.getId() == R.id.ok_btn) {
					// Text that is not a number, such as an empty field, throws
					// NumberFormatException before anything is saved. The catch then shows a
					// toast, resets both fields to "0" and leaves the screen open.
					first = Integer.parseInt(firstInput.getText().toString());
					second = Integer.parseInt(secondInput.getText().toString());

					// A negative entry leaves that stored value unchanged while the other is still
					// saved. Without a session there is nothing to save, and the screen closes.
					if (first >= 0 && track != null){
						track.setTrackHistoryV1(first);
					}

					if (second >= 0 && track != null) {
						track.setTrackHistoryV2(second);
					}

				} else if(v.getId() == R.id.cancel_btn) {
					finish();					
				}
				finish();
			} catch (Exception decodeException) {
				Toast.makeText(TrackHistoryActivity.this, "Please retry", Toast.LENGTH_SHORT).show();
				secondInput.setText("0");
				firstInput.setText("0");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.track_history);
		initViews();
		setupKeyListeners();
	}
}
