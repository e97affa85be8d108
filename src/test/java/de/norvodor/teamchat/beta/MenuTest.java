/*
 * Exercises the entries of the chat screen's menu against a signed-in Host, whose messages and
 * state come from Host.send and Api calls. Each test opens its entry through Host.menu and checks
 * the result in the latest dialog, a toast, the shared preferences, or the text the server prints.
 * The appearance test clears the "appearance" preferences at the end, so a dark theme does not
 * leak into later tests. The logout test reads the registered push token first, because logging
 * out clears the session and the server is expected to print that same token when it unsubscribes.
 */
package de.norvodor.teamchat.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The top bar's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class MenuTest {
    private Host host;
    private final Api api = new Api(Host.context());

    @After public void stop() throws Exception { host.stop(); }

    @Test public void showsPinnedMessages() throws Exception {
        host = new Host().signIn();
        // Pins the first message through the API and leaves the second one unpinned, so the dialog
        // must hold exactly one of them.
        api.post("/api/messages/" + Host.send("Wichtig", "claude", null).getLong("id") + "/pin", new JSONObject().put("pinned", true));
        Host.send("Nebensache", "claude", null);
        MainActivity activity = Host.chat();
        Host.menu(activity, "Angeheftete Nachrichten");
        Host.seen(Host::dialog, "Wichtig");
        assertNull(Host.find(Host.dialog(), "Nebensache"));
    }

    @Test public void showsWorkLogFromMenuAndChip() throws Exception {
        host = new Host().signIn();
        Host.send("Logs lesen", "claude", null);
        MainActivity activity = Host.chat();
        Host.menu(activity, "Arbeitsprotokoll");
        Host.seen(Host::dialog, "Claude · ◷ wartet\nLogs lesen");
        // Keeps the menu's dialog, so the wait below can tell when the chip has opened a new
        // dialog.
        android.app.Dialog fromMenu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        fromMenu.dismiss();
        // The label ends in a line break because the chip text holds more lines below the agent
        // name.
        Host.click(Host.root(activity), "Codex\n");
        Host.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != fromMenu);
        Host.seen(Host::dialog, "Claude · ◷ wartet");
        Host.click(Host.dialog(), "Claude · ◷ wartet");
        assertEquals("Claude · ◷ wartet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void switchesToDarkAppearance() throws Exception {
        host = new Host().signIn();
        MainActivity activity = Host.chat();
        Host.menu(activity, "Darstellung");
        // Index 2 in the appearance list is expected to be the dark choice, which is stored as
        // "dark".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("dark", activity.getSharedPreferences("appearance", 0).getString("theme", null));
        Host.waitFor(() -> Ui.dark);
        // Clears the stored theme, so other tests in the same process start from the default.
        activity.getSharedPreferences("appearance", 0).edit().clear().commit();
    }

    @Test public void offersNewerVersionAtStart() throws Exception {
        // Starts the server with version code 2, so the app is offered a newer build when the chat
        // opens.
        host = new Host("--version-code", "2").signIn();
        Host.chat();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Update 0.2-beta", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void manualCheckSaysUpToDate() throws Exception {
        host = new Host().signIn();
        MainActivity activity = Host.chat();
        Host.menu(activity, "Nach Update suchen");
        Host.waitFor(() -> "Du hast die neueste Beta.".equals(ShadowToast.getTextOfLatestToast()));
        // An up-to-date check must only show a toast and never open an alert dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void logsOutAndUnsubscribesPush() throws Exception {
        host = new Host().signIn();
        MainActivity activity = Host.chat();
        // The push token is read only after it has been registered. The unsubscribe line checked
        // at the end must name this same token.
        Host.waitFor(() -> Session.fcmRegistered(Host.context()) != null);
        String token = Session.fcmRegistered(Host.context());
        Host.menu(activity, "Abmelden");
        Host.waitFor(() -> activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(Session.cookie(Host.context()));
        Host.waitFor(() -> host.printed("fcm unsubscribe " + token));
    }
}
