/*
 * Shows the TrackStore entries as a tree so the user can pick one, and returns the pick as the
 * "index" result extra. readIntentId calls loadItems, which fills the static itemsById and
 * levelCounts from the entries, optionally filtered by contact type, and builds both adapters. On
 * a fresh start onCreate then feeds levelCounts into a TreeLoader, so node id i gets depth
 * levelCounts[i]. restoreSelection then scrolls to and checks the entry the intent names. The tree
 * manager and initial settings must exist before readIntentId runs, because loadItems hands them
 * to the adapters.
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

import com.lornevex.android.apps.lifering.Constants.ContactType;
import com.lornevex.android.apps.lifering.Constants.TrackType;
import com.lornevex.android.widget.TreeViewList;
import com.lornevex.android.widget.TrackInfo;
import com.lornevex.android.widget.TrackInfo.TrackEntry;
import com.lornevex.android.widget.TrackStore;
import com.lornevex.android.widget.TreeLoader;
import com.lornevex.android.widget.TreeManager;
import com.lornevex.android.widget.TreeManagerImpl;
import com.lornevex.android.widget.TreeNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class TreeViewList2525Activity extends Activity {
  private static final String TAG = TreeViewList2525Activity.class.getSimpleName();
  
  private enum TreeViewType implements Serializable {
    SIMPLE, FANCY
  }
  
  private static Resources resources;
  private static String packageName;
  
  private TreeViewList treeView;
  private FancyTreeAdapter fancyAdapter;
  private SimpleTreeAdapter simpleAdapter;
  
  /**
   * Depth of each loaded entry, indexed by tree id. It is static, so it outlives a single
   * instance; addItem appends to it, and only onDestroy clears it.
   */
  private static ArrayList<Integer> levelCounts = new ArrayList<Integer>();
  /**
   * Largest comma part count seen while loading; loadItems adds one before passing it to the
   * adapters.
   */
  private static int maxLevels = 0;
  
  /**
   * Tree id to entry, holding only entries that have a path. findKey scans it by id.
   */
  public static Hashtable<Integer, TrackEntry> itemsById = new Hashtable<Integer, TrackEntry>();
  
  private TreeViewType treeType;
  private boolean collapsible;
 
  int idCounter;
  
  /**
   * Ids selected through the adapters. The OK button falls back to these when no checkbox is
   * checked.
   */
  private final Set<Long> selectedIds = new HashSet<Long>();
  private TreeManager<Long> treeManager = null;
  
  TreeViewType initialType = null;
  boolean initialCollapsible = false;   
  
  private Button okButton;
  private Button cancelButton;
  
  /**
   * Returns the index into TrackStore entries of the first entry matching both types, or -1.
   * Entries whose contact or track type is null never match.
   */
  private int findPosition(ContactType cType, TrackType tType) {
    for(int i = 0; i < TrackStore.instance.entries.size(); i++) {
      TrackInfo.TrackEntry entry = TrackStore.instance.entries.get(i);
      if(entry != null) {
        if(entry.contactType != null && entry.trackType != null) {
          if(entry.contactType == cType && entry.trackType == tType) {
            return i;
          }
        }
      }
    }
    return -1;
  }
  
  public static ArrayList<Integer> getLevelCounts() {
    return levelCounts;
  }
  
  /**
   * Ids run from 0 because loadItems resets idCounter to -1. Entries without a path take no id (-1)
   * and no level, so ids stay contiguous and levelCounts index i matches tree id i.
   */
  private void addItem(TrackEntry trackEntry) {
    int id = ++idCounter;
    trackEntry.treeId = id;
    
    if(trackEntry.path != null) {
      itemsById.put(id, trackEntry);
    } else {
      idCounter--;
      trackEntry.treeId = -1;
      return;
    }
    
    // The number of comma separated parts gives the depth of the entry
    String[] splitString = trackEntry.path.split(",");
    // Example: the path "a,b,c" splits into 3 parts, so the entry is stored at level 2 and
    // maxLevels becomes at least 3.
    int partCount = 0;
    if(splitString != null) {
      partCount = splitString.length;
      if(partCount > 0) {
        levelCounts.add(partCount - 1);
      } else {
        levelCounts.add(0);
      }
    } else {
      levelCounts.add(0);
    }
    if(partCount > maxLevels) {
      maxLevels = partCount;
    }
  }
  
  /**
   * Returns the tree id of the first stored entry whose trimmed path equals the given entry's
   * trimmed path, or -1. It probes ids 0 to size-1, which works because addItem hands out
   * contiguous ids. A given entry with a null path throws; restoreSelection's catch absorbs that.
   */
  private int findKey(TrackEntry trackEntry) {
    for(int i = 0; i < itemsById.size(); i++) {
      TrackEntry ientry = itemsById.get(i);
      if(ientry != null) {
        if(ientry.path != null) {
          if(trackEntry.path.trim().equals(ientry.path.trim())) {
            return i;
          }
        }
      }
    }
    return -1;
  }
  
  public static String getAppPackageName() {
    return packageName;
  }
  
  public static Resources getAppResources() {
    return resources;
  }
  
  /**
   * Caches the resources and package name in static fields for the static getters, then loads the
   * items. The "id" extra picks the contact type only when TrackInfo.filterByContactType is set; a
   * missing or unreadable value becomes ID_UNKNOWN. Exceptions from loading are swallowed.
   */
  private void readIntentId() {
    if(resources == null) {
      resources = getResources();
    }
    if(packageName == null) {
      packageName = getPackageName();
    }
    Bundle extras = getIntent().getExtras();
    if(extras != null) {
      ContactType contactType;
      try {
        contactType = (ContactType) extras.getSerializable("id");
        if(contactType == null) {
          contactType = ContactType.ID_UNKNOWN;
        }
      } catch(Exception e) {
        contactType = ContactType.ID_UNKNOWN;
      }
      
      try {
          if(TrackInfo.filterByContactType) {
            loadItems(contactType);
          } else {
            loadItems(null);
          }
      } catch (Exception e) {
      }
    } else {
      try {
        if(TrackInfo.filterByContactType) {
          loadItems(ContactType.ID_UNKNOWN);
        } else {
          loadItems(null);
        }
        treeManager.collapseChildren(null);
      } catch (Exception e) {
      }
   
    }
  }
  /**
   * Takes the entry from the "index" extra, or from the "id" and "type" extras when index is
   * missing or negative. It maps that entry to its tree id by path, and if SimpleTreeAdapter holds
   * a checkbox for that id, scrolls the row to the top and checks it. With no extras, or with a
   * found id that has no checkbox, all nodes are collapsed instead. An out-of-range index or an
   * unmatched path returns with the tree unchanged, and any exception is swallowed.
   */
  private void restoreSelection() {
    // Restore selection if, loading was successful. 
    Bundle extras = getIntent().getExtras();
    try {
      if(extras != null) {
        int idParam = -1;
        idParam = extras.getInt("index", -1);
        ContactType contactType;
        TrackType trackType;
        try {
          contactType = (ContactType) extras.getSerializable("id");
          trackType = (TrackType) extras.getSerializable("type");
          extras.getString("cat");
          if(contactType == null) {
            contactType = ContactType.ID_UNKNOWN;
          }
          if(trackType == null) {
            trackType = TrackType.TT_UNSET;
          }
        } catch(Exception e) {
          contactType = ContactType.ID_UNKNOWN;
          trackType = TrackType.TT_UNSET;
        }
        if(idParam < 0) {
          idParam = findPosition(contactType, trackType);
        }
        
        if(idParam < 0 || idParam >= TrackStore.instance.entries.size()) {
          return;
        }
        treeManager.refresh();
        
        TrackEntry trackEntry = TrackStore.instance.entries.get(idParam);
        int keyId = -1;
        if(trackEntry != null) {
          keyId = findKey(trackEntry);
        } else {
          return;
        }
        if(keyId < 0) {
          return;
        }
        Long itemId = Long.valueOf(keyId);
        
        if(itemId >= 0 && simpleAdapter != null && SimpleTreeAdapter.checkBoxes.containsKey(itemId)) {
          int selectedIndex = 0;
          if(SimpleTreeAdapter.checkBoxes.containsKey(itemId)) {
            // Example: with visible list [0, 3, 4] and itemId 3, selectedIndex is 2 at the match,
            // so row 1 is scrolled to the top.
            Enumeration<Long> itemIds = Collections.enumeration(treeManager.getVisibleList());
            if(itemIds != null) {
              while(itemIds.hasMoreElements()) {
                // The list position is the count of shown nodes before the match, in list order,
                // hence selectedIndex-1.
                ++selectedIndex;
                if(itemId.equals(itemIds.nextElement())) {
                  treeView.setSelectionFromTop(selectedIndex-1, 0); 
                  simpleAdapter.setItemChecked(true, itemId);
                  return;
                }
              }
            }
          }
          // Key not found: select the top of the list
          treeView.setSelectionFromTop(0, 0); 
          simpleAdapter.setItemChecked(true, itemId);
          return;
        }
      } 

      treeManager.collapseChildren(null);
      
    } catch(Exception e) {
    }   
  }
  
  /**
   * FANCY selects fancyAdapter and every other type selects simpleAdapter. A null type throws
   * NullPointerException from the switch, which loadItems turns into its toast.
   */
  protected final void setTreeType(final TreeViewType type) {
    this.treeType = type;
    // Get the right tree adapter 
    // and set it on the tree view
    switch(treeType) {
      case FANCY: {
        this.treeView.setAdapter(fancyAdapter);
        break;
      }
      // Do the default
      default: {
        this.treeView.setAdapter(simpleAdapter);
      }
    }
  }
  
  /**
   * Clears itemsById and assigns ids again from 0. With a null type, or with no store, every entry
   * is added; otherwise only entries of that contact type are added. It then builds both adapters
   * over the shared selectedIds and treeManager and applies initialType and initialCollapsible, so
   * treeManager and both initial values must be set beforehand. Any exception shows a toast.
   */
  public void loadItems(ContactType loadByType) {
    try {
      maxLevels = 0;
      itemsById.clear();
      if(loadByType == null || TrackStore.instance == null || TrackStore.instance.entries == null) {
        if(TrackStore.instance != null && TrackStore.instance.entries != null) {
          int c = TrackStore.instance.entries.size();
          
          if(c > 0) {
            idCounter = -1;
            for(int i = 0; i < c; i++) {
              TrackEntry trackEntry = TrackStore.instance.entries.get(i);
              if(trackEntry != null) {
                addItem(trackEntry);
              }
            }
          }
        }
      } else {
        int c = TrackStore.instance.entries.size();
        if(c > 0) {
          idCounter = -1;
          for(int i = 0; i < c; i++) {
            TrackEntry trackEntry = TrackStore.instance.entries.get(i);
            if(trackEntry != null) {
              if(trackEntry.contactType == loadByType) {
                addItem(trackEntry);
              }
            }
          }
        }
      }
      // The adapters get one more than the deepest part count; for example, a deepest path "a,b,c"
      // gives 3, so 4 is passed.
      maxLevels++;
      fancyAdapter = new FancyTreeAdapter(this, selectedIds, treeManager, maxLevels);
      simpleAdapter = new SimpleTreeAdapter(TreeViewList2525Activity.this,  selectedIds, treeManager, maxLevels);
      setTreeType(initialType);
      setCollapsible(initialCollapsible);
      
      registerForContextMenu(treeView);
    } catch(Exception e) {
      Toast.makeText(TreeViewList2525Activity.this, "Cannot load track types", Toast.LENGTH_SHORT).show();
    }
  }
 
  protected final void setCollapsible(boolean collapsible) {
    this.collapsible = collapsible;
    treeView.setCollapsible(this.collapsible);
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The tree manager is serialized whole, so a restored activity reuses its nodes and onCreate
    // skips rebuilding them.
    outState.putSerializable("treeManager", treeManager);
    outState.putSerializable("treeType", treeType);
    outState.putBoolean("collapsible", collapsible);
    
    super.onSaveInstanceState(outState);
  }
  
  final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ok_btn) {
          Intent intentData = new Intent();
          
          Object[] selections;
          selections = selectedIds.toArray();
          if(SimpleTreeAdapter.checkBoxes != null){
            // Checked boxes take precedence over selectedIds. The first checked box of this tree's
            // nodes, in key order, whose tag is a Long is returned at once.
            for (Long idx = 0L; idx < levelCounts.size(); idx++) {
              if(SimpleTreeAdapter.checkBoxes.containsKey(idx)) {
                CheckBox cbox = SimpleTreeAdapter.checkBoxes.get(idx);
                if(cbox != null && cbox.isChecked()) {
                  if(cbox.getTag() instanceof Long) {
                    intentData.putExtra("index", (Long)cbox.getTag());
                    setResult(RESULT_OK, intentData);
                    finish();
                    return;
                  }
                }
              }
            }
          }
          
          // With no checked box and no selected id, the screen stays open after the toast.
          if(selections == null || selections.length <= 0) {
            Toast.makeText(TreeViewList2525Activity.this, "Please Select Track Type", Toast.LENGTH_SHORT).show();
            return; 
          }
          // selectedIds is a HashSet, so when several ids are selected, the one returned follows
          // the set's iteration order, not the order of selection.
          intentData.putExtra("index", (Long)selections[0]);
          setResult(RESULT_OK, intentData);
          
        } else if(v.getId() == R.id.cancel_btn) {
          Intent intentData = new Intent();
          setResult(RESULT_CANCELED, intentData);
        } else {
          return;
        }
        finish();
    }
  };
  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Set the tree adapter and enable context menu for it.
    setContentView(R.layout.activity_treeviewlist2525);
    treeView = (TreeViewList) findViewById(R.id.mainTreeView);
    
    okButton = (Button)findViewById(R.id.ok_btn);
    cancelButton = (Button)findViewById(R.id.cancel_btn);
    
    okButton.setOnClickListener(clickListener);
    cancelButton.setOnClickListener(clickListener);
    
    initialType = null;
    initialCollapsible = false;      
    
    // A fresh start gets an empty manager, the SIMPLE adapter and collapsing turned on. A restart
    // takes all three from the state saved in onSaveInstanceState.
    if (savedInstanceState == null) {
      // Create a tree manager (this holds the tree items)
      treeManager = new TreeManagerImpl<Long>();
      initialType = TreeViewType.SIMPLE;
      initialCollapsible = true;
    } else {
      // Restore the tree manager and other properties
      treeManager = (TreeManager) savedInstanceState.getSerializable("treeManager");
      initialType = (TreeViewType) savedInstanceState.getSerializable("treeType");
      initialCollapsible = savedInstanceState.getBoolean("collapsible"); 
    }
    
    // Must follow the branch above, because loadItems passes treeManager to the adapters and
    // applies initialType and initialCollapsible.
    readIntentId();
    
    // Nodes are added only on a fresh start, because a restored manager already holds them.
    if (savedInstanceState == null) {
      // Add all nodes to the tree manager at once (with loader)
      final TreeLoader<Long> treeLoader = new TreeLoader(treeManager);
      int i;
      // Node id i is added with depth levelCounts.get(i); for example, a list [0, 1, 1] adds node
      // 0 at depth 0 and nodes 1 and 2 at depth 1.
      for(i = 0; i < levelCounts.size(); i++) {
        treeLoader.addNextNode((long) (i), levelCounts.get(i));
      }
      // Print tree for development
      Log.d(TAG, treeManager.toString());
    }
    
    // Runs after the nodes exist, so the visible list it searches is populated.
    restoreSelection();
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    // Get id of list item that was clicked
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    long id = info.id;

    // The list item's id is used as the node id in the tree manager.
    TreeNode<Long> node = treeManager.getNodeInfo(id);

    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.context_menu, menu);

    // An expanded node hides both expand items, and a collapsed node hides collapse. remove_node
    // stays visible in every case.
    if(node.isWithChildren()) {
      if (node.isExpanded()) {
        MenuItem expandItem = menu.findItem(R.id.expand_item);
        expandItem.setVisible(false);
        MenuItem expandAllItem = menu.findItem(R.id.expand_all_below);
        expandAllItem.setVisible(false);
      } else {
        MenuItem collapseItem = menu.findItem(R.id.collapse);
        collapseItem.setVisible(false);
      }
    } else {
      // Node without children: hide all expand and collapse items
      MenuItem expandItem = menu.findItem(R.id.expand_item);
      expandItem.setVisible(false);
      MenuItem expandAllItem = menu.findItem(R.id.expand_all_below);
      expandAllItem.setVisible(false);
      MenuItem collapseItem = menu.findItem(R.id.collapse);
      collapseItem.setVisible(false);
    }

    super.onCreateContextMenu(menu, view, menuInfo);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    long id = menuInfo.id;
    
    int itemId = item.getItemId();
    if(itemId == R.id.collapse) {
      treeManager.collapseChildren(id);
      return true;
    }
    if(itemId == R.id.expand_all_below) {
      treeManager.expandEverythingBelow(id);
      return true;
    }
    if(itemId == R.id.expand_item) {
      treeManager.expandDirectChildren(id);
      return true;
    }
    if(itemId == R.id.remove_node) {
      treeManager.removeNodeRecursively(id);
      return true;
    }
    return super.onContextItemSelected(item);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_treeviewlist, menu);
    return true;
  }

  @Override
  public void onDestroy() {
    // levelCounts is static, so it must be emptied here or the next instance would append to stale
    // depths; itemsById is cleared on the next load instead.
    levelCounts.clear();
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if(itemId == R.id.simple) {
      setTreeType(TreeViewType.SIMPLE);
      return true;
    }
    if(itemId == R.id.fancy) {
      setTreeType(TreeViewType.FANCY);
      return true;
    }
    if(itemId == R.id.collapsible) {
      setCollapsible(! collapsible);
      return true;
    }
    if(itemId == R.id.expand_all) {
      treeManager.expandEverythingBelow(null);
      return true;
    }
    if(itemId == R.id.collapse_all) {
      treeManager.collapseChildren(null);
      return true;
    }
    return false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.collapsible);

    // The title names the action the toggle will perform: "off" wording while collapsing is on,
    // "on" wording while it is off.
    if(collapsible) {
      item.setTitle(R.string.menu_collapsible_off);
      item.setTitleCondensed(getResources().getString(R.string.menu_collapsible_off_condensed));
    } else {
      item.setTitle(R.string.menu_collapsible_on);
      item.setTitleCondensed(getResources().getString(R.string.menu_collapsible_on_condensed));
    }
    return super.onPrepareOptionsMenu(menu);
  }

}
