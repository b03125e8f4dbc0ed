/*
 * Runs a Runnable once on a background thread through an AsyncTask, logging any Exception it
 * throws instead of letting it propagate.
 */
package com.pelvotix.sbs.error.tracking.android.intern.net;

import android.annotation.TargetApi;
import android.os.AsyncTask;

import com.pelvotix.sbs.error.tracking.android.intern.utils.Logger;

import org.jetbrains.annotations.NotNull;

public class Async {

    @TargetApi(3)
    public static AsyncTask<Void, Void, Void> safeAsync(@NotNull final Runnable delegate) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    delegate.run();

                } catch (Exception e) {
                    Logger.e("Error in SBSErrorTracking", e);
                }

                return null;
            }
        };

        // The task is already started when returned, so callers keep it only to cancel or query
        // it.
        task.execute();
        return task;
    }
}
