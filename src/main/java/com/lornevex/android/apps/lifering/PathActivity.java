/*
 * Shows four text fields, prefilled with "LR_Camera" when client settings exist, and returns to
 * the caller: confirm gives RESULT_OK with an empty intent and cancel gives RESULT_CANCELED. The
 * result carries no field text.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.agisinc.media.android.R;

public class PathActivity extends BaseActivity implements View.OnClickListener {

	EditText firstField;
	EditText secondField;
	EditText thirdField;
	EditText fourthField;
	
	Button confirmButton;
	Button cancelButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.activity_path);
	
	    firstField = (EditText) findViewById(R.id.field1);
	    secondField = (EditText) findViewById(R.id.field2);
	    thirdField = (EditText) findViewById(R.id.field3);
	    fourthField = (EditText) findViewById(R.id.field4);
	    
	    confirmButton = (Button) findViewById(R.id.nets_button_confirm);
	    cancelButton = (Button) findViewById(R.id.nets_button_cancel);
	    
	    confirmButton.setOnClickListener(this);
	    cancelButton.setOnClickListener(this);
	    
	    fillDefaults();
	 }

	private void fillDefaults() {
		// When settings are null the fields keep whatever text the layout gives them.
		if (LifeRingApplication.getInstance().getClientSettings() != null) {
			String defaultString = "LR_Camera";
			firstField.setText(defaultString);
			secondField.setText(defaultString);
			thirdField.setText(defaultString);
			fourthField.setText(defaultString);
		}
	}
	 
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.nets_button_cancel) {
			setResult(Activity.RESULT_CANCELED);
		} else {
			// A click from any other view leaves the result unset and the activity open.
			if (id != R.id.nets_button_confirm) {
				return;
			}
			setResult(Activity.RESULT_OK, new Intent());
		}
		finish();
	}
}
