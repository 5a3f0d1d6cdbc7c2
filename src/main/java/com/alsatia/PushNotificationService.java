/*
 * Receives Firebase Cloud Messaging pushes and passes each incoming message to the base service,
 * without reading its data.
 */
package com.alsatia;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushNotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
    }
}
