/*
 * Shows the EDM mixtape feed through LMMixtapesLoader under two loader IDs, one for the first page
 * and one for later pages. load and refresh restart the first-page ID, and getMore restarts the
 * more ID. Both write their loader type into one shared bundle. onCreateLoader reads that type to
 * pick the URL, and onLoadFinished routes results by loader ID to loadFeed or loadMore.
 */
package com.mk.music.fragments;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.mk.music.data.AudioGetMore;
import com.mk.music.loaders.LMMixtapesLoader;
import com.mk.music.model.MusicPlayerFeed;

import java.util.List;

public class EDMMixtapesFragment extends MixtapeBaseFragment {


    /**
     * Reused for every restart; LOADER_TYPE is overwritten just before each one.
     */
    private Bundle mLoaderBundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLoaderBundle = new Bundle();

        // Tags this fragment's image requests with the first-page loader ID.
        mPicassoTag = LMMixtapesLoader.ID_EDM;
        mAudioGetMore = new AudioGetMore();
    }

    @Override
    protected void refresh() {
        // A refresh reloads the first page from scratch.
        load();
    }

    @Override
    protected void load() {
        mLoaderBundle.putInt(LOADER_TYPE, LOADER_TYPE_FIRST);
        // restartLoader drops any loader already under this ID and calls onCreateLoader with the
        // bundle.
        getLoaderManager().restartLoader(LMMixtapesLoader.ID_EDM, mLoaderBundle, this);
    }

    @Override
    public Loader<List<MusicPlayerFeed>> onCreateLoader(int id, Bundle args) {
        LMMixtapesLoader loader;
        // Any type other than FIRST or MORE falls to the default and builds the same paged request
        // as MORE.
        switch (args.getInt(LOADER_TYPE)) {
            case LOADER_TYPE_FIRST:
                loader = new LMMixtapesLoader(getActivity(), LMMixtapesLoader.URL_EDM);
                break;
            case LOADER_TYPE_MORE:
                // The page goes in as text, so an mCurrentPage of 3 is passed as "3" with the more
                // ID.
                loader = new LMMixtapesLoader(getActivity(), mAudioGetMore.getMore(LMMixtapesLoader.ID_EDM_MORE, String.valueOf(mCurrentPage)));
                break;
            default:
                loader = new LMMixtapesLoader(getActivity(), mAudioGetMore.getMore(LMMixtapesLoader.ID_EDM_MORE, String.valueOf(mCurrentPage)));
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<MusicPlayerFeed>> loader, List<MusicPlayerFeed> data) {
        // Routes by loader ID; results from any other ID are ignored.
        switch (loader.getId()) {
            case LMMixtapesLoader.ID_EDM:
                loadFeed(data);
                break;
            case LMMixtapesLoader.ID_EDM_MORE:
                loadMore(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<List<MusicPlayerFeed>> loader) {
        super.onLoaderReset(loader);
    }

    @Override
    protected void getMore() {
        // The base call runs before the restart, so whatever it changes is set before
        // onCreateLoader builds the paged URL.
        super.getMore();

        mLoaderBundle.putInt(LOADER_TYPE, LOADER_TYPE_MORE);
        getLoaderManager().restartLoader(LMMixtapesLoader.ID_EDM_MORE, mLoaderBundle, this);
    }

}
