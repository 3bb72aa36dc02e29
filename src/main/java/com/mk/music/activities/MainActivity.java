/*
 * Hosts the main screen: a navigation drawer, two bottom navigation bars and a content frame into
 * which list and player fragments are swapped. Drawer rows go through onClick to selectItem, while
 * the bottom bars' listeners do the same swaps inline. Both paths record the shown screen as an
 * integer in mCurrentPosition, keep the prior one in mPreviousPosition, and choose which bottom
 * bar is visible. Positions 0, 2, 3, 4 and 9 show content (hip-hop, EDM, library, favourites, now
 * playing), while 5, 6 and 8 launch share, rate and equalizer actions. Resume binds to the audio
 * service and pause unbinds it, clearing handler callbacks and the now-playing art listener.
 */
package com.mk.music.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mk.music.App;
import com.mk.music.R;
import com.mk.music.fragments.EDMMixtapesFragment;
import com.mk.music.fragments.FavouriteMixtapesFragment;
import com.mk.music.fragments.FullscreenPlayerFragment;
import com.mk.music.fragments.HipHopMixtapesFragment;
import com.mk.music.fragments.MyDownloadsFragment;
import com.mk.music.services.AudioServiceUtils;
import com.mk.music.utils.BuildUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Many fields used here (drawer views, handlers, positions, mBundle, colours) come from
 * BaseActivity, so their first values are set there and not in this class.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    Menu menu;
    /**
     * Holds the fragment most recently created for the content frame; every swap also copies it
     * into mCurrentFragment.
     */
    private Fragment mContentFragment;
    private TextView mToolbarTitle;

    /**
     * Handles a tap on the drawer's now-playing artwork. With nothing playing, no playlist loaded
     * and now-playing setup finished, it opens the default mixtape. In every other case, including
     * when setup is not yet complete, it asks the audio service to open the current mixtape.
     */
    View.OnClickListener mNowPlayingArtOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( !AudioServiceUtils.isPlaying() && !AudioServiceUtils.isPlaylistLoaded() && mNowPlayingInitComplete) {
                openDefaultMixtape();
            } else {
                AudioServiceUtils.openCurrentMixtape();
            }
        }
    };

    /**
     * Consumes only the back key. It runs the normal back behaviour and discards any exception
     * that behaviour throws, such as one raised while fragment state is being saved. Every other
     * key returns false and is reported as not handled here.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                super.onBackPressed();
            } catch (Exception ignored) {
                //ignore
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Clearing the drawer listener before super.onPause is required because onResume never sets it
     * again, so any later listener must come from base-class code.
     */
    @Override
    public void onPause() {
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerListener(null);
        }
        super.onPause();
        // Each handler has its pending callbacks dropped and is then set to null. This stops
        // queued work from running while the activity is paused, and the null checks make the
        // matching block in onDestroy a no-op if it runs after this one.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mNavigationDrawerCloseHandler != null) {
            mNavigationDrawerCloseHandler.removeCallbacksAndMessages(null);
            mNavigationDrawerCloseHandler = null;
        }
        // The art listener is detached here and attached again in onResume, so taps during the
        // paused state do nothing.
        if (mNavDrawerNowPlayingArt != null) {
            mNavDrawerNowPlayingArt.setOnClickListener(null);
        }
        // Unbinding comes last in pause and binding comes first in resume, so the service
        // connection is held only between those two calls.
        unbindFromAudioService();
    }

    @Override
    public void onResume() {
        // The binding is requested before the base resume runs.
        bindToAudioService();
        super.onResume();
        if (mNavDrawerNowPlayingArt != null) {
            mNavDrawerNowPlayingArt.setOnClickListener(mNowPlayingArtOnClickListener);

        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Repeats the handler cleanup from onPause for the case where the activity is destroyed
     * without a pause having cleared them. Because each handler is nulled after cleanup, running
     * both blocks is harmless.
     */
    @Override
    public void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mNavigationDrawerCloseHandler != null) {
            mNavigationDrawerCloseHandler.removeCallbacksAndMessages(null);
            mNavigationDrawerCloseHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Only the toolbar home button is acted on, and it opens or closes the drawer. Every item,
     * including home, is still passed to the base class, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                toggleNavigationDrawer();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Flips the drawer on the start edge. If the drawer layout was never found, this does nothing.
     */
    private void toggleNavigationDrawer() {
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The colour fields are read before setContentView and setupViewLayout, so they are
        // already set when the drawer rows are built.
        super.onCreate(savedInstanceState);
        createAndShowFacebookInterstitialAd();
        mNavigationDrawerItemColorPressed = getResources().getColor(R.color.brand_color_solid);
        mNavigationDrawerItemColorUnpressed = getResources().getColor(android.R.color.transparent);
        mNavigationDrawerItemColorSelected = getResources().getColor(R.color.listview_color1);
        mNavigationDrawerItemIconColor = getResources().getColor(R.color.brand_color_solid);
        mSelectedColor = getResources().getColor(R.color.navigation_drawer_brand_highlight);
        mDeslectedColor = getResources().getColor(R.color.navigation_drawer_default_highlight);
        setContentView(R.layout.activity_main);
        setupViewLayout();
        // Alarms are scheduled on every creation, including recreation after a configuration
        // change.
        App.scheduleAlarms(getApplicationContext());
        // On a fresh start the screen for the base class's initial mCurrentPosition is built. On
        // recreation no fragment is built here, because the fragment manager restores the content
        // fragment itself, and only the three positions are read back. Those positions let the tap
        // guards keep their meaning.
        if (savedInstanceState == null) {
            selectItem(mCurrentPosition);
        } else {
            mPreviousPosition = savedInstanceState.getInt("saved_state_previous_position");
            mCurrentPosition = savedInstanceState.getInt("saved_state_current_position");
            mSelectedPosition = savedInstanceState.getInt("saved_state_selected_position");
        }
    }

    private void setupBannerAds() {
        Collection<String> testDevices = new ArrayList<>();
        testDevices.add("6d82241d0d7eb1294a023a397c96f830");
        testDevices.add("0cda0a87297c8131245be4fe4782a8f4");
        testDevices.add("83c19bcd810c075d5ed23c169251e0ba");
        testDevices.add("d8da16bc6ce6ff5eee3656fdbcf04aa5");

    }

    /**
     * Finds the title view first, because the drawer and navigation setup that follow, and the
     * later swaps, write titles into it.
     */
    private void setupViewLayout() {
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        setupActionBar();
        setupDrawerLayout();
        setupDrawerSections();
        mMixtapesBottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation_mixtapes);
        mLibraryBottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation_library);
        // The library bar's listener is set up inside this check, so if the mixtapes bar is
        // missing from the layout, the library bar gets no listener either.
        if (mMixtapesBottomNavigationView != null) {
            mMixtapesBottomNavigationView.setOnNavigationItemSelectedListener(
                    new BottomNavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                            // Each tab is guarded by the current position, so tapping the tab
                            // already shown does nothing. For example, going from hip-hop (0) to
                            // EDM sets mPreviousPosition to 0 and mCurrentPosition to 2.
                            switch (item.getItemId()) {
                                case R.id.now_playing:
                                    // Now playing does not change bar visibility, so whichever bar
                                    // was showing stays on screen.
                                    if (mCurrentPosition != 9) {
                                        mContentFragment = new FullscreenPlayerFragment();
                                        try {
                                            getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                                                    .replace(R.id.content_frame, mContentFragment, getResources().getString(R.string.now_playing))
                                                    .commitAllowingStateLoss();
                                        } catch (Exception ignored) {
                                            // ignore
                                        }
                                        if (mToolbarTitle != null) {
                                            mToolbarTitle.setText(getResources().getString(R.string.now_playing));
                                        }
                                        mCurrentFragment = mContentFragment;
                                        mPreviousPosition = mCurrentPosition;
                                        mCurrentPosition = 9;
                                    }
                                    break;
                                case R.id.hiphop:
                                    // This branch commits with commit(), which throws if the
                                    // activity state has already been saved; the other branches
                                    // use commitAllowingStateLoss(). The catch swallows the
                                    // exception, and the title and positions are still updated.
                                    if (mCurrentPosition != 0) {
                                        mContentFragment = new HipHopMixtapesFragment();
                                        try {
                                            getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                                                    .replace(R.id.content_frame, mContentFragment, getResources().getString(R.string.hiphop))
                                                    .commit();
                                        } catch (Exception ignored) {
                                            // ignore
                                        }
                                        if (mToolbarTitle != null) {
                                            mToolbarTitle.setText(getResources().getString(R.string.hiphop));
                                        }
                                        mCurrentFragment = mContentFragment;
                                        mPreviousPosition = mCurrentPosition;
                                        mCurrentPosition = 0;
                                        // Picking a mixtape genre shows the mixtapes bar and hides
                                        // the library bar.
                                        mLibraryBottomNavigationView.setVisibility(View.GONE);
                                        mMixtapesBottomNavigationView.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                case R.id.edm:
                                    if (mCurrentPosition != 2) {
                                        mContentFragment = new EDMMixtapesFragment();
                                        try {
                                            getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                                                    .replace(R.id.content_frame, mContentFragment, getResources().getString(R.string.edm))
                                                    .commitAllowingStateLoss();
                                        } catch (Exception ignored) {
                                            // ignore
                                        }
                                        if (mToolbarTitle != null) {
                                            mToolbarTitle.setText(getResources().getString(R.string.edm));
                                        }
                                        mCurrentFragment = mContentFragment;
                                        mPreviousPosition = mCurrentPosition;
                                        mCurrentPosition = 2;
                                        mLibraryBottomNavigationView.setVisibility(View.GONE);
                                        mMixtapesBottomNavigationView.setVisibility(View.VISIBLE);
                                    }
                                    break;
                            }
                            // Returning true for every item, including ones no case matches, marks
                            // the tapped item as selected in the bar.
                            return true;
                        }
                    });
            if (mLibraryBottomNavigationView != null) {
                mLibraryBottomNavigationView
                        .setOnNavigationItemSelectedListener(
                                new BottomNavigationView.OnNavigationItemSelectedListener() {
                                    @Override
                                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                                        switch (item.getItemId()) {
                                            case R.id.now_playing:
                                                if (mCurrentPosition != 9) {
                                                    mContentFragment = new FullscreenPlayerFragment();
                                                    try {
                                                        getSupportFragmentManager()
                                                                .beginTransaction()
                                                                .replace(R.id.content_frame, mContentFragment, getResources().getString(R.string.now_playing))
                                                                .commitAllowingStateLoss();
                                                    } catch (Exception ignored) {

                                                        // ignore

                                                    }
                                                    if (mToolbarTitle != null) {
                                                        mToolbarTitle.setText(getResources().getString(R.string.now_playing));
                                                    }
                                                    mCurrentFragment = mContentFragment;
                                                    mPreviousPosition = mCurrentPosition;
                                                    mCurrentPosition = 9;
                                                }
                                                break;
                                            case R.id.my_library:
                                                // Storage permission is requested before the library
                                                // fragment is created. The fragment is then given
                                                // the "local" mode through mBundle.
                                                if (mCurrentPosition != 3) {
                                                    requestStoragePermission();
                                                    mContentFragment = new MyDownloadsFragment();
                                                    mBundle.putString("mode", "local");
                                                    mContentFragment.setArguments(mBundle);
                                                    try {
                                                        getSupportFragmentManager()
                                                                .beginTransaction()
                                                                .replace(R.id.content_frame, mContentFragment, getResources().getString(R.string.my_library))
                                                                .commitAllowingStateLoss();
                                                    } catch (Exception ignored) {

                                                        // ignore

                                                    }
                                                    if (mToolbarTitle != null) {
                                                        mToolbarTitle.setText(getResources().getString(R.string.my_library));
                                                    }
                                                    mCurrentFragment = mContentFragment;
                                                    mPreviousPosition = mCurrentPosition;
                                                    mCurrentPosition = 3;
                                                    // Library screens show the library bar and hide the
                                                    // mixtapes bar, the reverse of the genre tabs.
                                                    mLibraryBottomNavigationView.setVisibility(View.VISIBLE);
                                                    mMixtapesBottomNavigationView.setVisibility(View.GONE);
                                                }
                                                break;
                                            case R.id.favorites:
                                                if (mCurrentPosition != 4) {
                                                    mContentFragment = new FavouriteMixtapesFragment();
                                                    // Favourites uses the same mBundle field as the
                                                    // library tab but puts "network" under the "mode"
                                                    // key, replacing any earlier value in that bundle.
                                                    mBundle.putString("mode", "network");
                                                    mContentFragment.setArguments(mBundle);
                                                    try {
                                                        getSupportFragmentManager()
                                                                .beginTransaction()
                                                                .replace(R.id.content_frame, mContentFragment, getResources().getString(R.string.favourites))
                                                                .commitAllowingStateLoss();
                                                    } catch (Exception ignored) {

                                                        // ignore

                                                    }
                                                    if (mToolbarTitle != null) {
                                                        mToolbarTitle.setText(getResources().getString(R.string.favourites));
                                                    }
                                                    mCurrentFragment = mContentFragment;
                                                    mPreviousPosition = mCurrentPosition;
                                                    mCurrentPosition = 4;
                                                    mLibraryBottomNavigationView.setVisibility(View.VISIBLE);
                                                    mMixtapesBottomNavigationView.setVisibility(View.GONE);
                                                }
                                                break;
                                        }
                                        return true;
                                    }
                                });
            }
        }
    }

    /**
     * Looks up the drawer parent and drawer layout only if they are still null. Calling this again
     * keeps the views already found.
     */
    @SuppressLint("NewApi")
    private void setupDrawerLayout() {
        if (mDrawerParent == null) {
            mDrawerParent = (RelativeLayout) findViewById(R.id.drawer_parent);
        }
        if (mDrawerLayout == null) {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        }
    }

    /**
     * The section container is found first. The now-playing block and the row setup then fill in
     * the rest of the drawer.
     */
    private void setupDrawerSections() {
        mNavigationDrawerSection1 = (LinearLayout) findViewById(R.id.section1);
        setupNowPlayingSection();
        setupSection1();
    }

    private void setupNowPlayingSection() {
        mNavDrawerNowPlayingParent = (RelativeLayout) findViewById(R.id.drawer_now_playing_parent);
        mNavDrawerNowPlayingTitle = (TextView) findViewById(R.id.drawer_now_playing_title);
        mNavDrawerNowPlayingArtist = (TextView) findViewById(R.id.drawer_now_playing_artist);
        mNavDrawerNowPlayingArt = (ImageView) findViewById(R.id.drawer_now_playing_art);
        if (mNavDrawerNowPlayingArt != null) {
            // The art listener is attached here during creation, and onResume attaches it again
            // after onPause removed it.
            mNavDrawerNowPlayingArt.setOnClickListener(mNowPlayingArtOnClickListener);
        }
    }

    /**
     * Wires the five drawer rows: mixtapes, library, equalizer, share and rate. Each row layout
     * sends its clicks to this activity's onClick. Each label is put in the selected state, which
     * a TextView needs for marquee scrolling if its layout turns that on. Only the mixtapes label
     * gets its text set in code.
     */
    private void setupSection1() {
        mNavigationDrawerLayoutMixtapes = (RelativeLayout) findViewById(R.id.navigation_drawer_mixtapes_layout);
        if (mNavigationDrawerLayoutMixtapes != null) {
            mNavigationDrawerLayoutMixtapes.setOnClickListener(this);
        }
        mNavigationDrawerTextViewMixtapes = (TextView) findViewById(R.id.mixtapes_text);
        if (mNavigationDrawerTextViewMixtapes != null) {
            mNavigationDrawerTextViewMixtapes.setText(getResources().getString(R.string.mixtapes));
            mNavigationDrawerTextViewMixtapes.setSelected(true);
        }
        mNavigationDrawerIconMixtapes = (ImageView) findViewById(R.id.mixtapes_icon);
        mNavigationDrawerLayoutMyLibrary = (RelativeLayout) findViewById(R.id.navigation_drawer_my_library_layout);
        if (mNavigationDrawerLayoutMyLibrary != null) {
            mNavigationDrawerLayoutMyLibrary.setOnClickListener(this);
        }
        mNavigationDrawerTextViewMyLibrary = (TextView) findViewById(R.id.my_library_text);
        if (mNavigationDrawerTextViewMyLibrary != null) {
            mNavigationDrawerTextViewMyLibrary.setSelected(true);
        }
        mNavigationDrawerIconMyLibrary = (ImageView) findViewById(R.id.my_library_icon);
        mNavigationDrawerLayoutEqualizer = (RelativeLayout) findViewById(R.id.navigation_drawer_equalizer_layout);
        if (mNavigationDrawerLayoutEqualizer != null) {
            mNavigationDrawerLayoutEqualizer.setOnClickListener(this);
        }
        mNavigationDrawerTextViewEqualizer = (TextView) findViewById(R.id.equalizer_text);
        if (mNavigationDrawerTextViewEqualizer != null) {
            mNavigationDrawerTextViewEqualizer.setSelected(true);
        }
        mNavigationDrawerIconEqualizer = (ImageView) findViewById(R.id.equalizer_icon);
        mNavigationDrawerLayoutShareApp = (RelativeLayout) findViewById(R.id.navigation_drawer_share_app_layout);
        if (mNavigationDrawerLayoutShareApp != null) {
            mNavigationDrawerLayoutShareApp.setOnClickListener(this);
        }
        mNavigationDrawerTextViewShareApp = (TextView) findViewById(R.id.share_app_text);
        if (mNavigationDrawerTextViewShareApp != null) {
            mNavigationDrawerTextViewShareApp.setSelected(true);
        }
        mNavigationDrawerIconShareApp = (ImageView) findViewById(R.id.share_app_icon);
        mNavigationDrawerLayoutRateApp = (RelativeLayout) findViewById(R.id.navigation_drawer_rate_app_layout);
        if (mNavigationDrawerLayoutRateApp != null) {
            mNavigationDrawerLayoutRateApp.setOnClickListener(this);
        }
        mNavigationDrawerTextViewRateApp = (TextView) findViewById(R.id.rate_app_text);
        if (mNavigationDrawerTextViewRateApp != null) {
            mNavigationDrawerTextViewRateApp.setSelected(true);
        }
        mNavigationDrawerIconRateApp = (ImageView) findViewById(R.id.rate_app_icon);
    }

    /**
     * Records the chosen position as mSelectedPosition and closes the drawer. If either drawer
     * view is missing, neither the selection nor the drawer changes.
     */
    public void closeDrawer(final int position) {
        if (mDrawerLayout != null && mDrawerParent != null) {
            mSelectedPosition = position;
            mDrawerLayout.closeDrawer(mDrawerParent);
        }
    }

    /**
     * Drawer row clicks. For mixtapes and library, tapping the row already selected only closes
     * the drawer. Equalizer, share and rate rely on mSelectedPosition never being set to 8, 5 or
     * 6, because selectItem does not close the drawer for them, so they can be tapped again and
     * again.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.navigation_drawer_mixtapes_layout:
                if (mSelectedPosition != 0) {
                    selectItem(0);
                } else {
                    closeDrawer(0);
                }
                break;
            case R.id.navigation_drawer_my_library_layout:
                if (mSelectedPosition != 3) {
                    selectItem(3);
                } else {
                    closeDrawer(3);
                }
                break;
            case R.id.navigation_drawer_equalizer_layout:
                if (mSelectedPosition != 8) {
                    selectItem(8);
                }
                break;
            case R.id.navigation_drawer_share_app_layout:
                if (mSelectedPosition != 5) {
                    selectItem(5);
                }
                break;
            case R.id.navigation_drawer_rate_app_layout:
                if (mSelectedPosition != 6) {
                    selectItem(6);
                }
                break;
            // Any other view id is treated like the mixtapes row.
            default:
                if (mSelectedPosition != 0) {
                    selectItem(0);
                } else {
                    closeDrawer(0);
                }
                break;
        }
    }

    /**
     * Carries out a drawer selection by position. Content positions (0, 3, 9) replace the
     * fragment, set the title and update mPreviousPosition and mCurrentPosition. Action positions
     * (5, 6, 8) start another activity and leave the content alone. Any other value matches no
     * branch but still falls through to closeDrawer at the end.
     */
    private void selectItem(final int position) {
        /**
         * Mixtapes
         */
        if (position == 0) {
            mContentFragment = new HipHopMixtapesFragment();
            try {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, mContentFragment, getResources().getString(R.string.hiphop))
                        .commitAllowingStateLoss();
            } catch (Exception ignored) {

                // ignore

            }
            if (mToolbarTitle != null) {
                mToolbarTitle.setText(getResources().getString(R.string.hiphop));
            }
            mCurrentFragment = mContentFragment;
            mPreviousPosition = mCurrentPosition;
            mCurrentPosition = 0;
            // The bottom bars are not null-checked here, unlike the title, so this step expects
            // both bars to exist in the layout.
            mLibraryBottomNavigationView.setVisibility(View.GONE);
            mMixtapesBottomNavigationView.setVisibility(View.VISIBLE);
        }

        /**
         * My Library
         */
        else if (position == 3) {
            mContentFragment = new MyDownloadsFragment();
            mBundle.putString("mode", "local");
            mContentFragment.setArguments(mBundle);
            try {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, mContentFragment, getResources().getString(R.string.my_library))
                        .commitAllowingStateLoss();
            } catch (Exception e) {
                // ignore
            }
            if (mToolbarTitle != null) {
                mToolbarTitle.setText(getResources().getString(R.string.my_library));
            }
            mCurrentFragment = mContentFragment;
            mPreviousPosition = mCurrentPosition;
            mCurrentPosition = 3;
            mLibraryBottomNavigationView.setVisibility(View.VISIBLE);
            mMixtapesBottomNavigationView.setVisibility(View.GONE);
        }

        /**
         * Equalizer
         */
        else if (position == 8) {
            startActivity(new Intent(MainActivity.this, AudioFxActivity.class));
        }

        /**
         * Share App
         */
        else if (position == 5) {
            // Builds a plain-text share intent. The subject is the app name, and the body is the
            // share message followed by the store link from BuildUtils on a new line.
            mShareIntent = new Intent(Intent.ACTION_SEND);
            mShareIntent.setType("text/plain");
            mShareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            mShareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_this_app) + "\n" + BuildUtils.AppStoreLongUrl());
            final PackageManager packageManager = getPackageManager();
            String appPath = null;
            try {
                // publicSourceDir is the path of the installed package file. If the lookup fails,
                // appPath stays null and no attachment is added.
                appPath = packageManager.getApplicationInfo(getPackageName(), 0).publicSourceDir;
            } catch (final Exception ignored) {
                // ignore
            }
            // When the path is known, the package file is attached as a file Uri under
            // EXTRA_STREAM next to the text.
            if (!TextUtils.isEmpty(appPath)) {
                mShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(appPath)));
            }
            try {
                // A chooser is always shown rather than a default handler. If nothing can take it,
                // a toast message appears.
                startActivity(Intent.createChooser(mShareIntent, getResources().getString(R.string.choose)));
            } catch (final ActivityNotFoundException ignored) {
                showSuperToastMessage(getResources().getString(R.string.activity_not_found));
            }
        }

        /**
         * Rate App
         */
        else if (position == 6) {
            // Tries the store app's market scheme for this package first.
            final Uri uri = Uri.parse("market://details?id=" + getPackageName());
            final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(rateAppIntent);
            } catch (final ActivityNotFoundException ignored) {
                // If no app handles the market scheme, the store's web page for the same package
                // is opened in a browser. If that also fails, a toast says no activity was found.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                } catch (final Exception e1) {
                    showSuperToastMessage(getResources().getString(R.string.activity_not_found));
                }
            }
        } else if (position == 9) {
            mContentFragment = new FullscreenPlayerFragment();
            try {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, mContentFragment, getResources().getString(R.string.now_playing))
                        .commitAllowingStateLoss();
            } catch (Exception e) {
                //ignore
            }
            if (mToolbarTitle != null) {
                mToolbarTitle.setText(getResources().getString(R.string.now_playing));
            }
            mCurrentFragment = mContentFragment;
            mPreviousPosition = mCurrentPosition;
            mCurrentPosition = 9;
        }
        // The equalizer, share and rate actions leave the drawer open and mSelectedPosition
        // unchanged, so the user comes back to the drawer as it was. Every other position closes
        // the drawer and becomes the selected row.
        if (position != 5 && position != 8 && position != 6) {
            closeDrawer(position);
        }
    }
}
