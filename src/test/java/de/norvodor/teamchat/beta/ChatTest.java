/*
 * Drives MainActivity under Robolectric against the test server that Host starts. The tests cover
 * reading, sending and retries, message actions, the target and channel pickers, paging, stopping
 * the team, approvals, search, and state kept across a recreate. Each test builds a fresh Host,
 * usually signed in, and seeds data through Host.send or direct calls on api. It then opens the
 * chat and waits for texts with Host.seen or Host.waitFor, because server answers land later on
 * the main looper. Views are found by their visible text, content description or hint, so renaming
 * any German label breaks these tests.
 */
package de.norvodor.teamchat.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Reading and writing in the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ChatTest {
    /**
     * Set by each test and stopped after it, which ends the server and clears the session and the
     * transfer queue.
     */
    private Host host;
    /**
     * Direct client for seeding data and checking server state alongside the app.
     */
    private final Api api = new Api(Host.context());

    @After public void stop() throws Exception { host.stop(); }

    /**
     * The actions of the "general" channel, in the order the server lists them.
     */
    private JSONArray actions() throws Exception { return api.get("/api/actions?channel=general").getJSONArray("actions"); }

    /**
     * The composer has no text of its own, so it is found by its hint, which find also matches.
     */
    private static EditText composer(MainActivity activity) { return (EditText) Host.find(Host.root(activity), "Nachricht an dein Team"); }

    @Test public void readsTheChat() throws Exception {
        // With "--agents claude", Claude counts as connected and Codex stays unconnected, as the
        // status rows below check.
        host = new Host("--agents", "claude").signIn();
        // The first listed action is approved at once, and the banner checked below must still
        // show exactly one waiting.
        long first = Host.send("Bitte **prüfen**", "claude", null).getLong("id");
        api.post("/api/actions/" + actions().getJSONObject(0).getString("id") + "/decision", new JSONObject().put("decision", "approve"));
        api.post("/api/messages/" + first + "/react", new JSONObject().put("emoji", "👍"));
        api.post("/api/messages/" + first + "/pin", new JSONObject().put("pinned", true));
        // Twelve "Zeile" lines plus "Ende" make a long reply to the first message. It must be
        // shortened behind "Weiterlesen" and, once expanded, offer "Weniger".
        Host.send("Zeile\n".repeat(12) + "Ende", "claude", first);
        MainActivity activity = Host.chat();
        Host.seen(() -> Host.root(activity), "Erledigt: „Bitte prüfen“");
        assertNotNull(Host.find(Host.root(activity), "Heute"));
        assertNotNull(Host.find(Host.root(activity), "Claude  ·  KI"));
        assertNotNull(Host.find(Host.root(activity), "↳ Boss"));
        assertNotNull(Host.find(Host.root(activity), "👍  📌"));
        // "Bitte **prüfen**" must show as "Bitte prüfen", so the asterisks are treated as markup
        // and not shown as text.
        assertNotNull(Host.find(Host.root(activity), "Bitte prüfen"));
        // Each agent status view holds the name and the state on two lines; searching for
        // "Claude\n" picks the status view and not a message row.
        assertEquals("Claude\nwartet auf Freigabe", ((TextView) Host.find(Host.root(activity), "Claude\n")).getText().toString());
        assertEquals("Codex\nnicht verbunden", ((TextView) Host.find(Host.root(activity), "Codex\n")).getText().toString());
        assertNotNull(Host.find(Host.root(activity), "1 Freigabe wartet – antippen"));
        Host.click(Host.root(activity), "Weiterlesen");
        Host.seen(() -> Host.root(activity), "Weniger");
    }

    @Test public void goneChannelFallsBackToDefault() throws Exception {
        host = new Host().signIn();
        // A stored channel that the server does not know must be replaced by "general" on start,
        // and the title must show its name "Allgemein".
        Session.setChannel(Host.context(), "weg");
        MainActivity activity = Host.chat();
        assertEquals("general", Session.channel(Host.context()));
        assertNotNull(Host.find(Host.root(activity), "Allgemein  ⌄"));
    }

    @Test public void sendsAndShowsDelivery() throws Exception {
        host = new Host().signIn();
        MainActivity activity = Host.chat();
        Transfers transfers = Transfers.get(Host.context());
        // The listener already set is kept and called from the wrapper, so the screen still
        // updates while each change also records every queued item's "_delivery" text.
        Transfers.Listener shown = transfers.listener;
        List<String> states = new ArrayList<>();
        transfers.listener = () -> {
            for (Transfers.Outgoing item : transfers.items) states.add(item.display.optString("_delivery"));
            shown.changed();
        };
        composer(activity).setText("Hallo Team");
        Host.click(Host.root(activity), "Nachricht senden");
        // The composer is emptied at once, before the server answers, and the first recorded state
        // is the pending one.
        assertEquals("", composer(activity).getText().toString());
        assertEquals("Wird gesendet …", states.get(0));
        Host.waitFor(() -> states.contains("Gesendet"));
        Host.waitFor(() -> transfers.items.isEmpty());
        Host.seen(() -> Host.root(activity), "Hallo Team");
        // The search for lower-case "hallo" finding "Hallo Team" shows that the message reached
        // the server.
        assertEquals("Hallo Team", api.get("/api/search?channel=general&q=hallo").getJSONArray("messages").getJSONObject(0).getString("text"));
    }

    @Test public void refusedSendReturnsToComposer() throws Exception {
        host = new Host("--agents", "claude").signIn();
        Session.setChannel(Host.context(), "codex");
        String server = System.getProperty("teamchat.server");
        System.setProperty("teamchat.server", "http://127.0.0.1:1");
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.seen(() -> Host.root(activity), "offline");
        // Restoring the address before the send lets the send reach the server, so the refusal
        // comes from the server's answer about Codex and not from the network.
        System.setProperty("teamchat.server", server);
        composer(activity).setText("Bist du da?");
        Host.click(Host.root(activity), "Nachricht senden");
        // On refusal the draft goes back into the composer, and the search after it shows that
        // nothing was stored in "codex".
        Host.waitFor(() -> composer(activity).getText().toString().equals("Bist du da?"));
        assertEquals("Codex ist nicht verbunden. – Entwurf bleibt erhalten.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, api.get("/api/search?channel=codex&q=bist").getJSONArray("messages").length());
    }

    @Test public void failedSendIsRetriedByTap() throws Exception {
        host = new Host().signIn();
        MainActivity activity = Host.chat();
        String server = System.getProperty("teamchat.server");
        // With the app pointed at an unreachable port, this send fails and stays in the queue
        // marked "Nicht gesendet".
        System.setProperty("teamchat.server", "http://127.0.0.1:1");
        composer(activity).setText("Spaeter");
        Host.click(Host.root(activity), "Nachricht senden");
        Host.seen(() -> Host.root(activity), "Nicht gesendet");
        System.setProperty("teamchat.server", server);
        // Tapping the failed row sends it again; exactly one result afterwards shows the retry
        // created no duplicate on the server.
        Host.click(Host.root(activity), "Nicht gesendet");
        Host.waitFor(() -> Transfers.get(Host.context()).items.isEmpty());
        assertEquals(1, api.get("/api/search?channel=general&q=spaeter").getJSONArray("messages").length());
    }

    @Test public void longPressRepliesCopiesReactsAndPins() throws Exception {
        host = new Host().signIn();
        Host.send("Merken", "team", null);
        MainActivity activity = Host.chat();
        Host.seen(() -> Host.root(activity), "Merken").performLongClick();
        // The long-press menu is read by position: 0 replies, 1 copies, 2 reacts with 👍 and 6
        // pins. Each long press opens a new dialog, so the latest one is fetched every time.
        ShadowAlertDialog dialog = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(0);
        assertNotNull(Host.find(Host.root(activity), "↪ Antwort auf Boss: Merken"));
        Host.find(Host.root(activity), "Merken").performLongClick();
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Merken", Host.context().getSystemService(android.content.ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        Host.find(Host.root(activity), "Merken").performLongClick();
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Host.seen(() -> Host.root(activity), "👍  ");
        Host.find(Host.root(activity), "Merken").performLongClick();
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        Host.seen(() -> Host.root(activity), "📌");
        // After the pin, exactly one pinned entry must exist on the server.
        assertTrue(api.get("/api/state?channel=general").getJSONArray("pinned").length() == 1);
        Host.find(Host.root(activity), "Merken").performLongClick();
        // Once the message is pinned, entry 6 of the menu reads "Lösen".
        assertEquals("Lösen", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(6));
    }

    @Test public void pickerChoosesConnectedTarget() throws Exception {
        host = new Host("--agents", "claude").signIn();
        MainActivity activity = Host.chat();
        Host.click(Host.root(activity), "An: Team");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListAdapter rows = picker.getListView().getAdapter();
        // Codex is not connected in this setup, so its row comes first but is disabled; row 1 is
        // Claude, and choosing it relabels the target button.
        assertEquals("Codex · noch nicht verbunden", rows.getItem(0));
        assertFalse(rows.isEnabled(0));
        org.robolectric.Shadows.shadowOf(picker).clickOnItem(1);
        assertNotNull(Host.find(Host.root(activity), "An: Claude ⌄"));
    }

    @Test public void switchesCreatesAndEditsChannels() throws Exception {
        host = new Host().signIn();
        MainActivity activity = Host.chat();
        Host.click(Host.root(activity), "Allgemein  ⌄");
        // Picking Claude in the channel list opens the direct chat with Claude, whose channel id
        // is "claude".
        Host.click(Host.dialog(), "Claude");
        Host.seen(() -> Host.root(activity), "Direktchat");
        assertEquals("claude", Session.channel(Host.context()));
        Host.menu(activity, "Kanal-Info / bearbeiten");
        assertEquals("Direktchat mit Claude", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Host.menu(activity, "Kanal erstellen");
        ((EditText) Host.find(Host.dialog(), "Kanalname")).setText("Projekt X");
        Host.click(Host.dialog(), "Kanal erstellen");
        Host.seen(() -> Host.root(activity), "Projekt X  ⌄");
        // Worked example: the name "Projekt X" becomes the channel id "projekt-x".
        assertEquals("projekt-x", Session.channel(Host.context()));
        Host.menu(activity, "Kanal-Info / bearbeiten");
        ((EditText) Host.find(Host.dialog(), "Beschreibung")).setText("Neu");
        Host.click(Host.dialog(), "Änderungen speichern");
        // Saving is checked on the server: the session JSON must contain the new description.
        Host.waitFor(() -> api.get("/api/session").toString().contains("\"description\":\"Neu\""));
    }

    @Test public void loadsOlderMessages() throws Exception {
        host = new Host().signIn();
        long newestPageFirst = 0;
        // Of the 55 messages "Nummer 00" to "Nummer 54", index 5 is the oldest of the last 50; its
        // id is kept for the reaction check at the end.
        for (int index = 0; index < 55; index++) {
            long id = Host.send(String.format("Nummer %02d", index), "claude", null).getLong("id");
            if (index == 5) newestPageFirst = id;
        }
        MainActivity activity = Host.chat();
        Host.seen(() -> Host.root(activity), "Nummer 54");
        // At first only the newest messages are shown, so "Nummer 00" is absent until older ones
        // are loaded.
        assertNull(Host.find(Host.root(activity), "Nummer 00"));
        Host.menu(activity, "Ältere Nachrichten laden");
        Host.seen(() -> Host.root(activity), "Nummer 00");
        // A reaction to a message of the newest page still shows after older pages were loaded.
        api.post("/api/messages/" + newestPageFirst + "/react", new JSONObject().put("emoji", "👍"));
        Host.seen(() -> Host.root(activity), "👍");
    }

    @Test public void stopsTheTeam() throws Exception {
        host = new Host().signIn();
        MainActivity activity = Host.chat();
        Host.menu(activity, "Teamgespräch stoppen");
        // Stopping asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.seen(() -> Host.root(activity), "Teamgespräch gestoppt.");
        // The stop shows both as a chat notice and as the two-line team status "Team" /
        // "gestoppt".
        Host.seen(() -> Host.root(activity), "Team\ngestoppt");
    }

    @Test public void approvesAndRejectsFromTheBanner() throws Exception {
        host = new Host().signIn();
        Host.send("Aufräumen", "team", null);
        MainActivity activity = Host.chat();
        // One message to the team leaves two approvals waiting; the first is approved, the second
        // rejected.
        Host.click(Host.root(activity), "2 Freigaben warten");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.seen(() -> Host.root(activity), "Erledigt: „Aufräumen“");
        Host.click(Host.root(activity), "1 Freigabe wartet");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> "Abgelehnt".equals(ShadowToast.getTextOfLatestToast()));
        // find skips views that are not visible, so null here means the banner is hidden or gone.
        Host.waitFor(() -> Host.find(Host.root(activity), "Freigabe") == null);
        // The rejected second action must be stored with status "failed".
        assertEquals("failed", actions().getJSONObject(1).getString("status"));
    }

    @Test public void searchesTheChat() throws Exception {
        host = new Host().signIn();
        Host.send("Der Server brennt", "claude", null);
        Host.send("Alles gut", "claude", null);
        MainActivity activity = Host.chat();
        Host.click(Host.root(activity), "Im Chat suchen");
        // The upper-case query "SERVER" must match "Der Server brennt", so search ignores case,
        // while "Alles gut" must stay out of the results.
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Host.find(search.getWindow().getDecorView(), "Nachrichten durchsuchen")).setText("SERVER");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Host::dialog reads the latest dialog on every try, so the results dialog is found once
        // it opens.
        Host.seen(Host::dialog, "Suchergebnisse");
        assertNotNull(Host.find(Host.dialog(), "Der Server brennt"));
        assertNull(Host.find(Host.dialog(), "Alles gut"));
    }

    @Test public void keepsDraftTargetAndQuoteAcrossRecreate() throws Exception {
        host = new Host().signIn();
        Host.send("Zitat", "claude", null);
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
            org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        Host.seen(() -> Host.root(controller.get()), "Zitat").performLongClick();
        // Entry 0 of the long-press menu sets the quote; entry 0 of the target picker then chooses
        // Codex, as the check after the recreate shows.
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.click(Host.root(controller.get()), "An: Team");
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        composer(controller.get()).setText("Entwurf");
        Host.click(Host.root(controller.get()), "Bild oder Screenshot anhängen");
        android.net.Uri picked = android.net.Uri.parse("content://fotos/1");
        // An 8 by 8 PNG is served for a made-up content URI. The result of the picker activity
        // that the attach button started is then handed back with that URI.
        org.robolectric.Shadows.shadowOf(Host.context().getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(MediaTest.png(8, 8)));
        org.robolectric.Shadows.shadowOf(controller.get()).receiveResult(org.robolectric.Shadows.shadowOf(controller.get()).getNextStartedActivityForResult().intent,
            android.app.Activity.RESULT_OK, new android.content.Intent().setData(picked));
        Host.seen(() -> Host.root(controller.get()), "🖼 1 Bild bereit");
        // recreate rebuilds the activity as on a configuration change; the draft text, target,
        // quote and attached image must all come back.
        controller.recreate();
        MainActivity again = controller.get();
        assertEquals("Entwurf", composer(again).getText().toString());
        assertNotNull(Host.find(Host.root(again), "An: Codex"));
        assertNotNull(Host.find(Host.root(again), "↪ Antwort auf Boss: Zitat"));
        assertNotNull(Host.find(Host.root(again), "🖼 1 Bild bereit"));
    }
}
