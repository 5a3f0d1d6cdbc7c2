// Stand-in for Firebase Cloud Messaging's RemoteMessage, which no registry here serves:
// a push message over the extras of the intent that started the service.
package com.google.firebase.messaging;

import android.os.Bundle;

/**
 * Unlike Firebase's RemoteMessage, this stub offers no getData().
 */
public final class RemoteMessage {
    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data;
    }
}
