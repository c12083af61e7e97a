/*
 * A contact form that collects name, email, phone, id, position and a company picked from a
 * spinner, and can be prefilled from the launching intent's extras. OK turns the filled fields
 * into a ReportForm and stores its summary on the current ClientSession. It also adds an
 * AlertEntry to the session profile's alert list, sends the report through the application's
 * message sender, refreshes the main view if one exists and closes. The spinner is filled from a
 * copy of the application's company list and refilled whenever the company-update broadcast
 * arrives. The receiver for that broadcast is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.lornevex.android.apps.lifering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import app.group.ReportForm;
import app.group.model.AlertEntry;
import app.group.model.AlertList;
import app.group.model.ClientHub;
import app.group.model.ClientSession;
import app.group.model.LocationRequest;

public class SiteAmpActivity extends AppCompatActivity {
    EditText nameEdit;
    EditText emailEdit;
    EditText phoneEdit;
    EditText idEdit;
    EditText positionEdit;
    Spinner companySpinner;
    Button okButton;
    Button cancelButton;


    /**
     * Company passed in the extras; it is not shown directly but used to preselect the matching
     * spinner entry each time the spinner is filled.
     */
    String companyName;

    /**
     * Created on the first fill and reused afterwards, so later fills only swap its contents.
     */
    ArrayAdapter companyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.siteamp_layout);

        nameEdit = (EditText) this.findViewById(R.id.siteamp_name);
        emailEdit = (EditText) this.findViewById(R.id.email);
        phoneEdit = (EditText) this.findViewById(R.id.siteamp_phone);
        idEdit = (EditText) this.findViewById(R.id.AMBAid);
        positionEdit = (EditText) this.findViewById(R.id.position);
        companySpinner = (Spinner) this.findViewById(R.id.company);

        okButton = (Button) this.findViewById(R.id.okButton);
        cancelButton = (Button) this.findViewById(R.id.cancelButton);

        // Each extra is applied only when present, so missing keys leave the layout's defaults in
        // place.
        Bundle params = getIntent().getExtras();
        if (params != null) {
            String s = params.getString("name");
            if (s != null) {
                nameEdit.setText(s);
            }

            s = params.getString("email");
            if (s != null) {
                emailEdit.setText(s);
            }

            s = params.getString("phone");
            if (s != null) {
                phoneEdit.setText(s);
            }

            s = params.getString("id");
            if (s != null) {
                idEdit.setText(s);
            }

            s = params.getString("position");
            if (s != null) {
                positionEdit.setText(s);
            }

            s = params.getString("company");
            if (s != null) {
                companyName = s;
            }
        }
        else {
            // The prompt is set only when the intent carries no extras bundle at all.
            companySpinner.setPrompt(getString(R.string.prompt_select_company));
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                ReportForm report = new ReportForm();

                // Empty fields are left unset on the report rather than set to an empty string.
                if (!nameEdit.getText().toString().isEmpty()) {
                    report.setName(nameEdit.getText().toString());
                }

                if (!emailEdit.getText().toString().isEmpty()) {
                    report.setEmail(emailEdit.getText().toString());
                }

                if (!phoneEdit.getText().toString().isEmpty()) {
                    report.setPhone(phoneEdit.getText().toString());
                }

                if (!idEdit.getText().toString().isEmpty()) {
                    report.setId(idEdit.getText().toString());
                }

                if (!positionEdit.getText().toString().isEmpty()) {
                    report.setPosition(positionEdit.getText().toString());
                }

                // A spinner with no selection, or one whose text is empty, leaves the company
                // unset.
                if (companySpinner.getSelectedItem() != null && !companySpinner.getSelectedItem().toString().isEmpty()) {
                    report.setCompany(companySpinner.getSelectedItem().toString());
                }

                // The header is built from the current session's user, so a current session must
                // exist before OK is pressed.
                report.setHeader(LifeRingApplication.getInstance().getMessageSender().createHeader(true, ClientHub.getCurrentSession().getUser()));

                ClientSession session = ClientHub.getCurrentSession();

                session.setSummary(report.toSummary());
                session.setChanged(true);
                session.getProfile().getOptions().setEnabled(true);

                AlertList alerts = session.getProfile().getAlerts();
                // When the profile has no alert list yet, a new one is created; the setAlerts call
                // below attaches it to the profile.
                if (alerts == null) {
                    alerts = new AlertList();
                }

                // The entry copies the name, email, phone, id and position from the report, but
                // not the company.
                AlertEntry entry =  new AlertEntry();
                entry.name = report.getName();
                entry.email = report.getEmail();
                entry.phone = report.getPhone();
                entry.id = report.getId();
                entry.position = report.getPosition();

                alerts.add(entry);

                session.getProfile().setAlerts(alerts);

                LifeRingApplication.getInstance().getMessageSender().sendSiteAmp(report);

                // A failing refresh is only logged, so finish() below still runs.
                try {
                    if(LifeRingApplication.getInstance().getMainView() != null) {
                        LifeRingApplication.getInstance().getMainView().refresh();
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        // Limits the request sent below to the LOCATION message type.
        Constants.MessageType[] which = { Constants.MessageType.LOCATION };

        registerCompanyReceiver();
        populateCompanySpinner();

        // no companies known yet: ask for them
        if (LifeRingApplication.getInstance().getCompanyList() != null && LifeRingApplication.getInstance().getCompanyList().size() == 0) {
            // Sent only when the list exists and is empty; a null list sends nothing. The request
            // is built from the session's latitude and longitude, and the replies are expected to
            // arrive later through the company-update broadcast.
            new LocationRequest(ClientHub.getCurrentSession().getLatitude(), ClientHub.getCurrentSession().getLongitude(), 0, 0L, which, "*").send();
        }

    }


    /**
     * Any exception in here is swallowed, including one raised for an intent that has no action.
     */
    final BroadcastReceiver companyUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String s = intent.getAction();
                if(s.equals("com.lornevex.android.private.COMPANY_UPDATE")) {
                    populateCompanySpinner();
                }
            }
            catch (Exception e) {
                ;
            }
        }
    };

    private void registerCompanyReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lornevex.android.private.COMPANY_UPDATE");
        // From API 33, the receiver is registered as not exported, so other apps cannot deliver
        // this action to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(companyUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(companyUpdateReceiver, filter);
        }
    }

    private void populateCompanySpinner() {
        try {
            // The list is cloned because ArrayAdapter keeps the list it is given as its backing
            // store. Without the copy, clear() and addAll() below would change the application's
            // shared list. A null list makes clone() throw, and that exception is only logged.
            ArrayList<String> companyList = (ArrayList<String>) LifeRingApplication.getInstance().getCompanyList().clone();

            if (companyAdapter == null && companyList != null) {
                companyAdapter = new ArrayAdapter(this,
                        android.R.layout.simple_spinner_item, companyList);

                companyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            }
            else if (companyList != null) {
                companyAdapter.clear();
                companyAdapter.addAll(companyList);
            }

            companySpinner.setAdapter(companyAdapter);
            // The preselection is reapplied after every fill, so a company list that arrives later
            // still selects the company passed in.
            if (companyName != null) {
                int index = companyAdapter.getPosition(companyName);
                companySpinner.setSelection(index);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with registerCompanyReceiver() in onCreate.
        unregisterReceiver(companyUpdateReceiver);
    }
}
