/*
 * Builds and posts a tappable, expandable notification for a given title and message.
 */
package com.obvolio.www.missed_incoming_sms_reader.Utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.obvolio.www.missed_incoming_sms_reader.R;

public class showNotification {

    private static final String CHANNEL_ID = "call_log_service";

    /**
     * Posts a notification with title and message, on the app's channel from API 26.
     */
    public void showNotification(Context context, String title, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating one again with the same id on each call leaves
        // the existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // BigTextStyle shows the full message when the notification is expanded, and auto-cancel
        // removes it on tap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);
        // The id is the title's hash, so notifications with the same title replace each other: two
        // "Limit Exceeded" notices leave one visible, while different titles stack.
        manager.notify(title.hashCode(), builder.build());
    }
}
