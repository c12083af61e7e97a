/*
 * A form for a short text message of up to 100 characters, with the Enter key blocked. It can
 * optionally send a voice alert to a contact passed in the extras. Submitting saves the
 * voice-alert choice to the client settings and sends the text through the ClientHub when the send
 * mode is "PERIODIC", or through the MessageSender otherwise. While the form is in the foreground,
 * a receiver accepts the voice commands "start text", "okay", "delete text" and "cancel". "start
 * text" pauses voice control and starts the speech recognizer. The recognizer appends what it
 * hears to the message, and voice control resumes after a result or an error.
 */
package com.lornevex.android.apps.lifering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;

import app.group.messaging.MessageSender;
import app.group.model.ClientHub;
import app.group.model.ClientSettings;
import app.group.model.GroupMember;

public class TextMsgActivity extends BaseActivity implements RecognitionListener {
	
	/**
	 * This is set to false in onCreate, which hides the radio groups and makes submit send the
	 * default codes 'R' and 'U'.
	 */
	private boolean advancedOptionsEnabled;
	
	RadioGroup typeGroup;
	RadioGroup categoryGroup;
	
	EditText messageEdit;
	CheckBox voiceAlertBox;
	String phoneNum;
	String contactName;
	
	private Button submitButton;
	private Button cancelButton;
	
	LifeRingApplication appInstance = LifeRingApplication.getInstance();
	/**
	 * Created only when voice control is enabled and the submit button exists.
	 */
	private SpeechRecognizer speechRecognizer = null;
	
	private void disableEnterKey(EditText field) {
		field.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
		});
	}
	
	private void setMaxLength(EditText edit, int maxLength) {
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}

	final View.OnClickListener sendClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.submit:
				
				// After trimming, an empty message sends nothing, but the form still closes
				// through finish().
				final String textMsg = messageEdit.getText().toString().trim();
				
				if (textMsg != null && textMsg.length() > 0) {
					// The checkbox state is stored and saved in settings before sending, and
					// passed on as voiceAlert.
					final boolean voiceAlert = voiceAlertBox.isChecked();
					
					final ClientSettings settings = appInstance.getClientSettings();
					
					settings.setVoiceAlert(voiceAlert);
					
					settings.save();
					
					GroupMember member = null;
					
					// When there is no phone number, member stays null.
					if (phoneNum != null && phoneNum.length() > 0) {
						member = new GroupMember(phoneNum);
					}
					
					char reportType = 'R';
					char subtype = 'U';

					if (advancedOptionsEnabled) {
						int id = typeGroup.getCheckedRadioButtonId();
						
						// getCheckedRadioButtonId() returns -1 when nothing is checked, so the
						// defaults apply: quick for the type and unknown for the category.
						if (id < 0) {
							id = R.id.radio_quick;
						}

						int subtypeId = categoryGroup.getCheckedRadioButtonId();
						
						if (subtypeId < 0) {
							subtypeId = R.id.radio_unknown;
						}
					
						// Maps the type buttons to codes: quick to R, full to I, friendly to P and
						// smoke to F.
						switch (id) {
						case R.id.radio_quick:
							reportType = 'R'; 
							break;
						case R.id.radio_full:
							reportType = 'I';
							break;
						case R.id.radio_friendly:
							reportType = 'P';
							break;
						case R.id.radio_smoke:
							reportType = 'F';
							break;
						default:
							reportType = 'R';
							break;
						}
						
						// Maps the category buttons to codes: unknown to U, distress to C and safe
						// to S.
						switch (subtypeId) {
						case R.id.radio_unknown:
							subtype = 'U';
							break;
						case R.id.radio_distress:
							subtype = 'C';
							break;
						case R.id.radio_safe:
							subtype = 'S';
							break;
						default:
							subtype = 'U';
							break;
						}
						
						// The comparison ignores case, so "periodic" also takes the queue path.
						if (appInstance.getClientSettings().getSendMode().equalsIgnoreCase("PERIODIC")) {
							ClientHub queue = LifeRingApplication.getInstance().getClientHub();
							queue.sendText(voiceAlert, subtype, reportType, textMsg, member);
						}
						else {
							MessageSender sender = appInstance.getMessageSender();
							sender.sendText(voiceAlert, subtype, reportType, textMsg, member);
						}
					}
					else {
						if (appInstance.getClientSettings().getSendMode().equalsIgnoreCase("PERIODIC")) {
							ClientHub queue = LifeRingApplication.getInstance().getClientHub();
							queue.sendText(voiceAlert, subtype, reportType, textMsg, member);
						}
						else {
							MessageSender sender = appInstance.getMessageSender();
							sender.sendText(voiceAlert, subtype, reportType, textMsg, member);
						}
					}
				}
				break;
			case R.id.cancel:
				break;
			default:
				return;
			}
			finish();
		}
	};
	
	/**
	 * The filter uses plain command strings as actions, one for each voice command handled below.
	 */
	private IntentFilter buildVoiceFilter() {
		IntentFilter filter = new IntentFilter();
		
		filter.addAction("start text");
		filter.addAction("okay");
		filter.addAction("delete text");
		filter.addAction("cancel");
		
		return filter;
	}
	
	final BroadcastReceiver voiceCommandReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("start text".equals(action)) {		
				// Voice control is paused while the recognizer listens, and onResults or onError
				// resumes it.
				appInstance.voiceControl.pause();
				speechRecognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
				
			}
			else if ("cancel".equals(action)) {
				Intent data = new Intent();
				TextMsgActivity.this.setResult(RESULT_CANCELED, data);
				
				finish();
			}
			else if ("okay".equals(action)) {
				// "okay" runs the same path as tapping submit, including finish().
				sendClickListener.onClick(submitButton);
			}
			else if ("delete text".equals(action)) {
				messageEdit.setText("");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		advancedOptionsEnabled = false;

		setContentView(R.layout.text_spec);

		typeGroup = (RadioGroup) findViewById(R.id.radio_group_type);
		categoryGroup = (RadioGroup) findViewById(R.id.radio_group_category);
		
		if (advancedOptionsEnabled == false) {
			typeGroup.setVisibility(View.GONE);
			categoryGroup.setVisibility(View.GONE);
		}
		
		messageEdit = (EditText) findViewById(R.id.message);
		
		if (messageEdit != null) {

			disableEnterKey(messageEdit);
			// setFilters replaces any filters from the layout with just this 100-character limit.
			setMaxLength(messageEdit, 100);
		}
		
		voiceAlertBox = (CheckBox) findViewById(R.id.checkbox_voiceAlert);
		submitButton = (Button) findViewById(R.id.submit);
        cancelButton = (Button) findViewById(R.id.cancel);
        
        submitButton.setOnClickListener(sendClickListener);
        cancelButton.setOnClickListener(sendClickListener);

		final Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			try {
				// A missing "voice_alert" key reads as false.
				boolean check = extras.getBoolean("voice_alert");
				voiceAlertBox.setChecked(check);
				
				phoneNum = extras.getString("phoneNum");
				contactName = extras.getString("name");
				
				if (phoneNum != null && phoneNum.length() > 0) {
				
					// The checkbox label names the contact only when both a phone number and a
					// name are present.
					if (contactName != null && contactName.length() > 0) {
						StringBuffer txt = new StringBuffer();
						
						txt.append("Send Voice Alert to ").append(contactName);
						voiceAlertBox.setText(txt.toString());
					}
				}
				
			}
			catch (Exception e) {
				;
			}
		}
		
		if (appInstance.isVoiceControlEnabled()) {
			if (submitButton != null) {
				speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
				speechRecognizer.setRecognitionListener(this);
				
				submitButton.setText(R.string.submit);
				
				if (messageEdit != null) {
					messageEdit.setSelected(false);
				}
				
				setTitle("Speak 'Start Text' to begin or 'Delete Text' to remove");
			}
		}
		
		try {
			LinearLayout layout = (LinearLayout) findViewById(R.id.field_group);
			Drawable drawable = layout.getBackground();
			
			// Makes the field group's background faint (alpha 21 on a 0 to 255 scale). A missing
			// layout or background throws, and the exception is ignored.
			drawable.setAlpha(21);
		}
		catch (Exception e) {
			;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Pairs with the registration in onResume, so a covered form takes no voice commands.
		unregisterReceiver(voiceCommandReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stop and destroy are guarded separately, so destroy still runs if stopListening throws.
		if (appInstance.isVoiceControlEnabled() == true) {
			try {
				speechRecognizer.stopListening();
			}
			catch (Exception e) {
				;
			}
			
			try {
				speechRecognizer.destroy();
			}
			catch (Exception e) {
				;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Registered here and unregistered in onPause, so each resume registers it once. From
			// API 33 it is not exported to other apps.
			registerReceiver(voiceCommandReceiver, buildVoiceFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(voiceCommandReceiver, buildVoiceFilter());
		}
	}

	@Override
	public void onBeginningOfSpeech() {
		
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		
	}

	@Override
	public void onEndOfSpeech() {
		
	}

	@Override
	public void onError(int error) {
		Toast.makeText(this, "Error capturing speech. Speak 'Start Text' to retry", Toast.LENGTH_SHORT).show();
		// Resumes the voice control that was paused before listening, so commands work again.
		appInstance.voiceControl.resume();
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		
	}

	@Override
	public void onResults(Bundle results) {
		
		ArrayList<String> speechList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		
		if (speechList != null && speechList.size() > 0) {
			// Only the first recognition result is used. A trailing space keeps successive results
			// apart in the message.
			String text = speechList.get(0);
			
			if (text != null && text.length() > 0) {
				messageEdit.append(text + " ");	
			}
			else {
				Toast.makeText(this, "Error capturing speech. Speak 'Start Text' to retry", Toast.LENGTH_SHORT).show();
			}
		}
		
		// Voice control resumes even when the result list is null or empty, in which case nothing
		// is shown.
		appInstance.voiceControl.resume();
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		
	}
}
