/*
 * Checks mixtape search, opened from the main toolbar's search item. Setup launches SearchActivity
 * from the intent the main activity recorded. Each test picks a filter button, submits a query
 * through the toolbar's SearchView, and waits for the result list to reach an exact count. The
 * cases cover the artist and keyword filters, opening a result's tracklist with its extras, a
 * blank query and a query with no match.
 */
package com.mk.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.mk.music.activities.MainActivity;
import com.mk.music.activities.SearchActivity;
import com.mk.music.activities.TracklistActivity;
import com.mk.music.adapters.MixtapeListRecyclerViewAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchMixtapesTest {

    private SearchActivity activity;
    private RecyclerView list;

    @Before
    public void openSearchFromMainScreen() throws Exception {
        Host.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.search_menu_item, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Confirms the search item started SearchActivity before that activity is built from the
        // intent.
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.list);
    }

    private SearchView searchView() {
        // The SearchView is the action view of the search menu item; MenuItemCompat reads it from
        // a support-library menu item.
        return (SearchView) MenuItemCompat.getActionView(
                ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search));
    }

    private MixtapeListRecyclerViewAdapter search(int filterButton, String query, int expected) throws Exception {
        // The filter is chosen before the query, so the submitted search uses it.
        activity.findViewById(filterButton).performClick();
        SearchView searchView = searchView();
        // Passing true submits the query as if the search key were pressed.
        searchView.setQuery(query, true);
        // An exact count, so a result list of any other size keeps waiting until the timeout.
        Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == expected);
        return (MixtapeListRecyclerViewAdapter) list.getAdapter();
    }

    @Test
    public void artistSearchShowsJColeMixtapesAndOpensTracklist() throws Exception {
        // The lowercase query matches two records whose artist is written with a capital and a
        // period.
        MixtapeListRecyclerViewAdapter adapter = search(R.id.search_filter_artist, "j cole", 2);
        assertEquals("Dreamville Sessions 2", adapter.getItem(0).getTitle());
        assertEquals("Carolina Nights", adapter.getItem(1).getTitle());
        assertEquals("J. Cole", adapter.getItem(1).getArtist());

        // A fixed measure and layout binds the rows, so the row at position 1 has a view holder to
        // click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(TracklistActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://mobile.livemixtapes.com/mixtapes/38383/j-cole-carolina-nights.html", open.getStringExtra("link"));
        assertEquals("Carolina Nights", open.getStringExtra("album_title"));
        assertEquals("J. Cole", open.getStringExtra("album_artist"));
        // The tracklist intent carries the result's audio id, link, title and artist.
        assertEquals(121, open.getIntExtra("audio_id", 0));
    }

    @Test
    public void keywordSearchShowsBothForestMixtapes() throws Exception {
        MixtapeListRecyclerViewAdapter adapter = search(R.id.search_filter_keyword, "forest", 2);
        assertEquals("Forest Fire", adapter.getItem(0).getTitle());
        assertEquals("Rich Cruz", adapter.getItem(0).getArtist());
        assertEquals("Into The Forest", adapter.getItem(1).getTitle());
    }

    @Test
    public void emptyQueryIsNotSentAndNoMatchShowsEmptyState() throws Exception {
        SearchView searchView = searchView();
        searchView.setQuery("   ", true);
        // A whitespace-only query starts no search: loader 123 stays absent from the search
        // fragment's LoaderManager.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("search").getLoaderManager().getLoader(123));

        searchView.setQuery("zebra", true);
        final TextView text = (TextView) activity.findViewById(R.id.loading_text);
        // With no match, the loading view stays visible with the empty-state text, and no adapter
        // is set.
        Host.waitUntil(() -> activity.getString(R.string.empty).contentEquals(text.getText()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
        assertNull(list.getAdapter());
    }
}
