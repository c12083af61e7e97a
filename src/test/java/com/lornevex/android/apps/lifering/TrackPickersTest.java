/*
 * Robolectric tests of the three track pickers, the 2525 tree, the combined contact-and-track tree
 * and the ID list. All three show TrackStore entries through SimpleTreeAdapter rows and return the
 * chosen row's node id as the "index" long extra. Much of the state they touch is static and
 * outlives a single screen: SimpleTreeAdapter.checkBoxes, TrackStore.instance, the pickers'
 * itemsById, entriesByIndex and itemsByIndex maps, and the TrackInfo flags. Because of that, every
 * test starts with an empty box map and a new store, and every started screen is destroyed
 * afterwards. Tests that open a second picker call destroyScreens in the middle first. Row text is
 * read from each row's tree_text: "- " marks an open parent and "+ " a closed one.
 */
package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lornevex.android.apps.lifering.Constants.ContactType;
import com.lornevex.android.apps.lifering.Constants.TrackType;
import com.lornevex.android.widget.TrackInfo;
import com.lornevex.android.widget.TrackInfo.TrackEntry;
import com.lornevex.android.widget.TrackStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackPickersTest {

    /**
     * Every started controller is kept here so that destroyScreens can run each screen's
     * onDestroy.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void freshStore() {
        // The shared checkbox map would otherwise keep ticks and views left by an earlier test's
        // picker.
        SimpleTreeAdapter.checkBoxes.clear();
        TrackStore.instance = new TrackStore();
    }

    /** Ends the screens started so far; the pickers clear their static levels then. */
    @After
    public void destroyScreens() {
        // Destroying the screens in start order runs each picker's onDestroy; clearing the list
        // afterwards keeps a later call from destroying the same screen twice.
        for (ActivityController<?> controller : started) {
            controller.destroy();
        }
        started.clear();
        // Some tests change these two flags, so they are reset to the values the remaining tests
        // depend on.
        TrackInfo.filterByContactType = true;
        TrackInfo.USE_FILE_DEFS = false;
    }

    private <T extends Activity> T start(Class<T> type, Object... extras) {
        // setup drives the activity through create, start and resume, so its list is filled before
        // the caller looks at it.
        ActivityController<T> controller = Robolectric.buildActivity(type, ModelLinkTest.intent(type, extras)).setup();
        started.add(controller);
        return controller.get();
    }

    /** The store position of an entry of the definition. */
    private static int position(String code, String path) {
        // A linear scan that matches the contact type looked up from the code and the exact path
        // string; it returns -1 when nothing matches. For example, ("FRD", "GRND,UNIT,INF") gives
        // the store index of the friend infantry entry.
        for (int i = 0; i < TrackStore.instance.entries.size(); i++) {
            TrackEntry entry = TrackStore.instance.entries.get(i);
            if (entry.contactType == TrackInfo.findContactType(code) && entry.path.equals(path)) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the convertView makes the adapter build a fresh row, so the text
            // read does not depend on recycled views.
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tree_text)).getText().toString());
        }
        return texts;
    }

    private static long pick(Activity screen, int okButton) {
        screen.findViewById(okButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The default of -1 shows up when the result carries no "index" extra.
        return shadowOf(screen).getResultIntent().getLongExtra("index", -1);
    }

    private static boolean context(Activity screen, int item, final long node) {
        // getMenuInfo is overridden so the picker receives an AdapterContextMenuInfo whose id is
        // the node; the view is null and the position is 0.
        return screen.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, node);
            }
        });
    }

    @Test
    public void picker2525NestsTheContactTypesEntriesAndReturnsThePreset() {
        // The store position of friend infantry is given as the preset, together with the friend
        // contact type.
        TreeViewList2525Activity screen = start(TreeViewList2525Activity.class,
                "id", ContactType.ID_FRIEND, "index", position("FRD", "GRND,UNIT,INF"));
        ListView list = screen.findViewById(R.id.mainTreeView);
        // Only friend entries are listed, and the branch leading to the preset (ground, then Unit)
        // is open.
        assertEquals(Arrays.asList("- Friend ground track", "- Unit", "Infantry", "Armour", "Equipment",
                "Installation", "Friend air track"), rows(list));
        // The returned long is cast to int to look it up in itemsById, which maps it back to the
        // preset infantry entry.
        TrackEntry picked = TreeViewList2525Activity.itemsById.get((int) pick(screen, R.id.ok_btn));
        assertEquals("Infantry", picked.label);
        assertEquals(ContactType.ID_FRIEND, picked.contactType);

        destroyScreens();
        // With no extras this picker has no preset; cancelling gives RESULT_CANCELED.
        TreeViewList2525Activity cancelled = start(TreeViewList2525Activity.class);
        cancelled.findViewById(R.id.cancel_btn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void picker2525PresetsByTrackTypeAndShowsAllTypesUnfiltered() {
        TreeViewList2525Activity screen = start(TreeViewList2525Activity.class,
                "id", ContactType.ID_HOSTILE, "type", TrackType.TT_AIR);
        assertEquals("Hostile air track", TreeViewList2525Activity.itemsById.get((int) pick(screen, R.id.ok_btn)).label);

        destroyScreens();
        // With filtering off, every store entry gets a row, so the row count equals the size of
        // the store.
        TrackInfo.filterByContactType = false;
        TreeViewList2525Activity all = start(TreeViewList2525Activity.class, "id", ContactType.ID_HOSTILE);
        assertEquals(TrackStore.instance.entries.size(), rows((ListView) all.findViewById(R.id.mainTreeView)).size());
    }

    @Test
    public void treeMenusAndClicksExpandCollapseAndRemove() {
        TreeViewList2525Activity screen = start(TreeViewList2525Activity.class, "id", ContactType.ID_FRIEND);
        ListView list = screen.findViewById(R.id.mainTreeView);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The arguments are (view, position, id). Row 1 is the open parent Unit, so it offers
        // collapse but not expand; row 2 is the leaf Infantry, which offers remove but not
        // collapse.
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, 1, 1));
        assertFalse(menu.findItem(R.id.expand_item).isVisible());
        assertTrue(menu.findItem(R.id.collapse).isVisible());
        menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, 2, 2));
        assertFalse(menu.findItem(R.id.collapse).isVisible());
        assertTrue(menu.findItem(R.id.remove_node).isVisible());

        // Collapsing node 1 hides its two children, so the 7 rows become 5 and Unit changes to
        // "+".
        assertTrue(context(screen, R.id.collapse, 1));
        assertEquals(Arrays.asList("- Friend ground track", "+ Unit", "Equipment", "Installation", "Friend air track"), rows(list));
        context(screen, R.id.expand_item, 1);
        assertEquals(7, list.getAdapter().getCount());
        // Collapse all from the options menu leaves only the two top-level rows.
        shadowOf(screen).clickMenuItem(R.id.collapse_all);
        assertEquals(Arrays.asList("+ Friend ground track", "Friend air track"), rows(list));
        // Expand all below on node 0 reopens its whole subtree, which brings the list back to 7
        // rows.
        context(screen, R.id.expand_all_below, 0);
        assertEquals(7, list.getAdapter().getCount());
        // Removing node 1 drops Unit with Infantry and Armour: 7 rows minus 3 leaves 4.
        context(screen, R.id.remove_node, 1);
        assertEquals(Arrays.asList("- Friend ground track", "Equipment", "Installation", "Friend air track"), rows(list));

        // A click on a parent row opens or closes it while the list is collapsible, else ticks it.
        View parent = list.getAdapter().getView(0, null, list);
        parent.performClick();
        // Closing row 0 hides its two children, so 4 rows become 2.
        assertEquals(2, list.getAdapter().getCount());
        // This menu item switches collapsing off, so the next click on the same parent ticks its
        // box instead.
        shadowOf(screen).clickMenuItem(R.id.collapsible);
        parent.performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(((CheckBox) parent.findViewById(R.id.tree_check)).isChecked());
        // The ticked parent's node id 0 is the returned index.
        assertEquals(0, pick(screen, R.id.ok_btn));
    }

    @Test
    public void comboGroupsEntriesByContactCodeAndReturnsThePreset() throws Exception {
        // With no "id" extra, the combo lists every contact type, each one as its own group.
        TreeViewListComboActivity screen = start(TreeViewListComboActivity.class, "index", position("FRD", "GRND,UNIT,INF"));
        List<String> rows = rows((ListView) screen.findViewById(R.id.tree_view_list));
        // 7 contact types times 8 rows per group makes 56 rows. Each group holds the contact row,
        // its ground track, Unit, Infantry, Armour, Equipment, Installation and an air track.
        assertEquals(7 * 8, rows.size());
        assertEquals(Arrays.asList("- Assumed Friend", "- Assumed friend ground track"), rows.subList(0, 2));
        // Row 8 is the first row of the second group.
        assertEquals("- Pending", rows.get(8));
        TrackEntry picked = TreeViewListComboActivity.entriesByIndex.get((int) pick(screen, R.id.etiok_btn));
        assertEquals("Infantry", picked.label);
        assertEquals(ContactType.ID_FRIEND, picked.contactType);

        destroyScreens();
        // isMyTrack restricts the list to the Friend group's ground branch, which makes 7 rows
        // with no air track.
        TreeViewListComboActivity mine = start(TreeViewListComboActivity.class, "isMyTrack", true);
        assertEquals(Arrays.asList("- Friend", "- Friend ground track", "- Unit", "Infantry", "Armour", "Equipment",
                "Installation"), rows((ListView) mine.findViewById(R.id.tree_view_list)));

        // Without a track-level definition the commercial entries are listed flat.
        File fonts = new File(Constants.DATA_DIR, "font");
        fonts.mkdirs();
        // Definition lines are semicolon-separated. The "#" line does not become a row, and the
        // two entries are listed in file order.
        try (FileWriter out = new FileWriter(new File(fonts, "commercial_level.def"))) {
            out.write("# comment\nUNK;GRND;u_g.png;Car;CAR\nUNK;UNSET;u_g.png;Boat;BOAT\n");
        }
        destroyScreens();
        // The flag is set before the store is rebuilt, so the new store is built with file
        // definitions switched on.
        TrackInfo.USE_FILE_DEFS = true;
        TrackStore.instance = new TrackStore();
        TreeViewListComboActivity flat = start(TreeViewListComboActivity.class);
        assertEquals(Arrays.asList("Car", "Boat"), rows((ListView) flat.findViewById(R.id.tree_view_list)));
        // The help button finishes the combo with RESULT_CANCELED.
        flat.findViewById(R.id.etihelp_btn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(flat).getResultCode());
    }

    @Test
    public void idPickerListsGroundTracksElseTheTypeTable() {
        TreeViewListIDActivity first = start(TreeViewListIDActivity.class);
        ListView list = first.findViewById(R.id.treeview);
        // One row for the ground track of each of the 7 contact types, listed flat.
        assertEquals(Arrays.asList("Friend ground track", "Assumed friend ground track", "Neutral ground track",
                "Pending ground track", "Unknown ground track", "Suspect ground track", "Hostile ground track"), rows(list));
        // The options named by number in the code are the pinned ids.
        assertTrue(first.onOptionsItemSelected(new RoboMenuItem(R.id.collapse_all)));
        assertTrue(first.onOptionsItemSelected(new RoboMenuItem(R.id.expand_all)));
        // Pressing OK with nothing ticked shows a toast and keeps the screen open.
        first.findViewById(R.id.buttonOK).performClick();
        assertEquals("Please Select Track Type", ShadowToast.getTextOfLatestToast());
        assertFalse(first.isFinishing());

        // A later opening ticks its preset too.
        destroyScreens();
        // The hostile preset is ticked on this later opening, so OK returns its row without any
        // click.
        TreeViewListIDActivity again = start(TreeViewListIDActivity.class, "id", ContactType.ID_HOSTILE);
        assertEquals("Hostile ground track", TreeViewListIDActivity.itemsByIndex.get((int) pick(again, R.id.buttonOK)).label);

        destroyScreens();
        // With an empty store, the ID picker falls back to listing the track type names.
        TrackStore.instance.entries.clear();
        TreeViewListIDActivity table = start(TreeViewListIDActivity.class);
        assertEquals(Arrays.asList(Constants.TRACK_TYPE_STRINGS), rows((ListView) table.findViewById(R.id.treeview)));
        table.findViewById(R.id.buttonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(table).getResultCode());
    }

    @Test
    public void idPickerTicksThePresetOnItsFirstOpening() {
        TreeViewListIDActivity screen = start(TreeViewListIDActivity.class, "id", ContactType.ID_SUSPECT);
        // Here the ID picker is the first screen opened in the test, unlike the later opening
        // checked in the previous test.
        assertEquals("Suspect ground track", TreeViewListIDActivity.itemsByIndex.get((int) pick(screen, R.id.buttonOK)).label);
    }

    @Test
    public void comboReturnsAndUnticksOneOfItsLastEntries() {
        TreeViewListComboActivity screen = start(TreeViewListComboActivity.class);
        ListView list = screen.findViewById(R.id.tree_view_list);
        // Row 55 is the last of the 56 combo rows, the hostile group's air track; clicking it
        // ticks the row.
        list.getAdapter().getView(55, null, list).performClick();
        assertEquals("Hostile air track", TreeViewListComboActivity.entriesByIndex.get((int) pick(screen, R.id.etiok_btn)).label);
        // The shared boxes keep no tick for the next picker.
        assertFalse(SimpleTreeAdapter.checkBoxes.get(55L).isChecked());
    }

    private static int levels(Activity screen, int list) {
        // levels is read straight from the adapter of the given list.
        return ((SimpleTreeAdapter) ((ListView) screen.findViewById(list)).getAdapter()).levels;
    }

    @Test
    public void reopenedPickersKeepTheirLevelCount() {
        // Two rounds with destroyScreens in between must give the same counts, 4 and 2, so
        // reopening a picker does not add levels on top of earlier ones.
        for (int i = 0; i < 2; i++) {
            assertEquals(4, levels(start(TreeViewListComboActivity.class), R.id.tree_view_list));
            assertEquals(2, levels(start(TreeViewListIDActivity.class), R.id.treeview));
            destroyScreens();
        }
    }
}
