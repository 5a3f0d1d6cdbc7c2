/*
 * Checks that a push-messaging event intent aimed at this package resolves to exactly one service,
 * PushNotificationService, and that starting that service with the intent makes it stop itself.
 */
package com.alsatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {

    @Test
    public void pushMessageReachesTheService() {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage("com.alsatia")
                .putExtra("title", "Hello");

        // Resolution uses the app's manifest, so this fails if the service lacks the intent filter
        // or another service also claims the action.
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(intent, 0);
        assertEquals(1, services.size());
        assertEquals(PushNotificationService.class.getName(), services.get(0).serviceInfo.name);

        // The base service's onStartCommand hands the intent's extras to onMessageReceived and
        // then calls stopSelf with the start id, so isStoppedBySelf shows the command ran through
        // without throwing.
        PushNotificationService service = Robolectric.buildService(PushNotificationService.class, intent)
                .create()
                .startCommand(0, 1)
                .get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
