/*
 * A RecyclerView adapter for lists of mixtapes, keeping its own copy of the feed plus an optional
 * loading footer placed after the last mixtape. Row taps and popup menu choices go to one
 * RecyclerViewClickListener together with mTag, the loader id the adapter was built for, so one
 * listener can tell the lists apart. The tag also decides which popup items appear and which lists
 * may show the footer. Now-playing state is set by callers and drawn as a row indicator when a
 * title matches the playing album.
 */
package com.mk.music.adapters;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mk.music.App;
import com.mk.music.R;
import com.mk.music.interfaces.RecyclerViewClickListener;
import com.mk.music.loaders.LMMixtapesLoader;
import com.mk.music.model.MusicPlayerFeed;
import com.mk.music.services.AudioServiceUtils;
import com.mk.music.widget.NowPlayingIndicatorLightView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MixtapeListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_MIXTAPE = 0;
    private static final int VIEW_TYPE_PAGING = 1;

    /**
     * A private copy of the caller's list, so removals and added pages change only this adapter.
     */
    private final ArrayList<MusicPlayerFeed> mFeed;
    /**
     * A loader id from LMMixtapesLoader, passed back with every click.
     */
    private final int mTag;
    private RecyclerViewClickListener mListener;
    private boolean mPaging;
    private boolean mIsAlbumPlaying;
    private String mNowPlayingAlbum;

    public MixtapeListRecyclerViewAdapter(WeakReference<ArrayList<MusicPlayerFeed>> list, int tag, RecyclerViewClickListener listener) {
        mFeed = new ArrayList<MusicPlayerFeed>(list.get());
        mTag = tag;
        mListener = listener;
        // Starts from the service's current album; the playing flag stays false until
        // setIsAlbumPlaying is called.
        mNowPlayingAlbum = AudioServiceUtils.getCurrentAlbumTitle();
    }

    static class MixtapeViewHolder extends RecyclerView.ViewHolder {
        final ImageView art;
        final TextView title;
        final TextView subTitle;
        final ImageButton overflow;
        final NowPlayingIndicatorLightView nowPlaying;

        MixtapeViewHolder(View v) {
            super(v);
            art = (ImageView) v.findViewById(R.id.mixtape_art);
            title = (TextView) v.findViewById(R.id.mixtape_title);
            subTitle = (TextView) v.findViewById(R.id.mixtape_sub_title);
            overflow = (ImageButton) v.findViewById(R.id.mixtape_overflow);
            nowPlaying = (NowPlayingIndicatorLightView) v.findViewById(R.id.mixtape_now_playing);
        }
    }

    static class PagingViewHolder extends RecyclerView.ViewHolder {
        PagingViewHolder(View v) {
            super(v);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // In a grid the footer takes a whole row. For example, with 3 spans the footer
                    // spans 3 and each mixtape spans 1.
                    return getItemViewType(position) == VIEW_TYPE_PAGING ? manager.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With paging on, the only position at or past the feed size is the footer.
        return position >= mFeed.size() ? VIEW_TYPE_PAGING : VIEW_TYPE_MIXTAPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_PAGING) {
            return new PagingViewHolder(inflater.inflate(R.layout.row_mixtape_paging, parent, false));
        }
        final MixtapeViewHolder holder = new MixtapeViewHolder(inflater.inflate(R.layout.row_mixtape_cell, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than at creation time, so rows shifted
                // by removals or inserts report where they are now.
                int position = holder.getAdapterPosition();
                // Positions that are not yet laid out come back as NO_POSITION and are ignored.
                if (mListener != null && position != RecyclerView.NO_POSITION) {
                    // Row taps pass the item view's id as the menu id argument.
                    mListener.onClick(mTag, position, view.getId());
                }
            }
        });
        holder.overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(view, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    private void showPopupMenu(View anchor, final int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
        popupMenu.getMenuInflater().inflate(R.menu.popup_menu_mixtape, popupMenu.getMenu());
        Menu menu = popupMenu.getMenu();
        // Only the two browse lists and the two searches count as network lists.
        boolean network = mTag == LMMixtapesLoader.ID_HIP_HOP || mTag == LMMixtapesLoader.ID_EDM || mTag == LMMixtapesLoader.ID_LM_ARTIST_SEARCH || mTag == LMMixtapesLoader.ID_LM_KEYWORD_SEARCH;
        menu.findItem(R.id.add_to_favourites).setVisible(network);
        menu.findItem(R.id.remove_from_favourites).setVisible(mTag == LMMixtapesLoader.ID_FAVOURITES);
        menu.findItem(R.id.delete_mixtape).setVisible(mTag == LMMixtapesLoader.ID_MY_DOWNLOADS);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (mListener != null) {
                    // The position is the one captured when the menu opened.
                    mListener.onClick(mTag, position, item.getItemId());
                }
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (!(viewHolder instanceof MixtapeViewHolder)) {
            // The footer has nothing to bind.
            return;
        }
        MixtapeViewHolder holder = (MixtapeViewHolder) viewHolder;
        MusicPlayerFeed item = mFeed.get(position);

        holder.title.setText(item.getTitle());
        // Falls back to the DJ when the artist is empty or null.
        holder.subTitle.setText(!TextUtils.isEmpty(item.getArtist()) ? item.getArtist() : item.getDj());

        String image = !TextUtils.isEmpty(item.getSmallImage()) ? item.getSmallImage() : item.getImage();
        if (TextUtils.isEmpty(image) || image.equals("none")) {
            // Cancelling matters because rows are recycled, and a pending load for a previous item
            // could otherwise replace the watermark.
            App.getPicasso().cancelRequest(holder.art);
            holder.art.setImageResource(R.drawable.watermark);
        } else if (image.startsWith("http://") || image.startsWith("https://")) {
            // Network URLs and local file paths take separate load calls with the same placeholder
            // and crop.
            App.getPicasso().load(image).placeholder(R.drawable.watermark).error(R.drawable.watermark).fit().centerCrop().into(holder.art);
        } else {
            App.getPicasso().load(new File(image)).placeholder(R.drawable.watermark).error(R.drawable.watermark).fit().centerCrop().into(holder.art);
        }

        if (mIsAlbumPlaying && item.getTitle() != null && mNowPlayingAlbum != null
                && item.getTitle().trim().equalsIgnoreCase(mNowPlayingAlbum.trim())) {
            holder.nowPlaying.setVisibility(View.VISIBLE);
            holder.nowPlaying.start();
        } else {
            // Recycled rows would keep a running indicator unless it is stopped here.
            holder.nowPlaying.stop();
            holder.nowPlaying.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Adds one slot for the footer while paging.
        return mFeed.size() + (mPaging ? 1 : 0);
    }

    public MusicPlayerFeed getItem(int position) {
        return mFeed.get(position);
    }

    public void remove(int position) {
        mFeed.remove(position);
        // The footer, if present, moves up by one along with the later rows.
        notifyItemRemoved(position);
    }

    public void add(WeakReference<List<MusicPlayerFeed>> page) {
        // The footer is removed first, so that the new items are inserted directly after the old
        // last mixtape.
        donePaging();
        int start = mFeed.size();
        mFeed.addAll(page.get());
        // For example, 20 mixtapes plus a page of 20 removes the footer at 20 and inserts
        // positions 20 to 39.
        notifyItemRangeInserted(start, mFeed.size() - start);
    }

    /**
     * Only the Hip Hop (10) and EDM (11) lists load further pages; the other fragments never
     * end a page, so a footer there would spin for ever.
     */
    public void setPaging() {
        if (!mPaging && (mTag == LMMixtapesLoader.ID_HIP_HOP || mTag == LMMixtapesLoader.ID_EDM)) {
            mPaging = true;
            // The footer goes at index size, just past the last mixtape, and the guard keeps a
            // second one from being added.
            notifyItemInserted(mFeed.size());
        }
    }

    public void donePaging() {
        if (mPaging) {
            mPaging = false;
            // Removes the footer from the same index setPaging used.
            notifyItemRemoved(mFeed.size());
        }
    }

    public boolean isPaging() {
        return mPaging;
    }

    public void setIsAlbumPlaying(boolean playing) {
        // No notify happens here, so the change shows only after the caller refreshes the adapter.
        mIsAlbumPlaying = playing;
    }

    public String getNowPlayingAlbum() {
        return mNowPlayingAlbum;
    }

    public void setNowPlayingAlbum(String album) {
        mNowPlayingAlbum = album;
    }

    public void cleanup() {
        mFeed.clear();
        mPaging = false;
        // Clearing the listener means clicks on views still on screen no longer reach the caller.
        mListener = null;
        notifyDataSetChanged();
    }
}
