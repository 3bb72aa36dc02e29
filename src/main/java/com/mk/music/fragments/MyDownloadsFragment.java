/*
 * Lists mixtapes downloaded to local storage, loaded by LMMixtapesLoader with the downloads ID. It
 * asks the activity for storage permission when created, restarts the loader on create-view, on
 * every resume and on pull-to-refresh, and can delete a mixtape folder from disk.
 */
package com.mk.music.fragments;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mk.music.activities.BaseActivity;
import com.mk.music.interfaces.RecyclerViewClickListener;
import com.mk.music.loaders.LMMixtapesLoader;
import com.mk.music.model.MusicPlayerFeed;

import java.io.File;
import java.util.List;

public class MyDownloadsFragment extends MixtapeBaseFragment implements RecyclerViewClickListener {
    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values must be set before super.onCreateView runs, because setupListview reads
        // mFixedSize and loadFeed passes the tag to each adapter.
        mPicassoTag = LMMixtapesLoader.ID_MY_DOWNLOADS;
        mFixedSize = true;

        ((BaseActivity) getActivity()).requestStoragePermission();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // super.onCreateView has already inflated the layout into the view field, which is what is
        // returned here.
        getLoaderManager().restartLoader(LMMixtapesLoader.ID_MY_DOWNLOADS, getArguments(), this);
        return view;
    }


    @Override
    protected void refresh() {
        reload();
    }

    @Override
    public Loader<List<MusicPlayerFeed>> onCreateLoader(int id, Bundle args) {
      
        return new LMMixtapesLoader(getActivity(), LMMixtapesLoader.URL_MY_DOWNLOADS);
    }

    @Override
    public void onLoadFinished(Loader<List<MusicPlayerFeed>> loader, List<MusicPlayerFeed> data) {
        // data has the static type List, so the List overload of loadFeed runs and shows the rows.
        loadFeed(data);
    }

    @Override
    public void onLoaderReset(Loader<List<MusicPlayerFeed>> loader) {
        super.onLoaderReset(loader);
    }

    /**
     * Deletes each entry in the mixtape folder. A subfolder is emptied one level deep and then
     * removed. The row disappears only if the mixtape folder itself is deleted. A folder with no
     * entries, or one File cannot list, stays both on disk and in the list.
     */
    @Override
    protected void deleteMixtape(int pos) {
        File mixtape = new File(mMixtapeListAdapter.getItem(pos).getLink());
        int n = 0;
        if (mixtape.exists()) {
            File[] tracks = mixtape.listFiles();
            if (tracks != null) {
                if (tracks.length > 0) {
                    for (n = 0; n < tracks.length; n++) {
                        try {
                            if (tracks[n] != null) {
                                if (tracks[n].exists()) {
                                    if (tracks[n].isDirectory()) {
                                        String[] files = tracks[n].list();
                                        for (int i = 0; i < files.length; i++) {
                                            File file = new File(tracks[n], files[i]);
                                            file.delete();
                                        }
                                        tracks[n].delete();

                                    } else {
                                        tracks[n].delete();
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                    if (mixtape.delete()) {
                        mMixtapeListAdapter.remove(pos);
                    }
                }
            }
        }
    }

    /**
     * Detaching the adapter before restarting the loader means the list shows no stale rows while
     * it waits. Before the view exists, the method does nothing.
     */
    @Override
    protected void reload() {
        if(mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            getLoaderManager().restartLoader(LMMixtapesLoader.ID_MY_DOWNLOADS, getArguments(), this);
        }
    }
}
