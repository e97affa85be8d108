/*
 * Keeps per-process state for outgoing chat messages and per-chat attachment drafts, exposed as a
 * lazily created singleton. Uploads run on a two-thread pool and messages on a single-thread
 * executor; every result is posted back to the main looper, which is the only place `items`,
 * `returned` and the drafts are changed. A draft's `generation` counter and a session cookie
 * captured before each background job let results that arrive after a reset or a session change be
 * dropped. Callers learn about changes through `Listener`, and about server rejections through
 * `Rejected` followed by `takeRejected`.
 */
package de.norvodor.teamchat.beta;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class Transfers {
    /**
     * Messages shown locally until the server copy arrives; added by enqueue and removed by
     * reconcile, by a rejection, or by clear.
     */
    final List<Outgoing> items = new ArrayList<>();
    /**
     * A single thread posts messages one at a time, in the order they were handed to send.
     */
    private final ExecutorService sending = Executors.newSingleThreadExecutor();
    final ExecutorService media = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    /**
     * Decremented per enqueue, so local placeholders get ids -1, -2, … until send replaces one
     * with the server's id.
     */
    private long nextId = -1;
    Listener listener;
    Rejected rejected;
    /**
     * Items the server rejected, held until takeRejected hands them back for their channel.
     */
    private final List<Outgoing> returned = new ArrayList<>();
    String displayName = "Boss";
    final Map<String, Draft> drafts = new HashMap<>();

    /**
     * Attachments collected for one chat before sending; `active` counts uploads in flight, and
     * bumping `generation` makes those uploads discard their results.
     */
    static final class Draft {
        final List<JSONObject> files = new ArrayList<>();
        int active;
        int failures;
        String progress = "";
        int generation;
    }

    /**
     * `body` is what gets posted, `display` is the message-shaped JSON merged into the chat;
     * `busy` stops a second send while one is running.
     */
    static final class Outgoing {
        final JSONObject body;
        final JSONObject display;
        final String channel;
        List<JSONObject> files = new ArrayList<>();
        JSONObject quote;
        boolean busy;
        boolean failed;
        String reason;

        Outgoing(JSONObject body, JSONObject display, String channel) {
            this.body = body;
            this.display = display;
            this.channel = channel;
        }
    }

    interface Listener {
        void changed();
    }

    interface Rejected {
        void rejected();
    }

    private static Transfers instance;

    /**
     * Stores the application context rather than the caller's context, so the singleton never
     * holds on to an activity.
     */
    static synchronized Transfers get(Context context) {
        if (instance == null) {
            instance = new Transfers(context.getApplicationContext());
        }
        return instance;
    }

    private Transfers(Context context) {
        this.context = context;
    }

    /**
     * Returns and removes the first rejected item for the chat, or null; removing inside the loop
     * is fine because the method returns right after.
     */
    Outgoing takeRejected(String chatId) {
        for (Outgoing outgoing : returned) {
            if (outgoing.channel.equals(chatId)) {
                returned.remove(outgoing);
                return outgoing;
            }
        }
        return null;
    }

    Draft draft(String chatId) {
        return drafts.computeIfAbsent(chatId, value -> new Draft());
    }

    void clearDraft(String chatId) {
        Draft draft = draft(chatId);
        // Bumped before clearing so uploads already running for this chat see a different
        // generation and drop their results.
        draft.generation++;
        draft.files.clear();
        draft.active = 0;
        draft.failures = 0;
        draft.progress = "";
        changed();
    }

    void upload(Uri source, String chatId, String filename) {
        Draft draft = draft(chatId);
        // A draft holds at most three files counting uploads in flight, e.g. two attached plus one
        // uploading leaves no room; the request is then silently ignored.
        if (draft.active + draft.files.size() >= 3) return;
        final int generation = draft.generation;
        // Captured on the calling thread; the worker compares it with the current cookie so an
        // upload started in one session is never sent in another.
        String cookie = Session.cookie(context);
        draft.active++;
        draft.failures = 0;
        draft.progress = "Bild wird vorbereitet …";
        changed();
        media.execute(() -> {
            try {
                Upload.Image image = Upload.prepare(context, source);
                // Progress is updated only if the draft was not cleared meanwhile.
                main.post(() -> { if (draft.generation == generation) { draft.progress = "Bild wird hochgeladen …"; changed(); } });
                if (cookie == null || !cookie.equals(Session.cookie(context)))
                    throw new Exception("Sitzung beendet");
                JSONObject payload = new JSONObject()
                        .put("name", filename).put("mime", image.mime)
                        .put("channel", chatId)
                        .put("data", Base64.encodeToString(image.bytes, Base64.NO_WRAP));
                JSONObject response = new Api(context).post("/api/uploads", payload);
                JSONObject attachment = response.getJSONObject("attachment");
                main.post(() -> {
                    if (draft.generation != generation) return;
                    draft.active--;
                    draft.files.add(attachment);
                    if (draft.failures == 0) draft.progress = "";
                    changed();
                });
            } catch (Exception | OutOfMemoryError ex) {
                main.post(() -> {
                    if (draft.generation != generation) return;
                    draft.active--;
                    draft.failures++;
                    draft.progress = "Upload fehlgeschlagen – Bild erneut auswählen";
                    changed();
                });
            }
        });
    }

    void uploadVoice(Voice.Clip clip) {
        Draft draft = draft(clip.channel);
        // When the draft is full the clip is handed back to Voice instead of being dropped.
        if (draft.active + draft.files.size() >= 3) {
            Voice.restore(clip.file, clip.ms, clip.channel);
            changed();
            return;
        }
        final int generation = draft.generation;
        String cookie = Session.cookie(context);
        draft.active++;
        // Like an image upload, a new voice upload resets the failure count, so its success clears
        // the progress text.
        draft.failures = 0;
        draft.progress = "Sprachnachricht wird hochgeladen …";
        changed();
        media.execute(() -> {
            try {
                byte[] bytes = Files.readAllBytes(clip.file.toPath());
                // Clips over 4 MiB (4 × 1024 × 1024 bytes) fail before any encoding or network
                // call.
                if (bytes.length > 4_194_304) throw new Exception("Sprachnachricht zu groß.");
                if (cookie == null || !cookie.equals(Session.cookie(context)))
                    throw new Exception("Sitzung beendet");
                JSONObject payload = new JSONObject()
                        .put("name", "Sprachnachricht.m4a").put("mime", "audio/mp4")
                        .put("channel", clip.channel)
                        .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
                JSONObject response = new Api(context).post("/api/uploads", payload);
                JSONObject attachment = response.getJSONObject("attachment");
                // The recording is deleted once the server holds it, even if the draft was cleared
                // meanwhile.
                clip.file.delete();
                main.post(() -> {
                    if (draft.generation != generation) return;
                    draft.active--;
                    draft.files.add(attachment);
                    if (draft.failures == 0) draft.progress = "";
                    changed();
                });
            } catch (Exception | OutOfMemoryError ex) {
                String reason = ex.getMessage() == null ? "" : ex.getMessage();
                main.post(() -> {
                    // If the draft was reset the clip is no longer wanted, so its file is deleted
                    // rather than restored.
                    if (draft.generation != generation) { clip.file.delete(); return; }
                    draft.active--;
                    draft.failures++;
                    draft.progress = "Sprachnachricht nicht hochgeladen"
                            + (reason.isEmpty() ? "" : ": " + reason)
                            + " – Vorschau erneut anhängen";
                    Voice.restore(clip.file, clip.ms, clip.channel);
                    changed();
                });
            }
        });
    }

    void changed() {
        if (listener != null) listener.changed();
    }

    /**
     * Builds a local copy shaped like a server message so merge can show it at once; `client_id`
     * from the body is what later ties it to the server copy.
     */
    Outgoing enqueue(JSONObject body, JSONObject quote, List<JSONObject> files) {
        JSONObject display = new JSONObject();
        try {
            display.put("id", nextId--).put("author", "Boss")
             .put("display_name", displayName)
             .put("text", body.optString("text"))
             .put("created", OffsetDateTime.now().toString())
             .put("client_id", body.optString("client_id"))
             .put("channel", body.optString("channel"))
             .put("attachments", new JSONArray(files))
             .put("reactions", new JSONArray());
            if (quote != null) display.put("quote", quote);
        } catch (Exception ignored) {}
        Outgoing outgoing = new Outgoing(body, display, body.optString("channel"));
        // Copied so later changes to the caller's list do not affect the queued item.
        outgoing.files = new ArrayList<>(files);
        outgoing.quote = quote;
        items.add(outgoing);
        send(outgoing);
        return outgoing;
    }

    void send(Outgoing item) {
        // The early return keeps a repeated tap from posting the same message twice.
        if (item.busy) return;
        item.busy = true;
        item.failed = false;
        mark(item, "Wird gesendet …");
        String cookie = Session.cookie(context);
        sending.execute(() -> {
            try {
                if (cookie == null || !cookie.equals(Session.cookie(context)))
                    throw new Exception("Sitzung beendet");
                JSONObject response = new Api(context).post("/api/messages", item.body);
                main.post(() -> {
                    // Skip items that were removed in the meantime.
                    if (!items.contains(item)) return;
                    item.busy = false;
                    // Replaces the negative local id with the id the server assigned.
                    try { item.display.put("id", response.getLong("id")); } catch (Exception ignored) {}
                    mark(item, "Gesendet");
                });
            } catch (Exception ex) {
                // A rejection removes the item from the visible queue and parks it in `returned`;
                // other errors leave it in place, marked failed for retry.
                if (Agents.rejected(ex)) {
                    main.post(() -> {
                        if (!items.remove(item)) return;
                        item.busy = false;
                        item.reason = ex.getMessage();
                        returned.add(item);
                        changed();
                        if (rejected != null) rejected.rejected();
                    });
                    return;
                }
                main.post(() -> {
                    if (!items.contains(item)) return;
                    item.busy = false;
                    item.failed = true;
                    mark(item, "Nicht gesendet · Antippen zum Wiederholen");
                });
            }
        });
    }

    private void mark(Outgoing item, String delivery) {
        try { item.display.put("_delivery", delivery); } catch (Exception ignored) {}
        changed();
    }

    /**
     * Resends only an item that both failed and has the same client_id; items still busy or
     * already sent are left alone.
     */
    void retry(JSONObject message) {
        String clientId = message.optString("client_id");
        for (Outgoing item : items) {
            if (item.failed && item.body.optString("client_id").equals(clientId)) {
                send(item);
                return;
            }
        }
    }

    /**
     * Drops every local item whose client_id appears in the server list; optString yields "" when
     * the key is missing, so a remote message without client_id also removes local items without
     * one.
     */
    void reconcile(List<JSONObject> remote) {
        Set<String> known = new HashSet<>();
        for (JSONObject item : remote) known.add(item.optString("client_id"));
        items.removeIf(item -> known.contains(item.body.optString("client_id")));
    }

    /**
     * Returns the server messages followed by copies of this chat's local ones; copying keeps the
     * caller from changing `display`.
     */
    List<JSONObject> merge(String chatId, List<JSONObject> remote) {
        List<JSONObject> result = new ArrayList<>(remote);
        for (Outgoing item : items) {
            if (item.channel.equals(chatId)) {
                try { result.add(new JSONObject(item.display.toString())); } catch (Exception ignored) {}
            }
        }
        return result;
    }

    void clear() {
        displayName = "Boss";
        items.clear();
        returned.clear();
        // Generations are bumped before the map is emptied because running uploads still hold
        // their Draft objects and compare against them.
        for (Draft draft : drafts.values()) draft.generation++;
        drafts.clear();
        changed();
    }
}
