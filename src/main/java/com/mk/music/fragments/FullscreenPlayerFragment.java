/*
 * Runs the full-screen now-playing screen: large album art, title and artist, play/pause,
 * previous/next, repeat and shuffle toggles, and a view flipper that switches between a loading
 * spinner and a seek bar. The fragment binds to AudioService in onResume and unbinds in onPause.
 * On connect it stores the binder interface in the shared static AudioServiceUtils.mAudioService,
 * syncs the controls from the service state, and registers mAudioServiceCallback, whose methods
 * move to the main thread before touching views. Album art is loaded with Picasso through
 * PaletteTransformation, and the first palette yields mPaletteColor, which tints the controls and
 * is passed to the service when a playlist starts. Previous and next go out as broadcasts; play,
 * pause, seek, shuffle and repeat are static AudioServiceUtils calls.
 */
package com.mk.music.fragments;

import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.mk.music.App;
import com.mk.music.R;
import com.mk.music.activities.BaseActivity;
import com.mk.music.loaders.TracklistLoader;
import com.mk.music.model.MusicPlayerFeed;
import com.mk.music.picasso.PaletteTransformation;
import com.mk.music.services.AudioService;
import com.mk.music.services.AudioServiceUtils;
import com.mk.music.services.IAudioService;
import com.mk.music.services.IAudioServiceCallback;
import com.mk.music.utils.CrashReporting;
import com.mk.music.widget.PaperSeekBar;
import com.mk.music.widget.SafeViewFlipper;

import java.io.File;
import java.util.ArrayList;

/**
 * The fragment is its own ServiceConnection, so the bind made in bindToAudioService reports back
 * through onServiceConnected and onServiceDisconnected below.
 */
public class FullscreenPlayerFragment extends Fragment implements ServiceConnection {

	/**
	 * Child indices inside mFullScreenPlayerPlayPauseVf. Child 1 (PAUSE) is shown while audio
	 * runs, so the user is offered pause. Child 0 (PLAY) offers play.
	 */
	private static final int PAUSE = 1;
	private static final int PLAY = 0;
	/**
	 * Child indices inside mFullScreenPlayerProgressAndSeekbarVf: 0 is the indeterminate spinner
	 * shown while the service loads, and 1 is the seek bar.
	 */
	private static final int SEEKBAR = 1;
	private static final int PROGRESSBAR = 0;

	/**
	 * Swatch colours read from the album-art palette in getColors. Each falls back to 0 when the
	 * palette has no such swatch, and that 0 drives the choice of mPaletteColor.
	 */
	private int mVibrant;
	private int mVibrantLight;

	/**
	 * Accent colour for the spinner, seek bar, subtitle and the "on" toggles. It stays 0 until
	 * getColors picks one; once it is non-zero, getColors and onResume reuse it rather than
	 * reading a new palette. play also forwards it to the service with the playlist.
	 */
	private int mPaletteColor;

	/**
	 * Non-null exactly while this fragment holds a binding. It guards against binding twice and is
	 * the handle given back on unbind.
	 */
	private AudioServiceUtils.AudioServiceToken mAudioServiceToken;

	/**
	 * Each broadcast intent is built once and reused for every send; it carries only an action
	 * string and no extras.
	 */
	private final Intent previousActionIntent = new Intent("com.mk.music.services.PlayerService.action.PREVIOUS");

	private final Intent nextActionIntent = new Intent("com.mk.music.services.PlayerService.action.NEXT");

	private final Intent pauseActionIntent = new Intent("com.mk.music.services.PlayerService.action.STICKY_TOGGLE");

	private KenBurnsView mFullScreenPlayerAlbumArt;

	/**
	 * Last non-empty title and artist received, kept even while the views are null, so
	 * onCreateView can restore them when the view is rebuilt.
	 */
	private String mTitle;
	private String mArtist;

	private TextView mFullScreenPlayerTitleView;
	private TextView mFullScreenPlayerSubTitleView;

	private LinearLayout mFullScreenPlayerMediaController;

	private ImageButton mFullScreenPlayerPlay;
	private ImageButton mFullScreenPlayerPause;

	private ImageButton mFullScreenPlayerPrevious;
	private ImageButton mFullScreenPlayerNext;

	private ImageButton mFullScreenPlayerRepeatOn;
	private ImageButton mFullScreenPlayerRepeatOff;

	private ImageButton mFullScreenPlayerShuffleOn;
	private ImageButton mFullScreenPlayerShuffleOff;

	private SafeViewFlipper mFullScreenPlayerPlayPauseVf;

	private SafeViewFlipper mFullScreenPlayerShuffleVf;
	private SafeViewFlipper mFullScreenPlayerRepeatVf;
	private SafeViewFlipper mFullScreenPlayerProgressAndSeekbarVf;

	private ProgressBar mFullScreenPlayerProgressBar;

	private PaperSeekBar mFullScreenPlayerSeekBar;
	private TextView mFullScreenPlayerCurrentPositionTv;
	private TextView mFullScreenPlayerDurationTv;

	private ObjectAnimator mProgressAnimation;

    /**
     * The counter starts at 0 and is reset to 0 on the update branch, so with this limit of 1
     * every tick in onAudioProgress takes that branch. For example, count 0 < 1 leads to
     * setProgress, and count returns to 0.
     */
    private static final long PROGRESS_MAX_COUNT = 1L;

    /**
     * Tick counter compared against PROGRESS_MAX_COUNT in both branches of onAudioProgress.
     */
    private int mSeekbarProgressCount = 0;
	
	/**
	 * Path or URL of the art currently shown. "none" is the starting value, which onCreateView
	 * skips. onImageReceived compares new links against this value so the same image is not loaded
	 * twice.
	 */
	private String mImage = "none";
	private Bundle mExtras;
	/**
	 * Set when a user drag issues a seek, and cleared when the next progress tick with a positive
	 * position is applied to the seek bar.
	 */
	private boolean mSeeking;
	
	 /**
	  * Detaches every control listener before unbinding, so no tap can reach AudioServiceUtils
	  * while the fragment is paused. onResume reattaches the same listener objects.
	  */
	 @Override
	 public void onPause() {
		super.onPause();

		if (mFullScreenPlayerPlay != null) {
			mFullScreenPlayerPlay.setOnClickListener(null);
		}
		if (mFullScreenPlayerPause != null) {
			mFullScreenPlayerPause.setOnClickListener(null);
		}
		if (mFullScreenPlayerPrevious != null) {
			mFullScreenPlayerPrevious.setOnClickListener(null);
		}
		if (mFullScreenPlayerNext != null) {
			mFullScreenPlayerNext.setOnClickListener(null);
		}
		if (mFullScreenPlayerRepeatOn != null) {
			mFullScreenPlayerRepeatOn.setOnClickListener(null);
		}
		if (mFullScreenPlayerRepeatOff != null) {
			mFullScreenPlayerRepeatOff.setOnClickListener(null);
		}
		if (mFullScreenPlayerShuffleOn != null) {
			mFullScreenPlayerShuffleOn.setOnClickListener(null);
		}
		if (mFullScreenPlayerShuffleOff != null) {
			mFullScreenPlayerShuffleOff.setOnClickListener(null);
		}
		// Removes the service callback, then drops the binding; see unbindFromAudioService.
		unbindFromAudioService();
	 }

     /**
      * Starts a new playlist. A null or empty list does nothing. Current playback is stopped first
      * so the new list replaces it rather than overlapping it. The service receives a new
      * ArrayList with the same items, the start index, and the current accent colour. Any
      * exception from the service calls is swallowed, so a failed start leaves the UI as it is.
      */
     public void play(final int startPlaylistAtPosition, final ArrayList<MusicPlayerFeed> trackListing) {
        if(trackListing != null && trackListing.size() > 0) {
            try {
                if (AudioServiceUtils.isPlaying()) {
                    AudioServiceUtils.stop();
                }
                AudioServiceUtils.getPlaylist(new ArrayList<MusicPlayerFeed>(trackListing), startPlaylistAtPosition, mPaletteColor);

            } catch (Exception e) {
            }
        }
	}

	/**
	 * Previous and next go out as broadcasts through sendPreviousIntent and sendNextIntent, not as
	 * direct AudioServiceUtils calls.
	 */
	protected final View.OnClickListener mPreviousClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			sendPreviousIntent();
		}
	};

	protected final View.OnClickListener mNextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			sendNextIntent();

		}
	};

	/**
	 * The "on" button is visible while shuffle is enabled, so tapping it turns shuffle off. The
	 * "off" listener below does the reverse.
	 */
	protected final View.OnClickListener mShuffleOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			shuffleOff();
		}
	};

	protected final View.OnClickListener mShuffleOffClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			shuffleOn();
		}
	};

	/**
	 * Same pattern for repeat: tapping the visible "on" button disables repeat, and tapping "off"
	 * enables it.
	 */
	protected final View.OnClickListener mRepeatOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			repeatOff();
		}
	};

	protected final View.OnClickListener mRepeatOffClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			repeatOn();
		}
	};

	/**
	 * Requires the host activity to be a BaseActivity, since it is cast for the permission request
	 * and for the default now-playing item. The pause button is shown before the service confirms
	 * anything; onPlay or onStop corrects it later. A loaded or running playlist is resumed.
	 * Otherwise the default item's tracklist is loaded and started at index 0.
	 */
	protected final View.OnClickListener mPlayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    ((BaseActivity) getActivity()).requestPhoneStatePermission();

			displayPauseButton(null);

			if (AudioServiceUtils.isPlaylistLoaded() || AudioServiceUtils.isPlaying()) {
                AudioServiceUtils.play();
            } else {
                // The tracklist is fetched off the main thread. SERIAL_EXECUTOR runs queued tasks
                // one at a time, so repeated taps load one after another rather than in parallel.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // The default item's link is passed as both the first and the last
                            // argument to getTracklisting. A failure here leaves the pause button
                            // showing until a service callback changes it.
                            play(0, new TracklistLoader(getActivity()).getTracklisting((((BaseActivity) getActivity()).getDefaultNowPlayingItem().getLink()), (((BaseActivity) getActivity()).getDefaultNowPlayingItem().getImage()), (((BaseActivity) getActivity()).getDefaultNowPlayingItem().getTitle()), (((BaseActivity) getActivity()).getDefaultNowPlayingItem().getArtist()), (((BaseActivity) getActivity()).getDefaultNowPlayingItem().getLink())));
                        } catch (final Exception e) {
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
		}
	};

	/**
	 * Shows the play button first, then asks the service to pause; onPause from the service later
	 * refreshes the metadata and position.
	 */
	protected final View.OnClickListener mPauseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			displayPlayButton(null);
			
			AudioServiceUtils.pause();
		}
	};

	/**
	 * The {@link SeekBar.OnSeekBarChangeListener} to use with this fragment.
	 */
	public SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		// Only user drags while audio is playing cause a seek. The seek bar's max is set from the
		// service duration, so progress is in the same units as the service positions. Calls to
		// setProgress from onAudioProgress arrive with fromUser false and never loop back into
		// seekTo.
		@Override
		public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
			try {
				if (fromUser && AudioServiceUtils.isPlaying() && progress >= 0) {
					mSeeking = true;

					AudioServiceUtils.seekTo(progress);
				}
			} catch (final Exception e) {
			}
		}
	};

	/**
	 * Empty titles are ignored, so the previous one stays on screen. Selecting the TextView is
	 * what lets a marquee-ellipsized line scroll. The title is cached even when the view is null,
	 * for onCreateView to reuse.
	 */
	public void onSongTitleRecieved(final String songTitle) {

		if (!TextUtils.isEmpty(songTitle)) {
			
			if(mFullScreenPlayerTitleView != null) {
				mFullScreenPlayerTitleView.setText(songTitle);
				mFullScreenPlayerTitleView.setSelected(true);
				mFullScreenPlayerTitleView.setVisibility(View.VISIBLE);
			}

			this.mTitle = songTitle;
		}
	}

	/**
	 * Mirrors onSongTitleRecieved for the artist line and mArtist.
	 */
	public void onArtistNameRecieved(final String artistName) {

		if (!TextUtils.isEmpty(artistName)) {
			
			if(mFullScreenPlayerSubTitleView != null) {
				mFullScreenPlayerSubTitleView.setText(artistName);
				mFullScreenPlayerSubTitleView.setSelected(true);
				mFullScreenPlayerSubTitleView.setVisibility(View.VISIBLE);
			}

			this.mArtist = artistName;
		}
	}


	/**
	 * Binder callbacks can arrive off the main thread. Each method either runs directly on the
	 * main thread or posts the same work through runOnUiThread. If the fragment is detached,
	 * getActivity() returns null, and the resulting exception is caught by the method's try.
	 * Metadata is re-read from AudioServiceUtils rather than taken from the callback arguments.
	 */
	protected IAudioServiceCallback.Stub mAudioServiceCallback = new IAudioServiceCallback.Stub() {

		@Override
		public void onStop(final String title, final String album, final String artist, final String image, final int duration, final String shareLink) throws android.os.RemoteException {
			try {
				if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {

					displayPlayButton(image);

					updateMetaData(AudioServiceUtils.getDurration(), AudioServiceUtils.getCurrentSongTitle(), AudioServiceUtils.getCurrentArtistName(), AudioServiceUtils.getCurrentAlbumArtLink(), AudioServiceUtils.getShareLink());

				} else {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {

							displayPlayButton(image);

							updateMetaData(AudioServiceUtils.getDurration(), AudioServiceUtils.getCurrentSongTitle(), AudioServiceUtils.getCurrentArtistName(), AudioServiceUtils.getCurrentAlbumArtLink(), AudioServiceUtils.getShareLink());

						}
					});
				}
			} catch (final Exception e) {
			}
		}

		@Override
		public void onPause(final String title, final String album, final String artist, final String image, final int duration, final String shareLink) throws android.os.RemoteException {
			try {
				if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {

					displayPlayButton(image);

					updateMetaData(AudioServiceUtils.getDurration(), AudioServiceUtils.getCurrentSongTitle(), AudioServiceUtils.getCurrentArtistName(), AudioServiceUtils.getCurrentAlbumArtLink(), AudioServiceUtils.getShareLink());

					mFullScreenPlayerCurrentPositionTv.setText(AudioService.formatMediaPlayerTime(AudioServiceUtils.getPausedPosition()));

				} else {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {

							displayPlayButton(image);

							updateMetaData(AudioServiceUtils.getDurration(), AudioServiceUtils.getCurrentSongTitle(), AudioServiceUtils.getCurrentArtistName(), AudioServiceUtils.getCurrentAlbumArtLink(), AudioServiceUtils.getShareLink());

							mFullScreenPlayerCurrentPositionTv.setText(AudioService.formatMediaPlayerTime(AudioServiceUtils.getPausedPosition()));

						}
					});
				}
			} catch (final Exception e) {
			}
		}

		@Override
		public void onPlay(final String title, final String album, final String artist, final String image, final int duration, final String shareLink) throws android.os.RemoteException {
			try {
				if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {

					setSeekbarDuration(AudioServiceUtils.getDurration());

					displayPauseButton(image);

					displaySeekbar();

					updateMetaData(AudioServiceUtils.getDurration(), AudioServiceUtils.getCurrentSongTitle(), AudioServiceUtils.getCurrentArtistName(), AudioServiceUtils.getCurrentAlbumArtLink(), AudioServiceUtils.getShareLink());

				} else {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {

							setSeekbarDuration(AudioServiceUtils.getDurration());

							displayPauseButton(image);

							displaySeekbar();

							updateMetaData(AudioServiceUtils.getDurration(), AudioServiceUtils.getCurrentSongTitle(), AudioServiceUtils.getCurrentArtistName(), AudioServiceUtils.getCurrentAlbumArtLink(), AudioServiceUtils.getShareLink());

						}
					});
				}
			} catch (final Exception e) {
			}
		}

		@Override
		public void onCompletion() throws android.os.RemoteException {
		}

		@Override
		public void onAudioProgress(final int pos, final int durr) throws android.os.RemoteException {
			try {
				if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {

					if (mFullScreenPlayerSeekBar != null) {

						// Counter check; with PROGRESS_MAX_COUNT at 1 and the reset below, every
						// tick updates the seek bar (see the field comment).
						if(mSeekbarProgressCount < PROGRESS_MAX_COUNT) {

                            if (pos > 0) {
                                mFullScreenPlayerSeekBar.setProgress(pos);
                                mSeeking = false;
                            }

                            mSeekbarProgressCount = 0;

                        } else {
                            mSeekbarProgressCount++;
                        }

						// The label follows every tick, even when the seek bar is not updated.
						mFullScreenPlayerCurrentPositionTv.setText(AudioService.formatMediaPlayerTime(pos));
					}
				} else {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if (mFullScreenPlayerSeekBar != null) {

                                if(mSeekbarProgressCount < PROGRESS_MAX_COUNT) {

                                    if (pos > 0) {
                                        mFullScreenPlayerSeekBar.setProgress(pos);
                                        mSeeking = false;
                                    }

                                    mSeekbarProgressCount = 0;

                                } else {
                                    mSeekbarProgressCount++;
                                }

								mFullScreenPlayerCurrentPositionTv.setText(AudioService.formatMediaPlayerTime(pos));
							}
						}
					});
				}
			} catch (final Exception e) {
			}
		}

		@Override
		public void onPlaylistReady(boolean isReady) {
		}

		@Override
		public void onLoad(final boolean isLoading, final String title, final String album) {
			try {
				if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
					if (isLoading) {
						displayProgressbar();
					} else {
						displaySeekbar();
					}
				} else {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isLoading) {
								displayProgressbar();
							} else {
								displaySeekbar();
							}
						}
					});
				}
			} catch (final Exception e) {
			}
		}

		@Override
		public void shuffleState(final boolean state) {
			if (!Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}

		@Override
		public void repeatState(final boolean state) {
			try {
				if (!Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			} catch (final Exception e) {
			}

		}

		@Override
		public void serviceKilled() {
			try {
				if (!Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			} catch (final Exception e) {
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	 /**
	  * Binding is asynchronous, so the full sync from the service happens later in
	  * onAudioServiceConnected. This method works only from the static AudioServiceUtils state. It
	  * reattaches the listeners removed in onPause, picks the spinner or the seek bar, reapplies
	  * any chosen accent colour, and fades the controls in from the alpha 0 set in onCreateView.
	  */
	 @Override
	 public void onResume() {
		bindToAudioService();

        if (mFullScreenPlayerPlay != null) {
            mFullScreenPlayerPlay.setOnClickListener(mPlayClickListener);
        }

		if (mFullScreenPlayerPause != null) {
			mFullScreenPlayerPause.setOnClickListener(mPauseClickListener);
		}

        if (mFullScreenPlayerPrevious != null) {
            mFullScreenPlayerPrevious.setOnClickListener(mPreviousClickListener);
        }

        if (mFullScreenPlayerNext != null) {
            mFullScreenPlayerNext.setOnClickListener(mNextClickListener);
        }

        if (mFullScreenPlayerRepeatOn != null) {
            mFullScreenPlayerRepeatOn.setOnClickListener(mRepeatOnClickListener);
        }

        if (mFullScreenPlayerRepeatOff != null) {
            mFullScreenPlayerRepeatOff.setOnClickListener(mRepeatOffClickListener);
        }

		if (mFullScreenPlayerShuffleOn != null) {
			mFullScreenPlayerShuffleOn.setOnClickListener(mShuffleOnClickListener);
		}

		if (mFullScreenPlayerShuffleOff != null) {
			mFullScreenPlayerShuffleOff.setOnClickListener(mShuffleOffClickListener);
		}

		// Neither playing nor paused: the spinner is shown only while loading. When idle and not
		// loading, the flipper keeps whatever child it already shows; onCreateView starts it on
		// PROGRESSBAR.
		if (!AudioServiceUtils.isPlaying() && !AudioServiceUtils.isPaused()) {

			if(AudioServiceUtils.isLoading()) {
				
				if(mFullScreenPlayerProgressBar != null) {
					mFullScreenPlayerProgressBar.setVisibility(View.VISIBLE);
				}
				
				if(mFullScreenPlayerSeekBar != null) {
					mFullScreenPlayerSeekBar.setVisibility(View.INVISIBLE);
				}
				
				if(mFullScreenPlayerProgressAndSeekbarVf != null && mFullScreenPlayerProgressAndSeekbarVf.getDisplayedChild() != PROGRESSBAR) {
					mFullScreenPlayerProgressAndSeekbarVf.setDisplayedChild(PROGRESSBAR);
				}
			}
			
		} else {
		
			if(mFullScreenPlayerProgressBar != null) {
				mFullScreenPlayerProgressBar.setVisibility(View.INVISIBLE);
			}
			
			if(mFullScreenPlayerSeekBar != null) {
				mFullScreenPlayerSeekBar.setVisibility(View.VISIBLE);
			}
			
			if(mFullScreenPlayerProgressAndSeekbarVf != null && mFullScreenPlayerProgressAndSeekbarVf.getDisplayedChild() != SEEKBAR) {
				mFullScreenPlayerProgressAndSeekbarVf.setDisplayedChild(SEEKBAR);
			}
		}

		// A rebuilt view starts with its default colours, so a colour picked earlier is applied
		// again here.
		if (mPaletteColor != 0) {

			if(mFullScreenPlayerProgressBar != null) {
				mFullScreenPlayerProgressBar.getIndeterminateDrawable().setColorFilter(mPaletteColor, PorterDuff.Mode.SRC_IN);
			}
			if(mFullScreenPlayerSeekBar != null) {
				mFullScreenPlayerSeekBar.setColor(mPaletteColor);
			}
			if(mFullScreenPlayerSubTitleView != null) {
				mFullScreenPlayerSubTitleView.setTextColor(mPaletteColor);
			}
			if(mFullScreenPlayerRepeatOn != null) {
				mFullScreenPlayerRepeatOn.setColorFilter(mPaletteColor, PorterDuff.Mode.SRC_IN);
			}
			if(mFullScreenPlayerShuffleOn != null) {
				mFullScreenPlayerShuffleOn.setColorFilter(mPaletteColor, PorterDuff.Mode.SRC_IN);
			}

		}

		// Any failure of the fade animation falls back to plain visibility, so the controls never
		// stay hidden.
		if(mFullScreenPlayerMediaController != null) {
			try {
				fadeIn(mFullScreenPlayerMediaController, 200);
			} catch (Exception e) {
				mFullScreenPlayerMediaController.setVisibility(View.VISIBLE);
			}
		}
		
		// super.onResume() is called only after all of the setup above.
		super.onResume();
	}

	/**
	 * Builds the view from scratch each time. Views start hidden or transparent, and cached title
	 * and artist are restored. Listeners are attached here as well as in onResume. Art from mImage
	 * is reloaded. Then the rest of the screen is filled by state: with nothing loaded, playing or
	 * paused, from the host's default now-playing item; when paused, from the service. The playing
	 * state is left to onAudioServiceConnected and onPlay.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		final View layout = inflater.inflate(R.layout.view_full_screen_album_art, container, false);

		mFullScreenPlayerMediaController = (LinearLayout) layout.findViewById(R.id.full_screen_media_controller_layout);
		if(mFullScreenPlayerMediaController != null) {
			// Starts fully transparent so fadeIn, called from onResume or getColors, animates the
			// controls from invisible to opaque.
			ViewCompat.setAlpha(mFullScreenPlayerMediaController, 0);
		}

		mFullScreenPlayerProgressBar = (ProgressBar) layout.findViewById(R.id.full_screen_progress);
		if(mFullScreenPlayerProgressBar != null) {
			mFullScreenPlayerProgressBar.setVisibility(View.INVISIBLE);
		}

        mFullScreenPlayerSeekBar = (PaperSeekBar) layout.findViewById(R.id.full_screen_seekbar);
        if (mFullScreenPlayerSeekBar != null) {
            mFullScreenPlayerSeekBar.setVisibility(View.INVISIBLE);
            mFullScreenPlayerSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
        }

		mFullScreenPlayerCurrentPositionTv = (TextView)layout.findViewById(R.id.full_screen_current_position);
		mFullScreenPlayerDurationTv = (TextView)layout.findViewById(R.id.full_screen_duration);

		mFullScreenPlayerTitleView = (TextView)layout.findViewById(R.id.full_screen_title);
		if(mFullScreenPlayerTitleView != null && !TextUtils.isEmpty(mTitle)) {
			mFullScreenPlayerTitleView.setText(mTitle);
			mFullScreenPlayerTitleView.setSelected(true);
			mFullScreenPlayerTitleView.setVisibility(View.VISIBLE);
		}

		mFullScreenPlayerSubTitleView = (TextView)layout.findViewById(R.id.full_screen_sub_title);
		if(mFullScreenPlayerSubTitleView != null && !TextUtils.isEmpty(mArtist)) {
			mFullScreenPlayerSubTitleView.setText(mArtist);
			mFullScreenPlayerSubTitleView.setSelected(true);
			mFullScreenPlayerSubTitleView.setVisibility(View.VISIBLE);
		}

		mFullScreenPlayerPlay = (ImageButton) layout.findViewById(R.id.full_screen_play);
		if (mFullScreenPlayerPlay != null) {
			mFullScreenPlayerPlay.setOnClickListener(mPlayClickListener);
		}

        mFullScreenPlayerPause = (ImageButton) layout.findViewById(R.id.full_screen_pause);
        if (mFullScreenPlayerPause != null) {
            mFullScreenPlayerPause.setOnClickListener(mPauseClickListener);
        }

        mFullScreenPlayerPrevious = (ImageButton) layout.findViewById(R.id.full_screen_previous);
        if (mFullScreenPlayerPrevious != null) {
            mFullScreenPlayerPrevious.setOnClickListener(mPreviousClickListener);
        }

        mFullScreenPlayerNext = (ImageButton) layout.findViewById(R.id.full_screen_next);
        if (mFullScreenPlayerNext != null) {
            mFullScreenPlayerNext.setOnClickListener(mNextClickListener);
        }

        mFullScreenPlayerRepeatVf = (SafeViewFlipper) layout.findViewById(R.id.full_screen_repeat_flipper);

        mFullScreenPlayerShuffleVf = (SafeViewFlipper) layout.findViewById(R.id.full_screen_shuffle_flipper);

        mFullScreenPlayerRepeatOn = (ImageButton) layout.findViewById(R.id.full_screen_repeat_on);
        if (mFullScreenPlayerRepeatOn != null) {
            mFullScreenPlayerRepeatOn.setOnClickListener(mRepeatOnClickListener);
        }

        mFullScreenPlayerRepeatOff = (ImageButton) layout.findViewById(R.id.full_screen_repeat_off);
        if (mFullScreenPlayerRepeatOff != null) {
            mFullScreenPlayerRepeatOff.setOnClickListener(mRepeatOffClickListener);
        }

        mFullScreenPlayerShuffleOn = (ImageButton) layout.findViewById(R.id.full_screen_shuffle_on);
        if (mFullScreenPlayerShuffleOn != null) {
            mFullScreenPlayerShuffleOn.setOnClickListener(mShuffleOnClickListener);
        }

        mFullScreenPlayerShuffleOff = (ImageButton) layout.findViewById(R.id.full_screen_shuffle_off);
        if (mFullScreenPlayerShuffleOff != null) {
            mFullScreenPlayerShuffleOff.setOnClickListener(mShuffleOffClickListener);
        }

		mFullScreenPlayerPlayPauseVf = (SafeViewFlipper)layout.findViewById(R.id.full_screen_play_pause_flipper);

		mFullScreenPlayerProgressAndSeekbarVf = (SafeViewFlipper)layout.findViewById(R.id.full_screen_progress_and_seekbar_flipper);
		// Starts on the spinner. onResume, onLoad, getColors and onAudioServiceConnected switch to
		// the seek bar once the service reports playback.
		mFullScreenPlayerProgressAndSeekbarVf.setDisplayedChild(PROGRESSBAR);

		mFullScreenPlayerAlbumArt = (KenBurnsView) layout.findViewById(R.id.full_screen_album_art);
		if(mFullScreenPlayerAlbumArt != null) {

			try {

				// On first creation mImage is still "none" and nothing loads here. On a rebuilt
				// view, the last art shown is loaded again.
				if (!TextUtils.isEmpty(mImage) && !mImage.equals("none")) {

					if (mImage.startsWith("http://") || mImage.startsWith("https://")) {

						// PaletteTransformation supplies a palette with the bitmap, and getColors
						// turns it into the accent colour and reveals the controls. A failed
						// remote load goes to paletteOnError so the controls still appear.
						App.getPicasso().load(mImage).fit().transform(PaletteTransformation.instance()).into(mFullScreenPlayerAlbumArt, new PaletteTransformation.PaletteCallback(mFullScreenPlayerAlbumArt) {
							@Override
							public void onSuccess(Palette palette, Bitmap bitmap) {
								getColors(palette, bitmap);
							}

							@Override
							public void onError() {
								paletteOnError();
							}
						});
					} else {
						App.getPicasso().load(new File(mImage)).fit().transform(PaletteTransformation.instance()).into(mFullScreenPlayerAlbumArt, new PaletteTransformation.PaletteCallback(mFullScreenPlayerAlbumArt) {
							@Override
							public void onSuccess(Palette palette, Bitmap bitmap) {
                                try {
                                    getColors(palette, bitmap);
                                } catch (Exception e) {}
							}

							@Override
							public void onError() {
							}
						});
					}
				}
			} catch (OutOfMemoryError e) {
				// Out of memory while decoding art: a GC is requested, and the screen carries on
				// without the image.
				System.gc();
			} catch (Exception e) {}
		}

		// Nothing queued or in progress: the default now-playing item from the host BaseActivity
		// fills the title, artist and art, so the screen shows what a tap on play would start.
		if (!AudioServiceUtils.isPlaylistLoaded() && !AudioServiceUtils.isPlaying() && !AudioServiceUtils.isPaused()) {

            try {
				// Looks up the same title and subtitle views again before filling them with the
				// default item.
				mFullScreenPlayerTitleView = (TextView)layout.findViewById(R.id.full_screen_title);
                final String title = ((BaseActivity) getActivity()).getDefaultNowPlayingItem().getTitle();
                if (mFullScreenPlayerTitleView != null && !TextUtils.isEmpty(title)) {
                    mFullScreenPlayerTitleView.setText(title);
                    mFullScreenPlayerTitleView.setSelected(true);
					mFullScreenPlayerTitleView.setVisibility(View.VISIBLE);
                }

				mFullScreenPlayerSubTitleView = (TextView)layout.findViewById(R.id.full_screen_sub_title);
                final String artist = ((BaseActivity) getActivity()).getDefaultNowPlayingItem().getArtist();
                if (mFullScreenPlayerSubTitleView != null && !TextUtils.isEmpty(artist)) {
                    mFullScreenPlayerSubTitleView.setText(artist);
                    mFullScreenPlayerSubTitleView.setSelected(true);
					mFullScreenPlayerSubTitleView.setVisibility(View.VISIBLE);
                }

				if(mFullScreenPlayerAlbumArt != null) {

                    final String imageLink = ((BaseActivity) getActivity()).getDefaultNowPlayingItem().getImage();

                    if (!TextUtils.isEmpty(imageLink)) {

                        if (imageLink.startsWith("http://") || imageLink.startsWith("https://")) {

                            App.getPicasso().load(imageLink).fit().transform(PaletteTransformation.instance()).into(mFullScreenPlayerAlbumArt, new PaletteTransformation.PaletteCallback(mFullScreenPlayerAlbumArt) {
                                @Override
                                public void onSuccess(Palette palette, Bitmap bitmap) {
                                    getColors(palette, bitmap);
                                }

                                @Override
                                public void onError() {
                                    paletteOnError();
                                }
                            });
                        } else {
                            App.getPicasso().load(new File(imageLink)).fit().transform(PaletteTransformation.instance()).into(mFullScreenPlayerAlbumArt, new PaletteTransformation.PaletteCallback(mFullScreenPlayerAlbumArt) {
                                @Override
                                public void onSuccess(Palette palette, Bitmap bitmap) {
                                    try {
                                        getColors(palette, bitmap);
                                    } catch (Exception e) {}
                                }

                                @Override
                                public void onError() {
                                }
                            });
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                System.gc();
            } catch (Exception e) {}

		} else {
			
			// Paused: title, artist and art come from the service's current track. While playing,
			// onAudioServiceConnected and the onPlay callback fill these instead.
			if(AudioServiceUtils.isPaused()) {
				
				final String songTitle = AudioServiceUtils.getCurrentSongTitle();
				
				if (mFullScreenPlayerTitleView != null && !TextUtils.isEmpty(songTitle)) {
	    			mFullScreenPlayerTitleView.setText(songTitle);
					mFullScreenPlayerTitleView.setSelected(true);
					mFullScreenPlayerTitleView.setVisibility(View.VISIBLE);
	    		}
				
				final String artistName = AudioServiceUtils.getCurrentArtistName();
	    		
				if (mFullScreenPlayerSubTitleView != null && !TextUtils.isEmpty(artistName)) {
					mFullScreenPlayerSubTitleView.setText(artistName);
					mFullScreenPlayerSubTitleView.setSelected(true);
					mFullScreenPlayerSubTitleView.setVisibility(View.VISIBLE);
				}

				if(mFullScreenPlayerAlbumArt != null) {

					final String imageLink = AudioServiceUtils.getCurrentAlbumArtLink();

					try {

						if (!TextUtils.isEmpty(imageLink)) {

							if(imageLink.startsWith("http://") || imageLink.startsWith("https://")) {

								App.getPicasso().load(imageLink).fit().transform(PaletteTransformation.instance()).into(mFullScreenPlayerAlbumArt, new PaletteTransformation.PaletteCallback(mFullScreenPlayerAlbumArt) {
									@Override
									public void onSuccess(Palette palette, Bitmap bitmap) {
										getColors(palette, bitmap);
									}

									@Override
									public void onError() {
										paletteOnError();
									}
								});
							} else {
								App.getPicasso().load(new File(imageLink)).fit().transform(PaletteTransformation.instance()).into(mFullScreenPlayerAlbumArt, new PaletteTransformation.PaletteCallback(mFullScreenPlayerAlbumArt) {
									@Override
									public void onSuccess(Palette palette, Bitmap bitmap) {
                                        try {
                                            getColors(palette, bitmap);
                                        } catch (Exception e) {}
									}

									@Override
									public void onError() {
									}
								});
							}
						}
					} catch (OutOfMemoryError e) {
						System.gc();
					} catch (Exception e) {}
				}

			}

		}

		return layout;
	}

	/**
	 * Used when remote art fails to load, so getColors never runs. It makes the spinner, the seek
	 * bar and the control row visible directly, without the palette tint.
	 */
	private void paletteOnError() {

		if(mFullScreenPlayerProgressBar != null) {
			mFullScreenPlayerProgressBar.setVisibility(View.VISIBLE);
		}
		if(mFullScreenPlayerSeekBar != null) {
			mFullScreenPlayerSeekBar.setVisibility(View.VISIBLE);
		}
		if(mFullScreenPlayerMediaController != null) {
			mFullScreenPlayerMediaController.setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * Animates the view's "alpha" property from 0 to 1 over the given milliseconds. It always
     * restarts from 0, whatever the current alpha is. A null view is ignored.
     */
    protected void fadeIn(final View view, final int duration) {
		if (view != null) {
			final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
			fadeIn.setDuration(duration);
			fadeIn.start();
		}
	}

	 /**
	  * Enables shuffle in the service and shows the shuffle "on" child. The repeat flipper is
	  * reset to its "off" child, so the UI never shows both as on, but no repeat(false) is sent to
	  * the service here.
	  */
	 private void shuffleOn() {

		 AudioServiceUtils.shuffle(true);

		 if(mFullScreenPlayerShuffleVf != null && mFullScreenPlayerShuffleVf.getDisplayedChild() != 1) {
			 mFullScreenPlayerShuffleVf.setDisplayedChild(1);
		 }

		 if(mFullScreenPlayerRepeatVf != null && mFullScreenPlayerRepeatVf.getDisplayedChild() != 0) {
			 mFullScreenPlayerRepeatVf.setDisplayedChild(0);
		 }
	
	}

	 /**
	  * Disables shuffle and shows the "off" child; the repeat flipper is left untouched.
	  */
	 private void shuffleOff() {

		 AudioServiceUtils.shuffle(false);

		 if(mFullScreenPlayerShuffleVf != null && mFullScreenPlayerShuffleVf.getDisplayedChild() != 0) {
			 mFullScreenPlayerShuffleVf.setDisplayedChild(0);
		 }
	
	}

	 /**
	  * Mirror of shuffleOn: enables repeat, shows its "on" child, and resets only the shuffle
	  * flipper's display to "off".
	  */
	 private void repeatOn() {

		 AudioServiceUtils.repeat(true);

		 if(mFullScreenPlayerRepeatVf != null && mFullScreenPlayerRepeatVf.getDisplayedChild() != 1) {
			 mFullScreenPlayerRepeatVf.setDisplayedChild(1);
		 }

		 if(mFullScreenPlayerShuffleVf != null && mFullScreenPlayerShuffleVf.getDisplayedChild() != 0) {
			 mFullScreenPlayerShuffleVf.setDisplayedChild(0);
		 }
	
	}

	 /**
	  * Disables repeat and shows the "off" child; shuffle is untouched.
	  */
	 private void repeatOff() {

		 AudioServiceUtils.repeat(false);

		 if(mFullScreenPlayerRepeatVf != null && mFullScreenPlayerRepeatVf.getDisplayedChild() != 0) {
			 mFullScreenPlayerRepeatVf.setDisplayedChild(0);
		 }
	}
	 
	/**
	 * Called on service connect. It can only move the repeat flipper to "on"; when repeat is off,
	 * the flipper keeps its current child.
	 */
	private void updateRepeat() {
		 try {
			if(AudioServiceUtils.getRepeatState()) {

				if(mFullScreenPlayerRepeatVf != null && mFullScreenPlayerRepeatVf.getDisplayedChild() != 1) {
					mFullScreenPlayerRepeatVf.setDisplayedChild(1);
				}
			
			}
		 } catch (Exception e) {}
	}

	/**
	 * Same as updateRepeat, for the shuffle flipper and the service's shuffle state.
	 */
	private void updateShuffle() {
		 try {
			if(AudioServiceUtils.getShuffleState()) {

				if(mFullScreenPlayerShuffleVf != null && mFullScreenPlayerShuffleVf.getDisplayedChild() != 1) {
					mFullScreenPlayerShuffleVf.setDisplayedChild(1);
				}
			
			}
		} catch (Exception e) {}
	}

	/**
	 * Both sends need the fragment attached, because getActivity() supplies the context. Previous
	 * goes through the application context and next through the activity.
	 */
	protected final void sendPreviousIntent() {
		if (previousActionIntent != null) {
            getActivity().getApplicationContext().sendBroadcast(previousActionIntent);
		}
	}

	protected final void sendNextIntent() {
		if (nextActionIntent != null) {

            getActivity().sendBroadcast(nextActionIntent);
		}
	}

	/**
	 * Shows flipper child PAUSE. setDisplayedChild is skipped when that child is already shown, so
	 * repeated callbacks cause no extra view changes.
	 */
	private void displayPauseButton(final String url) {

		try {

            if (mFullScreenPlayerPlayPauseVf != null && mFullScreenPlayerPlayPauseVf.getDisplayedChild() != PAUSE) {
                mFullScreenPlayerPlayPauseVf.setDisplayedChild(PAUSE);
            }
		} catch (final Exception e) {}
	}

	/**
	 * Shows flipper child PLAY, with the same skip when it is already displayed.
	 */
	private void displayPlayButton(final String url) {

		try {

            if (mFullScreenPlayerPlayPauseVf != null && mFullScreenPlayerPlayPauseVf.getDisplayedChild() != PLAY) {
                mFullScreenPlayerPlayPauseVf.setDisplayedChild(PLAY);
            }
		} catch (final Exception e) {}
	}


	/**
	 * Invoked when the service is connected, this method sets the button
	 * states.
	 */

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {

		// Class names are compared without regard to case, so only a connection to AudioService
		// triggers the full sync and callback registration.
		if (name.getClassName().equalsIgnoreCase(AudioService.class.getName())) {

			onAudioServiceConnected(name, service);

		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

		// Matches the same class check as onServiceConnected before the shared service reference
		// is cleared.
		if (name.getClassName().equalsIgnoreCase(AudioService.class.getName())) {

			onAudioServiceDisonnected(name);
		}

	}

	/**
	 * Acts only when the flipper exists and is not already on PROGRESSBAR. It also toggles the two
	 * bars' own visibility, since onCreateView and onResume set those separately from the flipper.
	 */
	private void displayProgressbar() {
		
		if(mFullScreenPlayerProgressAndSeekbarVf != null && mFullScreenPlayerProgressAndSeekbarVf.getDisplayedChild() != PROGRESSBAR) {
		
			if(mFullScreenPlayerProgressBar != null && mFullScreenPlayerProgressBar.getVisibility() != View.VISIBLE) {
				mFullScreenPlayerProgressBar.setVisibility(View.VISIBLE);
			}

			if(mFullScreenPlayerSeekBar != null && mFullScreenPlayerSeekBar.getVisibility() == View.VISIBLE) {
				mFullScreenPlayerSeekBar.setVisibility(View.INVISIBLE);
			}
		
			mFullScreenPlayerProgressAndSeekbarVf.setDisplayedChild(PROGRESSBAR);
		}
	}
	
	/**
	 * Reverse of displayProgressbar: shows the seek bar and hides the spinner, only when the
	 * flipper is not already on SEEKBAR.
	 */
	private void displaySeekbar() {
		
		if(mFullScreenPlayerProgressAndSeekbarVf != null && mFullScreenPlayerProgressAndSeekbarVf.getDisplayedChild() != SEEKBAR) {
			if(mFullScreenPlayerSeekBar != null && mFullScreenPlayerSeekBar.getVisibility() != View.VISIBLE) {
				mFullScreenPlayerSeekBar.setVisibility(View.VISIBLE);
			}

			if(mFullScreenPlayerProgressBar != null && mFullScreenPlayerProgressBar.getVisibility() == View.VISIBLE) {
				mFullScreenPlayerProgressBar.setVisibility(View.INVISIBLE);
			}
			
			mFullScreenPlayerProgressAndSeekbarVf.setDisplayedChild(SEEKBAR);
		}
	}
	
    /**
     * A duration of 0 or less, for example before the service knows the track length, is ignored,
     * so the seek bar keeps its previous max and label. Otherwise the max and the label both use
     * the service's duration units.
     */
    private void setSeekbarDuration(int durr) {
    	
    	if(durr > 0) {
    		
			if (mFullScreenPlayerSeekBar != null) {
				mFullScreenPlayerSeekBar.setMax(durr);
			}

			if (mFullScreenPlayerDurationTv != null) {

				mFullScreenPlayerDurationTv.setText(AudioService.formatMediaPlayerTime(durr));
			}
    	}
         
    }
	
    /**
     * Routes title, artist and art through the same handlers used for single updates, so empty
     * values leave the current ones on screen.
     */
    protected void updateMetaData(int durr, String songTitle, String artistName, String imageUrl, String shareLink) {
		
    	onSongTitleRecieved(songTitle);
		onArtistNameRecieved(artistName);

        onImageReceived(imageUrl);
    }
    
    protected void onImageReceived(final String imageLink) {
		
		if (mFullScreenPlayerAlbumArt != null && !TextUtils.isEmpty(imageLink) && !TextUtils.isEmpty(mImage) && !mImage.equalsIgnoreCase(imageLink)) {
			
			if(imageLink.startsWith("http://") || imageLink.startsWith("https://")) {

                try {
                    // noPlaceholder leaves the previous art in the view while the new image loads,
                    // and noFade swaps it in without the fade animation.
                    App.getPicasso().load(imageLink).noFade().noPlaceholder().fit().into(mFullScreenPlayerAlbumArt);
                } catch (OutOfMemoryError e) {
                    CrashReporting.crashReport(e);
                } catch (Exception e) {
                    CrashReporting.crashReport(e);
                }
			} else {
                try {
                    App.getPicasso().load(new File(imageLink)).noFade().noPlaceholder().fit().into(mFullScreenPlayerAlbumArt);
                } catch (OutOfMemoryError e) {
                    CrashReporting.crashReport(e);
                } catch (Exception e) {
                    CrashReporting.crashReport(e);
                }
            }

            // Recorded as soon as the load is requested, so a load that later fails still counts
            // as current, and the same link is not requested again.
            mImage = imageLink;
		}
	}
	

    /**
     * Stores the interface in the shared static field first, because every AudioServiceUtils query
     * below depends on it. It then syncs play/pause, spinner or seek bar, duration, repeat and
     * shuffle. When paused, it shows the saved position and duration. The callback is registered
     * last, so later changes arrive through mAudioServiceCallback.
     */
    protected void onAudioServiceConnected(ComponentName name, IBinder service) {
		
	/** Implement this method with the things you wish to complete then the service connects **/

		AudioServiceUtils.mAudioService = IAudioService.Stub.asInterface(service);

        if(AudioServiceUtils.isPlaying()) {
            displayPauseButton(null);
        } else {
            displayPlayButton(null);
        }

		if(AudioServiceUtils.isLoading()) {
			displayProgressbar();
		} else {
			displaySeekbar();
		}

		setSeekbarDuration(AudioServiceUtils.getDurration());
		updateRepeat();
		updateShuffle();

		try {

			if(AudioServiceUtils.isPaused() || AudioServiceUtils.isPlaying()) {
				updateMetaData(AudioServiceUtils.getDurration(), AudioServiceUtils.getCurrentSongTitle(), AudioServiceUtils.getCurrentArtistName(), AudioServiceUtils.getCurrentAlbumArtLink(), AudioServiceUtils.getShareLink());
				if(AudioServiceUtils.isPaused()) {
                    if (mFullScreenPlayerSeekBar != null) {
						mFullScreenPlayerSeekBar.setProgress(AudioServiceUtils.getPausedPosition());
						mFullScreenPlayerSeekBar.setMax(AudioServiceUtils.getPausedDurration());
					}
					if (mFullScreenPlayerCurrentPositionTv != null) {
						mFullScreenPlayerCurrentPositionTv.setText(AudioService.formatMediaPlayerTime(AudioServiceUtils.getPausedPosition()));
					}
					if (mFullScreenPlayerDurationTv != null) {
						mFullScreenPlayerDurationTv.setText(AudioService.formatMediaPlayerTime(AudioServiceUtils.getPausedDurration()));
					}
				}
			}
		} catch(Exception e) {}
		
		try {
			AudioServiceUtils.mAudioService.setAudioServiceListener(mAudioServiceCallback);
		} catch (final Exception e) {
		}
	}
    
    /**
     * Removes this fragment's callback, then clears the shared reference. Any later
     * AudioServiceUtils call relies on whatever handling that class has for a null service.
     */
    protected void onAudioServiceDisonnected(ComponentName name) {
		
	/** Implement this method with the things you wish to accomplish when the service disconnects **/

		try {
			AudioServiceUtils.mAudioService.removeAudioServiceListener(mAudioServiceCallback);
		} catch (final Exception e) {
		}
		AudioServiceUtils.mAudioService = null;
	}

	/**
	 * The token check makes repeated onResume calls bind only once per onPause cycle.
	 */
	private void bindToAudioService() {
		
		if(mAudioServiceToken == null) {
			mAudioServiceToken = AudioServiceUtils.bindToService(getActivity(), this);
		}
	}

	/**
	 * The listener is removed before unbinding, while the service reference is still set. Clearing
	 * the token lets the next onResume bind again.
	 */
	private void unbindFromAudioService() {
		if (mAudioServiceToken != null) {
			try {
				AudioServiceUtils.mAudioService.removeAudioServiceListener(mAudioServiceCallback);
			} catch (final Exception e) {
			}
			AudioServiceUtils.unbindFromService(mAudioServiceToken);
			mAudioServiceToken = null;
		}
	}

	/**
	 * Chooses the accent colour only once. If mPaletteColor is already set, it is simply
	 * reapplied. Otherwise it takes the vibrant swatch, then the light vibrant swatch, then the
	 * brand colour. Example: vibrant 0 and light vibrant non-zero means the light vibrant colour
	 * is used. It then syncs the spinner or seek bar and fades the controls in, so they appear
	 * together with the art.
	 */
	private void getColors(Palette palette, Bitmap bitmap) {

		if (mPaletteColor != 0) {
			if(mFullScreenPlayerProgressBar != null) {
				mFullScreenPlayerProgressBar.getIndeterminateDrawable().setColorFilter(mPaletteColor, PorterDuff.Mode.SRC_IN);
			}
			if(mFullScreenPlayerSeekBar != null) {
				mFullScreenPlayerSeekBar.setColor(mPaletteColor);
			}
			if(mFullScreenPlayerSubTitleView != null) {
				mFullScreenPlayerSubTitleView.setTextColor(mPaletteColor);
			}
            if (mFullScreenPlayerRepeatOn != null) {
				mFullScreenPlayerRepeatOn.setColorFilter(mPaletteColor, PorterDuff.Mode.SRC_IN);
			}
			if(mFullScreenPlayerShuffleOn != null) {
				mFullScreenPlayerShuffleOn.setColorFilter(mPaletteColor, PorterDuff.Mode.SRC_IN);
			}
		} else {
			try {
				mVibrant = palette.getVibrantColor(0);
				mVibrantLight = palette.getLightVibrantColor(0);

				if (mVibrant != 0) {
					mPaletteColor = mVibrant;
				} else if (mVibrantLight != 0) {
					mPaletteColor = mVibrantLight;
				} else {
					mPaletteColor  = getResources().getColor(R.color.brand_color_solid);
				}

				if(mFullScreenPlayerProgressBar != null) {
					mFullScreenPlayerProgressBar.getIndeterminateDrawable().setColorFilter(mPaletteColor, PorterDuff.Mode.SRC_IN);
				}
				if(mFullScreenPlayerSeekBar != null) {
					mFullScreenPlayerSeekBar.setColor(mPaletteColor);
				}
				if(mFullScreenPlayerSubTitleView != null) {
					mFullScreenPlayerSubTitleView.setTextColor(mPaletteColor);
				}
                if (mFullScreenPlayerRepeatOn != null) {
					mFullScreenPlayerRepeatOn.setColorFilter(mPaletteColor, PorterDuff.Mode.SRC_IN);
				}
				if(mFullScreenPlayerShuffleOn != null) {
					mFullScreenPlayerShuffleOn.setColorFilter(mPaletteColor, PorterDuff.Mode.SRC_IN);
				}

			} catch (Exception e) {
				// Reached if reading the palette throws, for example when palette is null. The
				// views get whatever mPaletteColor holds at that moment, which is still 0 if the
				// failure came before any assignment.
				if(mFullScreenPlayerProgressBar != null) {
					mFullScreenPlayerProgressBar.getIndeterminateDrawable().setColorFilter(mPaletteColor, PorterDuff.Mode.SRC_IN);
				}
				if(mFullScreenPlayerSeekBar != null) {
					mFullScreenPlayerSeekBar.setColor(mPaletteColor);
				}
				if(mFullScreenPlayerSubTitleView != null) {
					mFullScreenPlayerSubTitleView.setTextColor(mPaletteColor);
				}
                if (mFullScreenPlayerRepeatOn != null) {
					mFullScreenPlayerRepeatOn.setColorFilter(mPaletteColor, PorterDuff.Mode.SRC_IN);
				}
				if(mFullScreenPlayerShuffleOn != null) {
					mFullScreenPlayerShuffleOn.setColorFilter(mPaletteColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
		
		// Same spinner or seek bar choice as onResume, repeated because the art can finish loading
		// after the service state has changed.
		if (!AudioServiceUtils.isPlaying() && !AudioServiceUtils.isPaused()) {

			if(AudioServiceUtils.isLoading()) {
				
				if(mFullScreenPlayerProgressBar != null) {
					mFullScreenPlayerProgressBar.setVisibility(View.VISIBLE);
				}
				
				if(mFullScreenPlayerSeekBar != null) {
					mFullScreenPlayerSeekBar.setVisibility(View.INVISIBLE);
				}
				
				if(mFullScreenPlayerProgressAndSeekbarVf != null && mFullScreenPlayerProgressAndSeekbarVf.getDisplayedChild() != PROGRESSBAR) {
					mFullScreenPlayerProgressAndSeekbarVf.setDisplayedChild(PROGRESSBAR);
				}
			}
			
		} else {
		
			if(mFullScreenPlayerProgressBar != null) {
				mFullScreenPlayerProgressBar.setVisibility(View.INVISIBLE);
			}
			
			if(mFullScreenPlayerSeekBar != null) {
				mFullScreenPlayerSeekBar.setVisibility(View.VISIBLE);
			}
			
			if(mFullScreenPlayerProgressAndSeekbarVf != null && mFullScreenPlayerProgressAndSeekbarVf.getDisplayedChild() != SEEKBAR) {
				mFullScreenPlayerProgressAndSeekbarVf.setDisplayedChild(SEEKBAR);
			}
		}
		
		// Reveals the control row once the art is ready; a failed animation falls back to plain
		// visibility.
		if(mFullScreenPlayerMediaController != null) {
			try {
				fadeIn(mFullScreenPlayerMediaController, 200);
			} catch (Exception e) {
				mFullScreenPlayerMediaController.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
