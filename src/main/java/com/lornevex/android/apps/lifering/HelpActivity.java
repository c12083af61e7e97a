/*
 * Shows a help screen whose text comes from the launching intent's "text" extra; when the extra is
 * missing, null or empty, the layout's own text stays.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class HelpActivity  extends BaseActivity
{
    private static final String TAG = Constants.TAG;

    TextView helpText;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.help);

        helpText = (TextView) findViewById(R.id.helpText);
        
        Intent i = getIntent();

        Bundle b = i.getExtras();
        
        if (b != null)
        {
        	try
        	{
        		String text = b.getString("text");
        		if (helpText != null)
        			if ((text != null) && (text.length() > 0))
        				helpText.setText(text);
        	}
        	catch (Exception e)
        	{
        		// Shown when reading the extra or setting it throws.
        		helpText.setText("Help Text Definition File Error"); 
        	}
        	
        }
	}
	
}
