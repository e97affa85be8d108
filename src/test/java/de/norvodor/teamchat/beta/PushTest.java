/*
 * Follows push messages from start to end. When the chat screen is set up while signed in, the FCM
 * token is registered, and the server prints a subscribe line for it. A new token from PushService
 * is registered in the same way. While the chat screen is visible, an incoming message only sends
 * the MainActivity.ACTION_REFRESH broadcast and posts no notification. Once the screen is paused
 * and stopped, the same message posts a notification under tag "teamchat", id 1. Its intent
 * carries the channel, and delivering that intent to the screen switches to that channel.
 */
package de.norvodor.teamchat.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Push: the token registered once signed in, a notice while hidden, a refresh while shown. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Host host;

    @After public void stop() throws Exception { host.stop(); }

    @Test public void registersNotifiesAndRefreshes() throws Exception {
        host = new Host().signIn();
        // setup() leaves the chat screen resumed, so the first message below counts as arriving
        // while the screen is shown.
        ActivityController<MainActivity> chat = Robolectric.buildActivity(MainActivity.class).setup();
        Host.waitFor(() -> Session.fcmRegistered(Host.context()) != null);
        assertTrue(host.printed("fcm subscribe " + Session.fcmRegistered(Host.context())));
        PushService service = Robolectric.buildService(PushService.class).create().get();
        service.onNewToken("neues-token");
        Host.waitFor(() -> host.printed("fcm subscribe neues-token"));

        NotificationManager notices = Host.context().getSystemService(NotificationManager.class);
        service.onMessageReceived(new RemoteMessage(Map.of("channel", "claude"), "Claude", "Erledigt"));
        // No notification is expected while the chat is visible; only the refresh broadcast is
        // sent.
        assertEquals(0, shadowOf(notices).size());
        assertEquals(MainActivity.ACTION_REFRESH, shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // Pausing and stopping the screen makes the next message count as arriving while the app
        // is hidden.
        chat.pause().stop();
        service.onMessageReceived(new RemoteMessage(Map.of("channel", "claude"), "Claude", "Erledigt"));
        Notification notice = shadowOf(notices).getNotification("teamchat", 1);
        // The notification must point at a channel that exists, or Android would not show it on
        // newer versions.
        assertNotNull(notices.getNotificationChannel(notice.getChannelId()));
        assertEquals("Erledigt", shadowOf(notice).getContentText());
        Intent opened = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals("claude", opened.getStringExtra("channel"));
        // Passes the notification's intent to the running screen as a new intent, which is
        // expected to switch to the "claude" channel and store it in Session.
        chat.newIntent(opened).resume();
        Host.seen(() -> Host.root(chat.get()), "Direktchat");
        assertEquals("claude", Session.channel(Host.context()));
    }
}
