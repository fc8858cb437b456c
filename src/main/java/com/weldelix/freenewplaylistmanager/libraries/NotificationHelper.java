/*
 * Wraps a Context to build notifications on a single channel id. On Android O and later the
 * constructor registers that channel with lights and vibration on, and buildNotification posts to
 * the same id, so the two strings must stay equal. getNotificationManager looks up the system
 * service once and caches it.
 */
package com.weldelix.freenewplaylistmanager.libraries;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

public class NotificationHelper extends ContextWrapper {

    private NotificationManager notificationManager;

    public NotificationHelper (Context context) {
        super(context);
        createChannel(true, true);
    }

    /**
     * Does nothing below Android O. From O on it registers the channel with default importance, a
     * blue light and private lock-screen visibility.
     */
    public void createChannel(boolean isLightsOn, boolean isVibrateOn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("com.weldelix.freenewplaylistmanager.ANDROID", "ANDROID CHANNEL",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.enableLights(isLightsOn);
            notificationChannel.enableVibration(isVibrateOn);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            getNotificationManager().createNotificationChannel(notificationChannel);
        }
    }

    public Notification.Builder buildNotification(String contentTitle, String contentText, String subText, int smallIconID, PendingIntent pendingIntent) {
        // Below Android O the constructor without a channel is used. Auto-cancel removes the
        // notification when it is tapped.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(getApplicationContext(), "com.weldelix.freenewplaylistmanager.ANDROID")
                : new Notification.Builder(getApplicationContext());
        return builder
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(smallIconID)
                .setSubText(subText)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
    }

    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

}
