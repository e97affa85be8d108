/*
 * Checks that the signed-in session survives a simulated process restart without its cookie value
 * appearing in stored preferences, and that altering the stored bytes makes the cookie unreadable.
 * It also checks how Api reports server errors, size limits, an unreachable path and an ended
 * session. Each test starts its own Host, and the After method stops it.
 */
package de.norvodor.teamchat.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.Base64;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The kept session and Api's error paths. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private Host host;
    private final Api api = new Api(Host.context());

    @After public void stop() throws Exception { host.stop(); }

    /** Forgets what this process read, as a new process would. */
    private static void restart() throws Exception {
        // Session keeps what it has read in static fields, so they are reset by name through
        // reflection: loaded goes back to false and cachedCookie to null. Renaming either field in
        // Session makes getDeclaredField throw here.
        for (String name : new String[]{"loaded", "cachedCookie"}) {
            Field field = Session.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("loaded") ? false : null);
        }
    }

    @Test public void keepsSessionEncryptedAcrossRestart() throws Exception {
        host = new Host().signIn();
        String cookie = Session.cookie(Host.context());
        assertTrue(cookie.startsWith("session="));
        Session.setChannel(Host.context(), "claude");
        SharedPreferences stored = Host.context().getSharedPreferences("session", 0);
        // substring(8) strips the eight characters of "session=", so this asserts that the bare
        // cookie value appears nowhere in the stored preferences.
        assertFalse(stored.getAll().toString().contains(cookie.substring(8)));
        restart();
        assertEquals(cookie, Session.cookie(Host.context()));
        assertEquals("claude", Session.channel(Host.context()));
        Host.chat();
        // Flips the lowest bit of the first stored byte, and commit writes it at once. The
        // assertion after the restart shows that Session then gives null rather than throwing.
        byte[] altered = Base64.decode(stored.getString("cookie", ""), Base64.NO_WRAP);
        altered[0] ^= 1;
        stored.edit().putString("cookie", Base64.encodeToString(altered, Base64.NO_WRAP)).commit();
        restart();
        assertNull(Session.cookie(Host.context()));
    }

    @Test public void errorsCarryStatusAndServerText() throws Exception {
        host = new Host().signIn();
        // A wrong current password must come back as Api.Error carrying the HTTP status and the
        // server's own text as its message.
        Api.Error refused = assertThrows(Api.Error.class, () -> api.post("/api/profile/password",
            new JSONObject().put("current", "falsch").put("password", "x")));
        assertEquals(403, refused.status);
        assertEquals("Das aktuelle Passwort stimmt nicht.", refused.getMessage());
        String file = api.post("/api/uploads", new JSONObject().put("name", "a").put("mime", "text/plain").put("channel", "general")
            .put("data", Base64.encodeToString(new byte[100], Base64.NO_WRAP))).getJSONObject("attachment").getString("url");
        // The second argument caps the body size: a 100-byte file passes with a limit of 100 and
        // throws IOException with 99.
        assertEquals(100, api.getBytes(file, 100).length);
        assertThrows(java.io.IOException.class, () -> api.getBytes(file, 99));
        String server = System.getProperty("teamchat.server");
        // Api reads the server address from this property on each call, so appending an extra path
        // makes session() give null until the address is restored.
        System.setProperty("teamchat.server", server + "/ohne");
        assertNull(api.session());
        System.setProperty("teamchat.server", server);
        api.post("/api/logout", new JSONObject());
        // The logout ended the session only on the server; loggedIn stays true until a request
        // gets 401, which clears it.
        assertTrue(api.loggedIn());
        assertEquals(401, assertThrows(Api.Error.class, () -> api.get("/api/profile")).status);
        assertFalse(api.loggedIn());
    }
}
