/*
 * Shows equalizer, bass boost and virtualizer controls for the audio service's session and writes
 * user changes through an AudioServiceUtils instance. All controls start disabled; binding happens
 * in onResume, and the service-connected callback builds the band rows on the first connection
 * only. On each connection it then loads the saved values into every control and enables it. A
 * short-lived Equalizer is opened only to read the band count, level range and centre frequencies,
 * then released. Listeners react only to user drags, so setting saved values in code never writes
 * them back.
 */
package com.mk.music.activities;

import android.content.ComponentName;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mk.music.App;
import com.mk.music.R;
import com.mk.music.services.AudioServiceUtils;
import com.mk.music.utils.CrashReporting;
import com.mk.music.utils.ToolbarColorizeHelper;

import java.util.ArrayList;
import java.util.List;

public class AudioFxActivity extends BaseActivity {

    /**
     * Every write and every saved-value read goes through this instance; the local Equalizer in
     * addBands is only read.
     */
    private final AudioServiceUtils mAudioFx = new AudioServiceUtils();

    private SwitchCompat mEqSwitch;
    private LinearLayout mBandsLayout;
    private SeekBar mBassBoostSeekBar;
    private SeekBar mVirtualizerSeekBar;
    /**
     * One seek bar per equalizer band, in band order, so a list index is also the band index
     * passed to eqLevel and getCustomEqLevel.
     */
    private final List<SeekBar> mBandSeekBars = new ArrayList<SeekBar>();
    /**
     * Lowest band level; seek bars run from 0, so progress plus this value gives the real level.
     */
    private int mMinBandLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_fx);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.equalizer);
        ToolbarColorizeHelper.colorizeToolbar(mToolbar, getResources().getColor(R.color.toolbar_icon_color), this);

        mEqSwitch = (SwitchCompat) findViewById(R.id.audio_fx_eq_switch);
        mBandsLayout = (LinearLayout) findViewById(R.id.audio_fx_bands);
        mBassBoostSeekBar = (SeekBar) findViewById(R.id.audio_fx_bass_boost);
        mVirtualizerSeekBar = (SeekBar) findViewById(R.id.audio_fx_virtualizer);

        // Rows for effects the device lacks are hidden, though their seek bars are still wired up
        // in showSavedValues.
        findViewById(R.id.audio_fx_bass_boost_row).setVisibility(App.checkAudioFxFeature(App.BASSBOOST) ? View.VISIBLE : View.GONE);
        findViewById(R.id.audio_fx_virtualizer_row).setVisibility(App.checkAudioFxFeature(App.VIRTUALIZER) ? View.VISIBLE : View.GONE);

        // the controls work once the audio service is bound
        mEqSwitch.setEnabled(false);
        mBassBoostSeekBar.setEnabled(false);
        mVirtualizerSeekBar.setEnabled(false);
    }

    @Override
    public void onResume() {
        // Binding comes before super.onResume and unbinding after super.onPause, so the service is
        // held only while the screen is in the foreground.
        bindToAudioService();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        unbindFromAudioService();
    }

    @Override
    protected void onAudioServiceConnected(final ComponentName name, final IBinder service) {
        super.onAudioServiceConnected(name, service);
        // The service connects again after each pause and resume; without this check a new set of
        // band rows would be appended each time.
        if (mBandSeekBars.isEmpty()) {
            addBands();
        }
        showSavedValues();
    }

    /**
     * One row per band of the equalizer on the service's audio session.
     */
    private void addBands() {
        Equalizer equalizer = null;
        try {
            // Priority 0 on the service's session; a negative session id is clamped to 0.
            equalizer = new Equalizer(0, Math.max(AudioServiceUtils.getAudioSessionId(), 0));
            short bands = equalizer.getNumberOfBands();
            mMinBandLevel = equalizer.getBandLevelRange()[0];
            int maxLevel = equalizer.getBandLevelRange()[1];
            for (short band = 0; band < bands; band++) {
                // Centre frequencies come in milliHertz, so dividing by 1000 gives Hz. For
                // example, 60000 gives a "60" Hz label, while 14000000 gives 14000 Hz and then a
                // "14" kHz label. The kHz step uses integer division, so 3600 Hz shows as 3.
                int hz = equalizer.getCenterFreq(band) / 1000;
                TextView label = new TextView(this);
                label.setText(hz < 1000 ? getString(R.string.audio_fx_band_hz, hz) : getString(R.string.audio_fx_band_khz, hz / 1000));
                mBandsLayout.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                SeekBar seekBar = new SeekBar(this);
                // Shifts the level range to start at 0. For example, a range of -1500..1500 gives
                // a max of 3000, and progress 1500 maps back to level 0.
                seekBar.setMax(maxLevel - mMinBandLevel);
                final int bandIndex = band;
                seekBar.setOnSeekBarChangeListener(new OnUserSeekBarChangeListener() {
                    @Override
                    void onUserProgress(int progress) {
                        mAudioFx.eqLevel(bandIndex, progress + mMinBandLevel);
                    }
                });
                mBandsLayout.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mBandSeekBars.add(seekBar);
            }
        } catch (Exception e) {
            // Rows added before the failure stay in place, and the method still returns normally.
            CrashReporting.crashReport(e);
        } finally {
            if (equalizer != null) {
                // Releases the reading-only equalizer whether or not the loop finished.
                equalizer.release();
            }
        }
    }

    private void showSavedValues() {
        boolean eqEnabled = mAudioFx.isEqEnabled();

        // The old listener is removed first so that restoring the checked state does not call
        // enableEQ.
        mEqSwitch.setOnCheckedChangeListener(null);
        mEqSwitch.setChecked(eqEnabled);
        mEqSwitch.setEnabled(true);
        mEqSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAudioFx.enableEQ(isChecked);
                for (SeekBar seekBar : mBandSeekBars) {
                    seekBar.setEnabled(isChecked);
                }
            }
        });

        for (int band = 0; band < mBandSeekBars.size(); band++) {
            SeekBar seekBar = mBandSeekBars.get(band);
            seekBar.setProgress(mAudioFx.getCustomEqLevel(band) - mMinBandLevel);
            // Band bars follow the saved switch state, while bass boost and virtualizer are always
            // enabled.
            seekBar.setEnabled(eqEnabled);
        }

        // Bass boost and virtualizer progress is used as the level itself, with no offset, unlike
        // the bands.
        mBassBoostSeekBar.setProgress(mAudioFx.getBassBoostLevel());
        mBassBoostSeekBar.setEnabled(true);
        mBassBoostSeekBar.setOnSeekBarChangeListener(new OnUserSeekBarChangeListener() {
            @Override
            void onUserProgress(int progress) {
                mAudioFx.bassBoostLevel(progress);
            }
        });

        mVirtualizerSeekBar.setProgress(mAudioFx.getVirtualizerLevel());
        mVirtualizerSeekBar.setEnabled(true);
        mVirtualizerSeekBar.setOnSeekBarChangeListener(new OnUserSeekBarChangeListener() {
            @Override
            void onUserProgress(int progress) {
                mAudioFx.virtualizerLevel(progress);
            }
        });
    }

    /**
     * Forwards only changes made by the user, so setProgress calls in showSavedValues do not
     * trigger writes.
     */
    private abstract static class OnUserSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        abstract void onUserProgress(int progress);

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                onUserProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides all five items managed by the base class on this screen.
        setMenuItemVisibility(false, false, false, false, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
