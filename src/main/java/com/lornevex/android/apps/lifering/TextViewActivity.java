/*
 * Shows the "text" extra in a read-only view, and its cancel button closes the screen.
 */
package com.lornevex.android.apps.lifering;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class TextViewActivity extends BaseActivity {

	TextView messageView;
	
	private Button closeButton;
	
	final View.OnClickListener closeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			switch (v.getId()) {
			// Only the cancel id is handled; clicks from other views are ignored.
			case R.id.cancel:
				finish();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.show_text);
		messageView = (TextView) findViewById(R.id.textview_message);
		closeButton = (Button) findViewById(R.id.cancel);

        closeButton.setOnClickListener(closeClickListener);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// With no extras bundle the view keeps its layout text. A bundle without "text" sets a
			// null value.
			messageView.setText(extras.getString("text"));
		}
	}
}
