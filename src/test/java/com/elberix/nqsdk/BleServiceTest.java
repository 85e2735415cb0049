/*
 * Checks under Robolectric that NQSdkManager starts BleService, that the service's foreground
 * notification carries the title and text given to setConfig, and that stopping names the same
 * service.
 */
package com.elberix.nqsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    @Test
    public void startsInForegroundWithConfiguredNotificationAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        NQSdkManager.getInstance().setConfig("36", "9", 0, 0, 0, "Translator", "Connected to your device");

        NQSdkManager.getInstance().startBleService(app);
        // Robolectric only records the start request, so the test builds and starts the service
        // itself from the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BleService.class.getName(), started.getComponent().getClassName());

        // startCommand runs onStartCommand, which calls startForeground; the shadow then exposes
        // the last foreground notification.
        BleService service = Robolectric.buildService(BleService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Translator", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Connected to your device", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2131099846, notification.getSmallIcon().getResId());

        // The stop request is recorded the same way and must name BleService.
        NQSdkManager.getInstance().stopBleService(app);
        assertEquals(BleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
