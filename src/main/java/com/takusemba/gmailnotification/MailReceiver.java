/*
 * Posts one fixed notification whenever the broadcast arrives, then logs the intent's extras,
 * including the "account" extra.
 */
package com.takusemba.gmailnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class MailReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Auto-cancel removes the notification when it is tapped.
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_stat_g);
        builder.setColor(Color.argb(127, 220, 20, 60));
        builder.setContentTitle("THIS IS NEW");

        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the constant id 1, each broadcast replaces the earlier notification instead of
        // adding another.
        manager.notify(1, notification);

        Log.i("log", "HERE-----------------------------------------------------------------------");

        Log.i("log", intent.getExtras().toString());

        Log.i("log", intent.getExtras().keySet().toString());

        Log.i("log", intent.getExtras().get("account").toString());

    }
}
