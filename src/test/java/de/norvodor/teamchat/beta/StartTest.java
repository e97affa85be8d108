/*
 * Checks where MainActivity routes. Signed out, it starts LoginActivity. Signed in with a channel
 * extra, it shows that channel. When the server ends the session, it finishes, starts
 * LoginActivity and leaves no stored cookie. Each test builds its own Host, and stop() tears it
 * down after each test.
 */
package de.norvodor.teamchat.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start opens the sign-in while signed out, else the chat. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host host;

    @After public void stop() throws Exception { host.stop(); }

    @Test public void signedOutOpensSignIn() throws Exception {
        host = new Host();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Routing is checked by the class name in the next started intent, because Robolectric
        // records the intent rather than building that activity.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test public void signedInOpensNamedChannel() throws Exception {
        host = new Host().signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            new Intent(Host.context(), MainActivity.class).putExtra("channel", "claude")).setup();
        MainActivity activity = controller.get();
        // The channel loads after setup returns, so this waits for the header text, which must
        // match exactly, including the two spaces before the arrow.
        Host.waitFor(() -> Host.find(activity.getWindow().getDecorView(), "Claude  ⌄") != null);
        assertNotNull(Host.find(activity.getWindow().getDecorView(), "An: Claude"));
        assertNotNull(Host.find(activity.getWindow().getDecorView(), "Direktchat"));
    }

    @Test public void endedSessionLeadsToSignIn() throws Exception {
        host = new Host().signIn();
        MainActivity activity = Host.chat();
        // Ends the session through a separate Api instance, so the activity learns of it only from
        // the server.
        new Api(Host.context()).post("/api/logout", new org.json.JSONObject());
        // Advances the main looper's clock by 1.5 seconds so that work the activity scheduled on
        // it gets to run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        Host.waitFor(activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, Session.cookie(Host.context()));
    }
}
