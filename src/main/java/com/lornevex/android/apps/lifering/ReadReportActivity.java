/*
 * Lists queued reports from the application's report list and shows a multi-line description of
 * the tapped one. The local reports list backs the ListView adapter, and selectedIndex indexes it.
 * loadReports refills that list, optionally keeping only reports whose uuid matches a track
 * session's identifier, and then rebuilds the adapter. QueuedReport.type picks the payload class:
 * 0 medevac, 1 spot, 2 UXO. Each describe method turns a payload into label-value lines built from
 * string resources. Deletes remove reports from the database, the application's ReportList and the
 * local list, while a receiver registered in onResume reloads the list whenever a report-received
 * broadcast arrives.
 */
package com.lornevex.android.apps.lifering;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.util.DatabaseWriter;

import java.util.ArrayList;

import app.group.model.ClientSession;
import app.group.model.MedevacReport;
import app.group.model.QueuedReport;
import app.group.model.ReportList;
import app.group.model.SpotReport;
import app.group.model.UxoReport;

public class ReadReportActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    /**
     * Used only for the debug message logged in onCreate.
     */
    private static final String TAG = Constants.LOG_TAG;
    ListView reportList;
    TextView detailView;
    /**
     * Set on each row tap to the report at selectedIndex.
     */
    QueuedReport selectedItem;
    private Button closeButton;
    private Button deleteAllButton;
    private Button deleteButton;
    /**
     * Backing list for the adapter and the source of row indexes; it is cleared and refilled in
     * place, so the same instance always reaches populateList.
     */
    ArrayList<QueuedReport> reports = new ArrayList<QueuedReport>();
    /**
     * -1 means no row is selected; getView compares each position with it to style the highlighted
     * row, and deletes reset it to -1.
     */
    int selectedIndex = -1;
    /**
     * Read from the "hooked" extra; together with a non-null trackInfo it switches loadReports
     * into track-filter mode.
     */
    boolean hooked = false;
    ClientSession trackInfo = null;
    private Bundle extras;
    
    /**
     * Shared by the close, delete and delete-all buttons, dispatched on the clicked view's id.
     */
    final View.OnClickListener buttonListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            String msg = "";
            boolean isError = true;
            char msgType = 'N';
            if(v.getId() == R.id.button_delete)
            {
                // Delete needs a selected row; otherwise only a message is shown.
                if(selectedIndex >= 0)
                {
                    deleteReport(selectedIndex);
                }
                else
                {
                    msg = "Please select an item to delete";
                    LifeRingApplication.getInstance().showMessage(msg, 1, msgType, "MailBoxActivity::onClickListener", isError);
                }
            }
            else if(v.getId() == R.id.button_delete_all)
            {
                // Confirmation is asked only when reports are loaded; Yes wipes the database and
                // both lists, then closes the screen.
                if(reports != null && reports.size() > 0)
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(ReadReportActivity.this);
                    // Not cancelable, so the dialog ends only through Yes or No.
                    builder.setCancelable(false);
                    builder.setMessage("Delete All?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            deleteAll();
                            finish();
                        }
                    });
                    // No does nothing beyond letting the dialog dismiss.
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    DialogHelper.show(builder, ReadReportActivity.this);
                }
                else
                {
                    msg = "No messages to delete";
                    LifeRingApplication.getInstance().showMessage(msg, 1, msgType, "MailBoxActivity::onClickListener", isError);
                }
            }
            else if(v.getId() == R.id.button_cancel)
            {
                // Close always returns RESULT_CANCELED with an empty intent.
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        }
    };
    
    /**
     * Reloads the shown reports when a report-received broadcast arrives and passes false to
     * updateReportIndicator.
     */
    final BroadcastReceiver reportReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Intents without an action are ignored.
            if(action == null)
            {
                return;
            }
            if("com.lornevex.android.private.ACTION_REPORT_RECEIVED".equals(action))
            {
                loadReports();
                LifeRingMain.updateReportIndicator(false);
            }
        }
    };
    
    /**
     * Builds one labelled line per UXO field. Power level, structure and container use are stored
     * as strings holding indexes into string arrays. A failed parse or an out-of-range index is
     * caught per field, so one bad code never drops the other lines.
     */
    public static String describeUxo(UxoReport report)
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_power) + report.getPower() + "\n");
        String[] powers = LifeRingApplication.getInstance().getResources().getStringArray(R.array.outer_groups);
        
        try
        {
            // A power level of "2" shows the third entry of outer_groups.
            buf.append(LifeRingApplication.getInstance().getString(R.string.report_power_level) + powers[Integer.parseInt(report.getPowerLevel())] + "\n");
        }
        catch(Exception e)
        {
            // For power level only, a non-index value is shown raw, so "abc" prints "abc", while
            // null or empty prints the label alone.
            if(report.getPowerLevel() != null && report.getPowerLevel().length() > 0)
            {
                buf.append(LifeRingApplication.getInstance().getString(R.string.report_power_level) + report.getPowerLevel() + "\n");
            }
            else
            {
                buf.append(LifeRingApplication.getInstance().getString(R.string.report_power_level) + "" + "\n");
            }
        }
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_place) + report.getPlace() + "\n");
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_qty) + report.getQuantity() + "\n");
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_size) + report.getSize() + "\n");
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_lat) + report.getLatitude() + " \n");
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_lon) + report.getLongitude() + "\n");
        // A structure of "1" shows the second entry of group_names; a non-numeric or out-of-range
        // value leaves only the label.
        String[] groundStruct = LifeRingApplication.getInstance().getResources().getStringArray(R.array.group_names);
        
        try
        {
            buf.append(LifeRingApplication.getInstance().getString(R.string.report_structure) + groundStruct[Integer.parseInt(report.getStructure())] + "\n");
        }
        catch(Exception e)
        {
            buf.append(LifeRingApplication.getInstance().getString(R.string.report_structure) + "\n");
        }
        
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_trigger) + report.getTrigger() + "\n");
        
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_item) + report.getItem() + "\n");
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_container) + report.getContainer() + "\n");
        // Container use is looked up the same way, in dimension_units.
        String[] func = LifeRingApplication.getInstance().getResources().getStringArray(R.array.dimension_units);
        try
        {
            buf.append(LifeRingApplication.getInstance().getString(R.string.report_container_use) + func[Integer.parseInt(report.getContainerUse())] + "\n");
        }
        catch(Exception e)
        {
            buf.append(LifeRingApplication.getInstance().getString(R.string.report_container_use) + "\n");
        }
        
        // Every append ends with a newline, so the buffer is non-empty here and the text is what
        // gets returned.
        if(buf.length() > 0)
        {
            return buf.toString();
        }
        return null;
    }
    
    /**
     * Same pattern as describeUxo: battle id, landing site, call sign, position and frequency are
     * printed raw. Precedence, equipment, security, marking and nationality are each parsed as an
     * index into their own array, and a failure prints the label alone.
     */
    public static String describeMedevac(MedevacReport report)
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_battle_id) + report.getBattleId() + "\n");
        // The report_line1 label is written without a value as a heading line; it appears again
        // before the patient counts.
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_line1) + "\n");
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_hls) + report.getHls() + "\n");
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_callSign) + report.getCallSign() + "\n");
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_latitude) + report.getLatitude() + " \n");
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_longitude) + report.getLongitude() + "\n");
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_frequency) + report.getFrequency() + "\n");
        
        // A precedence of "0" shows the first entry of medevac_precedence.
        String[] precedence = LifeRingApplication.getInstance().getResources().getStringArray(R.array.medevac_precedence);
        try
        {
            buf.append(LifeRingApplication.getInstance().getString(R.string.report_precedence) + precedence[Integer.parseInt(report.getPrecedence())] + "\n");
        }
        catch(Exception e)
        {
            buf.append(LifeRingApplication.getInstance().getString(R.string.report_precedence) + "\n");
        }
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_line1) + "\n");
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_litters) + report.getLitters() + "\n");
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_ambulatory) + report.getAmbulatory() + "\n");
        
        String[] equipment = LifeRingApplication.getInstance().getResources().getStringArray(R.array.medevac_type_of_medical_attention);
        try
        {
            buf.append(LifeRingApplication.getInstance().getString(R.string.report_equipment) + equipment[Integer.parseInt(report.getEquipment())] + "\n");
        }
        catch(Exception e)
        {
            buf.append(LifeRingApplication.getInstance().getString(R.string.report_equipment) + "\n");
        }
        
        String[] security = LifeRingApplication.getInstance().getResources().getStringArray(R.array.medevac_special_equipment);
        try
        {
            buf.append(LifeRingApplication.getInstance().getString(R.string.report_security) + security[Integer.parseInt(report.getSecurity())] + " \n");
        }
        catch(Exception e)
        {
            buf.append(LifeRingApplication.getInstance().getString(R.string.report_security) + " \n");
        }
        
        String[] marking = LifeRingApplication.getInstance().getResources().getStringArray(R.array.medevac_litter_patients);
        try
        {
            buf.append(LifeRingApplication.getInstance().getString(R.string.report_marking) + marking[Integer.parseInt(report.getMarking())] + "\n");
        }
        catch(Exception e)
        {
            buf.append(LifeRingApplication.getInstance().getString(R.string.report_marking) + "\n");
        }
        
        String[] nationality = LifeRingApplication.getInstance().getResources().getStringArray(R.array.medevac_security);
        try
        {
            buf.append(LifeRingApplication.getInstance().getString(R.string.report_nationality) + nationality[Integer.parseInt(report.getNationality())] + "\n");
        }
        catch(Exception e)
        {
            buf.append(LifeRingApplication.getInstance().getString(R.string.report_nationality) + "\n");
        }
        
        if(buf.length() > 0)
        {
            return buf.toString();
        }
        return null;
    }
    
    /**
     * Spot reports have no coded fields, so all five values are printed as stored.
     */
    public static String describeSpot(SpotReport report)
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_carry_over_id) + report.getCarryOverId() + "\n");
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_text_msg) + report.getTextMessage() + " \n");
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_alt) + report.getAltitude() + "\n");
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_lg) + report.getLongitude() + "\n");
        buf.append(LifeRingApplication.getInstance().getString(R.string.report_lt) + report.getLatitude() + "\n");
        if(buf.length() > 0)
        {
            return buf.toString();
        }
        return null;
    }
    
    /**
     * Rebuilds reports from the application's ReportList in its order and skips null entries. In
     * track mode it also drops reports whose uuid differs from the track identifier. If the
     * ReportList is null, reports stays empty but the adapter is not rebuilt, so the old rows
     * remain on screen.
     */
    private void loadReports()
    {
        reports.clear();
        
        try
        {
            // Pauses the calling thread for 10 ms before reading the list; an interrupt is only
            // printed, and loading goes on.
            Thread.sleep(10);
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }
        ReportList list = LifeRingApplication.getInstance().getReportList();
        if(list != null)
        {
            int length = list.getCount();
            for(int i = 0; i < length; i++)
            {
                QueuedReport r = list.get(i);
                String info = "";
                
                // when hooked to a track, only keep reports belonging to it
                if(hooked && trackInfo != null && r != null)
                {
                    // In track mode, a report without a payload is dropped.
                    Object o = r.getReport();
                    if(o == null)
                        continue;
                    
                    // The payload's uuid is taken according to type; an unknown type leaves info
                    // as the empty string it started with.
                    switch(r.type)
                    {
                    case 2: // UXO/IED
                        UxoReport uxo = (UxoReport)o;
                        info = uxo.getUuid();
                        break;
                    case 1: // Spot
                        SpotReport spot = (SpotReport)o;
                        info = spot.getUuid();
                        break;
                    case 0: // Medevac
                        MedevacReport medevac = (MedevacReport)o;
                        info = medevac.getUuid();
                        break;
                    default:
                        break;
                    }
                    // Both sides are trimmed, so a uuid of " abc " matches an identifier of "abc".
                    if(!trackInfo.getIdentifier().getValue().trim().equals(info.trim()))
                    {
                        continue;
                    }
                }
                else if(r == null)
                {
                    continue;
                }
                // Kept reports stay in ReportList order; in track mode, row positions can
                // therefore differ from ReportList positions.
                reports.add(r);
            }
            
            populateList(reports);
        }
    }
    
    /**
     * Dispatches on type to the matching describe method. It returns null for a null item, a
     * missing payload or an unknown type, and onItemClick then leaves the detail text unchanged.
     */
    public String describeReport(QueuedReport item)
    {
        if(item != null)
        {
            if(item.type == 1)
            {
                SpotReport obj = (SpotReport)item.getReport();
                if(obj != null)
                {
                    return describeSpot(obj);
                }
            }
            else if(item.type == 2)
            {
                UxoReport obj = (UxoReport)item.getReport();
                if(obj != null)
                {
                    return describeUxo(obj);
                }
            }
            else if(item.type == 0)
            {
                MedevacReport obj = (MedevacReport)item.getReport();
                if(obj != null)
                {
                    return describeMedevac(obj);
                }
            }
        }
        return null;
    }
    
    /**
     * Installs a new ArrayAdapter over items on every call, which styles the selected row with the
     * theme's selected colours and typeface. The scroll position is kept across the swap, so
     * refreshing after a tap does not jump to the top.
     */
    public void populateList(ArrayList<QueuedReport> items)
    {
        final ThemeSettings theme = ThemeSettings.forContext(this);
        
        ArrayAdapter<QueuedReport> listAdapter = new ArrayAdapter<QueuedReport>(this, R.layout.report_list_row, R.id.report_title, items)
        {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                View row = super.getView(position, convertView, parent);
                // Rows are recycled, so background, text colour and typeface are set in both
                // branches; without that, a reused row would keep an old highlight.
                row.setBackgroundColor((position == selectedIndex) ? theme.selectedBackgroundColor : theme.backgroundColor);
                TextView title = (TextView)row.findViewById(R.id.report_title);
                TextView date = (TextView)row.findViewById(R.id.time);
                TextView id = (TextView)row.findViewById(R.id.id);
                
                QueuedReport item = this.getItem(position);
                StringBuffer buf = new StringBuffer();
                long time = 0;
                String uuid = "";
                
                // Type chooses the title text and the payload class; the timestamp string is
                // parsed as a long for formatTime, and an unknown type leaves an empty title and a
                // time of 0.
                switch(item.type)
                {
                case 2:
                    buf.append("UXO/IED");
                    uuid = ((UxoReport)item.getReport()).getUuid();
                    time = Long.parseLong(((UxoReport)item.getReport()).getTimestamp());
                    break;
                case 1:
                    buf.append("Spot");
                    uuid = ((SpotReport)item.getReport()).getUuid();
                    time = Long.parseLong(((SpotReport)item.getReport()).getTimestamp());
                    break;
                case 0:
                    buf.append("Medevac");
                    uuid = ((MedevacReport)item.getReport()).getUuid();
                    time = Long.parseLong(((MedevacReport)item.getReport()).getTimestamp());
                    break;
                default:
                    break;
                }
                
                title.setText(buf.toString());
                date.setText(LifeRingApplication.getInstance().formatTime(time));
                id.setText(uuid);
                if(position == selectedIndex)
                {
                    for(TextView t : new TextView[] { title, date, id })
                    {
                        t.setTextColor(theme.selectedTextColor);
                        t.setTypeface(theme.getSelectedTypeface(ReadReportActivity.this));
                    }
                }
                else
                {
                    for(TextView t : new TextView[] { title, date, id })
                    {
                        t.setTextColor(theme.textColor);
                        t.setTypeface(theme.getTypeface(ReadReportActivity.this));
                    }
                }
                return row;
            }
        };
        
        // Saves the first visible position and its pixel offset before swapping adapters; for
        // example, row 5 scrolled 12 px above the top gives first=5 and top=-12, restored after
        // setAdapter.
        int first = reportList.getFirstVisiblePosition();
        View v = reportList.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        
        reportList.setAdapter(listAdapter);
        reportList.setSelectionFromTop(first, top);
    }
    
    /**
     * Removes the report at row reportNum of this screen from the application's list, reports and
     * the database.
     */
    public void deleteReport(int reportNum)
    {
        ReportList list = LifeRingApplication.getInstance().getReportList();
        if(list != null)
        {
            // The bound is checked against the application list's count, while the row itself is
            // read from reports.
            if(reportNum < list.getCount())
            {
                QueuedReport report = reports.get(reportNum);
                if(report != null && report.getReport() != null)
                {
                    // Uses the application's shared DatabaseWriter, or a new one when there is
                    // none. It is opened here and closed in finally, even if the delete throws.
                    DatabaseWriter dbWriter = LifeRingApplication.getInstance().getDatabaseWriter();
                    if(dbWriter == null)
                    {
                        dbWriter = new DatabaseWriter(LifeRingApplication.getInstance());
                    }
                    if(dbWriter != null)
                    {
                        try
                        {
                            dbWriter.open();
                            String uuid = "";
                            String timestamp = "";
                            // The uuid and timestamp come from the payload class chosen by type;
                            // an unknown type leaves both empty.
                            switch(report.type)
                            {
                            case 2:
                                uuid = ((UxoReport)report.getReport()).getUuid();
                                // The database row is matched on the report's timestamp together
                                // with the uuid.
                                timestamp = ((UxoReport)report.getReport()).getTimestamp();
                                break;
                            case 1:
                                uuid = ((SpotReport)report.getReport()).getUuid();
                                timestamp = ((SpotReport)report.getReport()).getTimestamp();
                                break;
                            case 0:
                                uuid = ((MedevacReport)report.getReport()).getUuid();
                                timestamp = ((MedevacReport)report.getReport()).getTimestamp();
                                break;
                            default:
                                break;
                            }
                            // Only with a timestamp are the database, the application list and the
                            // screen list all updated; otherwise nothing is removed and the writer
                            // is just opened and closed.
                            if(timestamp.length() > 0)
                            {
                                dbWriter.deleteReport(timestamp, uuid);
                                list.remove(report);
                                reports.remove(reportNum);
                                detailView.setText("");
                                populateList(reports);
                                selectedIndex = -1;
                            }
                        }
                        finally
                        {
                            dbWriter.close();
                        }
                    }
                }
            } // if reportNum
        } // if list
    }
    
    /**
     * Matches only the report-received action handled by reportReceiver.
     */
    public IntentFilter createReportFilter()
    {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.lornevex.android.private.ACTION_REPORT_RECEIVED");
        return filter;
    }
    
    /**
     * Wires the list and the three buttons, then reads the "hooked" and "trackNum" extras to find
     * the track session. Reports are loaded only when the intent carries extras, so an intent
     * without any shows an empty list until a broadcast arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_report);

        reportList = (ListView)this.findViewById(android.R.id.list);
        reportList.setOnItemClickListener(this);

        closeButton = (Button)findViewById(R.id.button_cancel);
        closeButton.setOnClickListener(buttonListener);
        deleteAllButton = (Button)findViewById(R.id.button_delete_all);
        deleteAllButton.setOnClickListener(buttonListener);
        deleteButton = (Button)findViewById(R.id.button_delete);
        deleteButton.setOnClickListener(buttonListener);
        detailView = (TextView)findViewById(R.id.report_detail);
        
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            this.extras = extras;
            try
            {
                // Missing keys fall back to Bundle defaults: false for hooked and 0 for trackNum.
                hooked = extras.getBoolean("hooked");
                int trackNum = extras.getInt("trackNum");
                if(hooked)
                {
                    // A negative trackNum leaves trackInfo null, so loadReports does not filter
                    // even when hooked.
                    if(trackNum >= 0)
                        trackInfo = LifeRingApplication.getInstance().getSessionManager().getSession(trackNum);
                }
                loadReports();
            }
            catch(NumberFormatException nfe)
            {
                Log.d(TAG, String.format("%s - OnCreate for White Board Load - nfe wbNames", "WhiteBoardLoadActivity"));
            }
        }
        ScreenHelper.apply(this);
    }

    /**
     * super is not called, so the views' own state is not stored either.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // state is intentionally not saved
    }
        
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration done in onResume.
        unregisterReceiver(reportReceiver);
    }
    
    /**
     * Clears every report from the database, then empties the application list and the screen
     * list, clears the detail view and the selection. All of this is skipped when the application
     * has no report list.
     */
    public void deleteAll()
    {
        ReportList list = LifeRingApplication.getInstance().getReportList();
        if(list != null)
        {
            DatabaseWriter dbWriter = LifeRingApplication.getInstance().getDatabaseWriter();
            if(dbWriter == null)
            {
                dbWriter = new DatabaseWriter(LifeRingApplication.getInstance());
            }
            dbWriter.open();
            dbWriter.deleteAllReports();
            dbWriter.close();

            list.clear();
            
            reports.clear();
            detailView.setText("");
            populateList(reports);
            selectedIndex = -1;
        }
    }
    
    /**
     * The position indexes reports directly because the adapter is backed by it; the list is
     * rebuilt so the highlight moves to the tapped row.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        selectedIndex = position;
        selectedItem = reports.get(selectedIndex);
        String info = describeReport(selectedItem);
        // A null or empty description keeps the previous detail text.
        if(info != null && info.length() > 0)
        {
            detailView.setText(info);
        }
        populateList(reports);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered on every resume so broadcasts trigger reloads while the screen is shown.
        registerReceiver(reportReceiver, createReportFilter());
    }
}
