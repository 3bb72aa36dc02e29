/*
 * Sets up process-wide services when the app starts and exposes them mostly through static fields
 * and accessors: crash reporting, the Cast manager, a Picasso instance, two preference files, a
 * LocalBroadcastManager and the favourites data source. A background HandlerThread checks heap use
 * every minute and keeps a low-memory flag, a broadcast receiver keeps a low-battery flag, and a
 * low-RAM-device flag is computed once at startup. Most static accessors only work after onCreate
 * has run setup; the equalizer accessors catch exceptions and fall back to defaults instead. It
 * also schedules repeating alarms for two background services and provides toast, cache-clearing
 * and package-query helpers.
 */
package com.mk.music;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;

import com.crashlytics.android.Crashlytics;
import com.github.johnpersano.supertoasts.SuperToast;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.mk.music.db.FavouritesDbDataSource;
import com.mk.music.model.MusicPlayerFeed;
import com.mk.music.services.EDMScheduledService;
import com.mk.music.services.HipHopScheduledService;
import com.mk.music.utils.AsyncMediaScannerTask;
import com.mk.music.utils.AsyncTask;
import com.mk.music.utils.BuildUtils;
import com.mk.music.utils.CrashReporting;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class App extends Application {

    /**
     * Delay between memory checks: 1 × 60 × 1000 = 60,000 ms, used by checkMemoryRunnable to
     * reschedule itself.
     */
    private static final long CHECK_MEMORY_INTERVAL = 1 * 60 * 1000;
    /**
     * 3,600,000 ms, so the int multiples below stay well inside int range.
     */
    private static final int HOUR_IN_MILLISECONDS = 1 * 60 * 60 * 1000;
    // How often the scheduled services run.
    private static final int HIPHOP_PERIOD = 8 * HOUR_IN_MILLISECONDS;
    /**
     * 12 × 3,600,000 = 43,200,000 ms; it is widened to long when passed to setRepeating.
     */
    private static final int EDM_PERIOD = 12 * HOUR_IN_MILLISECONDS;

    /**
     * Percentage of the maximum heap still free at or below which checkMemoryRunnable marks memory
     * as low.
     */
    private static final float LOW_MEMORY_THRESHOLD_PERCENT = 15.0f;

    /**
     * Static so the static nested checkMemoryRunnable can reach the handler and reschedule itself.
     */
    private static MemoryHandler mMemoryHandler;
    private HandlerThread mHandlerThread;

    /**
     * Written by the memory-check thread and by onLowMemory, read through isMemoryLow.
     */
    private static boolean mIsMemoryLow;
    private static boolean mIsLowRamDevice;
    private PackageManager mPackageManager;

    /**
     * Volume step handed to the Cast manager in initCastManager.
     */
    public static final double VOLUME_INCREMENT = 0.05;
    private VideoCastManager mCastManager;
    private Context mContext;

    /**
     * Set in setup to the framework-created application object; getInstance hands it out.
     */
    private static App mInstance;

    private SuperToast superToast;

    /**
     * Default preference file and one shared editor; each setter below calls apply, so writes are
     * asynchronous.
     */
    private static SharedPreferences mDefaultSharedPreferences;
    private static SharedPreferences.Editor mDefaultSharedPreferencesEditor;

    /**
     * Updated from battery broadcasts through mGlobalBroadcastActionReceivedTask.
     */
    private static boolean mBatteryLevelLow = false;

    private static boolean mIsTablet = false;

    /**
     * Preference key names loaded from string resources in setup; they stay null until then.
     */
    static String mSharedPrefsKeyNetworkTimeout;
    static String mSharedPrefsKeyNetworkRetry;

    /**
     * Unlike the network keys, these two keys are literal strings, not resources.
     */
    private static String mSharedPrefsKeyNewHipHopMixtapes = "mSharedPrefsKeyNewHipHopMixtapes";
    private static String mSharedPrefsKeyNewEDMMixtapes = "mSharedPrefsKeyNewEDMMixtapes";

    private static int mVibrantPaletteColor;

    /**
     * Replaced with a new editor on every equalizer setter call.
     */
    private static SharedPreferences.Editor mEqSharedPreferencesEditor;
    private static SharedPreferences mEqSharedPreferences;

    /**
     * Lowercase so they can be matched against effect names, which checkAudioFxFeature lowercases
     * before its substring test.
     */
    public static final String BASSBOOST = "bass boost";
    public static final String VIRTUALIZER = "virtualizer";

    private BroadcastReceiver mGlobalBroadcastReceiver;
    static LocalBroadcastManager mLocalBroadcastManager;
    private static Picasso mPicasso;
    private static FavouritesDbDataSource mFavouritesDatasource;

    /**
     * Cast receiver application id read from resources in initCastManager.
     */
    private static String APPLICATION_ID;

    /**
     * Returns the object stored by setup once onCreate has run; if called before that, it creates
     * a plain App that the framework never attached to a context and on which setup never ran.
     */
    public static synchronized App getInstance() {

        if (mInstance == null) {
            mInstance = new App();
        }

        return mInstance;
    }

    @Override
    @SuppressLint("NewApi")
    public final void onCreate() {
        super.onCreate();

        // Make sure AsyncTask is loaded on the main thread
        try {
            // Loading the class here runs its static initialisation on the main thread, so the
            // handler AsyncTask creates is bound to the main looper rather than to whichever
            // thread first uses it.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }

        setup();
    }

    /**
     * Order matters: the application context is stored before Picasso and the data source use it,
     * the default preferences exist before their editor is taken, and mPackageManager must be set
     * before isAppInstalled or isIntentAvailable are called.
     */
    @SuppressLint("NewApi")
    private void setup() {
        // Set up Crashlytics
        Fabric.with(this, new Crashlytics());

        // Replaces any bare instance that getInstance may have created earlier.
        mInstance = this;

        mContext = getApplicationContext();

        //   Retrieve the application id from tha app's strings file
        initCastManager();

        // The null checks make each of these set only once per process;
        // Picasso.setSingletonInstance throws if a singleton is already set, so it must not run
        // twice.
        if (mPicasso == null) {
            // Every failed image load is passed to CrashReporting instead of failing silently.
            mPicasso = new Picasso.Builder(mContext).listener(new Picasso.Listener() {
                @Override
                public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                    CrashReporting.crashReport(e);
                }
            }).build();
            Picasso.setSingletonInstance(mPicasso);
        }

        if (mDefaultSharedPreferences == null) {
            mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        if (mDefaultSharedPreferencesEditor == null) {
            mDefaultSharedPreferencesEditor = mDefaultSharedPreferences.edit();
        }

        if (mSharedPrefsKeyNetworkTimeout == null) {
            mSharedPrefsKeyNetworkTimeout = getApplicationContext().getString(R.string.shared_prefs_key_network_timeout);
        }

        if (mSharedPrefsKeyNetworkRetry == null) {
            mSharedPrefsKeyNetworkRetry = getApplicationContext().getString(R.string.shared_prefs_key_network_retry);
        }

        // Stored statically so getLocalBroadcastManager can serve it without a context.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);

        registerGlobalBroadcastReceiver();

        mPackageManager = mContext.getPackageManager();

        // Computed once here; isLowRamDevice() only returns this cached value.
        setIsLowRamDevice(isLowRamDevice(mContext));

        try {
            // Background priority keeps the periodic heap check from competing with the UI thread.
            mHandlerThread = new HandlerThread("MemoryHandler",
                    Process.THREAD_PRIORITY_BACKGROUND);
            mHandlerThread.start();

            mMemoryHandler = new MemoryHandler(mHandlerThread.getLooper());

            // The post starts the self-rescheduling loop; the first check runs as soon as the
            // handler thread picks it up, then every CHECK_MEMORY_INTERVAL.
            mMemoryHandler.removeCallbacks(new checkMemoryRunnable());
            mMemoryHandler.post(new checkMemoryRunnable());

        } catch (Exception e) {
            CrashReporting.crashReport(e);
        }

        checkScreenSize();

        mFavouritesDatasource = new FavouritesDbDataSource(App.this.mContext);

        // Equalizer settings live in their own private file; until this line runs, the equalizer
        // accessors hit a null reference and return their defaults through their catch blocks.
        mEqSharedPreferences = getSharedPreferences("eq_prefs", MODE_PRIVATE);
    }

    private void checkScreenSize() {
        try {
            // Any failure reading the resource is reported and leaves mIsTablet at false.
            mIsTablet = getResources().getBoolean(R.bool.is_tablet);
        } catch (Exception e) {
            CrashReporting.crashReport(e);
        }
    }

    public static boolean isTablet() {
        return mIsTablet;
    }

    /**
     * Each service gets a repeating RTC_WAKEUP alarm only when checkAlarm finds no matching
     * PendingIntent. The first run is one period after now: scheduled at time T, the hip-hop
     * service fires at T + 28,800,000 ms and then every 8 hours.
     */
    public static void scheduleAlarms(Context context) {

        // setup the alarm for HipHop
        if (!App.checkAlarm(context, HipHopScheduledService.class)) {
            AlarmManager hipHopScheduler = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            // Create a PendingIntent to be triggered when the alarm goes off.
            final PendingIntent pIntent = PendingIntent.getService(context, 0,
                    new Intent(context, HipHopScheduledService.class), 0);
            // Setup periodic alarm every 8 hours.
            long firstMillis = System.currentTimeMillis();
            // From API 19, repeating alarms are inexact, so the system may batch and shift these
            // deliveries.
            hipHopScheduler.setRepeating(AlarmManager.RTC_WAKEUP,
                    firstMillis + HIPHOP_PERIOD,
                    HIPHOP_PERIOD, pIntent);
        }

        // setup the alarm for EDM
        if (!App.checkAlarm(context, EDMScheduledService.class)) {
            AlarmManager edmScheduler = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Same request code 0 as the hip-hop intent, but a different target component, so the
            // two PendingIntents are distinct.
            final PendingIntent pIntent = PendingIntent.getService(context, 0,
                    new Intent(context, EDMScheduledService.class), 0);
            long firstMillis = System.currentTimeMillis();
            edmScheduler.setRepeating(AlarmManager.RTC_WAKEUP,
                    firstMillis + EDM_PERIOD,
                    EDM_PERIOD, pIntent);
        }
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating one when no matching PendingIntent exists.
     * The match uses request code 0 and an intent for the same component, so this must mirror the
     * intents built in scheduleAlarms.
     */
    private static boolean checkAlarm(Context context, Class serviceClass) {
        boolean alarmUp = (PendingIntent.getService(context, 0,
                new Intent(context, serviceClass),
                PendingIntent.FLAG_NO_CREATE) != null);

        return alarmUp;
    }

    public static int getSharedPrefsKeyNetworkTimeout() {
        // Returns 10 when no value has been stored; throws if setup has not run, since the
        // preferences are still null.
        return mDefaultSharedPreferences.getInt(mSharedPrefsKeyNetworkTimeout, 10);
    }

    public static void setSharedPrefsKeyNetworkTimeout(int timeout) {
        mDefaultSharedPreferencesEditor.putInt(mSharedPrefsKeyNetworkTimeout, timeout).apply();
    }

    public static int getSharedPrefsKeyNetworkRetry() {
        // Returns 15 when no value has been stored.
        return mDefaultSharedPreferences.getInt(mSharedPrefsKeyNetworkRetry, 15);
    }

    public static void setSharedPrefsKeyNetworkRetry(int retry) {
        mDefaultSharedPreferencesEditor.putInt(mSharedPrefsKeyNetworkRetry, retry).apply();
    }

    public static String getSharedPrefsKeyNewHipHopMixtapes() {
        // Returns an empty string when nothing has been stored under this key.
        return mDefaultSharedPreferences.getString(mSharedPrefsKeyNewHipHopMixtapes, "");
    }

    public static void setSharedPrefsKeyNewHipHopMixtapes(String newMixtapesHipHopTitle) {
        mDefaultSharedPreferencesEditor.putString(mSharedPrefsKeyNewHipHopMixtapes, newMixtapesHipHopTitle).apply();
    }

    public static String getSharedPrefsKeyNewEDMMixtapes() {
        return mDefaultSharedPreferences.getString(mSharedPrefsKeyNewEDMMixtapes, "");
    }

    public static void setSharedPrefsKeyNewEDMMixtapes(String newMixtapesEDMTitle) {
        mDefaultSharedPreferencesEditor.putString(mSharedPrefsKeyNewEDMMixtapes, newMixtapesEDMTitle).apply();
    }

    /**
     * Scans every effect descriptor the platform reports, lowercasing each name with the default
     * locale and testing for the given substring. For example, an effect named "Virtualizer"
     * becomes "virtualizer" and matches VIRTUALIZER. Returns false when no effects exist or none
     * match.
     */
    public static boolean checkAudioFxFeature(String audioFxType) {

        AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();

        boolean hasFeature = false;

        for (AudioEffect.Descriptor effect : effects) {
            if (effect.name.toString().toLowerCase(Locale.getDefault()).contains(audioFxType)) {
                hasFeature = true;
                break;
            } else {
                hasFeature = false;
            }
        }
        return hasFeature;
    }

    public static Boolean isEqEnabled() {
        Boolean isEnabled;

        try {
            // A null preferences reference before setup, or a stored value of another type, is
            // caught and yields false.
            isEnabled = mEqSharedPreferences.getBoolean("eq_enabled", false);
        } catch (Exception e) {
            isEnabled = false;
        }

        return isEnabled;
    }

    public static void setIsEqEnabledPreferences(Boolean enable) {

        try {
            // A new editor is taken for each write; any exception, including preferences not yet
            // opened, is swallowed, so the call becomes a no-op.
            mEqSharedPreferencesEditor = mEqSharedPreferences.edit();
            mEqSharedPreferencesEditor.putBoolean("eq_enabled", enable).apply();
        } catch (Exception e) {
        }
    }

    public static Boolean isBassBoostEnabled() {
        Boolean isEnabled;

        try {
            isEnabled = mEqSharedPreferences.getBoolean("bass_boost_enabled", false);
        } catch (Exception e) {
            isEnabled = false;
        }

        return isEnabled;
    }

    public static void setIsBassBoostEnabledPreferences(Boolean enable) {

        try {
            mEqSharedPreferencesEditor = mEqSharedPreferences.edit();
            mEqSharedPreferencesEditor.putBoolean("bass_boost_enabled", enable).apply();
        } catch (Exception e) {
        }
    }

    public static Boolean isVirtualizerEnabled() {
        Boolean isEnabled;

        try {
            isEnabled = mEqSharedPreferences.getBoolean("virtualizer_enabled", false);
        } catch (Exception e) {
            isEnabled = false;
        }

        return isEnabled;
    }

    public static void setIsVirtualizerEnabledPreferences(Boolean enable) {

        try {
            mEqSharedPreferencesEditor = mEqSharedPreferences.edit();
            mEqSharedPreferencesEditor.putBoolean("virtualizer_enabled", enable).apply();
        } catch (Exception e) {
        }
    }

    public static int getBassBoostLevel() {
        int strength;

        try {
            // Returns 0 when unset or unreadable.
            strength = mEqSharedPreferences.getInt("bass_boost_level", 0);
        } catch (Exception e) {
            strength = 0;
        }

        return strength;
    }

    public static void setBassBoostLevel(int strength) {

        try {
            mEqSharedPreferencesEditor = mEqSharedPreferences.edit();
            mEqSharedPreferencesEditor.putInt("bass_boost_level", strength).apply();
        } catch (Exception e) {
        }
    }

    public static int getVirtualizerLevel() {
        int strength;

        try {
            strength = mEqSharedPreferences.getInt("virtualizer_level", 0);
        } catch (Exception e) {
            strength = 0;
        }

        return strength;
    }

    public static void setVirtualizerLevel(int strength) {

        try {
            mEqSharedPreferencesEditor = mEqSharedPreferences.edit();
            mEqSharedPreferencesEditor.putInt("virtualizer_level", strength).apply();
        } catch (Exception e) {
        }
    }

    public static int getEqLevel(String frequency) {
        int level;

        try {
            // The band is part of the key: a frequency string "60" reads "eq_level60". Each
            // distinct string is stored as a separate entry.
            level = mEqSharedPreferences.getInt("eq_level" + frequency, 0);
        } catch (Exception e) {
            level = 0;
        }

        return level;
    }

    public static void setEqLevel(String frequency, int level) {

        try {
            mEqSharedPreferencesEditor = mEqSharedPreferences.edit();
            mEqSharedPreferencesEditor.putInt("eq_level" + frequency, level).apply();
        } catch (Exception e) {
        }
    }

    public static int getEqPreset() {
        int level;

        try {
            // -1 stands for no stored preset, both when unset and on error.
            level = mEqSharedPreferences.getInt("eq_preset", -1);
        } catch (Exception e) {
            level = -1;
        }

        return level;
    }

    public static void setEqPreset(int level) {

        try {
            mEqSharedPreferencesEditor = mEqSharedPreferences.edit();
            mEqSharedPreferencesEditor.putInt("eq_preset", level).apply();
        } catch (Exception e) {
        }
    }

    public static Boolean isCustomEqPreset() {
        Boolean isEnabled;

        try {
            // Defaults to true, so a custom preset is assumed until setCustomEqPreset(false) is
            // stored.
            isEnabled = mEqSharedPreferences.getBoolean("custom_eq_preset", true);
        } catch (Exception e) {
            isEnabled = true;
        }

        return isEnabled;
    }

    public static void setCustomEqPreset(boolean enabled) {

        try {
            mEqSharedPreferencesEditor = mEqSharedPreferences.edit();
            mEqSharedPreferencesEditor.putBoolean("custom_eq_preset", enabled).apply();
        } catch (Exception e) {
        }
    }

    public static int getCustomEqLevel(String frequency) {
        int level;

        try {
            // Uses the "custom_eq_level" prefix, kept apart from the "eq_level" keys, so saving
            // one set of band levels does not overwrite the other.
            level = mEqSharedPreferences.getInt("custom_eq_level" + frequency, 0);
        } catch (Exception e) {
            level = 0;
        }

        return level;
    }

    public static void setCustomEqLevel(String frequency, int level) {

        try {
            mEqSharedPreferencesEditor = mEqSharedPreferences.edit();
            mEqSharedPreferencesEditor.putInt("custom_eq_level" + frequency, level).apply();
        } catch (Exception e) {
        }
    }

    public static WeakReference<List<MusicPlayerFeed>> getFavouritesItems() {
        // The caller only receives a weak reference, so it should call get() at once and keep the
        // list; once no strong reference remains, the list may be collected and get() returns
        // null.
        return new WeakReference<>(mFavouritesDatasource.getFavouritesItems());
    }

    public static void addToFavouritesDB(String title, String image, String link, String artist) {
        mFavouritesDatasource.addToFavouritesDB(title, image, link, artist);
    }

    public static void deleteFromFavouritesDB(String title) {
        // Entries are removed by title.
        mFavouritesDatasource.deleteFromFavouritesDB(title);
    }

    @Override
    public void onLowMemory() {
        // Only the flag is set; the next periodic check clears it again if the free-heap share is
        // above the threshold.
        setIsMemoryLow(true);
    }

    public void refreshMediaLibrary(String[] path, int mediaType, boolean isNew) {

        // A null or empty array does nothing. Scans go to the serial executor, so successive
        // refreshes run one after another, not in parallel.
        if (path == null) return;

        if (path.length > 0) {
            new AsyncMediaScannerTask(mContext, path, mediaType, isNew).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Same as the String[] overload, for File paths.
     */
    public void refreshMediaLibrary(File[] path, int mediaType, boolean isNew) {
        if (path == null) return;

        if (path.length > 0) {
            new AsyncMediaScannerTask(mContext, path, mediaType, isNew).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    public static LocalBroadcastManager getLocalBroadcastManager() {
        return mLocalBroadcastManager;
    }

    public static Picasso getPicasso() {
        return mPicasso;
    }

    // Check if an app with a given package is installed
    public boolean isAppInstalled(String packageName) {
        // Based on the launch intent, so an installed package with no launcher activity is
        // reported as not installed.
        Intent appIntent = mPackageManager.getLaunchIntentForPackage(packageName);
        return appIntent != null;
    }

    // Check if an Intent is available
    public boolean isIntentAvailable(Intent intent) {
        // MATCH_DEFAULT_ONLY limits the count to activities that accept CATEGORY_DEFAULT, the ones
        // startActivity can resolve to.
        return mPackageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Runs logcat -d, which dumps the current buffer and exits, writing it to a file on external
     * storage, and waits for it to finish. Any exception returns null. The file is returned even
     * when logcat's exit code is non-zero.
     */
    public static File getLogcat() {
        final File logcatFile = new File(Environment.getExternalStorageDirectory(), "logcat.txt");

        try {
            Runtime.getRuntime().exec("logcat -d -f " + logcatFile.getAbsolutePath()).waitFor();
        } catch (Exception e) {
            CrashReporting.crashReport(e);
            return null;
        }
        return logcatFile;
    }

    /**
     * Builds a new toast on every call and cancels all visible ones first. A non-empty message
     * shows small text near the bottom, raised by the action bar height; a null or empty message
     * shows a centred toast with only the icon. An icon value of -1 means no icon.
     */
    public void showSuperToastMessage(String message, int icon) {
        superToast = new SuperToast(mContext);
        superToast.setDuration(SuperToast.Duration.EXTRA_LONG);
        if (!TextUtils.isEmpty(message)) {
            SuperToast.cancelAllSuperToasts();
            superToast.setText(message);
            superToast.setGravity(Gravity.BOTTOM, 0, App.this.getResources().
                getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material));
            superToast.setTextSize(SuperToast.TextSize.SMALL);
            superToast.setBackground(R.drawable.super_toast_background);
            superToast.getTextView().setTextAppearance(mContext, R.style.SuperToastMessage);
            superToast.setAnimations(SuperToast.Animations.FADE);
            if (icon != -1) {
                superToast.setIcon(icon, SuperToast.IconPosition.LEFT);
            }
        } else {
            SuperToast.cancelAllSuperToasts();
            superToast.setGravity(Gravity.CENTER, 0, App.this.getResources().
                getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material));
            superToast.setBackground(R.drawable.super_toast_background);
            superToast.setAnimations(SuperToast.Animations.FADE);
            if (icon != -1) {
                superToast.setIcon(icon, SuperToast.IconPosition.LEFT);
            }
        }
        superToast.show();
    }

    public void showSuperToastMessage(String message) {
        // Text-only form: -1 suppresses the icon.
        showSuperToastMessage(message, -1);
    }

    public void showSuperToastMessage(int icon) {
        // Icon-only form: the null message selects the centred branch.
        showSuperToastMessage(null, icon);
    }

    /**
     * Handler bound to the thread that runs the periodic memory checks.
     */
    private static final class MemoryHandler extends Handler {
        /**
         * The memory checks are posted as Runnables, which the handler runs directly without
         * passing them through handleMessage.
         */
        public MemoryHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {

            // Message 0 is accepted and ignored; any other message code also falls through with no
            // effect.
            switch (msg.what) {
                case 0:
                    break;
            }
        }
    }

    /**
     * Checks if the Memory is low based on a Memory Check Interval (every {CHECK_MEMORY_INTERVAL}).
     */
    private static final class checkMemoryRunnable implements Runnable {
        /**
         * Compares used heap with the VM's maximum. For example, with max 256 MB and 220 MB in
         * use, 1 − 220/256 = 0.1406, which gives 14.06 %; that is ≤ 15, so memory is flagged low
         * and a GC is requested.
         */
        @Override
        public final void run() {

            long max = Runtime.getRuntime().maxMemory();
            long total = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

            float percentageLeft = 1 - ((float) total / (float) max);

            if ((percentageLeft * 100.0f) <= LOW_MEMORY_THRESHOLD_PERCENT) {
                setIsMemoryLow(true);

                // try to garbage collect to free up some memory
                System.gc();
            } else {
                setIsMemoryLow(false);
            }

            if (mMemoryHandler != null) {
                // Removing this instance first keeps at most one queued copy of it before the next
                // delayed post.
                mMemoryHandler.removeCallbacks(this);
                mMemoryHandler.postDelayed(this, CHECK_MEMORY_INTERVAL);
            }
        }
    }

    public static boolean isMemoryLow() {
        return mIsMemoryLow;
    }

    public static void setIsMemoryLow(boolean isLow) {
        mIsMemoryLow = isLow;
    }

    public static boolean isLowRamDevice() {
        return mIsLowRamDevice;
    }

    /**
     * Set once from setup with the result of isLowRamDevice(Context).
     */
    public static void setIsLowRamDevice(boolean lowRamDevice) {
        App.mIsLowRamDevice = lowRamDevice;
    }

    // Devices that report low RAM but shouldn't be treated as low RAM devices
    private static boolean isLowRamDeviceExclusions() {

        // Returning true here forces isLowRamDevice to answer false, even when memory is small.
        return BuildUtils.isNokiaX();
    }

    /**
     * Each API range has its own test, and any low result is overridden by
     * isLowRamDeviceExclusions. Every other path, including errors and a null context, returns
     * false.
     */
    @SuppressLint("NewApi")
    private static boolean isLowRamDevice(Context context) {

        // API < 16
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);

                // First line holds the total memory in kB
                String[] fields = reader.readLine().split("\\s+");
                if (fields != null && fields[1] != null) {
                    long totalMem = Integer.parseInt(fields[1]) * 1024;
                    reader.close();

                    if ((totalMem / 1024) / 1024 < 512) {
                        return !isLowRamDeviceExclusions();
                    }
                }
            } catch (Exception ex) {
                // An unreadable file or an unparsable number counts as not low RAM.
                return false;
            }
            // API >= 16 && API < 19
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            if (context == null) {
                return false;
            }

            ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

            if (actManager != null) {
                actManager.getMemoryInfo(memInfo);

                // MemoryInfo.totalMem is in bytes, so two divisions by 1024 give megabytes, tested
                // against the same 512 MB limit.
                if ((memInfo.totalMem / 1024) / 1024 < 512) {
                    return !isLowRamDeviceExclusions();
                }
            }
            // API >= 19
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            if (context == null) {
                return false;
            }

            ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // From API 19 the platform's own low-RAM flag replaces the size test.
            if (actManager.isLowRamDevice()) {
                return !isLowRamDeviceExclusions();
            }
        }

        return false;
    }

    /**
     * Removes the cache directory recursively, the directory included; errors are swallowed.
     */
    public void clearAppCache() {
        try {
            File dir = getCacheDir();
            if (dir != null && dir.exists() && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) { }
    }

    /**
     * Depth first: children are removed before their parent, and the first failed deletion stops
     * the walk and returns false, leaving the rest in place. A plain file is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    private void unregisterGlobalBroadcastReceiver() {
        if (mGlobalBroadcastReceiver != null) {
            try {
                // An exception from unregistering a receiver that is not registered is swallowed.
                getApplicationContext().unregisterReceiver(mGlobalBroadcastReceiver);
            } catch (Exception e) { }
        }
    }

    private void registerGlobalBroadcastReceiver() {
        IntentFilter iFilter = new IntentFilter();

        // Only these two actions reach the receiver, so the flag follows the system's battery low
        // and okay transitions.
        iFilter.addAction(Intent.ACTION_BATTERY_LOW);
        iFilter.addAction(Intent.ACTION_BATTERY_OKAY);

        // Priority only affects ordering for ordered broadcasts.
        iFilter.setPriority(999);

        // Created once and reused; it is registered on the application context, so it stays
        // registered for the life of the process.
        if (mGlobalBroadcastReceiver == null) {
            mGlobalBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null || context == null) return;

                    actionOnGlobalBroadcastActionReceived(intent);
                }
            };
        }
        getApplicationContext().registerReceiver(mGlobalBroadcastReceiver, iFilter);
    }

    private void actionOnGlobalBroadcastActionReceived(final Intent mIntent) {
        // The returned task is not kept; the flag update runs asynchronously.
        this.mGlobalBroadcastActionReceivedTask(mIntent);
    }

    /**
     * Runs the flag update on the serial background executor and returns the started task;
     * onPostExecute does nothing.
     */
    AsyncTask<Void, Void, Void> mGlobalBroadcastActionReceivedTask(final Intent mIntent) {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // getAction() is non-null here because the filter only admits these two actions.
                if (mIntent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                    setBatteryLow(true);
                } else if (mIntent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
                    setBatteryLow(false);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) { }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public static boolean isBatteryLow() {
        return mBatteryLevelLow;
    }

    /**
     * An instance method, but it writes the static flag read by isBatteryLow.
     */
    public void setBatteryLow(boolean isLow) {
        mBatteryLevelLow = isLow;
    }

    /**
     * Reads the Cast app id and initialises the VideoCastManager with the volume step and feature
     * flags. Any exception leaves mCastManager null, so getCastManager will try again later.
     */
    public void initCastManager() {

        try {
            APPLICATION_ID = getString(R.string.cast_app_id);
            mCastManager = VideoCastManager.initialize(this, APPLICATION_ID, null, null);
            mCastManager.setVolumeStep(VOLUME_INCREMENT);
            mCastManager.enableFeatures(24);
        } catch (Exception e) {
        }
    }

    public VideoCastManager getCastManager() {
        // Locking on this keeps concurrent callers from initialising twice; when initialisation
        // fails again, null is returned.
        synchronized (this) {
            if (mCastManager == null) {
                initCastManager();
            }
        }
        return mCastManager;
    }

}
