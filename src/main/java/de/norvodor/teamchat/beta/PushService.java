/*
 * Receives push events. A new token goes to Push.send for registration. Each message either
 * triggers a refresh broadcast, when MainActivity reports itself visible, or becomes a
 * notification that reopens MainActivity, carrying the message's channel id when present.
 */
package de.norvodor.teamchat.beta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        Push.send(getApplicationContext(), token);
    }

    /**
     * While the activity is visible it is only asked to refresh; otherwise a
     * notification is posted.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (MainActivity.visible) {
            // setPackage limits the broadcast to this app's own receivers.
            sendBroadcast(new Intent(MainActivity.ACTION_REFRESH)
                .setPackage(getPackageName()));
            return;
        }
        RemoteMessage.Notification notification = message.getNotification();
        // NEW_TASK is needed to start an activity from a service, and CLEAR_TOP brings an existing
        // MainActivity forward instead of stacking another.
        Intent opened = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String channel = message.getData().get("channel");
        if (channel != null) {
            opened.putExtra("channel", channel);
        }
        // With request code 0 and UPDATE_CURRENT, all notifications share one PendingIntent, so
        // the newest channel extra replaces the earlier one.
        PendingIntent target = PendingIntent.getActivity(this, 0, opened,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel must exist before the first notice; creating it again changes nothing.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
            "chat_messages", getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        // Data-only messages carry no notification part, so the fixed title and text fill in.
        Notification built = new Notification.Builder(this, "chat_messages")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(notification != null && notification.getTitle() != null
                ? notification.getTitle() : "teamhub")
            .setContentText(notification != null && notification.getBody() != null
                ? notification.getBody() : "Neue Antwort im Team-Chat")
            .setContentIntent(target)
            .setAutoCancel(true)
            .build();
        // The fixed tag and id make each new message replace the previous notification rather than
        // add one.
        getSystemService(NotificationManager.class).notify("teamchat", 1, built);
    }
}
