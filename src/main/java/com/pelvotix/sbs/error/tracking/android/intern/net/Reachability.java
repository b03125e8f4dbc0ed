package com.pelvotix.sbs.error.tracking.android.intern.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;

import com.pelvotix.sbs.error.tracking.android.intern.SBSErrorTrackingCore;
import com.pelvotix.sbs.error.tracking.android.intern.utils.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class is a reachability class, which tries every
 * 30seconds to reach an external HTTP server and therefore
 * determine whether we can send messages or not.
 * The download of the HTTP server is being done async.
 */
public class Reachability extends BroadcastReceiver {

    // Do not change this constants!
    private static final int THREAD_DEFAULT_SLEEPTIME = 30000;
    @SuppressWarnings("unused")
    private static final int THREAD_SLEEPTIME_IF_OFFLINE = 10000;

    // Thread connection settings. Don't change
    private static final int HTTP_TIMEOUT = 3000; // 3 seconds timeout

    private static final String HTTP_ADDRESS = "http://www.google.com/";

    private static final String TAG = "Reachability";

    /**
     * Static, so every instance shares one value. isNetworkAvailable() is true only when this is
     * true and a network is connected.
     */
    private static boolean mHttpRequestSuccess = false;

    private boolean mWasLaunchedFromApp;

    private Handler mHttpHandler;
    private HttpRequestAsyncTask mHttpAsyncTask;
    private HttpRequestRunnable mHttpRequestRunnable;

    private IntentFilter mIntentFilter = null;

    // ==========================================================================================
    // Methods
    // ==========================================================================================

    public Reachability() {
        super();

        // new Handler() binds to the calling thread's Looper, so construct this on a thread that
        // has one. The probe runnable later runs on that thread.
        mHttpHandler = new Handler();
        mHttpAsyncTask = null;
        mHttpRequestRunnable = new HttpRequestRunnable();
        // We are only interested in CONNECTIVITY_CHANGE broadcasts.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    public Reachability(boolean launchedFromApp) {
        this();
        mWasLaunchedFromApp = true;
    }

    /**
     * Needs both a connected active network and a recorded successful probe; either alone returns
     * false.
     */
    public static boolean isNetworkAvailable() {
        return isNetworkAccessable() && mHttpRequestSuccess;
    }

    /**
     * This returns true, if the device is connected to any Network.
     * The connection of this network doesn't mean, that you can send data to some HTTP server
     * (e.g. it would be possible that you only connected to a network, which has no access
     * to the HTTP network). If you want to know, whether the device is connected to a WLAN/LTE/etc.
     * network which has access to the HTTP network, then you have to try to send a HTTP request
     * (which is done via isNetworkAvailable())
     *
     * @return network information
     */
    private static boolean isNetworkAccessable() {
        // Depends on SBSErrorTrackingCore.shared already holding an application context.
        Context context = SBSErrorTrackingCore.shared.getApplicationContext();
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo() returns null when no network is active, hence the null check.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
            return true;
        }

        return false;
    }

    public static boolean isUsingWifiNetwork() {
        boolean result = false;

        Context context = SBSErrorTrackingCore.shared.getApplicationContext();
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
            result = true;
        }

        return result;
    }

    public static boolean isUsingMobileNetwork() {
        boolean result = false;

        Context context = SBSErrorTrackingCore.shared.getApplicationContext();
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
            result = true;
        }

        return result;
    }

    /**
     * Empty: connectivity broadcasts start no probe; probing runs only from the handler loop.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void startHttpRequesting() {
        Logger.d(TAG + " Test: Start HTTP Requesting.");
        // Runs the first probe immediately. Each finished probe schedules the next one 30 s later.
        mHttpHandler.post(mHttpRequestRunnable);
    }

    public void stopHttpRequesting() {
        Logger.d(TAG + " Test: Stop HTTP Requesting.");
        if (mHttpRequestRunnable != null) {
            // Only the currently stored runnable is removed. start30secDelayedHttpRequestHandler
            // replaces it, so this field must always hold the latest post.
            mHttpHandler.removeCallbacks(mHttpRequestRunnable);
        }

        if (mHttpAsyncTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no further probe
            // is scheduled.
            mHttpAsyncTask.cancel(true);
        }
    }

    private void start30secDelayedHttpRequestHandler() {
        // A fresh runnable is stored so stopHttpRequesting() can remove this pending post; the
        // delay is 30000 ms.
        mHttpRequestRunnable = new HttpRequestRunnable();
        mHttpHandler.postDelayed(mHttpRequestRunnable, THREAD_DEFAULT_SLEEPTIME);
    }

    public IntentFilter getIntentFilter() {
        return mIntentFilter;
    }


    // ==========================================================================================
    // Runnables
    // ==========================================================================================

    private class HttpRequestRunnable implements Runnable {
        @Override
        public void run() {
            // One probe at a time. Cancelling the unfinished task also keeps its onPostExecute
            // from scheduling a second loop.
            if (mHttpAsyncTask != null) {
                mHttpAsyncTask.cancel(true);
            }

            // With no connected network no task starts, and the next run is scheduled here.
            if (isNetworkAccessable()) {
                mHttpAsyncTask = new HttpRequestAsyncTask();
                mHttpAsyncTask.execute();
            } else {
                start30secDelayedHttpRequestHandler();
            }
            // Drops any other pending post of this runnable so it does not run twice.
            mHttpHandler.removeCallbacks(this);
        }
    }


    // ==========================================================================================
    // AsyncTasks
    // ==========================================================================================

    private class HttpRequestAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                URL url = new URL(HTTP_ADDRESS);
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                // A connect slower than 3000 ms throws and ends in the catch with false.
                urlc.setConnectTimeout(HTTP_TIMEOUT);
                urlc.connect();

                // Only status 200 counts; any other code or any exception leaves false.
                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Logger.d("Received answer from Google.");
                    result = true;
                }
            } catch (Exception e) {
                Logger.d("Google request failed.");
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Boolean bool) {
            // Runs on the handler's thread. It records the result, clears the finished task and
            // schedules the next probe, whatever the result.
            mHttpRequestSuccess = bool;
            mHttpAsyncTask = null;
            start30secDelayedHttpRequestHandler();
        }
    }

}
