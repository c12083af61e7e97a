/*
 * Shows the track-type entries as a checkable tree and returns the picked entry's id as the
 * "index" extra. onCreate creates or restores a TreeManager, then restoreIntentSelection calls
 * loadItems. loadItems fills the static itemsByIndex and itemLevels from TrackStore entries whose
 * path matches trackTypeFilter, or else from the fixed code table, and builds both adapters over
 * the manager and the shared selectedIds set. Node ids are list positions, so node i, key i in
 * itemsByIndex and slot i in itemLevels all describe the same entry.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.lornevex.android.widget.TrackInfo;
import com.lornevex.android.widget.TrackStore;
import com.lornevex.android.widget.TreeLoader;
import com.lornevex.android.widget.TreeManager;
import com.lornevex.android.widget.TreeManagerImpl;
import com.lornevex.android.widget.TreeNode;
import com.lornevex.android.widget.TreeViewList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Static state is shared by every instance and exposed through the static getters; of it, only
 * itemLevels is emptied, in onDestroy.
 */
public class TreeViewListIDActivity extends Activity {

    private static final String TAG = TreeViewListIDActivity.class.getSimpleName();

    /**
     * Stored in the saved-state bundle under "treeType" and read back in onCreate.
     */
    private enum TreeType implements Serializable {
        SIMPLE, FANCY
    }

    /**
     * Both cached values are set by the first restoreIntentSelection that finds them null, and are
     * then kept for later instances.
     */
    private static Resources appResources;
    private static String appPackage;

    /**
     * Set from whether the raw resources "track_level" and "commercial_level" exist; getIdentifier
     * returns 0 for a missing resource, so a positive id means present. loadItems prefers the
     * track store when both are true.
     */
    public static boolean trackLevelAvailable = false;
    public static boolean commercialLevelAvailable = false;

    /**
     * Tree level of each item, indexed by node id, so it must stay in the same order as
     * itemsByIndex keys.
     */
    private static ArrayList<Integer> itemLevels = new ArrayList<Integer>();

    /**
     * Largest number of comma-separated codes seen by the last load, which adds one to it before
     * passing it to the adapters as the number of levels.
     */
    private static int maxLevels = 0;

    /**
     * Keyed by node id from 0 with no gaps; findItem and indexOfItem rely on that by walking keys
     * 0 to size()-1.
     */
    public static Hashtable<Integer, TrackInfo.TrackEntry> itemsByIndex = new Hashtable<Integer, TrackInfo.TrackEntry>();

    private TreeViewList treeView;
    private FancyTreeAdapter fancyAdapter;
    private SimpleTreeAdapter simpleAdapter;

    /**
     * This, not defaultType, is what onSaveInstanceState stores, and only setTreeType assigns it.
     */
    private TreeType currentType;
    private boolean collapsible;
    private Button okButton;
    private Button cancelButton;

    /**
     * Both adapters are given this set; the OK handler uses it only when no tagged check box is
     * checked.
     */
    private final Set<Long> selectedIds = new HashSet<Long>();

    /**
     * Replaced in onCreate, either with an empty manager or with the one restored from saved
     * state.
     */
    private TreeManager<Long> treeManager = null;

    /**
     * Chosen in onCreate and applied by loadItems once the adapters exist.
     */
    TreeType defaultType = null;

    boolean initialCollapsible = false;

    /**
     * Only TrackStore entries whose trimmed path equals this code are listed.
     */
    private String trackTypeFilter = "GRND";

    /**
     * OK returns one node id. It takes the lowest-keyed checked box that carries a Long tag, and
     * failing that, whichever id selectedIds yields first, since HashSet order is unspecified.
     * With nothing selected it shows a toast and the picker stays open. Cancel returns
     * RESULT_CANCELED, and clicks from any other view are ignored.
     */
    final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.buttonOK){
                Intent data = new Intent();
                Object[] idsSelected = selectedIds.toArray();
                if (SimpleTreeAdapter.checkBoxes != null){
                    // Only the keys of this tree's nodes are visited; the shared map may hold
                    // other pickers' boxes at higher keys.
                    for (Long i=(long) 0; i< itemLevels.size();i++){
                        if (SimpleTreeAdapter.checkBoxes.containsKey(i)){
                            CheckBox nextBox = SimpleTreeAdapter.checkBoxes.get(i);
                            if (nextBox != null){
                                if (nextBox.isChecked()){
                                    // The id returned is the box's tag, not the map key it was
                                    // found under.
                                    Object nextTag = nextBox.getTag();
                                    if ((nextTag != null) && (nextTag instanceof Long)){
                                        Long foundId = (Long) nextTag;
                                        data.putExtra("index", foundId);
                                        setResult(RESULT_OK, data);
                                        finish();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                // The array was taken before the scan, so it reflects the set as it stood at the
                // click.
                if ((idsSelected != null) && (idsSelected.length > 0)) {
                    data.putExtra("index", ((Long)idsSelected[0]));
                    setResult(RESULT_OK, data);
                }else{
                    Toast.makeText(TreeViewListIDActivity.this, "Please Select Track Type", Toast.LENGTH_SHORT).show();
                    return;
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
     * Code table for the fallback list: entry i gets the contact type that
     * TrackInfo.findContactType returns for code i. Only the first min(TrackInfo.typeCount,
     * length) codes are used.
     */
    public String[] trackTypeCodes = new String[] {"UNK",
        "FRD",
        "HST",
        "AFD",
        "SUS",
        "FKR",
        "JKR",
        "NEU",
        "PND",};

    /**
     * Hands out the live static list, so callers see every later append made by loadItems.
     */
    public static ArrayList<Integer> getItemLevels(){
        return itemLevels;
    }

    public static String getAppPackage(){
        return appPackage;
    }

    public static Resources getAppResources(){
        return appResources;
    }

    /**
     * Caches resources and the package name for the static getters and picks the data source. It
     * then loads the items, adds their nodes to a fresh tree and pre-checks the item whose contact
     * type matches the "id" extra. Any exception is swallowed, which can leave the list only partly
     * set up.
     */
    private void restoreIntentSelection(){
        try{
            if (appResources == null){
                appResources = getResources();
            }
            if (appPackage == null){
                appPackage = getPackageName();
            }
            LifeRingApplication mApp = LifeRingApplication.getInstance();
            if (mApp != null){
                int trackLevelResourceId = mApp.getResources().getIdentifier("track_level", "raw", mApp.getPackageName());
                trackLevelAvailable = trackLevelResourceId > 0;
                int commercialLevelResourceId = mApp.getResources().getIdentifier("commercial_level", "raw", mApp.getPackageName());
                commercialLevelAvailable = commercialLevelResourceId > 0;
                // Must run after treeManager, defaultType and initialCollapsible are set, because
                // the adapters are built on them, and before the node loop, which reads the
                // itemLevels it fills.
                loadItems(trackTypeFilter);
                // A fresh tree gets its nodes here, before the preset looks for their check boxes;
                // a restored one already holds them. Node i gets level itemLevels.get(i). A
                // node's level is only meaningful relative to the nodes before it, so itemLevels
                // must stay in item order.
                if (treeManager.getVisibleList().isEmpty()){
                    final TreeLoader<Long> loader = new TreeLoader<Long>(treeManager);
                    // Load the data based on how many item levels were loaded
                    for (int i=0; i < itemLevels.size(); i++) {
                        loader.addNextNode((long) i, itemLevels.get(i));
                    }
                    Log.d(TAG, treeManager.toString());
                }
                Bundle extras = getIntent().getExtras();
                // The "id" extra names a contact type. A missing, null or wrongly typed value
                // falls back to ID_UNKNOWN, which is then looked up like any other type.
                Constants.ContactType selectedType = Constants.ContactType.ID_UNKNOWN;
                if (extras != null){
                    try{
                        selectedType = (Constants.ContactType) extras.getSerializable("id");
                        if (selectedType == null){
                            selectedType = Constants.ContactType.ID_UNKNOWN;
                        }
                    }catch(Exception e){
                        selectedType = Constants.ContactType.ID_UNKNOWN;
                    }
                    treeManager.refresh();
                    int skipItems = 0;
                    int itemIndex = -1;
                    // findItem gives the first entry with that type and indexOfItem the first key
                    // with that same type, so itemIndex is that entry's node id. It is -1 when no
                    // entry has the type, and then nothing is preset.
                    TrackInfo.TrackEntry mEntry = findItem(selectedType);
                    if (mEntry != null){
                        itemIndex = indexOfItem(mEntry);
                    }
                    if (itemIndex >= 0){
                        Long nextId = Long.valueOf(itemIndex);
                        // The row is preset only when the simple adapter exists and already holds
                        // a check box for that id; otherwise the whole tree is collapsed with
                        // collapseChildren(null), as the collapse-all menu item does.
                        if ((nextId >= 0) && (simpleAdapter != null) && SimpleTreeAdapter.checkBoxes.containsKey(nextId)) {
                            int skipCount = 0;
                            if (SimpleTreeAdapter.checkBoxes.containsKey(nextId)){
                                // skipCount counts the shown nodes before the match, in list
                                // order, so it is the row's position.
                                Enumeration<Long> checkBoxKeys = Collections.enumeration(treeManager.getVisibleList());
                                if (checkBoxKeys != null){
                                    boolean found = false;
                                    while (!found){
                                        if (!checkBoxKeys.hasMoreElements()){
                                            break;
                                        }else{
                                            if (!nextId.equals(checkBoxKeys.nextElement())){
                                                skipCount++;
                                            }else{
                                                skipItems = skipCount;
                                                found = true;
                                            }
                                        }
                                    }
                                }
                            }
                            // With visible ids [0, 3, 4] and a match on 4, skipItems is 2, so the
                            // third row is scrolled to the top. If the id is not visible, the loop
                            // runs out and skipItems stays 0.
                            treeView.setSelectionFromTop(skipItems, 0);
                            simpleAdapter.setItemChecked(true, nextId);
                        }else{
                            treeManager.collapseChildren(null);
                        }
                    }
                }
            }
        }catch(Exception e){
        }
    }

    /**
     * Linear scan over keys 0 to size()-1. Enum values compare by identity, and entries with a
     * null contact type are passed over. Returns null for a null type or when nothing matches.
     */
    private TrackInfo.TrackEntry findItem(Constants.ContactType contactType) {
        if (contactType != null){
            for (int i=0; i < itemsByIndex.size(); i++){
                TrackInfo.TrackEntry entry = itemsByIndex.get(i);
                if (entry != null){
                    if (entry.contactType != null){
                        if (contactType == entry.contactType){
                            return entry;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches by contact type, not by object, so it returns the key of the first entry that shares
     * mEntry's type; mEntry must not be null. Returns -1 when none matches.
     */
    private int indexOfItem(TrackInfo.TrackEntry mEntry){
        for (int i=0; i < itemsByIndex.size(); i++){
            TrackInfo.TrackEntry entry = itemsByIndex.get(i);
            if (entry != null){
                if (entry.contactType != null){
                    if (mEntry.contactType == entry.contactType){
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Records the type so onSaveInstanceState can store it, then swaps the list's adapter. Both
     * adapters are built over the same treeManager and selectedIds.
     */
    protected final void setTreeType(TreeType id) {
        currentType = id;
        switch (id) {
        case SIMPLE: {
            treeView.setAdapter(simpleAdapter);
            break;
        }
        case FANCY: {
            treeView.setAdapter(fancyAdapter);
            break;
        }
        default: {
            treeView.setAdapter(simpleAdapter);
            break;
        }
        }
    }

    /**
     * Rebuilds itemsByIndex and the adapters from one of two sources. The first is the TrackStore
     * entries whose path equals trackTypeCode, used when the track resource exists and the store
     * has entries; the second is the fixed code table, used when the commercial resource exists.
     * Each kept entry gets the next node id as treeId and a level equal to its comma-separated
     * code count minus one. If neither source applies, it returns before building adapters or
     * registering the context menu; any exception shows a toast.
     */
    public void loadItems(String trackTypeCode){
        try{
            maxLevels = 0;
            itemsByIndex.clear();
            if (trackLevelAvailable && (trackTypeCode != null) && (TrackStore.instance != null)
                    && (TrackStore.instance.entries != null) && (TrackStore.instance.entries.size() > 0)){
                TrackStore tStore = TrackStore.instance;
                int tracksLength = tStore.entries.size();
                int itemIndex = -1;
                for (int i=0; i < tracksLength; i++){
                    TrackInfo.TrackEntry nextTrack = tStore.entries.get(i);
                    if (nextTrack != null){
                        // Paths must equal the filter after trimming, so filter "A" keeps " A "
                        // but not "A,B".
                        if (nextTrack.path.trim().equals(trackTypeCode.trim())){
                            itemIndex++;
                            // treeId counts only the kept entries, giving 0, 1, 2 with no gaps
                            // even when earlier store entries are skipped.
                            nextTrack.treeId = itemIndex;
                            if (nextTrack.path != null){
                                itemsByIndex.put(nextTrack.treeId, nextTrack);
                                String[] nextCodes = nextTrack.path.split(",");
                                if (nextCodes != null){
                                    if (nextCodes.length > 0){
                                        int nextCodeLength = nextCodes.length;
                                        // A path "A,B,C" splits into 3 codes, which gives level 2
                                        // and raises maxLevels to at least 3.
                                        itemLevels.add(nextCodeLength - 1);
                                        if (nextCodeLength > maxLevels){
                                            maxLevels = nextCodeLength;
                                        }
                                    }else{
                                        itemLevels.add(0);
                                        if (0 > maxLevels){
                                            maxLevels = 0;
                                        }
                                    }
                                }else{
                                    itemLevels.add(0);
                                    if (0 > maxLevels){
                                        maxLevels = 0;
                                    }
                                }
                            }else{
                                itemIndex--;
                            }
                        }
                    }
                }
                // With paths of 1 and 3 codes, maxLevels goes from 3 to 4 here.
                maxLevels++;
                fancyAdapter = new FancyTreeAdapter(this, selectedIds, treeManager, maxLevels);
                simpleAdapter = new SimpleTreeAdapter(this, selectedIds, treeManager, maxLevels);
                // Applies the view type and collapsibility chosen in onCreate; on a first launch
                // these are SIMPLE and true.
                setTreeType(defaultType);
                setCollapsible(initialCollapsible);
            }else if (commercialLevelAvailable){
                int itemIndex = -1;
                // Both limits apply, so trackTypeCodes is never indexed past its end;
                // TRACK_TYPE_STRINGS must hold at least as many entries.
                for (int i=0; ((i < TrackInfo.typeCount) && (i < trackTypeCodes.length)); i++){
                    // Each fallback entry is built fresh, with an empty label and an unset track
                    // type.
                    TrackInfo.TrackEntry nextTrack = new TrackInfo.TrackEntry();
                    itemIndex++;
                    nextTrack.treeId = itemIndex;
                    nextTrack.path = Constants.TRACK_TYPE_STRINGS[i];
                    nextTrack.contactType = TrackInfo.findContactType(trackTypeCodes[i]);
                    nextTrack.label = "";
                    nextTrack.trackType = Constants.TrackType.TT_UNSET;
                    itemsByIndex.put(nextTrack.treeId, nextTrack);
                    String[] nextCodes = nextTrack.path.split(",");
                    if (nextCodes != null){
                        if (nextCodes.length > 0){
                            int nextCodeLength = nextCodes.length;
                            itemLevels.add(nextCodeLength - 1);
                            if (nextCodeLength > maxLevels){
                                maxLevels = nextCodeLength;
                            }
                        }else{
                            itemLevels.add(0);
                            if (0 > maxLevels){
                                maxLevels = 0;
                            }
                        }
                    }else{
                        itemLevels.add(0);
                        if (0 > maxLevels){
                            maxLevels = 0;
                        }
                    }
                }
                maxLevels++;
                fancyAdapter = new FancyTreeAdapter(this, selectedIds, treeManager, maxLevels);
                simpleAdapter = new SimpleTreeAdapter(this, selectedIds, treeManager, maxLevels);
                setTreeType(defaultType);
                setCollapsible(initialCollapsible);
            }else{
                return;
            }
            // Only a load that reaches this point registers the list for long-press menus, so
            // onCreateContextMenu runs only once the adapters exist.
            registerForContextMenu(treeView);
        }catch(Exception e){
            Toast.makeText(TreeViewListIDActivity.this, "Cannot load track types", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the flag for onPrepareOptionsMenu and onSaveInstanceState, and applies it to the view.
     */
    protected final void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        treeView.setCollapsible(collapsible);
    }

    /**
     * adapterInfo.id is the long-pressed row's node id. Each single and "all" entry makes the same
     * call on that node, whereas the options menu's items pass null instead of a node.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        long id = adapterInfo.id;
        switch (item.getItemId()) {
        case R.id.collapse: {
            treeManager.collapseChildren(id);
            return true;
        }
        case R.id.expand: {
            treeManager.expandEverythingBelow(id);
            return true;
        }
        case R.id.expand_all: {
            treeManager.expandEverythingBelow(id);
            return true;
        }
        case R.id.collapse_all: {
            treeManager.collapseChildren(id);
            return true;
        }
        default: {
            return super.onContextItemSelected(item);
        }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.treeviewlist);

        treeView = (TreeViewList) findViewById(R.id.treeview);
        okButton = (Button) findViewById(R.id.buttonOK);
        cancelButton = (Button) findViewById(R.id.buttonCancel);
        okButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);

        defaultType = null;

        initialCollapsible = false;

        if (savedInstanceState == null) {
            treeManager = new TreeManagerImpl<Long>();
            defaultType = TreeType.SIMPLE;
            initialCollapsible = true;
        } else {
            // On restore, the nodes come from the serialized manager, which is why
            // restoreIntentSelection adds nodes only to an empty tree. The keys must match those
            // used in onSaveInstanceState.
            treeManager = (TreeManager<Long>) savedInstanceState.getSerializable("treeManager");
            defaultType = (TreeType) savedInstanceState.getSerializable("treeType");
            initialCollapsible = savedInstanceState.getBoolean("collapsible");
        }

        restoreIntentSelection();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        long id = adapterInfo.id;
        TreeNode<Long> item = treeManager.getNodeInfo(id);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);

        if (item.isWithChildren()) {
            if (item.isExpanded()) {
                menu.findItem(R.id.expand_all).setVisible(false);
                menu.findItem(R.id.expand).setVisible(false);
            } else {
                menu.findItem(R.id.collapse).setVisible(false);
            }
        } else {
            menu.findItem(R.id.expand_all).setVisible(false);
            menu.findItem(R.id.expand).setVisible(false);
            menu.findItem(R.id.collapse).setVisible(false);
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.opt_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // itemLevels is static and loadItems only appends to it, so emptying it here lets the next
        // instance's levels start again at id 0.
        itemLevels.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.view_simple: {
            setTreeType(TreeType.SIMPLE);
            return true;
        }
        case R.id.view_fancy: {
            setTreeType(TreeType.FANCY);
            return true;
        }
        case R.id.toggle_collapse: {
            setCollapsible(!collapsible);
            return true;
        }
        case R.id.expand_all: {
            treeManager.expandEverythingBelow(null);
            return true;
        }
        case R.id.collapse_all: {
            treeManager.collapseChildren(null);
            return true;
        }
        default: {
            return false;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.toggle_collapse);
        if (collapsible) {
            item.setTitle(R.string.parent_not_collapsible);
            item.setTitleCondensed(getResources().getString(R.string.parent_not_collapsible_cond));
        } else {
            item.setTitle(R.string.parent_collapsible);
            item.setTitleCondensed(getResources().getString(R.string.parent_collapsible_cond));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("treeManager", treeManager);
        outState.putSerializable("treeType", currentType);
        outState.putBoolean("collapsible", collapsible);
        
        super.onSaveInstanceState(outState);
    }
}
