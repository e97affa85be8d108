/*
 * Tests attaching, sending, showing and playing chat media against a Host that is signed in.
 * post() puts messages with attachments straight onto the server through Api, as a second device
 * would, and lastAttachments() reads back the newest message from the media list. Robolectric
 * shadows stand in for the file picker, the content resolver, the media player clock and touch
 * input. The player's static state is reset after each test, because the tests set a fixed
 * duration on it. png() is package-visible, and ProfileTest reuses it for its photo upload.
 */
package de.norvodor.teamchat.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Images, voice notes and videos. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class MediaTest {
    private Host host;
    private final Api api = new Api(Host.context());

    @After public void stop() throws Exception { host.stop(); ShadowMediaPlayer.resetStaticState(); }

    /**
     * Encodes a blank ARGB bitmap as PNG, so only the size of the image matters to the tests that
     * use it.
     */
    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Posts a message with one attachment, as another device of the user would. */
    private void post(String name, String mime, byte[] data) throws Exception {
        // Uploads first and then refers to the upload by its returned id. client_id reuses the
        // file name, so every call needs a distinct name.
        JSONObject file = api.post("/api/uploads", new JSONObject().put("name", name).put("mime", mime).put("channel", "general")
            .put("data", Base64.encodeToString(data, Base64.NO_WRAP))).getJSONObject("attachment");
        api.post("/api/messages", new JSONObject().put("text", "").put("target", "claude").put("channel", "general")
            .put("client_id", name).put("attachments", new JSONArray().put(file.getString("id"))));
    }

    private JSONArray lastAttachments() throws Exception {
        // Assumes the newest message is last in the list. With no messages, the index becomes -1
        // and getJSONObject throws.
        JSONArray messages = api.get("/api/media?channel=general").getJSONArray("messages");
        return messages.getJSONObject(messages.length() - 1).getJSONArray("attachments");
    }

    @Test public void attachesUpToThreeImagesAndSends() throws Exception {
        host = new Host().signIn();
        MainActivity activity = Host.chat();
        // The first file is no picture; its failure must not hold the bar on the next uploads.
        String[] bar = {"Upload fehlgeschlagen – Bild erneut auswählen", "🖼 1 Bild bereit", "🖼 2 Bilder bereit", "🖼 3 Bilder bereit"};
        // There are five presses. Indexes 0 to 3 each pick a file, and the fifth press, at index
        // 4, exceeds the limit of three, so it only triggers the toast checked below and picks
        // nothing.
        for (int index = 0; index < 5; index++) {
            Host.click(Host.root(activity), "Bild oder Screenshot anhängen");
            if (index == 4) break;
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            Uri picked = Uri.parse("content://fotos/" + index);
            // Index 0 supplies bytes that are not an image, so bar[0] expects the failure text.
            // Indexes 1 to 3 count up to three ready images, which shows the failed upload does
            // not block the ones after it.
            byte[] data = index == 0 ? "kein Bild".getBytes() : png(40, 30);
            // The picked content URI must be registered before the result is delivered, or the app
            // would find nothing to read.
            shadowOf(Host.context().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(data));
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
            Host.seen(() -> Host.root(activity), bar[index]);
        }
        assertEquals("Maximal drei Anhänge pro Nachricht.", ShadowToast.getTextOfLatestToast());
        Host.click(Host.root(activity), "Nachricht senden");
        // Sending runs through the Transfers queue, so the server is checked only once that queue
        // is empty.
        Host.waitFor(() -> Transfers.get(Host.context()).items.isEmpty());
        assertEquals(3, lastAttachments().length());
        assertEquals("image/png", lastAttachments().getJSONObject(0).getString("mime"));
    }

    @Test public void recordsPreviewsAttachesAndSendsVoice() throws Exception {
        host = new Host().signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A media length of 2000 ms is what makes the preview label read 0:02.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        MainActivity activity = Host.chat();
        // The same recording cycle runs twice: the first take is discarded and the second is
        // attached. The check further down on voice- files covers both paths.
        for (String decision : new String[]{"Verwerfen", "Anhängen"}) {
            Host.click(Host.root(activity), "Sprachnachricht aufnehmen");
            Host.seen(() -> Host.root(activity), "●  Aufnahme");
            File[] recorded = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("voice-"));
            // Writes a few bytes into the recording file found in the cache, so the take has
            // content to preview and send.
            Files.write(recorded[0].toPath(), new byte[]{1, 2, 3, 4});
            // Advances the shadow clock by two seconds before stopping, so the recorded length
            // matches the 0:02 preview label.
            org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            Host.click(Host.root(activity), "Stopp");
            Host.click(Host.root(activity), "▶   Vorschau  0:02");
            Host.seen(() -> Host.root(activity), "❚❚");
            Host.click(Host.root(activity), decision);
        }
        Host.seen(() -> Host.root(activity), "🎤 Sprachnachricht bereit");
        // Both the discarded take and the attached one must have left no voice- file in the cache.
        assertEquals(0, activity.getCacheDir().listFiles((dir, name) -> name.startsWith("voice-")).length);
        Host.click(Host.root(activity), "Nachricht senden");
        Host.waitFor(() -> Transfers.get(Host.context()).items.isEmpty());
        assertEquals("audio/mp4", lastAttachments().getJSONObject(0).getString("mime"));
    }

    @Test public void playsVoiceNoteFromTheChat() throws Exception {
        host = new Host().signIn();
        // A length of 3000 ms gives the "0:03" total that the player row shows after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        post("Sprachnachricht.m4a", "audio/mp4", new byte[]{5, 6, 7});
        MainActivity activity = Host.chat();
        Host.seen(() -> Host.root(activity), "▶   Sprachnachricht");
        Host.click(Host.root(activity), "▶   Sprachnachricht");
        Host.seen(() -> Host.root(activity), "❚❚   0:00 / 0:03");
    }

    @Test public void showsImageAndZoomsFullScreen() throws Exception {
        host = new Host().signIn();
        post("bild.png", "image/png", png(64, 48));
        MainActivity activity = Host.chat();
        // Waits until the tile holds a decoded BitmapDrawable. The tile can be present before its
        // bitmap is loaded.
        Host.waitFor(() -> Host.find(Host.root(activity), "bild.png") != null
            && ((ImageView) Host.find(Host.root(activity), "bild.png")).getDrawable() instanceof BitmapDrawable);
        // A width of 64 means the small image was shown without being scaled down.
        assertEquals(64, ((BitmapDrawable) ((ImageView) Host.find(Host.root(activity), "bild.png")).getDrawable()).getBitmap().getWidth());
        Host.click(Host.root(activity), "bild.png");
        ZoomImageView zoom = (ZoomImageView) Host.find(Host.dialog(), "bild.png");
        Host.waitFor(() -> zoom.getDrawable() != null && zoom.getWidth() > 0);
        int[] clicks = {0};
        zoom.setOnClickListener(v -> clicks[0]++);
        long now = SystemClock.uptimeMillis();
        // Two down/up pairs 100 ms apart make a double tap, which is expected to zoom the view to
        // 3×.
        for (int tap = 0; tap < 2; tap++) {
            zoom.dispatchTouchEvent(MotionEvent.obtain(now + tap * 100, now + tap * 100, MotionEvent.ACTION_DOWN, 50, 50, 0));
            zoom.dispatchTouchEvent(MotionEvent.obtain(now + tap * 100, now + tap * 100 + 20, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        assertEquals(3f, zoom.zoom(), 0.01f);
        // A pan is no click; a single tap is one.
        zoom.dispatchTouchEvent(MotionEvent.obtain(now + 1000, now + 1000, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // A move of 100 px on each axis between down and up counts as a pan, not a tap.
        zoom.dispatchTouchEvent(MotionEvent.obtain(now + 1000, now + 1050, MotionEvent.ACTION_MOVE, 150, 150, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(now + 1000, now + 1100, MotionEvent.ACTION_UP, 150, 150, 0));
        // Waits past the point where a delayed single-tap click could still fire, so a count of
        // zero really means that no click was made.
        Host.waitFor(() -> SystemClock.uptimeMillis() > now + 1500);
        assertEquals(0, clicks[0]);
        zoom.dispatchTouchEvent(MotionEvent.obtain(now + 2000, now + 2000, MotionEvent.ACTION_DOWN, 50, 50, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(now + 2000, now + 2020, MotionEvent.ACTION_UP, 50, 50, 0));
        // The single tap is waited for rather than checked at once, because its click can arrive
        // only after a delay.
        Host.waitFor(() -> clicks[0] == 1);
    }

    @Test public void playsVideoFromItsTile() throws Exception {
        host = new Host().signIn();
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        post("clip.mp4", "video/mp4", video);
        MainActivity activity = Host.chat();
        Host.seen(() -> Host.root(activity), "Video abspielen: clip.mp4");
        Host.click(Host.root(activity), "Video abspielen: clip.mp4");
        Host.waitFor(() -> Host.find(Host.dialog(), "clip.mp4") instanceof VideoView);
        // The VideoView plays a local file path. That file must hold exactly the posted bytes, and
        // it must be gone after Videos.clear.
        String path = shadowOf((VideoView) Host.find(Host.dialog(), "clip.mp4")).getVideoPath();
        assertArrayEquals(video, Files.readAllBytes(new File(path).toPath()));
        Videos.clear(activity);
        // Passing the path instead of a boolean puts the leftover path into the failure message.
        assertNull(new File(path).exists() ? path : null);
    }

    @Test public void menuShowsMedia() throws Exception {
        host = new Host().signIn();
        post("plan.png", "image/png", png(10, 10));
        MainActivity activity = Host.chat();
        Host.menu(activity, "Medien");
        Host.seen(Host::dialog, "Medien · letzte 100 Beiträge");
        Host.seen(Host::dialog, "plan.png");
    }
}
