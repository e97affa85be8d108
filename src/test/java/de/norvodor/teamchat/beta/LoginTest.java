/*
 * Drives the sign-in screen the way a user would: fields are found by their hint text, filled in,
 * and buttons are pressed by their label through Host. Each test builds its own Host first and
 * keeps it in a field so that stop() can shut it down after the test. Two flows are covered: a
 * password plus an authenticator code, and an invite that creates an account whose key is then
 * used to sign in. opensChat() is the shared end check: the screen closes, the chat screen starts
 * next, and Api reports a session.
 */
package de.norvodor.teamchat.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-in and joining by invite. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Host host;
    private LoginActivity activity;

    @After public void stop() throws Exception { host.stop(); }

    /**
     * Looks the view up by its hint and casts it, so a hint that matches a button or label fails
     * here with a ClassCastException.
     */
    private EditText field(String hint) { return (EditText) Host.find(Host.root(activity), hint); }

    private void signIn(String name, String password, String code) throws Exception {
        field("Benutzername").setText(name);
        field("Passwort").setText(password);
        field("Code aus der Authenticator-App").setText(code);
        Host.click(Host.root(activity), "Anmelden");
    }

    /**
     * Waits for the login screen to finish before reading the next started activity, which is only
     * recorded once the app has moved on.
     */
    private void opensChat() throws Exception {
        Host.waitFor(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new Api(Host.context()).loggedIn());
    }

    @Test public void signsInWithAuthenticatorCode() throws Exception {
        host = new Host().join();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Picks a code that cannot be the current valid one. If Host.code yields 000000, 111111 is
        // sent, otherwise 000000, so the first attempt is always refused.
        signIn("anna", Host.PASSWORD, "000000".equals(Host.code(host.secret)) ? "111111" : "000000");
        Host.seen(() -> Host.root(activity), "Benutzername, Passwort oder Code falsch.");
        signIn("anna", Host.PASSWORD, Host.code(host.secret));
        opensChat();
    }

    @Test public void refusesBadFieldsWithoutRequest() throws Exception {
        host = new Host().join();
        // Points the app at a local port where no server is expected to answer, so any request
        // that did go out would end in "Server nicht erreichbar.".
        System.setProperty("teamchat.server", "http://127.0.0.1:1");
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // "12a456" holds a letter, so the code check rejects it before anything is sent.
        signIn("anna", Host.PASSWORD, "12a456");
        assertEquals("Bitte den 6-stelligen Code eingeben.", field("Code aus der Authenticator-App").getError());
        signIn("", Host.PASSWORD, "123456");
        assertEquals("Bitte Benutzernamen eingeben.", field("Benutzername").getError());
        Host.click(Host.root(activity), "Mit Einladung beitreten");
        field("Einladungslink oder Code").setText("https://chat.teamhub.example/invite#" + host.invite);
        ((EditText) Host.find(Host.root(activity), "Benutzername")).setText("bert");
        field("Anzeigename").setText("Bert");
        field("Passwort (mindestens 15 Zeichen)").setText("zu kurz");
        Host.click(Host.root(activity), "Konto erstellen");
        assertEquals("Mindestens 15 Zeichen.", field("Passwort (mindestens 15 Zeichen)").getError());
        // Gives queued work a pass before the check below, so the missing network error is not
        // judged too early.
        Host.waitFor(() -> true);
        assertNull(Host.find(Host.root(activity), "Server nicht erreichbar."));
    }

    @Test public void joinsByInviteThenSignsIn() throws Exception {
        host = new Host();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.click(Host.root(activity), "Mit Einladung beitreten");
        field("Einladungslink oder Code").setText("https://chat.teamhub.example/invite#" + host.invite);
        field("Benutzername").setText("bert");
        field("Anzeigename").setText("Bert Brandt");
        field("Passwort (mindestens 15 Zeichen)").setText(Host.PASSWORD);
        Host.click(Host.root(activity), "Konto erstellen");
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String shown = ((TextView) Host.find(Host.dialog(), "Schlüssel")).getText().toString();
        // The key is the text after the last line break. If the text has no break, lastIndexOf
        // gives -1 and the whole text is used.
        String key = shown.substring(shown.lastIndexOf('\n') + 1);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // After the dialog is dismissed, the sign-in form is expected to hold the new username
        // already.
        assertEquals("bert", field("Benutzername").getText().toString());
        field("Passwort").setText(Host.PASSWORD);
        field("Code aus der Authenticator-App").setText(Host.code(key));
        Host.click(Host.root(activity), "Anmelden");
        opensChat();
    }
}
