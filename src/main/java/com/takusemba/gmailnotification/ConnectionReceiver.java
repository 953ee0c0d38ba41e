/*
 * Turns each connectivity broadcast into one of two callbacks on the observer given at
 * construction: onConnect when the active network is connected, onDisconnect otherwise.
 */
package com.takusemba.gmailnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the observer on each connectivity change whether a network is connected.
 */
public class ConnectionReceiver extends BroadcastReceiver {
    private Observer observer;

    public interface Observer {
        void onConnect();

        void onDisconnect();
    }

    public ConnectionReceiver(Observer observer) {
        this.observer = observer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so that case also goes to
        // onDisconnect.
        if (networkInfo != null && networkInfo.isConnected()) {
            observer.onConnect();
        } else {
            observer.onDisconnect();
        }
    }
}
