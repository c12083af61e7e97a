/*
 * Shows the server host and port from the application's client settings in two fields, and
 * finishes when OK or Cancel is pressed; OK returns RESULT_OK with an empty intent.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.group.model.ClientSettings;

public class ServerActivity extends BaseActivity implements View.OnClickListener
{
    EditText hostField;
    EditText portField;
    Button okButton;
    Button cancelButton;

    /**
     * Null settings leave both fields empty; the numeric port is turned into text by concatenating
     * it with "".
     */
    private void populateFields()
    {
        ClientSettings settings = LifeRingApplication.getInstance().getClientSettings();
        if (settings != null)
        {
            hostField.setText(settings.getServerHost());
            portField.setText("" + settings.getServerPort());
        }
    }

    @Override
    public void onClick(View v)
    {
        // Views other than the two buttons return early, so only OK and Cancel finish the screen.
        switch (v.getId())
        {
        case R.id.button_ok:
            Intent resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
            break;
        case R.id.button_cancel:
            setResult(RESULT_CANCELED);
            break;
        default:
            return;
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);

        hostField = (EditText) findViewById(R.id.hostname);
        portField = (EditText) findViewById(R.id.port);
        EditText callSignField = (EditText) findViewById(R.id.callsign);

        okButton = (Button) findViewById(R.id.button_ok);
        cancelButton = (Button) findViewById(R.id.button_cancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        populateFields();
    }
}
