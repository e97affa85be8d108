/*
 * Registers the device's push token with the server and withdraws it on request. register fetches
 * the current token and hands it to send, which skips a token Session already records and
 * otherwise posts it on a background thread. The token is recorded only after the post succeeds.
 * unregister posts the recorded token on the caller's thread.
 */
package de.norvodor.teamchat.beta;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class Push {
    /**
     * A single thread runs the subscribe posts one at a time, in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private Push() {
    }

    public static void register(Context context) {
        Context app = context.getApplicationContext();
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> send(app, token));
    }

    static void send(Context context, String token) {
        // A token already recorded as registered is not sent again.
        if (token == null || token.equals(Session.fcmRegistered(context))) {
            return;
        }
        IO.execute(() -> {
            Api api = new Api(context);
            // Without a session nothing is posted and the token stays unrecorded, so a later call
            // tries again.
            if (!api.loggedIn()) {
                return;
            }
            try {
                api.post("/api/fcm/subscribe", new JSONObject().put("token", token));
                Session.setFcmRegistered(context, token);
            } catch (Exception ignored) {
                // Not marked as registered, so a later call tries again.
            }
        });
    }

    static void unregister(Context context, Api api) {
        // The recorded token is left in place here; Session.clear is what removes it.
        String token = Session.fcmRegistered(context);
        if (token == null) {
            return;
        }
        try {
            api.post("/api/fcm/unsubscribe", new JSONObject().put("token", token));
        } catch (Exception ignored) {
            // Best effort; failures are ignored.
        }
    }
}
