/*
 * Walks through the profile screen, opened from the avatar on the chat screen, in one long
 * scenario. Each step uses the server state left by the step before. A task due in the past is
 * created through Api first, so it shows as overdue. The name, photo, password and task edits are
 * then made through the UI and checked both on screen and through Api. Local checks, such as a
 * reserved name or an empty title, show their error at once. Checks made by the server, such as a
 * wrong current password, are waited for.
 */
package de.norvodor.teamchat.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** "Mein Profil" from the avatar: name, photo, password, tasks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ProfileTest {
    private Host host;
    private final Api api = new Api(Host.context());

    @After public void stop() throws Exception { host.stop(); }

    @Test public void editsNamePhotoPasswordAndTasks() throws Exception {
        host = new Host().signIn();
        // A due date in 2020 lies in the past, so the task is labelled "überfällig".
        api.post("/api/tasks", new JSONObject().put("title", "Alt").put("status", "open").put("due_at", "2020-01-01T21:59:00Z"));
        MainActivity chat = Host.chat();
        Host.click(Host.root(chat), "Mein Profil");
        Intent opened = shadowOf(chat).getNextStartedActivity();
        // Builds the profile screen from the intent that the chat screen started, so it gets the
        // same extras.
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, opened).setup().get();
        Host.seen(() -> Host.root(activity), "@anna");
        assertNotNull(Host.find(Host.root(activity), "Alt\nOffen · fällig 01.01.2020 · überfällig"));

        // The name field is found by its current value, the display name the signed-in user starts
        // with.
        EditText name = (EditText) Host.find(Host.root(activity), "Anna Berg");
        name.setText("Admin");
        Host.click(Host.root(activity), "Namen speichern");
        // The error is read right after the click, which shows that the reserved name is refused
        // locally.
        assertEquals("Dieser Name ist nicht verfügbar.", name.getError());
        name.setText("Anna Maria");
        Host.click(Host.root(activity), "Namen speichern");
        Host.waitFor(() -> "Name gespeichert.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Anna Maria", api.get("/api/profile").getString("display_name"));
        // The avatar's initials follow the saved name: "Anna Maria" gives "AM".
        assertTrue(Host.texts(Host.root(activity), new java.util.ArrayList<>()).contains("AM"));

        Host.click(Host.root(activity), "Foto ändern");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://fotos/profil");
        // A 1200×800 image goes in and 512×512 is expected out. The centre 800×800 square (x
        // offset 200) is cut out and scaled down, as RulesTest.photoRules checks with
        // centerSquare.
        shadowOf(Host.context().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(MediaTest.png(1200, 800)));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Host.waitFor(() -> "Foto gespeichert.".equals(ShadowToast.getTextOfLatestToast()));
        android.graphics.Bitmap stored = android.graphics.BitmapFactory.decodeStream(new java.io.ByteArrayInputStream(
            api.getBytes(api.get("/api/profile").getString("avatar_url"), 1 << 20)));
        assertEquals(512, stored.getWidth());
        assertEquals(512, stored.getHeight());

        ((EditText) Host.find(Host.root(activity), "Aktuelles Passwort")).setText("falsches-passwort-123");
        ((EditText) Host.find(Host.root(activity), "Neues Passwort")).setText("ein-neues-langes-passwort");
        Host.click(Host.root(activity), "Passwort ändern");
        // A wrong current password is rejected by the server, so its error arrives later and has
        // to be waited for.
        Host.waitFor(() -> "Das aktuelle Passwort stimmt nicht.".equals(((EditText) Host.find(Host.root(activity), "Aktuelles Passwort")).getError()));
        ((EditText) Host.find(Host.root(activity), "Aktuelles Passwort")).setText(Host.PASSWORD);
        Host.click(Host.root(activity), "Passwort ändern");
        Host.waitFor(() -> "Passwort geändert.".equals(ShadowToast.getTextOfLatestToast()));

        Host.click(Host.root(activity), "+ Aufgabe");
        Host.click(Host.dialog(), "Aufgabe anlegen");
        // Saving with an empty title shows its error at once, without a request.
        assertEquals("Bitte einen Titel angeben.", ((EditText) Host.find(Host.dialog(), "Titel")).getError());
        ((EditText) Host.find(Host.dialog(), "Titel")).setText("Steuer");
        Host.click(Host.dialog(), "Aufgabe anlegen");
        Host.seen(() -> Host.root(activity), "Steuer\nOffen");
        Host.click(Host.root(activity), "Steuer\nOffen");
        ((RadioButton) Host.find(Host.dialog(), "Erledigt")).setChecked(true);
        Host.click(Host.dialog(), "Änderungen speichern");
        Host.seen(() -> Host.root(activity), "Steuer\nErledigt");
        // The test expects the new task at index 1 of the server's list, after "Alt".
        assertEquals("done", api.get("/api/tasks").getJSONArray("tasks").getJSONObject(1).getString("status"));
    }
}
