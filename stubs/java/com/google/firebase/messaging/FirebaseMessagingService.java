/*
 * Stand-in for Firebase Cloud Messaging's service. Deliveries come only from Google's servers, so
 * here whoever plays the host calls onNewToken and onMessageReceived on it directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
