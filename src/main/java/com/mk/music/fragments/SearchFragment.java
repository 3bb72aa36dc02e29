/*
 * Runs audio searches and feeds the results into the inherited mixtape list. submitQuery picks a
 * search label and loader id from the filter, writes them with the query into one reused bundle,
 * and restarts the loader under that id. onCreateLoader reads the bundle back to build a loader
 * around AudioSearch.search with the inherited page number, and onLoadFinished passes the results
 * to loadFeed. cancel stops the loader stored under the last id, so it depends on submitQuery
 * having run first.
 */
package com.mk.music.fragments;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mk.music.R;
import com.mk.music.data.AudioSearch;
import com.mk.music.loaders.LMMixtapesLoader;
import com.mk.music.model.MusicPlayerFeed;

import java.util.List;

public class SearchFragment extends MixtapeBaseFragment {

    private String mQuery;
    /**
     * One bundle is reused by every query, and each call overwrites its keys before restarting the
     * loader.
     */
    private Bundle mBundle = new Bundle();
    /**
     * Set by submitQuery from the filter; a filter other than ARTIST or KEYWORD keeps the previous
     * values, which start as null and 0.
     */
    private String mSearchType;
    private int mId;

    public SearchFragment() {
        // required empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (mLoadingView != null) {
            mLoadingView.setSearch();
        }
        return view;
    }

    @Override
    public Loader<List<MusicPlayerFeed>> onCreateLoader(int id, Bundle args) {
        // The page number comes from the inherited searchPageNumber, not from the bundle.
        return new LMMixtapesLoader(getActivity(), new AudioSearch().search(args.getInt("id"), args.getString("query"), args.getInt("filter")
                , searchPageNumber));
    }

    @Override
    public void onLoadFinished(Loader<List<MusicPlayerFeed>> loader, List<MusicPlayerFeed> data) {
        loadFeed(data);
    }

    @Override
    public void onLoaderReset(Loader<List<MusicPlayerFeed>> loader) {
        super.onLoaderReset(loader);
    }

    /**
     * Method to submit a new query to the searcher.
     */
    public void submitQuery(String query, int filter) {
        // The overlay is shown only when the list already holds items.
        if (mMixtapeListAdapter != null) {
            if (mMixtapeListAdapter.getItemCount() > 0) {
                mLoadingView.showOverlay();
            }
        }
        // return, if detached
        if (isDetached()) {
            return;
        }

        switch (filter) {
            // artist filter
            case AudioSearch.ARTIST: {
                mSearchType = getString(R.string.constants_search_artist);
                mId = LMMixtapesLoader.ID_LM_ARTIST_SEARCH;
                break;
            }

            // keyword filter
            case AudioSearch.KEYWORD: {
                mSearchType = getString(R.string.constants_search_keyword);
                mId = LMMixtapesLoader.ID_LM_KEYWORD_SEARCH;
                break;
            }
        }
        mPicassoTag = mId;
        mQuery = query;
        mBundle.putString("search", mSearchType);
        mBundle.putString("query", query);
        mBundle.putInt("filter", filter);
        mBundle.putInt("id", mId);
        // restartLoader drops any running load for this id and starts again with the current
        // bundle.
        getLoaderManager().restartLoader(mId, mBundle, this);
        if (mLoadingView != null) {
            if (mLoadingView.getVisibility() != View.VISIBLE) {
                mLoadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void cancel() {
        //cancel the loader.
        getLoaderManager().getLoader(mId).stopLoading();
        if (mLoadingView != null) {
            if (mLoadingView.getVisibility() != View.GONE) {
                mLoadingView.setVisibility(View.GONE);
            }
        }
    }
}
