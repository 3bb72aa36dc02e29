/*
 * Checks the home screen, built fresh for each test after Host.start. It covers the default Hip
 * Hop list and its scheduled alarms, pull-to-refresh, paging by scrolling to the end, the EDM tab,
 * and the drawer's share and rate rows. The helpers look up the list through the fragment in the
 * content frame on every call, because refreshing and switching tabs can replace views and
 * adapters. They also idle the main looper until a count is reached. Refresh is triggered by
 * calling SwipeRefreshLayout's private listener through reflection instead of a swipe gesture.
 */
package com.mk.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mk.music.activities.MainActivity;
import com.mk.music.adapters.MixtapeListRecyclerViewAdapter;

import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Host.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private RecyclerView view() {
        // Resolved on every call instead of cached, since a refresh or a tab change can replace
        // the fragment or its adapter.
        return (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.list);
    }

    private MixtapeListRecyclerViewAdapter list(int minimum) throws Exception {
        // Uses a minimum rather than an exact count, so the same helper still works after more
        // pages have loaded.
        Host.waitUntil(() -> view().getAdapter() != null && view().getAdapter().getItemCount() >= minimum);
        return (MixtapeListRecyclerViewAdapter) view().getAdapter();
    }

    private void scrollToEnd(int expected) throws Exception {
        // Scrolling to the last row triggers the next page load; the wait also requires isPaging
        // to be false, so the next scroll never overlaps a load still in progress.
        view().scrollToPosition(view().getAdapter().getItemCount() - 1);
        Host.waitUntil(() -> list(0).getItemCount() == expected && !list(0).isPaging());
    }

    private void pullToRefresh() throws Exception {
        // Reads the private mListener field, so a support library that renames it would make
        // getDeclaredField throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swiperefresh))).onRefresh();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void startShowsHipHopMixtapesAndSchedulesChecks() throws Exception {
        MixtapeListRecyclerViewAdapter adapter = list(75);

        assertEquals("Hip Hop", title());
        assertEquals(R.id.hiphop, ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation_mixtapes)).getSelectedItemId());
        assertEquals(75, adapter.getItemCount());
        assertEquals("Midnight Summer 4", adapter.getItem(0).getTitle());
        assertEquals("Sosa Blaze", adapter.getItem(0).getArtist());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Two alarms are expected: the Hip Hop and EDM new-mixtape checks.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void hipHopRefreshesAndLoadsNextPages() throws Exception {
        list(75);
        // FileWriter is opened in append mode, adding a newer record that the site lists first
        // after refresh.
        try (FileWriter writer = new FileWriter(Host.data, true)) {
            writer.write("hiphop\t39999\tNova Reign\tFresh Drop\tDJ Spinz\t12/01/2017\tNew Today\tNova Reign - First\n");
        }
        pullToRefresh();
        Host.waitUntil(() -> "Fresh Drop".equals(list(75).getItem(0).getTitle()));

        // The default data yields 75, 150 and then 172 Hip Hop rows; the appended record makes the
        // last page end at 173 and pushes the old top title to position 1.
        scrollToEnd(150);
        assertEquals("Midnight Summer 4", list(150).getItem(1).getTitle());
        scrollToEnd(173);
    }

    @Test
    public void hipHopRefreshAfterPagingLoadsThePagesAgainFromTheSecond() throws Exception {
        list(75);
        scrollToEnd(150);
        scrollToEnd(172);
        // Position 75 is the first row of the second page; its title is kept to check that refresh
        // reloads the same second page.
        String secondPage = list(172).getItem(75).getTitle();
        MixtapeListRecyclerViewAdapter paged = list(172);
        // Scrolls back to the top and waits until row 0 is bound, so the refresh starts from the
        // top as a user's pull would.
        view().scrollToPosition(0);
        Host.waitUntil(() -> view().findViewHolderForAdapterPosition(0) != null);

        pullToRefresh();
        // Compares adapter identity, because both the old 172-row adapter and the refreshed one
        // satisfy the minimum of 75.
        Host.waitUntil(() -> list(75) != paged);
        assertEquals(75, list(75).getItemCount());
        scrollToEnd(150);
        // After refresh, paging restarts at the second page instead of continuing past the pages
        // loaded before.
        assertEquals(secondPage, list(150).getItem(75).getTitle());
        scrollToEnd(172);
    }

    @Test
    public void edmShowsClubListAndLoadsMore() throws Exception {
        list(75);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation_mixtapes)).setSelectedItemId(R.id.edm);
        // Waiting on the first EDM title confirms that the new list replaced the Hip Hop one.
        Host.waitUntil(() -> "Overdrive Vol. 7".equals(list(75).getItem(0).getTitle()));

        assertEquals("EDM", title());
        // EDM holds 84 rows, so one scroll loads a second page of 9 after the first 75.
        scrollToEnd(84);
    }

    @Test
    public void drawerSharesAndRatesTheApp() throws Exception {
        activity.findViewById(R.id.navigation_drawer_share_app_layout).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The chooser wraps the ACTION_SEND intent, whose text ends with the store's web address
        // for the app.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://play.google.com/store/apps/details?id=com.mk.music"));

        activity.findViewById(R.id.navigation_drawer_rate_app_layout).performClick();
        // With activity checking off, the market URI intent is recorded as started even though
        // nothing handles it.
        assertEquals("market://details?id=com.mk.music", shadowOf(activity).getNextStartedActivity().getDataString());

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, web);
        // With checkActivities on, an intent without a matching activity cannot start; only the
        // browser filter registered above, for http, matches, so the app ends up opening the web
        // address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.navigation_drawer_rate_app_layout).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.mk.music", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
