/*
 * Shows the entries of TrackStore as a collapsible tree and returns the chosen entry as the
 * activity result. onCreate wires the views and creates or restores the TreeManager. It then calls
 * initStaticCache, whose buildTree fills the static entriesByIndex and partCounts maps and builds
 * both adapters. On a fresh start, TreeLoader then adds one node per partCounts slot, and
 * readIntentExtras scrolls to and checks a preselected entry. buildTree must run before the
 * loader, because the loader only sees the depths that buildTree appended. The OK button returns
 * the tree id of the first checked box, or failing that a selected id, and the cancel button
 * returns RESULT_CANCELED.
 */
package com.lornevex.android.apps.lifering;

import android.app.Application;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.Constants.ContactType;
import com.lornevex.android.apps.lifering.Constants.TrackType;
import com.lornevex.android.apps.lifering.util.Logger;
import com.lornevex.android.widget.TreeViewList;
import com.lornevex.android.widget.TrackInfo;
import com.lornevex.android.widget.TrackInfo.TrackEntry;
import com.lornevex.android.widget.TrackStore;
import com.lornevex.android.widget.TreeManagerImpl;
import com.lornevex.android.widget.TreeLoader;
import com.lornevex.android.widget.TreeNode;
import com.lornevex.android.widget.TreeManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TreeViewListComboActivity extends BaseActivity {

	private static final String TAG = TreeViewListComboActivity.class
			.getSimpleName();

	/**
	 * Filled once by initStaticCache and then only read through the static getters.
	 */
	private static Resources cachedResources;
	private static String packageName;
	/**
	 * Depth of each tree node: position n holds the depth of the node with id n. It is static and
	 * only emptied in onDestroy, so the TreeLoader in onCreate reads whatever buildTree appended.
	 */
	private static ArrayList<Integer> partCounts = new ArrayList<Integer>();
	/**
	 * Largest raw part count seen during a build. buildTree adds one to it before handing it to
	 * both adapters.
	 */
	private static int maxPartCount = 0;
	/**
	 * Maps tree id to its entry. Group nodes and registered store entries share one id sequence.
	 */
	public static Hashtable<Integer, TrackEntry> entriesByIndex = new Hashtable<Integer, TrackEntry>();
	/**
	 * Maps icon name to the entry's position in TrackStore. It is created and filled only when
	 * TrackInfo.USE_FILE_DEFS is set.
	 */
	public static Hashtable<String, Integer> entryIndexByName;
	/**
	 * expandAncestors expands the ancestors only in MODE_REPLACE. Any other mode just walks up the
	 * parent chain.
	 */
	public static int MODE_REPLACE = 1;
	public static int MODE_APPEND = 2;

	private TreeViewList treeView;
	private SimpleTreeAdapter simpleAdapter;
	private FancyTreeAdapter fancyAdapter;
	/**
	 * Shared by both adapters and read by the OK button as the fallback selection.
	 */
	private final Set<Long> selectedIds = new HashSet<Long>();
	private TreeManager<Long> treeManager = null;

	private Button okButton;
	private Button cancelButton;

	/**
	 * The initial values come from onCreate and are applied by buildTree. The current values are
	 * what onSaveInstanceState stores.
	 */
	private TreeType initialTreeType = null;
	private boolean initialCollapsible = false;
	private TreeType currentTreeType;
	private boolean collapsible;

	/**
	 * buildTree pairs typeCodes[i] with Constants.TRACK_LEVEL_PARTS[i], so position i of both
	 * arrays describes the same group node.
	 */
	public String[] typeCodes = { TrackInfo.CODE_ASSUMED_FRIEND,
			TrackInfo.CODE_PENDING, TrackInfo.CODE_FRIEND,
			TrackInfo.CODE_NEUTRAL, TrackInfo.CODE_SUSPECT,
			TrackInfo.CODE_UNKNOWN, TrackInfo.CODE_HOSTILE,
			TrackInfo.CODE_JOKER, TrackInfo.CODE_FAKER };
	/**
	 * Set by buildTree. When true, registerEntry uses the full part count as the depth; otherwise
	 * it uses one less.
	 */
	boolean hasTrackLevel = false;
	boolean hasCommercialLevel = false;

	/**
	 * Last tree id handed out. buildTree resets it to -1, so the first node gets id 0.
	 */
	int entryCounter;

	/**
	 * Serializable so that it can be stored in the saved-state bundle.
	 */
	private enum TreeType implements Serializable {
		SIMPLE, FANCY;
	}

	/**
	 * Linear scan of TrackStore that returns the store position (not the tree id) of the first
	 * entry whose contact type and track type both match, or -1.
	 */
	private int findEntryIndex(ContactType contactType, TrackType trackType) {
		for (int i = 0; i < TrackStore.instance.entries.size(); i++) {
			TrackEntry trackEntry = TrackStore.instance.entries.get(i);
			if (trackEntry != null && trackEntry.contactType != null
					&& trackEntry.trackType != null
					&& trackEntry.contactType == contactType
					&& trackEntry.trackType == trackType) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Scans keys 0 to size-1 of entriesByIndex, so it finds only entries whose ids lie in that
	 * contiguous range. It matches on the trimmed path plus the contact type and returns the tree
	 * id, or -1 when the path or type is null on either side.
	 */
	public static int findIndexOfEntry(TrackEntry entry) {
		for (int i = 0; i < TreeViewListComboActivity.entriesByIndex.size(); i++) {
			TrackEntry trackEntry = TreeViewListComboActivity.entriesByIndex
					.get(i);
			if (trackEntry != null && trackEntry.path != null
					&& trackEntry.contactType != null && entry.path != null
					&& entry.contactType != null) {
				if (entry.path.trim().equals(trackEntry.path.trim())
						&& entry.contactType == trackEntry.contactType) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Gives the one-letter prefix of a group icon name; for example, ID_FRIEND yields "f", so
	 * buildTree builds "f_g.png". Every type not listed, including null, gives "u".
	 */
	private String idToCode(ContactType idCode) {
		return idCode == ContactType.ID_FRIEND ? "f"
				: ((idCode == ContactType.ID_HOSTILE) ? "h"
						: ((idCode == ContactType.ID_AFRIEND) ? "a"
								: ((idCode == ContactType.ID_NEUTRAL) ? "n"
										: ((idCode == ContactType.ID_PENDING) ? "p"
												: ((idCode == ContactType.ID_SUSPECT) ? "s"
														: "u")))));
	}

	private void registerEntries(final int size,
			final ContactType requiredContactType) {
		registerFilteredEntries(size, requiredContactType, false);
	}

	/**
	 * Walks the first size store entries in store order, so matching entries get consecutive tree
	 * ids right after their group node. With myTrack set, an entry must also have track type
	 * TT_GRND.
	 */
	private void registerFilteredEntries(final int size,
			final ContactType contactType, final boolean myTrack) {
		for (int i = 0; i < size; i++) {
			TrackEntry trackEntry = TrackStore.instance.entries.get(i);
			if ((!myTrack && trackEntry != null && trackEntry.contactType == contactType)
					|| (myTrack
							&& trackEntry != null
							&& trackEntry.contactType == contactType && trackEntry.trackType == TrackType.TT_GRND)) {
				registerEntry(trackEntry, i);
			}
		}
	}

	/**
	 * Gives the entry the next tree index and appends its depth to partCounts, so position n of
	 * partCounts describes the entry with index n. An entry without parts gets no slot and no tree
	 * index (-1), and the counter is stepped back, which keeps the indices contiguous.
	 */
	private void registerEntry(TrackEntry trackEntry, int entryIndex) {
		trackEntry.treeId = ++entryCounter;
		if (trackEntry.path != null) {
			TreeViewListComboActivity.entriesByIndex.put(trackEntry.treeId,
					trackEntry);
			// If two entries share an icon name, the later store position overwrites the earlier
			// one.
			if (TrackInfo.USE_FILE_DEFS && entryIndexByName != null) {
				entryIndexByName.put(trackEntry.iconName, entryIndex);
			}

			// A path of three comma-separated parts gives depth 3 with a track level and 2
			// without. A path made only of commas, such as ",,", splits to an empty array and gets
			// depth 0.
			String[] parts = trackEntry.path.split(",");
			int partCount = 0;
			if (parts != null && ((partCount = parts.length) > 0)) {
				if (hasTrackLevel) {
					TreeViewListComboActivity.partCounts.add(partCount);
				} else {
					TreeViewListComboActivity.partCounts.add(partCount - 1);
				}
			} else {
				TreeViewListComboActivity.partCounts.add(0);
			}

			// Compares the raw part count, not the adjusted depth stored above.
			if (partCount > TreeViewListComboActivity.maxPartCount) {
				TreeViewListComboActivity.maxPartCount = partCount;
			}
		} else {
			--entryCounter;
			trackEntry.treeId = -1;
		}
	}

	/**
	 * Used when only a commercial level exists: every non-null store entry is registered in store
	 * order, with no group nodes.
	 */
	private void registerAllEntries(final int size) {
		for (int i = 0; i < size; i++) {
			TrackEntry trackEntry = TrackStore.instance.entries.get(i);
			if (trackEntry != null) {
				registerEntry(trackEntry, i);
			}
		}
	}

	/**
	 * Returns the static list itself, so callers see later appends and the clear in onDestroy.
	 */
	public static ArrayList<Integer> getPartCounts() {
		return partCounts;
	}

	public static String getPackageNameCache() {
		return packageName;
	}

	public static Resources getCachedResources() {
		return cachedResources;
	}

	/**
	 * Resources and package name are cached only once, for the static getters. A failure in
	 * buildTree may leave the tree empty; buildTree tells the user so.
	 */
	private void initStaticCache() {
		if (cachedResources == null) {
			cachedResources = getResources();
		}
		if (packageName == null) {
			packageName = getPackageName();
		}
		try {
			buildTree();
		} catch (Exception e) {
		}
	}

	/**
	 * The "index" extra is a position in TrackStore. When it is missing or negative, the entry is
	 * looked up from the "id" and "type" extras instead.
	 */
	private void readIntentExtras() {
		// Obtain passed info
		final Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			try {
				int trackIndex = -1;

				trackIndex = bundle.getInt("index", -1);

				ContactType contactType = ContactType.ID_UNKNOWN;
				TrackType trackType = TrackType.TT_UNSET;

				try {
					// An extra of the wrong type throws ClassCastException, which the catch below
					// turns into ID_UNKNOWN and TT_UNSET.
					contactType = (ContactType) bundle.getSerializable("id");
					trackType = (TrackType) bundle.getSerializable("type");
					bundle.getString("cat");
					bundle.getBoolean("isMyTrack", false);

					if (contactType == null) {
						contactType = ContactType.ID_UNKNOWN;
					}
					if (trackType == null) {
						trackType = TrackType.TT_UNSET;
					}
				} catch (Exception e) {
					contactType = ContactType.ID_UNKNOWN;
					trackType = TrackType.TT_UNSET;
				}

				if (trackIndex < 0) {
					trackIndex = findEntryIndex(contactType, trackType);
				}
				// The bounds check keeps a stale index from reaching entries.get.
				if (trackIndex >= 0
						&& trackIndex < TrackStore.instance.entries.size()) {
					this.treeManager.refresh();
					TrackEntry trackEntry = TrackStore.instance.entries
							.get(trackIndex);
					if (trackEntry != null) {
						// Scrolls by tree id. An entry that registerEntry skipped has treeId -1,
						// which scrollToIndex ignores.
						this.scrollToIndex(trackEntry.treeId, true);
					}
				}

			} catch (Exception ex) {
				ex.getMessage();
			}
		}
	}

	/**
	 * Recursively climbs the parent chain and returns the id it was given, not the root. Example
	 * with node 5, parent 2 and grandparent 0: expandAncestors(2) expands 0's children, recurses
	 * on 0, finds no parent and returns 2. scrollToIndex then expands 2, which makes 5 visible.
	 */
	public Long expandAncestors(final Long nodeId, int mode) {
		Long entryId = this.treeManager.getParent(nodeId);
		if (null != entryId) {
			if (mode == MODE_REPLACE) {
				this.treeManager.expandDirectChildren(entryId);
			}

			expandAncestors(entryId, mode);
		}

		return nodeId;
	}

	/**
	 * index is a tree id. It equals the node id because the TreeLoader adds the nodes as 0, 1, 2
	 * and so on, in partCounts order.
	 */
	public void scrollToIndex(final int index, final boolean selected) {
		if (index >= 0) {
			try {
				Long nodeId = Long.valueOf(index);
				if (nodeId >= 0 && this.simpleAdapter != null
						&& this.treeView != null) {
					Long parentId = this.treeManager.getParent(nodeId);

					// Expand parents
					if (parentId == null) {
						// A root-level node has no ancestors to open, so only its own children are
						// expanded.
						this.treeManager.expandDirectChildren(nodeId);
					} else {
						Long entryId = expandAncestors(parentId, MODE_REPLACE);
						this.treeManager.expandDirectChildren(entryId);
					}

					TreeNode<Long> node = this.treeManager.getNodeInfo(nodeId);

					// Get view of node
					View view = this.treeView.findViewById(index);
					// findViewById finds a row only while a view with that id is laid out.
					// Otherwise view is null and the positioning step is skipped.
					if (view != null && node != null) {
						int childPosition = this.treeView
								.getPositionForView(view);
						// getPositionForView returns -1 for a detached view, and position 0 is
						// already at the top. Both cases are left alone.
						if (childPosition > 0) {
							this.treeView.setSelectionFromTop(childPosition,
									view.getTop());

							// The visible list is only logged here and has no effect on the
							// scroll.
							this.treeManager.refresh();
							List<Long> visibleNodes = this.treeManager.getVisibleList();
							if (visibleNodes != null && visibleNodes.size() > 0) {
								Iterator<Long> iterator = visibleNodes.iterator();
								while (iterator.hasNext()) {
									Long visibleNodeId = iterator.next();
									Logger.d("Combo", "" + visibleNodeId);
								}
							}
						}
					}

					if (selected) {
						// Make sure the node has a checkbox
						if (!SimpleTreeAdapter.checkBoxes.containsKey(nodeId)) {
							// The layout is inflated without a parent and bound only so that
							// updateView can prepare a checkbox for this node before it is
							// checked.
							final LinearLayout layout = (LinearLayout) getLayoutInflater()
									.inflate(R.layout.treeview_fancy_button,
											null);
							this.simpleAdapter.updateView(layout,
									this.treeManager.getNodeInfo(nodeId));
						}

						this.simpleAdapter.setItemChecked(true, nodeId);

						// Obtain checkbox
						CheckBox cb = SimpleTreeAdapter.checkBoxes.get(nodeId);
						if (cb != null) {
							cb.getTop();
							this.treeView.setSelectionFromTop(2000, 2000);

							// get view of entry
							nodeId = this.treeManager.getNodeInfo(nodeId).getId();
							view = this.treeView
									.findViewById(nodeId.intValue());
							if (view != null) {
								int childPosition = this.treeView
										.getPositionForView(view);
								if (childPosition > 0) {
									this.treeView.setSelectionFromTop(
											childPosition, view.getTop());
								}
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * SIMPLE selects the simple adapter. Every other value, FANCY included, selects the fancy
	 * adapter.
	 */
	protected final void setTreeType(final TreeType type) {
		this.currentTreeType = type;

		switch (this.currentTreeType) {
		case SIMPLE:
			this.treeView.setAdapter(this.simpleAdapter);
			break;
		default:
			this.treeView.setAdapter(this.fancyAdapter);
		}
	}

	protected final void setCollapsible(final boolean collapsible) {
		this.collapsible = collapsible;

		this.treeView.setCollapsible(this.collapsible);
	}

	/**
	 * Resets maxPartCount and entriesByIndex but not partCounts, which is emptied only in
	 * onDestroy. Any exception ends the build and shows a toast instead.
	 */
	public void buildTree() {
		try {
			// Each build counts its own levels and entries.
			TreeViewListComboActivity.maxPartCount = 0;
			TreeViewListComboActivity.entriesByIndex.clear();

			boolean showMyTrack = false;

			final Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				try {
					// In my-track mode only the friend group is built, and only its ground entries
					// are registered.
					showMyTrack = bundle.getBoolean("isMyTrack", false);
				} catch (Exception e) {
				}
			}

			if (TrackStore.instance != null
					&& TrackStore.instance.entries != null) {
				final int size = TrackStore.instance.entries.size();
				if (size > 0) {

					// Ids restart at 0 for each build so that they line up with the TreeLoader
					// node ids.
					entryCounter = -1;

					final Application app = LifeRingApplication.getInstance();

					// Determine if we have a track level definition file
					if (TrackInfo.USE_FILE_DEFS) {
						File fontDir = new File(Constants.DATA_DIR + "/font");
						File trackLevelFile = new File(fontDir, "track_level.def");
						File commLevelFile = new File(fontDir,
								"commercial_level.def");
						hasTrackLevel = trackLevelFile.exists();
						hasCommercialLevel = commLevelFile.exists();
					} else {
						hasTrackLevel = (app.getResources().getIdentifier(
								"track_level", "raw", app.getPackageName()) > 0);
						hasCommercialLevel = (app.getResources().getIdentifier(
								"commercial_level", "raw", app.getPackageName()) > 0);
					}

					if (hasTrackLevel) {
						for (int i = 0; i < typeCodes.length; i++) {
							TrackEntry trackEntry = new TrackEntry();

							// The group node takes the next id at once. If the group is skipped,
							// the id is taken back at the else below.
							trackEntry.treeId = ++entryCounter;
							trackEntry.path = Constants.TRACK_LEVEL_PARTS[i];
							trackEntry.contactType = TrackInfo
									.findContactType(typeCodes[i]);
							trackEntry.iconName = idToCode(trackEntry.contactType)
									+ "_g.png";
							trackEntry.trackType = TrackType.TT_GRND;

							// Joker and faker types never get a group node, and in my-track mode
							// only ID_FRIEND passes.
							if (trackEntry.contactType != null
									&& (trackEntry.contactType == null || (trackEntry.contactType != ContactType.ID_JOKER && trackEntry.contactType != ContactType.ID_FAKER))
									&& (!showMyTrack || (showMyTrack
											&& trackEntry.contactType == ContactType.ID_FRIEND && trackEntry.trackType == TrackType.TT_GRND))) {
								TreeViewListComboActivity.entriesByIndex.put(
										trackEntry.treeId, trackEntry);
								// Group depth is the part count minus one, so a group path with
								// two parts sits at depth 1.
								String[] parts = trackEntry.path.split(",");
								int partCount = 0;

								if (parts != null
										&& ((partCount = parts.length) > 0)) {
									TreeViewListComboActivity.partCounts
											.add(partCount - 1);
								} else {
									TreeViewListComboActivity.partCounts.add(0);
								}

								if (partCount > TreeViewListComboActivity.maxPartCount) {
									TreeViewListComboActivity.maxPartCount = partCount;
								}

								// Children are registered right after their group node, so their
								// ids follow the group's id and the loader nests them under it.
								if ((trackEntry.contactType != null && showMyTrack == false)) {
									registerEntries(size,
											trackEntry.contactType);
								} else if (trackEntry.contactType != null
										&& showMyTrack) {
									registerFilteredEntries(size,
											trackEntry.contactType, true);
								}
							} else {
								--entryCounter;
							}
						} // typecodes
					} else if (hasCommercialLevel) {
						registerAllEntries(size);
					}
				} // entries size > 0
			}

			// Example: if the deepest path has 3 parts, both adapters receive 4.
			final int offsetPadding = 1;
			TreeViewListComboActivity.maxPartCount += offsetPadding;

			// Both adapters are rebuilt on every call and share the same selection set and
			// TreeManager, so nodes loaded after this point still reach them.
			this.fancyAdapter = new FancyTreeAdapter(TreeViewListComboActivity.this,
					this.selectedIds, this.treeManager,
					TreeViewListComboActivity.maxPartCount);
			this.simpleAdapter = new SimpleTreeAdapter(TreeViewListComboActivity.this,
					this.selectedIds, this.treeManager,
					TreeViewListComboActivity.maxPartCount);

			this.setTreeType(this.initialTreeType);
			this.setCollapsible(this.initialCollapsible);

			// Long-pressing a row opens the menu prepared in onCreateContextMenu.
			registerForContextMenu(this.treeView);
		} catch (Exception e) {
			Toast.makeText(TreeViewListComboActivity.this,
					"Cannot load track types", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// For this list, info.id is the node id of the pressed row.
		final long nodeId = info.id;
		switch (item.getItemId()) {
		case R.id.context_collapse:
			this.treeManager.collapseChildren(nodeId);
			return true;
		case R.id.context_expand_all:
			this.treeManager.expandEverythingBelow(nodeId);
			return true;
		case R.id.context_expand_item:
			this.treeManager.expandDirectChildren(nodeId);
			return true;
		case R.id.context_delete:
			this.treeManager.removeNodeRecursively(nodeId);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.edit_track_info_new);

		this.treeView = (TreeViewList) this.findViewById(R.id.tree_view_list);
		this.treeView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Get btns
		this.okButton = (Button) findViewById(R.id.etiok_btn);
		// The second button acts as cancel, so onButtonClick handles its id as a cancel.
		this.cancelButton = (Button) findViewById(R.id.etihelp_btn);
		this.okButton.setOnClickListener(this.onButtonClick);
		this.cancelButton.setOnClickListener(this.onButtonClick);

		// A fresh start uses an empty manager, the fancy layout and collapsible rows. A restart
		// reuses the manager from the bundle, which already holds its nodes, so the loader below
		// is skipped.
		if (savedInstanceState == null) {
			this.treeManager = new TreeManagerImpl<Long>();

			this.initialTreeType = TreeType.FANCY;
			this.initialCollapsible = true;
		} else {
			this.treeManager = (TreeManager<Long>) savedInstanceState
					.getSerializable("treeManager");

			this.initialTreeType = (TreeType) savedInstanceState
					.getSerializable("treeType");

			this.initialCollapsible = savedInstanceState
					.getBoolean("collapsible");
		}

		if (TrackInfo.USE_FILE_DEFS && entryIndexByName == null) {
			entryIndexByName = new Hashtable<String, Integer>();
		}

		// Init Static Cache and Build Tree
		initStaticCache();

		if (savedInstanceState == null) {
			final TreeLoader<Long> treeLoader = new TreeLoader<Long>(
					this.treeManager);
			for (int i = 0; i < TreeViewListComboActivity.partCounts.size(); i++) {
				// Node i gets depth partCounts.get(i), which ties node ids to the tree ids
				// assigned in buildTree.
				treeLoader.addNextNode((long) i, TreeViewListComboActivity.partCounts.get(i));
			}
			Log.d(TAG, this.treeManager.toString());
		}

		// load index and type data if any
		readIntentExtras();
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final long nodeId = info.id;

		TreeNode<Long> node = this.treeManager.getNodeInfo(nodeId);

		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.context_menu, menu);

		MenuItem menuItem = null;
		if (node.isWithChildren()) {
			if (node.isExpanded()) {
				menuItem = menu.findItem(R.id.context_expand_item);
				menuItem.setVisible(false);

				menuItem = menu.findItem(R.id.context_expand_all);
			} else {
				menuItem = menu.findItem(R.id.context_collapse);
			}
		} else {
			menuItem = menu.findItem(R.id.context_expand_item);
			menuItem.setVisible(false);

			menuItem = menu.findItem(R.id.context_expand_all);
			menuItem.setVisible(false);

			menuItem = menu.findItem(R.id.context_collapse);
		}
		menuItem.setVisible(false);

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// Emptied here because buildTree only appends. Without it, the next activity would load
		// stale depths ahead of new ones.
		TreeViewListComboActivity.partCounts.clear();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.collapsibility:
			setCollapsible(!collapsible);
			return true;
		case R.id.expand_all:
			// These calls pass null instead of a node id.
			treeManager.expandEverythingBelow(null);
			return true;
		case R.id.collapse_all:
			treeManager.collapseChildren(null);
			return true;

			// Layout
		case R.id.fancy_layout:
			setTreeType(TreeType.FANCY);
			return true;
		case R.id.simple_layout:
			setTreeType(TreeType.SIMPLE);
			return true;
		default:
			// Unknown items return false so that other handlers may process them.
			return false;

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem collapsibility = menu.findItem(R.id.collapsibility);
		// The title names the action the toggle will take, so a collapsible tree offers "not
		// collapsible".
		if (this.collapsible) {
			collapsibility.setTitle(R.string.not_collapsible);
			collapsibility.setTitleCondensed(this.getResources().getString(
					R.string.not_collapsible_abbrev));
		} else {
			collapsibility.setTitle(R.string.collapsible);
			collapsibility.setTitleCondensed(this.getResources().getString(
					R.string.collapsible_abbrev));
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// These keys must match the ones read back in onCreate.
		outState.putSerializable("treeManager", this.treeManager);
		outState.putSerializable("treeType", this.currentTreeType);
		outState.putBoolean("collapsible", this.collapsible);

		super.onSaveInstanceState(outState);
	}

	final View.OnClickListener onButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.etiok_btn:
				// if selected => set selection to parameters
				final Intent intent = new Intent();
				// The selection snapshot is taken before the checkbox scan and is used only if no
				// checked box is found.
				Object[] list = TreeViewListComboActivity.this.selectedIds
						.toArray();

				// Obtain selected cb
				if (SimpleTreeAdapter.checkBoxes != null) {
					// Every node of this tree is tried. The first checked box carrying a Long tag
					// decides the result. It is unchecked before finishing so that the shared
					// static map does not keep it checked.
					for (Long i = 0L; i < TreeViewListComboActivity.partCounts.size(); i++) {
						// i is boxed as a Long, so it matches the map's Long keys.
						if (SimpleTreeAdapter.checkBoxes.containsKey(i)) {
							CheckBox checkBox = SimpleTreeAdapter.checkBoxes
									.get(i);
							if (checkBox != null && checkBox.isChecked()) {
								Object tag = checkBox.getTag();
								if (tag instanceof Long) {
									intent.putExtra("index", (Long) tag);

									// data prep complete set activity result
									TreeViewListComboActivity.this.setResult(
											RESULT_OK, intent);

									checkBox.setChecked(false);

									// finish
									TreeViewListComboActivity.this.finish();
									return;
								}
							}
						}
					}
				}

				if (list != null && list.length > 0) {
					// HashSet order is unspecified, so with several selected ids, any one of them
					// may be returned.
					intent.putExtra("index", (Long) list[0]);
				} else {
					Toast.makeText(TreeViewListComboActivity.this,
							"Please Select Track Type", Toast.LENGTH_SHORT)
							.show();
					break;
				}

				// data prep complete set activity result
				TreeViewListComboActivity.this.setResult(RESULT_OK, intent);

				// finish
				TreeViewListComboActivity.this.finish();
				break;
			case R.id.etihelp_btn:
				// data prep complete set activity result
				final Intent intent2 = new Intent();
				TreeViewListComboActivity.this.setResult(RESULT_CANCELED,
						intent2);

				// finish
				TreeViewListComboActivity.this.finish();
				break;
			}
		}

	};

}
