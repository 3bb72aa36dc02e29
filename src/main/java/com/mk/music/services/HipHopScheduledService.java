/*
 * Polls the hip-hop mixtape feed and posts a notification when newer mixtapes appear. Each intent
 * fetches the live list through LMMixtapesLoader and checks it against the JSON list that Gson
 * stored in App's shared preferences. The first run saves a baseline only. Later runs act only
 * when the newest title differs, ignoring case; they then save the full fetched list and name the
 * first entry missing from the stored list.
 */
package com.mk.music.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mk.music.App;
import com.mk.music.R;
import com.mk.music.activities.MainActivity;
import com.mk.music.loaders.LMMixtapesLoader;
import com.mk.music.model.MusicPlayerFeed;

import java.util.ArrayList;
import java.util.List;

public class HipHopScheduledService extends IntentService {

    private LMMixtapesLoader mMixtapesLoader;

    private ArrayList<MusicPlayerFeed> list;
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;

    private PendingIntent mainActivityPendingIntent;

    public HipHopScheduledService() {
        super("ScheduledService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The worker thread waits on get() until doInBackground finishes; onPostExecute runs
            // afterwards on the main thread, and exceptions are dropped by the catch below.
            new AsyncTask<Void, ArrayList<MusicPlayerFeed>, ArrayList<MusicPlayerFeed>>() {
                @Override
                protected ArrayList<MusicPlayerFeed> doInBackground(Void... params) {
                    mMixtapesLoader = new LMMixtapesLoader(getApplicationContext(), LMMixtapesLoader.URL_HIP_HOP);
                    // The new ArrayList is a mutable copy that removeAll can shrink later.
                    list = new ArrayList<>(mMixtapesLoader.liveMixtapesMobile(mMixtapesLoader.getData(LMMixtapesLoader.URL_HIP_HOP)));
                    return list;
                }

                @Override
                protected void onPostExecute(ArrayList<MusicPlayerFeed> list) {
                    if (list != null && list.size() > 0) {
                        // Get the shared prefs value
                        // if first time
                        // PUT the playlist inside share Prefs
                        // IF second time and onwards
                        // check if the first element is the same
                        // Check the difference
                        // Update the pref list
                        // Create a notification with the name of the new mixtape
                        // No difference no update
                        if (!TextUtils.isEmpty(App.getSharedPrefsKeyNewHipHopMixtapes())) {
                            // Gson builds an ArrayList here because stringToList passes an
                            // ArrayList TypeToken, which makes the cast valid.
                            ArrayList<MusicPlayerFeed> prevList = (ArrayList<MusicPlayerFeed>) stringToList(App.getSharedPrefsKeyNewHipHopMixtapes());
                            if (prevList != null && prevList.size() > 0) {
                                String prevMixtapeTitle = prevList.get(0).getTitle();
                                // An unchanged newest title means nothing is compared or saved,
                                // even if entries further down changed.
                                if (!prevMixtapeTitle.equalsIgnoreCase(list.get(0).getTitle())) {
                                    // New mixtape found
                                    // Get the difference
                                    ArrayList<MusicPlayerFeed> fullList = new ArrayList<MusicPlayerFeed>(list);
                                    // Strips every entry equal to a stored one; stored [Y, Z] and
                                    // fetched [X, Y, Z] leave [X], whose title and artist go into
                                    // the alert.
                                    list.removeAll(prevList);
                                    if (list != null && list.size() > 0) {
                                        if (prevList.size() > 0) {
                                            // Nothing is saved if no new entry remains, so the old
                                            // baseline stays for the next comparison.
                                            App.setSharedPrefsKeyNewHipHopMixtapes(listToString(fullList));
                                            showNotification(list.get(0).getTitle(), list.get(0).getArtist(), list.size());
                                        }
                                    }
                                }
                            }
                        } else {
                            // No stored list yet: the fetched list is saved without an alert.
                            App.setSharedPrefsKeyNewHipHopMixtapes(listToString(list));
                        }
                    }
                }
            }.execute().get();
        } catch (Exception ex) {
        }
    }

    private String listToString(List<MusicPlayerFeed> values) {
        Gson gson = new Gson();
        return gson.toJson(values);
    }

    private List<MusicPlayerFeed> stringToList(String values) {
        Gson gson = new Gson();
        return gson.fromJson(values, new TypeToken<ArrayList<MusicPlayerFeed>>() {
        }.getType());
    }

    /**
     * MainActivity is opened with refresh_mixtape true; the time-based request code keeps each
     * PendingIntent distinct.
     */
    private void showNotification(String mixtapeName, String mixtapeArtist, int mixtapeSize) {
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.putExtra("refresh_mixtape", true);

        mainActivityPendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
                mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mNotificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(getString(R.string.new_mixtape))
                .setContentInfo("HIP-HOP")
                .setContentText(!TextUtils.isEmpty(mixtapeArtist) ? mixtapeName + " - " + mixtapeArtist : mixtapeName)
                .setAutoCancel(true)
                .setLights(getResources().getColor(R.color.brand_color_solid), 500, 1000)
                .setContentIntent(mainActivityPendingIntent)
                .setPriority(Notification.PRIORITY_MAX);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 differs from the EDM service's id 1, so both alerts can show at once, while each
        // new hip-hop alert replaces the previous one.
        mNotificationManager.notify(0, mNotificationBuilder.build());
        mNotificationBuilder.build();
    }

    private int getNotificationIcon() {
        // Lollipop and later get notification_icon as the small icon, and older versions get
        // watermark.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.notification_icon : R.drawable.watermark;
    }
}
