/*
 * Broadcast receiver that starts SearchListService on every broadcast it gets, so each delivery
 * triggers one background mail check.
 */
package com.takusemba.gmailnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SearchListReceiver extends BroadcastReceiver {

    private static final String TAG = "log";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "searchlist receiver (should be every 1 minute)");
        Intent background = new Intent(context, SearchListService.class);
        context.startService(background);
    }

}
