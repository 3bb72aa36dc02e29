/*
 * Shared base for the app's screens. It combines runtime permission prompts, a toolbar and options
 * menu driven by the current navigation position, Cast volume and lifecycle hooks, a Facebook
 * interstitial, and a now-playing panel in the navigation drawer. The panel is fed by the audio
 * service: bindToAudioService connects, onAudioServiceConnected stores the interface in
 * AudioServiceUtils and registers mAudioServiceCallback, and each play, pause or stop event is run
 * on the main thread before updateMetaData refreshes title, artist and art. Subclasses supply the
 * layout and the drawer and FAB views, call setupActionBar after setting content, and may override
 * checkNowPlaying. The three position fields are navigation state that the menu reads and that is
 * saved with the instance state.
 */
package com.mk.music.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.mk.music.App;
import com.mk.music.R;
import com.mk.music.adapters.TracklistAdapter;
import com.mk.music.downloads.DownloadServiceUtils;
import com.mk.music.model.MusicPlayerFeed;
import com.mk.music.services.AudioService;
import com.mk.music.services.AudioServiceUtils;
import com.mk.music.services.IAudioService;
import com.mk.music.services.IAudioServiceCallback;
import com.mk.music.utils.CrashReporting;
import com.mk.music.utils.NetworkUtils;
import com.mk.music.utils.SafeActivityRunnable;
import com.mk.music.utils.ToolbarColorizeHelper;
import com.mk.music.utils.WeakHandler;
import com.software.shell.fab.ActionButton;
import com.squareup.picasso.MemoryPolicy;

import java.io.File;

public class BaseActivity extends AppCompatActivity implements ServiceConnection {
    protected static final int AD_RETRY_MAX_COUNT = 8;
    protected static final int AD_RETRY_INTERVAL = 3000;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult. It must
     * stay different from REQUEST_PHONE_STATE_PERMISSION so the two results can be told apart.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 0;

    /**
     * Acts only on API 23 and later, where storage permissions are granted at runtime; on older
     * versions nothing happens. If either permission is missing, both are requested together, and
     * the answer arrives in onRequestPermissionsResult under code 0.
     */
    public void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            }
        }
    }

    public static final int REQUEST_PHONE_STATE_PERMISSION = 1;

    /**
     * Same runtime check as requestStoragePermission, applied to the phone-state permission. The
     * answer comes back under REQUEST_PHONE_STATE_PERMISSION, which is 1.
     */
    public void requestPhoneStatePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE_PERMISSION);
            }
        }
    }

    /**
     * Opens the system app-details screen for this package, addressed by a package: URI, where
     * denied permissions can be switched on by hand. The positive button of every denial dialog
     * below calls this.
     */
    protected void grantPermissionsIntent() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        this.startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both request codes get the same handling with their own title and message strings. A
        // denial of the first listed permission, or an empty result array, shows a dialog offering
        // the settings screen. A grant shows nothing.
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION: {
                // Only grantResults[0] is checked. For the storage request that entry is
                // WRITE_EXTERNAL_STORAGE, so a granted write together with a denied read shows no
                // dialog.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // The positive button gets a null listener here and is wired in onShow
                    // instead, so that its click runs grantPermissionsIntent. The negative button
                    // and a cancel by touch or back both just close the dialog.
                    final AlertDialog mAlertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                            .setCancelable(true)
                            .setTitle(getString(R.string.storage_options_title))
                            .setMessage(getString(R.string.storage_options_message))
                            .setPositiveButton(android.R.string.ok, null)
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) { /* dismiss, do nothing */ }
                            }).create();
                    // The button lookup waits for onShow because AlertDialog creates its buttons
                    // only when the dialog is displayed; calling getButton earlier returns null.
                    mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface d) {
                            Button b = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens settings first and then cancels the dialog explicitly,
                                    // because this click listener replaces the default button
                                    // handling that would otherwise close it.
                                    grantPermissionsIntent();
                                    mAlertDialog.cancel();
                                }
                            });
                        }
                    });
                    mAlertDialog.show();
                } else if (grantResults == null || grantResults.length == 0) {
                    final AlertDialog mAlertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                            .setCancelable(true)
                            .setTitle(getString(R.string.storage_options_title))
                            .setMessage(getString(R.string.storage_options_message))
                            .setPositiveButton(android.R.string.ok, null)
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) { /* dismiss, do nothing */ }
                            }).create();
                    mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface d) {
                            Button b = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    grantPermissionsIntent();
                                    mAlertDialog.cancel();
                                }
                            });
                        }
                    });
                    mAlertDialog.show();
                }
                break;
            }
            case REQUEST_PHONE_STATE_PERMISSION: {
                // The phone-state branch mirrors the storage branch, using the phone-state title
                // and message instead.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    final AlertDialog mAlertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                            .setCancelable(true)
                            .setTitle(getString(R.string.phonestate_options_title))
                            .setMessage(getString(R.string.phonestate_options_message))
                            .setPositiveButton(android.R.string.ok, null)
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) { /* dismiss, do nothing */ }
                            }).create();
                    mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface d) {
                            Button b = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    grantPermissionsIntent();
                                    mAlertDialog.cancel();
                                }
                            });
                        }
                    });
                    mAlertDialog.show();
                } else if (grantResults == null || grantResults.length == 0) {
                    final AlertDialog mAlertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                            .setCancelable(true)
                            .setTitle(getString(R.string.phonestate_options_title))
                            .setMessage(getString(R.string.phonestate_options_message))
                            .setPositiveButton(android.R.string.ok, null)
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) { /* dismiss, do nothing */ }
                            }).create();
                    mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface d) {
                            Button b = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    grantPermissionsIntent();
                                    mAlertDialog.cancel();
                                }
                            });
                        }
                    });
                    mAlertDialog.show();
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Key events are offered to the Cast manager first, with a volume step of 0.05; returning true
     * stops further handling when the manager consumes the event. If mCastManager is null because
     * setupCast failed, the exception is caught and the key goes to the normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            if (mCastManager.onDispatchVolumeKeyEvent(event,
                    0.05)) {
                return true;
            }
        } catch (Exception e) {
            // ignored
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        try {
            // Re-registers the cast consumer and raises the cast UI counter. onPause undoes both,
            // so the counter stays balanced across each visible period. The guard needs setupCast
            // to have created both fields, and mCastManager is fetched again from App before use.
            if (mCastManager != null && mCastConsumer != null) {
                mCastManager = App.getInstance().getCastManager();
                mCastManager.addVideoCastConsumer(mCastConsumer);
                mCastManager.incrementUiCounter();
            }
        } catch (Exception e) {
            // ignored
        }
        super.onResume();
        // The search click listener is reattached every time the activity resumes, because onPause
        // clears it.
        if (mSearchMenuItem != null) {
            mSearchMenuItem.setOnMenuItemClickListener(searchMenuItemOnMenuItemClickListener);
        }
    }

    @Override
    public void onPause() {
        try {
            if (mCastManager != null && mCastConsumer != null) {
                mCastManager.decrementUiCounter();
                mCastManager.removeVideoCastConsumer(mCastConsumer);
            }
        } catch (Exception e) {
            // ignored
        }
        // The listener is cleared while paused and restored in onResume, so a click while paused
        // starts nothing.
        if (mSearchMenuItem != null) {
            mSearchMenuItem.setOnMenuItemClickListener(null);
        }
        super.onPause();
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();   
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        if (mCastManager != null) {
            mMediaRouteMenuItem = mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }
        mAddToFavouritesMenuItem = menu.findItem(R.id.add_to_favourites_menu_item);
        mRemoveFromFavouritesMenuItem = menu.findItem(R.id.remove_from_favourites_menu_item);
        mSearchViewMenuItem = menu.findItem(R.id.menu_search);
        if (mSearchViewMenuItem != null) {
            // The search view is taken from the action view of the menu_search item and kept in
            // mSearchView for subclasses.
            mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchViewMenuItem);
        }
        mSearchMenuItem = menu.findItem(R.id.search_menu_item);
        if (mSearchMenuItem != null) {
            mSearchMenuItem.setOnMenuItemClickListener(searchMenuItemOnMenuItemClickListener);
            // The search icon is tinted with toolbar_icon_color so it matches the toolbar icons
            // that setupActionBar recolours.
            int menuIconTintColor = getResources().getColor(R.color.toolbar_icon_color);
            tintMenuItemIcon(menuIconTintColor, mSearchMenuItem);
        }
        // Initial state, in which only the search view item is shown. Argument order is media
        // route, settings, search, add, remove. onPrepareOptionsMenu overrides this state each
        // time the menu is prepared.
        setMenuItemVisibility(false, false, true, false, false);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Visibility depends on mCurrentPosition. Position 0 shows the media route and
        // mSearchMenuItem but hides the search view. Positions 3 and 4 show only the media route.
        // Any other value, for example 1 or 2, shows the media route and the search view. The
        // favourites items are hidden in every case.
        if (mCurrentPosition == 0) {
            setMenuItemVisibility(true, true, false, false, false);
        } else if (mCurrentPosition == 3) {
            setMenuItemVisibility(true, false, false, false, false);
        } else if (mCurrentPosition == 4) {
            setMenuItemVisibility(true, false, false, false, false);
        } else {
            setMenuItemVisibility(true, false, true, false, false);
        }
        return true;
    }

    /**
     * Applies visibility to each cached item that is not null. The act_settings argument drives
     * mSearchMenuItem and act_search drives mSearchViewMenuItem; media_route and the two
     * favourites flags map to their own items.
     */
    protected void setMenuItemVisibility(boolean media_route, boolean act_settings, boolean act_search, boolean add_to_favourites, boolean rem_from_favourites) {
        if (mMediaRouteMenuItem != null) {
            mMediaRouteMenuItem.setVisible(media_route);
        }
        if (mAddToFavouritesMenuItem != null) {
            mAddToFavouritesMenuItem.setVisible(add_to_favourites);
        }
        if (mRemoveFromFavouritesMenuItem != null) {
            mRemoveFromFavouritesMenuItem.setVisible(rem_from_favourites);
        }
        if (mSearchMenuItem != null) {
            mSearchMenuItem.setVisible(act_settings);
        }
        if (mSearchViewMenuItem != null) {
            mSearchViewMenuItem.setVisible(act_search);
        }
    }

    /**
     * Opens SearchActivity. Position 1 adds a "genre" extra and position 2 adds a "mode" extra;
     * other positions add no extra.
     */
    MenuItem.OnMenuItemClickListener searchMenuItemOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            
            Intent intent = new Intent(com.mk.music.activities.BaseActivity.this, SearchActivity.class);
            // CLEAR_TOP together with SINGLE_TOP reuses an existing SearchActivity instead of
            // stacking a new copy; NEW_TASK is also set.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
            if (mCurrentPosition == 1) {
                intent.putExtra("genre", "Hip-Hop");
            } else if (mCurrentPosition == 2) {
                intent.putExtra("mode", "Electronic");
            }
            
            startActivity(intent);
            return true;
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Holds the interstitial between loadAd and the onAdLoaded callback that shows it. It is
     * replaced on every call to createAndShowFacebookInterstitialAd.
     */
    protected InterstitialAd mFacebookInterstitialAd;
    /**
     * Static, so one value is shared by every activity instance in the process rather than reset
     * for each screen.
     */
    protected static int adCounter = 1;

    /**
     * Builds a new interstitial with the placement id from resources, attaches the listener and
     * starts loading; showing happens later, in onAdLoaded. NoClassDefFoundError and
     * NoSuchFieldError are caught in addition to Exception because they are Errors, so a missing
     * or mismatched ads library is reported instead of crashing the activity.
     */
    protected void createAndShowFacebookInterstitialAd() {
        try {
            mFacebookInterstitialAd = new InterstitialAd(this, this.getString(R.string.facebook_interstitial_placement_id));
            mFacebookInterstitialAd.setAdListener(facebookInterstitialAdListener);
            mFacebookInterstitialAd.loadAd();
        } catch (Exception e) {
            CrashReporting.crashReport(e);
        } catch (NoClassDefFoundError e) {
            CrashReporting.crashReport(e);
        } catch (NoSuchFieldError e) {
            CrashReporting.crashReport(e);
        }
    }

    /**
     * Only onAdLoaded acts, showing the ad as soon as it arrives. Errors, clicks and dismissal are
     * ignored, so a failed load simply shows nothing.
     */
    InterstitialAdListener facebookInterstitialAdListener = new InterstitialAdListener() {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
            
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            
        }

        @Override
        public void onAdLoaded(Ad ad) {
            try {
                // Reads the field rather than the ad argument, so it shows the most recently
                // created interstitial.
                if (mFacebookInterstitialAd != null) {
                    mFacebookInterstitialAd.show();
                }
            } catch (Exception e) {
                // ignored
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            
        }
    };

    protected Bundle mBundle = new Bundle();
    protected com.google.android.gms.ads.InterstitialAd mAdMobInterstitial;
    protected AdRequest mInterstitialAdRequest;
    protected Intent mShareIntent = new Intent();
    protected Intent mixtapeIntent = new Intent();
    
    protected int mSelectedColor;
    protected int mDeslectedColor;
    
    protected int mNavigationDrawerItemColorPressed;
    protected int mNavigationDrawerItemColorSelected;
    protected int mNavigationDrawerItemColorUnpressed;
    protected int mNavigationDrawerItemIconColor;
    
    protected Toolbar mToolbar;
    protected DrawerLayout mDrawerLayout;
    protected RelativeLayout mDrawerParent;
    protected ImageView mNavigationDrawerIconMyLibrary;
    protected ImageView mNavigationDrawerIconMixtapes;
    protected ImageView mNavigationDrawerIconEqualizer;
    protected ImageView mNavigationDrawerIconShareApp;
    protected ImageView mNavigationDrawerIconRateApp;
    protected TextView mNavigationDrawerTextViewMixtapes;
    protected TextView mNavigationDrawerTextViewMyLibrary;
    protected TextView mNavigationDrawerTextViewEqualizer;
    protected TextView mNavigationDrawerTextViewShareApp;
    protected TextView mNavigationDrawerTextViewRateApp;
    protected RelativeLayout mNavigationDrawerLayoutMyLibrary;
    protected RelativeLayout mNavigationDrawerLayoutMixtapes;
    protected RelativeLayout mNavigationDrawerLayoutShareApp;
    protected RelativeLayout mNavigationDrawerLayoutRateApp;
    protected RelativeLayout mNavigationDrawerLayoutEqualizer;
    protected LinearLayout mNavigationDrawerSection1;
    protected TextView mNavDrawerNowPlayingTitle;
    protected TextView mNavDrawerNowPlayingArtist;
    protected ImageView mNavDrawerNowPlayingArt;
    protected RelativeLayout mNavDrawerNowPlayingParent;
    
    protected ActionButton mFab;
    
    protected Fragment mCurrentFragment;
    protected BottomNavigationView mLibraryBottomNavigationView;
    protected BottomNavigationView mMixtapesBottomNavigationView;

    protected MenuItem mSearchViewMenuItem;
    protected SearchView mSearchView;
    protected MenuItem mSearchMenuItem; 
    
    /**
     * mHandler posts showToastRunnable when a toast is requested off the main thread.
     */
    protected WeakHandler mHandler = new WeakHandler();
    protected WeakHandler mNavigationDrawerCloseHandler = new WeakHandler();
    
    /**
     * Navigation state read by onPrepareOptionsMenu and the search listener, and saved in
     * onSaveInstanceState. 0 is both the default and the value restored when a key is absent.
     */
    protected int mSelectedPosition = 0;
    protected int mCurrentPosition = 0;
    protected int mPreviousPosition = 0;
    
    /**
     * The item the drawer shows before anything plays. It is set only by initNowPlaying and read
     * by openDefaultMixtape.
     */
    protected MusicPlayerFeed mDefaultNowPlayingItem;
    /**
     * Makes initNowPlaying take effect at most once per activity instance.
     */
    protected boolean mNowPlayingInitComplete;
    
    /**
     * The last values drawn in the drawer, used to skip repeated updates. They start as empty
     * strings so equalsIgnoreCase can be called on them before the first update.
     */
    private String mCurrentImage = "";
    private String mCurrentTitle = "";
    private String mCurrentArtist = "";

    protected IAudioService mAudioService;
    /**
     * Non-null while bound. bindToAudioService and unbindFromAudioService use it to avoid binding
     * twice or unbinding twice.
     */
    protected AudioServiceUtils.AudioServiceToken mAudioServiceToken;
    protected DownloadServiceUtils.DownloadServiceToken mDownloadServiceToken;
    
    protected VideoCastManager mCastManager;
    protected VideoCastConsumerImpl mCastConsumer;

    protected int mPaletteColor;
    protected int mPaletteColorDark;
    
    protected MenuItem mAddToFavouritesMenuItem;
    protected MenuItem mRemoveFromFavouritesMenuItem;
    protected SuperToast superToast;

    protected int adRetryCount = 0;
    protected TracklistAdapter mTracklistAdapter;
    protected MenuItem mMediaRouteMenuItem;
    
    /**
     * Receives audio-service events over binder, so these methods can run on a binder thread. Each
     * callback that touches views checks whether it is on the main looper's thread and otherwise
     * posts the work with runOnUiThread. Empty methods mean this class ignores those events.
     */
    protected IAudioServiceCallback.Stub mAudioServiceCallback = new IAudioServiceCallback.Stub() {
        
        @Override
        public void onAudioProgress(final int position, final int duration) throws RemoteException {

        }

        @Override
        public void onPlaylistReady(final boolean status) throws RemoteException {

        }

        @Override
        public void onPlay(final String title, final String album, final String artist,
                final String image, final int duration, final String shareLink) throws RemoteException {

            // The callback arguments are not used. Title, artist, art and share link are read back
            // from AudioServiceUtils, so the drawer shows the service's state at the moment the
            // work runs.
            try {
                // Already on the main thread, so the views are updated directly. The else branch
                // defers the same two calls; exceptions in either path are swallowed so a failing
                // query cannot crash the callback.
                if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                    checkNowPlaying();
                    updateMetaData(AudioServiceUtils.getDurration(), AudioServiceUtils.getCurrentSongTitle(), AudioServiceUtils.getCurrentArtistName(), AudioServiceUtils.getCurrentAlbumArtLink(), AudioServiceUtils.getShareLink());
                } else {
                    runOnUiThread(new SafeActivityRunnable(BaseActivity.this) {

                        @Override
                        public void run() {
                            try {
                                checkNowPlaying();
                                updateMetaData(AudioServiceUtils.getDurration(), AudioServiceUtils.getCurrentSongTitle(), AudioServiceUtils.getCurrentArtistName(), AudioServiceUtils.getCurrentAlbumArtLink(), AudioServiceUtils.getShareLink());
                            } catch (Exception e) {
                                // ignored
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // ignored
            }
        }
        
        @Override
        public void onPause(final String title, final String album, final String artist,
                final String image, final int duration, final String shareLink) throws RemoteException {

            // Same as onPlay, plus displayPlayButton with this event's image, so the FAB shows the
            // play icon after a pause.
            try {
                if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                    displayPlayButton(image);
                    checkNowPlaying();
                    updateMetaData(AudioServiceUtils.getDurration(), AudioServiceUtils.getCurrentSongTitle(), AudioServiceUtils.getCurrentArtistName(), AudioServiceUtils.getCurrentAlbumArtLink(), AudioServiceUtils.getShareLink());
                } else {
                    runOnUiThread(new SafeActivityRunnable(BaseActivity.this) {
                        
                        @Override
                        public void run() {
                            try {
                                displayPlayButton(image);
                                checkNowPlaying();
                                updateMetaData(AudioServiceUtils.getDurration(), AudioServiceUtils.getCurrentSongTitle(), AudioServiceUtils.getCurrentArtistName(), AudioServiceUtils.getCurrentAlbumArtLink(), AudioServiceUtils.getShareLink());
                            } catch (Exception e) {
                                // ignored
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // ignored
            }
        }

        @Override
        public void onStop(final String title, final String album, final String artist,
                final String image, final int duration, final String shareLink) throws RemoteException {
            
            // Same handling as the pause event: play icon, then checkNowPlaying, then a metadata
            // refresh.
            try {
                if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                    displayPlayButton(image);
                    checkNowPlaying();
                    updateMetaData(AudioServiceUtils.getDurration(), AudioServiceUtils.getCurrentSongTitle(), AudioServiceUtils.getCurrentArtistName(), AudioServiceUtils.getCurrentAlbumArtLink(), AudioServiceUtils.getShareLink());
                } else {
                    runOnUiThread(new SafeActivityRunnable(BaseActivity.this) {
                        
                        @Override
                        public void run() {
                            try {
                                displayPlayButton(image);
                                checkNowPlaying();
                                updateMetaData(AudioServiceUtils.getDurration(), AudioServiceUtils.getCurrentSongTitle(), AudioServiceUtils.getCurrentArtistName(), AudioServiceUtils.getCurrentAlbumArtLink(), AudioServiceUtils.getShareLink());
                            } catch (Exception e) {
                                // ignored
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // ignored
            }
        }

        @Override
        public void shuffleState(final boolean enabled) throws RemoteException {

        }

        @Override
        public void repeatState(final boolean enabled) throws RemoteException {

        }

        @Override
        public void onCompletion() throws RemoteException {

        }

        // Loading events only trigger checkNowPlaying; the isLoading flag and the names are not
        // used here.
        @Override
        public void onLoad(boolean isLoading, final String title, final String album) throws RemoteException {
            if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                try {               
                    checkNowPlaying();
                } catch (Exception e) {
                    // ignored
                }
            } else {
                runOnUiThread(new SafeActivityRunnable(BaseActivity.this) {
                    
                    @Override
                    public void run() {
                        try {                
                            checkNowPlaying();
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                });
            }
        }

        // There is no thread switch here: finish() is called from whichever thread delivers this
        // event.
        public void serviceKilled() throws RemoteException {
            finish();
        }
    };

    public boolean getNowPlayingInitComplete() {
        return mNowPlayingInitComplete;
    }

    public MusicPlayerFeed getDefaultNowPlayingItem() {
        return mDefaultNowPlayingItem;
    }

    /**
     * Shows a default item in the drawer only if nothing has been set up yet and the service has
     * no playlist loaded and is not playing, so real playback metadata is never overwritten. A
     * null item leaves mNowPlayingInitComplete false, so a later call with a real item still
     * works.
     */
    public void initNowPlaying(MusicPlayerFeed item) {
        if (!mNowPlayingInitComplete && !AudioServiceUtils.isPlaylistLoaded() && !AudioServiceUtils.isPlaying()) {
            
            mDefaultNowPlayingItem = item;
            
            if (mDefaultNowPlayingItem != null) {
                if (mNavDrawerNowPlayingTitle != null) {
                    // An empty title falls back to the unknown string, and a view that was hidden
                    // is made visible.
                    if (!TextUtils.isEmpty(mDefaultNowPlayingItem.getTitle())){
                        mNavDrawerNowPlayingTitle.setText(mDefaultNowPlayingItem.getTitle());
                    } else {
                        mNavDrawerNowPlayingTitle.setText(getResources().getString(R.string.unknown));
                    }
                    if (mNavDrawerNowPlayingTitle.getVisibility() != View.VISIBLE) {
                        mNavDrawerNowPlayingTitle.setVisibility(View.VISIBLE);
                    }
                }
                
                if (mNavDrawerNowPlayingArtist != null) {
                    // The artist falls back to the DJ field and then to unknown_artist. For
                    // example, an empty artist with DJ "X" shows "X".
                    if (!TextUtils.isEmpty(mDefaultNowPlayingItem.getArtist())) {
                        mNavDrawerNowPlayingArtist.setText(mDefaultNowPlayingItem.getArtist());
                    } else if (!TextUtils.isEmpty(mDefaultNowPlayingItem.getDj())) {
                        mNavDrawerNowPlayingArtist.setText(mDefaultNowPlayingItem.getDj());
                    } else {
                        mNavDrawerNowPlayingArtist.setText(getResources().getString(R.string.unknown_artist));
                    }
                    if (mNavDrawerNowPlayingArtist.getVisibility() != View.VISIBLE) {
                        mNavDrawerNowPlayingArtist.setVisibility(View.VISIBLE);
                    }
                }
                
                if (mNavDrawerNowPlayingArt != null) {
                    try {
                        // Loads the art without reading or writing the memory cache and decodes it
                        // as RGB_565, which uses 2 bytes per pixel instead of 4 for ARGB_8888 and
                        // halves bitmap memory. An OutOfMemoryError is caught separately because
                        // it is an Error, not an Exception.
                        App.getPicasso()
                        .load(mDefaultNowPlayingItem.getImage())
                        .noFade()
                        .noPlaceholder()
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .fit()
                        .config(Bitmap.Config.RGB_565)
                        .centerCrop()
                        .into(mNavDrawerNowPlayingArt);
                    } catch (final OutOfMemoryError e) {
                        CrashReporting.crashReport(e);
                    } catch (Exception e) {
                        CrashReporting.crashReport(e);
                    }
                }
                
                // Set only after the views were filled, inside the non-null branch.
                mNowPlayingInitComplete = true;
            }
        }
    }

    /**
     * Does nothing until initNowPlaying has stored an item. Otherwise it opens TracklistActivity
     * with link, art, title, artist (or the DJ when the artist is empty) and mode "network".
     */
    protected void openDefaultMixtape() {
        if (mDefaultNowPlayingItem != null) {
            final Intent intent = new Intent(com.mk.music.activities.BaseActivity.this, TracklistActivity.class);
            try {
                if (NetworkUtils.isNetworkOnline((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
                    intent.putExtra("link", mDefaultNowPlayingItem.getLink());
                    intent.putExtra("album_art", mDefaultNowPlayingItem.getImage());
                    intent.putExtra("album_title", mDefaultNowPlayingItem.getTitle());   
                    if (!TextUtils.isEmpty(mDefaultNowPlayingItem.getArtist())) {
                        intent.putExtra("album_artist", mDefaultNowPlayingItem.getArtist());
                    } else {
                        intent.putExtra("album_artist", mDefaultNowPlayingItem.getDj());
                    }
                    intent.putExtra("mode", "network");
                    startActivity(intent);
                } else {
                    // When offline, only the large no-network icon is shown, as a toast with no
                    // text.
                    showSuperToastMessage(R.drawable.ic_action_no_network_large);
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * The token guard makes repeated calls, for example from several lifecycle methods, bind only
     * once.
     */
    protected void bindToAudioService() {
        if (mAudioServiceToken == null) {
            mAudioServiceToken = AudioServiceUtils.bindToService(com.mk.music.activities.BaseActivity.this, this);
        }
    }

    /**
     * Removes the callback before unbinding so the service stops calling into this activity, then
     * clears the token so bindToAudioService can bind again. A failure while removing the
     * listener, such as a shared interface that is already null, is ignored and the unbind still
     * happens.
     */
    protected void unbindFromAudioService() {
        if (mAudioServiceToken != null) {
            try {
                AudioServiceUtils.mAudioService.removeAudioServiceListener(mAudioServiceCallback);
            } catch (Exception e) {
                // ignored
            }
            AudioServiceUtils.unbindFromService(mAudioServiceToken);
            mAudioServiceToken = null;
        }
    }
    
    /**
     * Both this method and onServiceDisconnected compare the component's class name with
     * AudioService, ignoring case. Any other component delivered to this connection is ignored.
     */
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        if (name.getClassName().equalsIgnoreCase(AudioService.class.getName())) {
            onAudioServiceConnected(name, service); 
        }
    }
    
    @Override
    public void onServiceDisconnected(final ComponentName name) {
        if (name.getClassName().equalsIgnoreCase(AudioService.class.getName())) {
            onAudioServiceDisonnected(name);
        } 
    }
    
    protected void onAudioServiceConnected(final ComponentName name, final IBinder service) {
        // Stores the interface in the static AudioServiceUtils.mAudioService, which the
        // AudioServiceUtils queries below read, so this assignment has to come first.
        AudioServiceUtils.mAudioService = IAudioService.Stub.asInterface(service);

        try {
            // If playback is already paused or playing, the drawer is filled now instead of
            // waiting for the next event. The callback is registered afterwards for later events.
            if (AudioServiceUtils.isPaused() || AudioServiceUtils.isPlaying()) {
                updateMetaData(AudioServiceUtils.getDurration(), AudioServiceUtils.getCurrentSongTitle(), AudioServiceUtils.getCurrentArtistName(), AudioServiceUtils.getCurrentAlbumArtLink(), AudioServiceUtils.getShareLink());
            }
        } catch (Exception e) {
            // ignored
        }
        
        try {
            AudioServiceUtils.mAudioService.setAudioServiceListener(mAudioServiceCallback);
        } catch (Exception e) {
            // ignored
        }   
    }

    /**
     * Unregisters the callback, ignoring failures, then clears the shared interface reference.
     */
    protected void onAudioServiceDisonnected(final ComponentName name) {
        // unregister callback
        try {
            AudioServiceUtils.mAudioService.removeAudioServiceListener(mAudioServiceCallback);
        } catch (Exception e) {
            // ignored
        }
        AudioServiceUtils.mAudioService = null;
    }
    
    /**
     * duration and shareLink are accepted but not used. Title, artist and image are forwarded, and
     * each of those methods skips empty values and repeats.
     */
    protected void updateMetaData(final int duration, final String title, final String artist, final String albumArt, final String shareLink) {
        onSongTitleRecieved(title);
        onArtistNameRecieved(artist);
        onImageReceived(albumArt);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SuperCardToast.onSaveState(outState);
        
        outState.putInt("saved_state_current_position", mCurrentPosition);
        outState.putInt("saved_state_selected_position", mSelectedPosition);
        outState.putInt("saved_state_previous_position", mPreviousPosition);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

        // getInt returns 0 for a missing key, which matches the fields' defaults.
        mPreviousPosition = inState.getInt("saved_state_previous_position");
        mCurrentPosition = inState.getInt("saved_state_current_position");
        mSelectedPosition = inState.getInt("saved_state_selected_position");       
    }
    
    /**
     * Back runs onBackPressed and then returns true, consuming the key. Volume keys go to the
     * superclass, and any other key returns the superclass's result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        super.onBackPressed();
      }
      if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || 
          keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        return super.onKeyDown(keyCode, event);
      }   
      return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
    
    /**
     * Fetches the shared VideoCastManager from App, creates a consumer whose callbacks are all
     * empty, and asks the manager to reconnect a previous session with the argument 20. Any
     * failure leaves one or both fields null; the lifecycle and menu methods check for null before
     * using them.
     */
    protected void setupCast() {
        try {
            mCastManager = App.getInstance().getCastManager();
            mCastConsumer = new VideoCastConsumerImpl() {

                @Override
                public void onFailed(int resourceId, int statusCode) {
                }

                @Override
                public void onConnectionSuspended(int cause) {
                }

                @Override
                public void onConnectivityRecovered() {
                }

                @Override
                public void onCastDeviceDetected(final MediaRouter.RouteInfo info) {
                }

                @Override
                public void onConnectionFailed(ConnectionResult result) {
                }

            };
            mCastManager.reconnectSessionIfPossible(20);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cast setup runs right after super.onCreate, so the manager exists before onResume
        // registers the consumer and before the options menu adds the media-route button.
        super.onCreate(savedInstanceState);
        // init the cast feature of the activity
        setupCast();
    }

    /**
     * Must be called after the subclass sets a content view that contains R.id.toolbar. The home
     * button shows the menu icon, the title and logo are hidden, and the toolbar icons are
     * recoloured with toolbar_icon_color.
     */
    protected void setupActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        ToolbarColorizeHelper.colorizeToolbar(mToolbar, getResources().getColor(R.color.toolbar_icon_color), this);
    }
    
    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Empty titles are ignored, so the drawer keeps the previous title. A title equal to the
     * current one ignoring case, for example "Intro" after "INTRO", causes no redraw.
     * mCurrentTitle is updated even when the drawer view is null, so a view that appears later
     * stays empty until the title changes.
     */
    public void onSongTitleRecieved(String newTitle) {
        if (!TextUtils.isEmpty(newTitle)) {
            if (!mCurrentTitle.equalsIgnoreCase(newTitle)) {    
                if (mNavDrawerNowPlayingTitle != null) {
                    mNavDrawerNowPlayingTitle.setText(newTitle);
                    if (mNavDrawerNowPlayingTitle.getVisibility() != View.VISIBLE) {
                        mNavDrawerNowPlayingTitle.setVisibility(View.VISIBLE);
                    }
                }
                mCurrentTitle = newTitle;
            }
        }
    }

    public void onAlbumTitleRecieved(String newTitle) {

    }

    /**
     * Same rules as onSongTitleRecieved: empty names are skipped, case-insensitive repeats are
     * skipped, and mCurrentArtist is updated even without a view.
     */
    public void onArtistNameRecieved(String newArtist) {
        if (!TextUtils.isEmpty(newArtist)) {
            if (!mCurrentArtist.equalsIgnoreCase(newArtist)) {
                if (mNavDrawerNowPlayingArtist != null) { 
                    if (!TextUtils.isEmpty(newArtist)) {
                        mNavDrawerNowPlayingArtist.setText(newArtist);
                    } else {
                        mNavDrawerNowPlayingArtist.setText(getResources().getString(R.string.unknown_artist));
                    }
                    if (mNavDrawerNowPlayingArtist.getVisibility() != View.VISIBLE) {
                        mNavDrawerNowPlayingArtist.setVisibility(View.VISIBLE);
                    }
                }
                mCurrentArtist = newArtist;
            }
        }
    }
    
    protected void onImageReceived(String newImage) {
        if (!TextUtils.isEmpty(newImage)) {
            if (mNavDrawerNowPlayingArt != null) {
                if (newImage.contains("http://") || newImage.contains("https://")) {
                    if (!mCurrentImage.equalsIgnoreCase(newImage)) {
                        try {
                            App.getPicasso()
                            .load(newImage)
                            .placeholder(R.drawable.watermark)
                            .error(R.drawable.watermark)
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .fit()
                            .into(mNavDrawerNowPlayingArt);
                            // Recorded right after into() returns. The load itself is
                            // asynchronous, so a load that later fails still counts as current,
                            // and the watermark stays until the string changes.
                            mCurrentImage = newImage;
                        } catch (final OutOfMemoryError e) {
                            CrashReporting.crashReport(e);
                        } catch (Exception e) {
                            CrashReporting.crashReport(e);
                        }
                    }
                } else {
                    if (!mCurrentImage.equalsIgnoreCase(newImage)) {
                        try {
                            // Local files are loaded without fade or placeholder, and without the
                            // memory cache, like the URL case.
                            App.getPicasso()
                            .load(new File(newImage))
                            .noFade()
                            .noPlaceholder()
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .fit()
                            .into(mNavDrawerNowPlayingArt);    
                            mCurrentImage = newImage;
                        } catch (final OutOfMemoryError e) {
                            CrashReporting.crashReport(e);
                        } catch (Exception e) {
                            CrashReporting.crashReport(e);
                        }
                    }
                }
            }
        }
    }

    protected boolean isOnline() {
        return NetworkUtils.isNetworkOnline((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * Passes -1 as the drawable, which the three-argument overload treats as "no icon" for text
     * toasts.
     */
    protected void showSuperToastMessage(String message) {
        showSuperToastMessage(message, -1);
    }

    /**
     * Passes a null message, which selects the icon-only layout in the three-argument overload.
     */
    protected void showSuperToastMessage(int drawable) {
        showSuperToastMessage(null, drawable);
    }

    /**
     * Builds a new SuperToast each call, with extra-long duration. With text, it sits at the
     * bottom, offset by the default action-bar height, and gets a left icon only when drawable is
     * not -1. With no text, it is centred with the same offset and always sets the icon.
     */
    protected void showSuperToastMessage(String message, int drawable) {
        try {
            superToast = new SuperToast(com.mk.music.activities.BaseActivity.this);
            superToast.setDuration(SuperToast.Duration.EXTRA_LONG);
            if (!TextUtils.isEmpty(message)) {
                superToast.setText(message);
                superToast.setGravity(Gravity.BOTTOM, 0, getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material));
                superToast.setTextSize(SuperToast.TextSize.SMALL);
                superToast.setAnimations(SuperToast.Animations.FADE);
                superToast.setBackground(R.drawable.super_toast_background);
                superToast.getTextView().setTextAppearance(this, R.style.SuperToastMessage);
                if (drawable != -1) {
                    superToast.setIcon(drawable, SuperToast.IconPosition.LEFT);
                }
            } else {
                superToast.setText("");
                superToast.setTextSize(SuperToast.TextSize.SMALL);
                superToast.setGravity(Gravity.CENTER, 0, getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material));
                superToast.setBackground(R.drawable.super_toast_background);
                superToast.setAnimations(SuperToast.Animations.FADE);
                superToast.setIcon(drawable, SuperToast.IconPosition.LEFT);
            }

            // Earlier toasts are cancelled before showing, so only one is on screen. Off the main
            // thread the show goes through runOnUiThread and then mHandler. showToastRunnable
            // reads the superToast field when it runs, so it shows whichever toast was built last.
            if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                SuperToast.cancelAllSuperToasts();
                superToast.show();
            } else {
                runOnUiThread(new SafeActivityRunnable(this) {
                    
                    @Override
                    public void run() {
                        SuperToast.cancelAllSuperToasts();
                        mHandler.post(showToastRunnable);
                    }
                });
            }
        } catch (Exception e) {
            // ignored
        }
    }
    
    protected final View.OnClickListener mPlayClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            // Starts playback through AudioServiceUtils; the drawer and FAB change later, when the
            // service's callbacks arrive.
            AudioServiceUtils.play();
        }
    };
    
    private static final int PLAY = 0;
    private static final int PAUSE = 1;
    
    /**
     * Recolours the FAB before pausing. Passing null leaves the icon itself unchanged; the onPause
     * callback later runs displayPlayButton again with the event's image.
     */
    protected final View.OnClickListener mPauseClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            displayPlayButton(null);
            AudioServiceUtils.pause();
        }
    };

    private void displayPlayButton(String image) {
        try {
            if (mFab != null) {
                if (!TextUtils.isEmpty(image) && !image.contains("http://")) {
                    mFab.setImageResource(R.drawable.ic_action_playback_play);
                }
                mFab.getImage().setColorFilter(mPaletteColor, PorterDuff.Mode.SRC_IN);
                mFab.setStrokeColor(mPaletteColor);
                mFab.setButtonColorPressed(mPaletteColorDark);
            }
        } catch (Exception e) {
            // ignored
        }
    }
    
    public int getPaletteColor() {
        return mPaletteColor;
    }

    /**
     * Does nothing here. The audio callbacks call it on the main thread before updateMetaData, so
     * an override can update screen-specific now-playing views.
     */
    protected void checkNowPlaying() {
        
    }

    /**
     * Used only by showSuperToastMessage's off-main-thread path, through mHandler.
     */
    private Runnable showToastRunnable = new Runnable() {
        @Override
        public void run() {
            superToast.show();    
        }
    };

    /**
     * Mirrors the service's loading state into the tracklist adapter. While loading, it flags the
     * adapter and names the loading song; otherwise it clears the flag. Either way the list is
     * refreshed on the main thread. Does nothing when there is no adapter.
     */
    protected void checkLoadingStatus() {
        if (mTracklistAdapter != null) {
            try {
                if (AudioServiceUtils.isLoading()) {
                    mTracklistAdapter.setIsSongLoading(true);
                    mTracklistAdapter.setNowLoadingSong(AudioServiceUtils.getCurrentSongTitle());
                    if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                        mTracklistAdapter.notifyDataSetChanged();
                    } else {
                        runOnUiThread(new SafeActivityRunnable(this) {
                            @Override
                            public void run() {
                                mTracklistAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    mTracklistAdapter.setIsSongLoading(false);
                    if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                        mTracklistAdapter.notifyDataSetChanged();
                    } else {
                        runOnUiThread(new SafeActivityRunnable(this) {
                            @Override
                            public void run() {
                                mTracklistAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }
    
    /**
     * Wraps the icon for tinting and calls mutate so the tint applies to this item rather than to
     * every drawable sharing the same resource state. A menu item without an icon is left alone.
     */
    protected void tintMenuItemIcon(int tintColor, MenuItem item) {
        final Drawable wrapDrawable = item.getIcon();
        if (wrapDrawable != null) {
            final Drawable drawable = DrawableCompat.wrap(wrapDrawable);
            wrapDrawable.mutate();
            DrawableCompat.setTint(drawable, tintColor);
            item.setIcon(drawable);
        }
    }
    
    /**
     * Reads the actionBarSize attribute as a pixel size through obtainStyledAttributes, falling
     * back to -1 when it has no value. recycle returns the TypedArray for reuse and must run
     * before returning.
     */
    protected int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] textSizeAttr = new int[]{R.attr.actionBarSize};
        int indexOfAttrTextSize = 0;
        TypedArray a = obtainStyledAttributes(tv.data, textSizeAttr);
        int height = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
        a.recycle();
        return height;
    }
}
