package com.mk.music.utils;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * An {@link AsyncTaskLoader} that keeps its last result: a restarted loader hands it back
 * instead of loading again.
 */
public abstract class WrappedAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

    private D mData;

    public WrappedAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        // Results arriving after a reset are dropped, so mData stays null once onReset has cleared
        // it.
        if (!isReset()) {
            mData = data;
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // A null result counts as none, so it is loaded again on every start.
        if (mData != null) {
            deliverResult(mData);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels a running load before the cached data goes.
        onStopLoading();
        mData = null;
    }
}
