package com.mk.music.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Handler} wrapper whose queued messages hold the posted runnables only weakly, so
 * a pending runnable does not keep its outer Activity or Fragment alive through the looper.
 * The runnables are held strongly by this object instead: they live as long as it does.
 */
public class WeakHandler {

    private final Handler mHandler;
    /**
     * Strong references to the posted runnables, since queued messages hold them only weakly. An
     * entry leaves when its runnable runs or on a null-token remove. A runnable posted twice has
     * two entries, and each run removes one.
     */
    private final List<Runnable> mRunnables = new ArrayList<>();

    public WeakHandler() {
        // Binds to the calling thread's looper; Handler throws if that thread has none.
        mHandler = new Handler();
    }

    public WeakHandler(Looper looper) {
        mHandler = new Handler(looper);
    }

    public final boolean post(Runnable r) {
        return mHandler.post(wrap(r));
    }

    public final boolean postDelayed(Runnable r, long delayMillis) {
        return mHandler.postDelayed(wrap(r), delayMillis);
    }

    /**
     * Removes the pending runnables and messages whose token is the given one; all of them if it is null.
     */
    public final void removeCallbacksAndMessages(Object token) {
        mHandler.removeCallbacksAndMessages(token);
        if (token == null) {
            synchronized (mRunnables) {
                mRunnables.clear();
            }
        }
    }

    /**
     * The runnable goes into the list before the message exists. On another looper it could
     * otherwise run first, and its release would miss the later entry.
     */
    private WeakRunnable wrap(Runnable r) {
        synchronized (mRunnables) {
            mRunnables.add(r);
        }
        return new WeakRunnable(this, r);
    }

    /**
     * Posts may come from any thread while release runs on the looper thread.
     */
    private void release(Runnable r) {
        synchronized (mRunnables) {
            mRunnables.remove(r);
        }
    }

    /**
     * What the Handler's message holds: weak references to the runnable and to its owner,
     * whose list keeps the runnable reachable until it has run or been removed.
     */
    private static final class WeakRunnable implements Runnable {
        private final WeakReference<Runnable> mRunnable;
        /**
         * If the owner is collected, its list goes with it, and the runnable stays reachable only
         * if something else holds it.
         */
        private final WeakReference<WeakHandler> mOwner;

        WeakRunnable(WeakHandler owner, Runnable runnable) {
            mRunnable = new WeakReference<>(runnable);
            mOwner = new WeakReference<>(owner);
        }

        @Override
        public void run() {
            Runnable r = mRunnable.get();
            // Collected: nothing else held it, so the post quietly does nothing.
            if (r == null) return;
            WeakHandler owner = mOwner.get();
            if (owner != null) {
                // Released before running, so a runnable that throws does not stay in the list.
                owner.release(r);
            }
            r.run();
        }
    }
}
