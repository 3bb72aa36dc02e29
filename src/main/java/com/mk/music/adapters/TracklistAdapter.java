/*
 * Binds a list of tracks to rows and marks each row as playing, loading or idle. The constructor
 * copies the caller's list into mFeed and then empties the original. getCount, getItem and getView
 * all read mFeed. getView reuses or inflates a row and fills in its number, artist and title. It
 * then compares the row title, ignoring case, with the playing and loading titles the caller has
 * set, and picks one of the three show methods. Those methods act on the shared holder field, so
 * they change whichever row getView bound last. The overflow button opens a popup menu, and the
 * chosen item goes to OverflowClickListener with the row position.
 */
package com.mk.music.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;

import com.mk.music.R;
import com.mk.music.interfaces.OverflowClickListener;
import com.mk.music.loaders.LMMixtapesLoader;
import com.mk.music.model.MusicPlayerFeed;
import com.mk.music.utils.CrashReporting;
import com.mk.music.viewholder.TrackListViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TracklistAdapter extends ArrayAdapter {

    /**
     * Child indices passed to holder.trackLayout.setDisplayedChild for the track number, loading
     * spinner and now-playing views.
     */
    public static final int TRACK_NUMBER = 0;
    public static final int LOADING = 1;
    public static final int NOW_PLAYING = 2;
    
    /**
     * Holder of the row most recently bound in getView. The show methods and checkPlaybackState
     * read it, so they only affect that row.
     */
    private TrackListViewHolder holder;
	/**
	 * The adapter's own copy of the tracks. Every count and row lookup uses it.
	 */
	private ArrayList<MusicPlayerFeed> mFeed;
	private View mView;
	/**
	 * Title of the playing track, matched against row titles ignoring case. It only counts while
	 * mIsSongPlaying is true.
	 */
	private String mNowPlayingSong;
	/**
	 * Title of the loading track. A row shows progress only if its title matches and
	 * mIsSongLoading is true.
	 */
	private String mNowLoadingSong;
	private String mNowPausedSong;
	private boolean mIsSongLoading;
	private boolean mIsSongPlaying;
	private boolean mIsSongPaused;
	/**
	 * Accent color for the number, title, spinner rim and playing animation. A value of 0 keeps
	 * the layout's own colors.
	 */
	private int mColor;
	private int mMode;
	private OverflowClickListener mOverflowClickListener;
	
	public TracklistAdapter(Activity activity, int resourceLayout, WeakReference<ArrayList<MusicPlayerFeed>> list, int color, int mode, OverflowClickListener listener) {
		// getCount and getItem are overridden to read mFeed, so the list given to the superclass
		// does not decide the rows.
		super(activity, 0, list.get());
		mFeed = new ArrayList<MusicPlayerFeed>(list.get());
		mColor = color;
		mMode = mode;
		mOverflowClickListener = listener;
		// Empties the caller's list after the copy. mFeed is a separate ArrayList, so the adapter
		// keeps its rows.
		list.get().clear();
	}
	
	@Override
    public int getCount() {
    	return mFeed != null ? mFeed.size() : 0;
    }
	
	@Override
	public MusicPlayerFeed getItem(int position) {
		return mFeed.get(position);
	}
	
	/**
	 * Returns mFeed itself rather than a copy, so changes made through it change what the adapter
	 * shows.
	 */
	public List<MusicPlayerFeed> getItems() {
		return mFeed;
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Inflates only when no recycled row is offered. The holder is stored as the tag, so later
		// reuse skips the view lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_items_listview_track_list_cell, parent, false);
			holder = new TrackListViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (TrackListViewHolder) convertView.getTag();
		}
		
		mView = convertView;
		
		if (mFeed != null) {
			if (holder.trackNumber != null) {
				// Pads the number to two digits and adds a dot: position 0 shows "01.", position
				// 11 shows "12." and position 99 shows "100.".
				holder.trackNumber.setText(String.format("%02d", (position + 1)) + ".");
                if (mColor != 0)
                    holder.trackNumber.setTextColor(mColor);
			}
            if (holder.artist != null)
                holder.artist.setText(mFeed.get(position).getArtist());
            if (holder.title != null)
                holder.title.setText(mFeed.get(position).getTitle());
            if (holder.overflow != null)
                holder.overflow.setOnClickListener(mOnClickListener(position));
            if (holder.materialProgress != null)
                if (mColor != 0)
                    holder.materialProgress.setRimColor(mColor);
            if (holder.nowPlayingView != null) {
                if (mColor != 0)
                    holder.nowPlayingView.setColor(mColor);
            }
            // Now-playing needs a non-null, non-empty playing title equal to this row's title
            // ignoring case, plus the playing flag. For example, playing "Intro" with row title
            // "INTRO" and the flag true shows the animation. Every other case falls through to the
            // loading check.
            if (getNowPlayingSong() != null && mFeed.get(position).getTitle() != null) {
                if (!TextUtils.isEmpty(getNowPlayingSong()) && !TextUtils.isEmpty(mFeed.get(position).getTitle())) {
                    if (getNowPlayingSong().equalsIgnoreCase(mFeed.get(position).getTitle()) && isSongPlaying()) {
                        showNowPlaying();
                    } else {
                        checkPlaybackState(position);
                    }
                } else {
                    checkPlaybackState(position);
                }
            } else {
                checkPlaybackState(position);
            }
		}

		return mView;
	}

	public void setNowPlayingSong(String nowPlayingSong) {
		mNowPlayingSong = nowPlayingSong;
	}
	
	public String getNowPlayingSong() {
		return mNowPlayingSong;
	}
	
	public void setNowLoadingSong(String nowLoadingSong) {
		mNowLoadingSong = nowLoadingSong;
	}
	
	public String getNowLoadingSong() {
		return mNowLoadingSong;
	}
	
	public void setNowPausedSong(String nowPausedSong) {
		mNowPausedSong = nowPausedSong;
	}
	
	public String getNowPausedSong() {
		return mNowPausedSong;
	}
	
	public void setIsSongPlaying(boolean set) {
		mIsSongPlaying = set;
	}
	
	public boolean isSongPlaying() {
		return mIsSongPlaying;
	}
	
	public void setIsSongLoading(boolean set) {
		mIsSongLoading = set;
	}
	
	public boolean isLoading() {
		return mIsSongLoading;
	}
	
	public void setIsSongPaused(boolean set) {
		mIsSongPaused = set;
	}
	
	public boolean isPaused() {
		return mIsSongPaused;
	}
	
	/**
	 * Runs the same test as getView, but against the loading title and loading flag. A match shows
	 * the spinner; anything else, including null or empty titles, shows the track number.
	 */
	public void checkPlaybackState(int position) {
        if (getNowLoadingSong() != null && mFeed.get(position).getTitle() != null) {
            if (!TextUtils.isEmpty(getNowLoadingSong()) && !TextUtils.isEmpty(mFeed.get(position).getTitle())) {
                if (getNowLoadingSong().equalsIgnoreCase(mFeed.get(position).getTitle()) && isLoading()) {
                    showLoadingProgress();
                } else {
                    showTrackNumber(position);
                }
            } else {
                showTrackNumber(position);
            }
        } else {
            showTrackNumber(position);
        }
	}
	
	/**
	 * Idle state: default title color, title not selected, animation stopped and hidden, number
	 * shown, spinner hidden and trackLayout on TRACK_NUMBER, then the adapter is notified of a
	 * change.
	 */
	public void showTrackNumber(int position) {
        if (holder.title != null) {
            holder.title.setTextColor(getContext().getResources().getColor(R.color.primary_text_default_material_light));
            holder.title.setSelected(false);
        }
        if (holder.nowPlayingView != null) {
            holder.nowPlayingView.stop();
            holder.nowPlayingView.setVisibility(View.GONE);
        }
		if (holder.trackNumber != null)
			holder.trackNumber.setVisibility(View.VISIBLE);
		if (holder.materialProgress != null)
			holder.materialProgress.setVisibility(View.GONE);
		if (holder.trackLayout != null)
			if (holder.trackLayout.getDisplayedChild() != TRACK_NUMBER)
				holder.trackLayout.setDisplayedChild(TRACK_NUMBER);
		notifyDataSetChanged();
	}
	
	/**
	 * Playing state: accent-colored selected title, animation started and visible, number and
	 * spinner hidden, trackLayout on NOW_PLAYING. Visibility and the displayed child are set only
	 * when they differ.
	 */
	public void showNowPlaying() {
        if (holder.title != null) {
            if (mColor != 0)
                holder.title.setTextColor(mColor);
            holder.title.setSelected(true);
        }
        if (holder.nowPlayingView != null) {
            holder.nowPlayingView.start();
            if (mColor != 0)
                holder.nowPlayingView.setColor(mColor);
            if (holder.nowPlayingView.getVisibility() != View.VISIBLE)
                holder.nowPlayingView.setVisibility(View.VISIBLE);
        }
		if (holder.trackNumber != null)
			if (holder.trackNumber.getVisibility() != View.GONE)
				holder.trackNumber.setVisibility(View.GONE);
		if (holder.materialProgress != null)
			if (holder.materialProgress.getVisibility() != View.GONE)
				holder.materialProgress.setVisibility(View.GONE);
		if (holder.trackLayout != null)
			if (holder.trackLayout.getDisplayedChild() != NOW_PLAYING)
				holder.trackLayout.setDisplayedChild(NOW_PLAYING);
		notifyDataSetChanged();
	}
	
	/**
	 * Loading state: default unselected title, animation stopped and hidden, number hidden,
	 * spinner visible and trackLayout on LOADING.
	 */
	public void showLoadingProgress() {
        if (holder.title != null) {
            holder.title.setTextColor(getContext().getResources().getColor(R.color.primary_text_default_material_light));
            holder.title.setSelected(false);
        }
        if (holder.nowPlayingView != null) {
            holder.nowPlayingView.stop();
            if (holder.nowPlayingView.getVisibility() != View.GONE)
                holder.nowPlayingView.setVisibility(View.GONE);
        }
		if (holder.trackNumber != null)
			if (holder.trackNumber.getVisibility() != View.GONE)
				holder.trackNumber.setVisibility(View.GONE);
		if (holder.materialProgress != null)
			if (holder.materialProgress.getVisibility() != View.VISIBLE)
				holder.materialProgress.setVisibility(View.VISIBLE);
		if (holder.trackLayout != null)
			if (holder.trackLayout.getDisplayedChild() != LOADING)
				holder.trackLayout.setDisplayedChild(LOADING);
		notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the title's hash code, or 0 when there is no title, so tracks with equal
		// titles share an id.
		return mFeed.get(position).getTitle() != null ? mFeed.get(position).getTitle().hashCode() : 0;
	}
	
	/**
	 * Builds the overflow handler for one row. Any Exception or NoClassDefFoundError thrown while
	 * building or showing the menu goes to CrashReporting instead of propagating.
	 */
	private final View.OnClickListener mOnClickListener(final int position) {
        return new View.OnClickListener () {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {
                try {
                    PopupMenu popupMenu = new PopupMenu(getContext(), view);
                    // Mode 112 uses the local track menu
                    if (mMode == LMMixtapesLoader.ID_MY_DOWNLOADS) {
                        popupMenu.getMenuInflater().inflate(R.menu.popup_menu_tracklist_local, popupMenu.getMenu());
                    } else {
                        popupMenu.getMenuInflater().inflate(R.menu.popup_menu_tracklist_network, popupMenu.getMenu());
                    }
                    popupMenu.setOnMenuItemClickListener(mPopupMenuClickListener(position));
                    popupMenu.show();
                } catch (Exception | NoClassDefFoundError e) {
                    CrashReporting.crashReport(e);
                }
            }
        };
    }
	
	@SuppressLint("NewApi")
	private final PopupMenu.OnMenuItemClickListener mPopupMenuClickListener(final int position) {
		return new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
                popupMenuOptions(item, position);
				// Returning true marks the menu click as handled.
				return true;
			}
		};
	}
	
	/**
	 * Does the same forwarding as mPopupMenuClickListener, but for the support-library PopupMenu
	 * type.
	 */
	private final android.support.v7.widget.PopupMenu.OnMenuItemClickListener mPopupMenuClickListenerCompat(final int position) {
		return new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
                popupMenuOptions(item, position);
				return true;
			}
		};
	}
	
	private void popupMenuOptions(MenuItem item, int position) {
		// Passes on the row position and the chosen menu item id. mOverflowClickListener must have
		// been non-null at construction.
		mOverflowClickListener.onClick(position, item.getItemId());
	}
}
