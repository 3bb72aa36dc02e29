package com.mk.music.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's own background task: {@link #doInBackground} runs on the given executor, then
 * {@link #onPostExecute} gets its result on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "MK AsyncTask #" + mCount.getAndIncrement());
            // Daemon threads do not keep the process's virtual machine alive.
            thread.setDaemon(true);
            return thread;
        }
    };

    /**
     * Runs the tasks one at a time, in the order they were executed.
     */
    public static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(THREAD_FACTORY);

    protected abstract Result doInBackground(Params... params);

    /**
     * Called on the main thread with the result of {@link #doInBackground}.
     */
    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, final Params... params) {
        // The handler is bound to the main looper here, so this may be called from any thread and
        // the result still arrives on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // There is no state or cancellation, so calling this twice runs the task twice.
        exec.execute(new Runnable() {
            @Override
            public void run() {
                // If doInBackground throws, the exception goes to the executor's thread and
                // onPostExecute is never called.
                final Result result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
