/*
 * Broadcast receiver that, once registered on the stored context, runs on each connectivity change
 * broadcast, works out whether the network is reachable and passes that boolean to the subclass
 * hook onReachabilityChanged. isNetworkReachable either probes a local test server over HTTP or
 * asks ConnectivityManager for the active network.
 */
package com.qualedex.naga.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This receiver listens for connectivity changes and when they happen
 * checks if network is reachable and reports the result
 */
public abstract class ConnectivityReceiver extends BroadcastReceiver {

    private Context context;

    ConnectivityReceiver(Context context) {
        this.context = context;
    }

    /**
     * No broadcasts arrive until this runs; the filter selects only the connectivity change
     * action.
     */
    public void register() {
        this.context.registerReceiver(this,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public boolean isNetworkReachable() {
        // Functional test builds probe a local test server instead of the connectivity state
        if("playStore".equals("functionalTests")) {
            int[] statusCode = new int[1];

            // The probe runs on its own thread while the caller blocks in join; the one-element
            // array lets the inner thread hand back its status.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection urlConnection = (HttpURLConnection) new URL("http://10.0.2.2:3000/reachable").openConnection();
                        urlConnection.setRequestMethod("GET");
                        statusCode[0] = urlConnection.getResponseCode();
                    } catch (MalformedURLException e) {
                        statusCode[0] = 555;
                    } catch (IOException e) {
                        statusCode[0] = 566;
                    }
                }
            };
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                return false;
            }

            // Only a 404 counts as unreachable; the 555 and 566 failure codes and any other status
            // count as reachable.
            return statusCode[0] != HttpURLConnection.HTTP_NOT_FOUND;
        } else {
            boolean connected = false;
            ConnectivityManager manager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network gives null info and false; a network that is still connecting
            // counts as connected.
            if (info != null && info.isConnectedOrConnecting()) {
                connected = true;
            }
            return connected;
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = isNetworkReachable();
        Log.i("NetworkMonitor", "The network is " + (connected ? "reachable" : "unreachable"));

        onReachabilityChanged(connected);
    }

    protected abstract void onReachabilityChanged(boolean connected);
}
