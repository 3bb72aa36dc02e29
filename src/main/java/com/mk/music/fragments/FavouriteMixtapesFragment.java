/*
 * Shows the favourite mixtapes through the base fragment's list. Every resume, refresh or reload
 * clears the adapter, shows the loading view and restarts the loader, and onLoadFinished passes
 * the loader's result to loadFeed.
 */
package com.mk.music.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.mk.music.App;
import com.mk.music.loaders.LMMixtapesLoader;
import com.mk.music.model.MusicPlayerFeed;
import com.mk.music.utils.WrappedAsyncTaskLoader;

import java.util.List;

public class FavouriteMixtapesFragment extends MixtapeBaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the favourites loader id as this screen's Picasso tag.
        mPicassoTag = LMMixtapesLoader.ID_FAVOURITES;
    }

    @Override
    public void onResume() {
        super.onResume();
        // favourites may have changed in another screen
        reload();
    }

    @Override
    protected void refresh() {
        reload();
    }

    @Override
    protected void reload() {
        // Before the view exists there is nothing to show a result in, so nothing is loaded.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mLoadingView.setVisibility(View.VISIBLE);
            // restartLoader drops any earlier result, unlike initLoader, so the favourites are
            // read again.
            getLoaderManager().restartLoader(LMMixtapesLoader.ID_FAVOURITES, null, this);
        }
    }

    @Override
    public Loader<List<MusicPlayerFeed>> onCreateLoader(int id, Bundle args) {
        return new FavouritesLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<MusicPlayerFeed>> loader, List<MusicPlayerFeed> data) {
        loadFeed(data);
    }

    /**
     * Static, so it holds no reference to the fragment; loadInBackground runs off the main thread.
     */
    private static class FavouritesLoader extends WrappedAsyncTaskLoader<List<MusicPlayerFeed>> {

        FavouritesLoader(Context context) {
            super(context);
        }

        @Override
        public List<MusicPlayerFeed> loadInBackground() {
            return App.getFavouritesItems().get();
        }
    }
}
