package de.norvodor.teamchat.beta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.PopupMenu;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import de.norvodor.teamchat.stubs.AndroidKeyStoreProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * The host's part for tests and the start: the AndroidKeyStore stand-in, stubs/server.py on a free
 * port of 127.0.0.1 with teamchat.server pointing at it, and a signed-in account.
 */
final class Host {
    static final String PASSWORD = "ein-langes-passwort";
    final Process server;
    final String invite = UUID.randomUUID().toString().replace("-", "") + "abcdefghijk";
    final List<String> output = new ArrayList<>();
    String secret;

    Host(String... args) throws Exception {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        int port;
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        List<String> command = new ArrayList<>(List.of("python3", new File("stubs/server.py").getAbsolutePath(),
            "--port", String.valueOf(port), "--invite", invite));
        command.addAll(List.of(args));
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line; (line = lines.readLine()) != null && !line.startsWith("invite:"); ) output.add(line);
        Thread reader = new Thread(() -> {
            try { for (String line; (line = lines.readLine()) != null; ) synchronized (output) { output.add(line); } } catch (Exception ignored) {}
        });
        reader.setDaemon(true);
        reader.start();
        System.setProperty("teamchat.server", "http://127.0.0.1:" + port);
        Session.clear(context());
    }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    boolean printed(String text) {
        synchronized (output) { return output.stream().anyMatch(line -> line.contains(text)); }
    }

    /** Ends the server, then lets the app's pending answers land within this test. */
    void stop() throws Exception {
        server.destroy();
        server.waitFor();
        for (int round = 0; round < 25; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
        Transfers.get(context()).clear();
        Session.clear(context());
    }

    /** Joins with the invite as "anna" and keeps the authenticator key. */
    Host join() throws Exception {
        secret = new Api(context()).post("/api/invites/accept", new JSONObject().put("token", invite)
            .put("username", "anna").put("display_name", "Anna Berg").put("password", PASSWORD)).getString("totp_secret");
        return this;
    }

    /** Joins and signs in, so the app starts signed in. */
    Host signIn() throws Exception {
        join();
        new Api(context()).post("/api/login", new JSONObject().put("username", "anna").put("password", PASSWORD).put("code", code(secret)));
        return this;
    }

    /** The current RFC 6238 code of a base32 key; waits out the last seconds of a time step. */
    static String code(String base32) throws Exception {
        while (30 - System.currentTimeMillis() / 1000 % 30 < 3) Thread.sleep(200);
        ByteBuffer key = ByteBuffer.allocate(base32.length() * 5 / 8);
        long bits = 0; int count = 0;
        for (char c : base32.toCharArray()) {
            bits = bits << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c); count += 5;
            if (count >= 8) { key.put((byte) (bits >> (count - 8))); count -= 8; }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.array(), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        int offset = hash[hash.length - 1] & 15;
        return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1000000);
    }

    interface Check { boolean ok() throws Exception; }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(Check condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.ok()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** The first visible view below root whose text or description contains the text, or null. */
    static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        CharSequence shown = root instanceof TextView ? ((TextView) root).getText() : null;
        CharSequence description = root.getContentDescription(), hint = root instanceof TextView ? ((TextView) root).getHint() : null;
        for (CharSequence value : new CharSequence[]{shown, description, hint}) if (value != null && value.toString().contains(text)) return root;
        if (root instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
            View found = find(((ViewGroup) root).getChildAt(index), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts of all visible text views below root, in order. */
    static List<String> texts(View root, List<String> out) {
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView) {
            TextView view = (TextView) root;
            CharSequence shown = view.getText().length() > 0 ? view.getText() : view.getHint();
            if (shown != null && shown.length() > 0) out.add(shown.toString());
        }
        if (root instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) texts(((ViewGroup) root).getChildAt(index), out);
        return out;
    }

    /** Opens the chat as the launcher does and waits for the first state. */
    static MainActivity chat() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> find(root(activity), "Themenkanal") != null || find(root(activity), "Direktchat") != null);
        return activity;
    }

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    static View dialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? new View(context()) : dialog.getWindow().getDecorView();
    }

    /** Waits until a view with the text shows below the root that the supplier gives. */
    static View seen(java.util.function.Supplier<View> root, String text) throws Exception {
        try {
            waitFor(() -> find(root.get(), text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in " + texts(root.get(), new ArrayList<>()).toString().replace("\n", " / "));
        }
        return find(root.get(), text);
    }

    static void click(View root, String text) throws Exception {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + texts(root, new ArrayList<>()));
        // A touch lands on the nearest clickable view, as on a device.
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the top bar's overflow menu. */
    static void menu(MainActivity activity, String title) throws Exception {
        click(root(activity), "Menü");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int index = 0; index < popup.getMenu().size(); index++)
            if (popup.getMenu().getItem(index).getTitle().toString().equals(title))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(index));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a message in "general" as the signed-in user's other device would. */
    static JSONObject send(String text, String target, Long quote) throws Exception {
        JSONObject body = new JSONObject().put("text", text).put("target", target).put("channel", "general")
            .put("client_id", text).put("attachments", new org.json.JSONArray());
        if (quote != null) body.put("quote_id", quote);
        return new Api(context()).post("/api/messages", body);
    }
}
