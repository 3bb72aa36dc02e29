package com.mk.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mk.music.activities.MainActivity;
import com.mk.music.adapters.MixtapeListRecyclerViewAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void host() throws Exception {
        Host.start();
    }

    @Test
    public void startShowsHipHopMixtapesAndSchedulesChecks() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        Host.waitUntil(() -> list.getAdapter() != null);
        MixtapeListRecyclerViewAdapter adapter = (MixtapeListRecyclerViewAdapter) list.getAdapter();

        assertEquals("Hip Hop", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(75, adapter.getItemCount());
        assertEquals("Midnight Summer 4", adapter.getItem(0).getTitle());
        assertEquals("Sosa Blaze", adapter.getItem(0).getArtist());
        assertNotNull(activity.findViewById(R.id.bottom_navigation_mixtapes));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }
}
