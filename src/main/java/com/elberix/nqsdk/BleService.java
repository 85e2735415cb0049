/*
 * Runs as a started foreground service. Every start command builds the ongoing notification from
 * NQSdkManager's current title and text and calls startForeground, so a later start shows whatever
 * setConfig stored since.
 */
package com.elberix.nqsdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that keeps the app alive while the device is in use, with a notification
 * whose title and text come from NQSdkManager's setConfig.
 */
public class BleService extends Service {
    private static final String CHANNEL_ID = "nqsdk_ble";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // From Android 8 a notification needs a channel; creating the same channel id again on
            // later starts adds no second channel, and low importance keeps it silent.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder
                .setContentTitle(NQSdkManager.getInstance().getNotifyTitle())
                .setContentText(NQSdkManager.getInstance().getNotifyText())
                .setSmallIcon(R.drawable.icon)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // START_STICKY asks the system to restart the service after it is killed; the intent is
        // not read here, so a restart with a null intent still works.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started and stopped.
        return null;
    }
}
