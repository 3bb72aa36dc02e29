/*
 * Drives favourites end to end on a main screen built by Robolectric. It adds two mixtapes, one
 * from a list row's popup menu and one from the tracklist toolbar, then checks that the Favourites
 * tab lists them in order and opens the right tracklist. It then removes one and, after recreating
 * the activity, confirms the database keeps only the other. A second case appends a record whose
 * title has no separator and removes it from the tracklist toolbar. The helpers wait for an
 * adapter to reach a count, force a layout so view holders exist, and idle the main looper after
 * clicks so posted work runs.
 */
package com.mk.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mk.music.activities.MainActivity;
import com.mk.music.activities.TracklistActivity;
import com.mk.music.adapters.MixtapeListRecyclerViewAdapter;
import com.mk.music.db.FavouritesDbDataSource;
import com.mk.music.model.MusicPlayerFeed;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Before
    public void host() throws Exception {
        Host.start();
    }

    @Test
    public void addTwoListThemRemoveOneAndKeepItAfterRestart() throws Exception {
        // The controller is kept so this activity can be torn down later, which simulates a
        // restart.
        ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = run.get();
        // The first Hip Hop page must reach exactly 75 rows before rows are laid out; shown
        // returns the same list after layout.
        RecyclerView hipHop = shown((RecyclerView) main.findViewById(R.id.list), 75);
        // Kept so its image can be compared with the favourite later, showing the stored row keeps
        // the list item's image.
        MusicPlayerFeed first = adapter(hipHop).getItem(0);
        overflow(hipHop, 0, R.id.add_to_favourites);
        // Tapping the second row only records the tracklist intent; tracklistMenu builds that
        // activity from it.
        hipHop.findViewHolderForAdapterPosition(1).itemView.performClick();
        Menu toolbar = tracklistMenu(shadowOf(main).getNextStartedActivity());
        // The mixtape is not yet a favourite, so its toolbar hides the remove item.
        assertFalse(toolbar.findItem(R.id.remove_from_favourites_menu_item).isVisible());
        toolbar.performIdentifierAction(R.id.add_to_favourites_menu_item, 0);

        // The row added first comes first, and the toolbar-added one second.
        RecyclerView favourites = favourites(main, 2);
        assertEquals("Midnight Summer 4", title(favourites, 0));
        assertEquals("Sosa Blaze", text(favourites, 0, R.id.mixtape_sub_title));
        assertEquals(first.getImage(), adapter(favourites).getItem(0).getImage());
        assertEquals("Quiet Sessions", title(favourites, 1));
        assertEquals("Rich Mesa", text(favourites, 1, R.id.mixtape_sub_title));
        // Tapping a favourite starts a tracklist whose intent carries the album title and a
        // favourites flag set to true.
        favourites.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("Quiet Sessions", opened.getStringExtra("album_title"));
        assertTrue(opened.getBooleanExtra("favourites", false));

        // Removing the first favourite through its popup leaves one row, and the remaining one
        // moves up to position 0.
        overflow(favourites, 0, R.id.remove_from_favourites);
        assertEquals(1, favourites.getAdapter().getItemCount());
        assertEquals("Quiet Sessions", title(favourites, 0));

        // The first activity is fully destroyed, so the new one must read favourites back from
        // storage; the direct FavouritesDbDataSource query confirms the database itself holds one
        // row.
        run.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the home list first, as in the first activity, before switching to the
        // library.
        shown((RecyclerView) again.findViewById(R.id.list), 75);
        assertEquals("Quiet Sessions", title(favourites(again, 1), 0));
        List<MusicPlayerFeed> stored = new FavouritesDbDataSource(RuntimeEnvironment.getApplication()).getFavouritesItems();
        assertEquals(1, stored.size());
        assertEquals("Quiet Sessions", stored.get(0).getTitle());
    }

    /** A site title without " - " is kept under that title; the tracklist's remove item drops it. */
    @Test
    public void titleWithoutArtistIsKeptAndTracklistRemovesIt() throws Exception {
        // Appends one hiphop record to the data file the site serves; Host.start recopies the
        // default data before each test, so the record lasts for this test only.
        Files.write(Host.data.toPath(), "hiphop\t39999\t\tNo Dash Tape\tDJ Nando\t12/31/2030\t-\tDex Savo - Call Slow|Dex Savo - Run Out\n"
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView hipHop = shown((RecyclerView) main.findViewById(R.id.list), 75);
        // The new record's row position is not fixed, so the loop scans adapter items by title; it
        // assumes the title is present and would run past the end otherwise.
        int position = 0;
        while (!adapter(hipHop).getItem(position).getTitle().equals("No Dash Tape")) {
            position++;
        }
        // Scrolls, then lays out again through shown, so the row's view holder exists before its
        // overflow button is tapped.
        hipHop.scrollToPosition(position);
        overflow(shown(hipHop, 75), position, R.id.add_to_favourites);

        RecyclerView favourites = favourites(main, 1);
        assertEquals("No Dash Tape", title(favourites, 0));
        favourites.findViewHolderForAdapterPosition(0).itemView.performClick();
        Menu toolbar = tracklistMenu(shadowOf(main).getNextStartedActivity());
        // Opened from favourites, the tracklist toolbar hides the add item.
        assertFalse(toolbar.findItem(R.id.add_to_favourites_menu_item).isVisible());
        toolbar.performIdentifierAction(R.id.remove_from_favourites_menu_item, 0);
        // Removing from the toolbar empties the app-wide favourites list.
        assertTrue(App.getFavouritesItems().get().isEmpty());
    }

    private static MixtapeListRecyclerViewAdapter adapter(RecyclerView list) {
        return (MixtapeListRecyclerViewAdapter) list.getAdapter();
    }

    /**
     * The position must have a bound view holder, which shown or an earlier layout provides.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static String title(RecyclerView list, int position) {
        // Trimming drops surrounding whitespace, so comparisons use the bare title.
        return text(list, position, R.id.mixtape_title).trim();
    }

    private static RecyclerView shown(RecyclerView list, int count) throws Exception {
        // Waits for an exact count rather than a minimum, so a list that has already paged further
        // would wait until the 30-second timeout.
        Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        // An explicit measure and layout at 1080 by 1920 binds the visible rows, so
        // findViewHolderForAdapterPosition can return them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The library bar, reached through the drawer's My Library row, then its Favourites item. */
    private static RecyclerView favourites(MainActivity main, int count) throws Exception {
        // The drawer row switches to the library screen and the bottom bar then selects
        // Favourites; idling lets the fragment transaction commit before the lookup by tag.
        main.findViewById(R.id.navigation_drawer_my_library_layout).performClick();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_library)).setSelectedItemId(R.id.favorites);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.favourites));
        assertEquals("Favourites", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        return shown((RecyclerView) fragment.getView().findViewById(R.id.list), count);
    }

    /** Opens the started tracklist and returns its toolbar menu. */
    private static Menu tracklistMenu(Intent intent) {
        // The started intent is only recorded, so the tracklist is built from it here; idling lets
        // its toolbar menu fill in.
        TracklistActivity tracklist = Robolectric.buildActivity(TracklistActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) tracklist.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps the mixtape's overflow button, then the row of the shown popup menu. */
    private static void overflow(RecyclerView list, int position, int itemId) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.mixtape_overflow).performClick();
        // The content of the popup just opened by the click is a ListView whose items are
        // MenuItems.
        ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < rows.getCount(); i++) {
            // Matches by item id, not by position, so the menu order does not matter; if no id
            // matches, nothing is clicked.
            if (((MenuItem) rows.getItemAtPosition(i)).getItemId() == itemId) {
                rows.performItemClick(null, i, 0);
            }
        }
        // Idling lets work posted by the menu handler finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
