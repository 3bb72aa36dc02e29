/*
 * Looks up the widgets of one track row once so callers can reach them through final fields
 * without searching the view tree again. Each field holds whatever findViewById returns for its
 * id, so a row layout that lacks an id leaves that field null. The constructor only styles the
 * content container and the overflow button after checking each for null.
 */
package com.mk.music.viewholder;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mk.music.R;
import com.mk.music.utils.MiscUtils;
import com.mk.music.widget.MaterialProgress;
import com.mk.music.widget.NowPlayingIndicatorLightView;
import com.mk.music.widget.SafeViewFlipper;

public class TrackListViewHolder {

    /**
     * The title of the track
     */
    public final TextView title;

    /**
     * The track artist
     */
    public final TextView artist;

    /**
     * The album art
     */
    public final ImageView image;

    /**
     * Contains title + artist.
     */
    public final LinearLayout textLayout;

    public final LinearLayout content;

    public final NowPlayingIndicatorLightView nowPlayingView;

    public final SafeViewFlipper trackLayout;

    public final MaterialProgress materialProgress;

    public final TextView trackNumber;

    public final ImageButton overflow;

    public TrackListViewHolder(final View mRootView) {
        title = (TextView) mRootView.findViewById(R.id.title);
        artist = (TextView) mRootView.findViewById(R.id.sub_title);
        trackNumber = (TextView) mRootView.findViewById(R.id.track_number);
        image = (ImageView) mRootView.findViewById(R.id.image);
        textLayout = (LinearLayout) mRootView.findViewById(R.id.text_layout);
        content = (LinearLayout) mRootView.findViewById(R.id.content);
        // A white background is applied only when the layout has a content container; layouts
        // without it are left unstyled.
        if(content!=null){
            content.setBackgroundColor(Color.WHITE);
        }
        nowPlayingView = (NowPlayingIndicatorLightView) mRootView.findViewById(R.id.now_playing);
        trackLayout = (SafeViewFlipper) mRootView.findViewById(R.id.track_layout);
        materialProgress = (MaterialProgress) mRootView.findViewById(R.id.loading_view_material_progress);
        overflow = (ImageButton) mRootView.findViewById(R.id.overflow);
        // A focusable button inside a list row can take focus and clicks away from the row itself,
        // so the overflow button is kept out of focus in both touch and non-touch modes.
        if(overflow != null){
            overflow.setFocusable(false);
            overflow.setFocusableInTouchMode(false);
            // The overflow button's touch area is widened through MiscUtils with 48 as the amount,
            // without changing how the button is drawn.
            MiscUtils.increaseTouchArea(overflow, 48);
        }
    }

}
