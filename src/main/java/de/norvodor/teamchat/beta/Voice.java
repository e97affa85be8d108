/*
 * Records voice messages from the microphone and plays them back, holding all state in static
 * fields for one recorder and one player. start writes AAC audio to a temporary .m4a file, stop
 * turns it into a draft Clip, and restore can bring such a draft back. toggle plays a key: a
 * "file:" key names a local path, any other key is downloaded through Api on a single background
 * thread and kept under the cache directory. TextViews bound to keys are relabelled by render,
 * which TICK repeats every 250 ms while a player exists.
 */
package de.norvodor.teamchat.beta;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Voice {

    /**
     * Recordings are capped at 3 minutes; stop discards any clip shorter than 0.7 s.
     */
    static final int MAX_MS = 180_000;
    static final int MIN_MS = 700;

    static final class Clip {
        final File file;
        final long ms;
        final String channel;

        Clip(File file, long ms, String channel) {
            this.file = file;
            this.ms = ms;
            this.channel = channel;
        }
    }

    private static MediaRecorder recorder;
    private static File recording;
    private static String recordingChannel;
    private static long startedAt;
    static Clip clip;
    private static MediaPlayer player;
    /**
     * Keys of the item playing and the item being prepared; an empty string means none.
     */
    private static String playing = "";
    private static String loading = "";
    /**
     * Weak keys let a view be collected even if unbind is never called.
     */
    private static final Map<TextView, String> VIEWS = new WeakHashMap<>();
    /**
     * Maps the session value joined with a key to its downloaded file.
     */
    private static final Map<String, File> CACHE = new HashMap<>();
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Runnable TICK = new Runnable() {
        @Override
        public void run() {
            render();
            if (player != null) MAIN.postDelayed(this, 250L);
        }
    };

    /**
     * Set from the recorder's info callback when MAX_MS is reached, so stop can still accept a
     * recording whose stop call throws.
     */
    private static volatile boolean limitHit;

    private Voice() {
    }

    static boolean recording() {
        return recorder != null;
    }

    static String recordingChannel() {
        return recordingChannel;
    }

    static long elapsed() {
        return recorder == null ? 0 : SystemClock.elapsedRealtime() - startedAt;
    }

    /**
     * Whole seconds as m:ss, e.g. 125_400 ms → 125 s → "2:05"; negative values show 0:00.
     */
    static String clock(long ms) {
        final long seconds = Math.max(0L, ms) / 1000L;
        return (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
    }

    static void start(final Context context, final String channel,
                      final Runnable limitReached) throws Exception {
        // Ends any recording without keeping it, drops the draft clip and stops playback, so the
        // new recording is the only active audio.
        stop(false);
        discardClip();
        stopPlayback();
        final File temporary = File.createTempFile("voice-", ".m4a", context.getCacheDir());
        final MediaRecorder current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new MediaRecorder(context) : new MediaRecorder();
        try {
            current.setAudioSource(MediaRecorder.AudioSource.MIC);
            current.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            current.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            current.setAudioChannels(1);
            current.setAudioSamplingRate(44_100);
            current.setAudioEncodingBitRate(64_000);
            current.setMaxDuration(MAX_MS);
            current.setOutputFile(temporary.getPath());
            current.setOnInfoListener((ignored, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    limitHit = true;
                    MAIN.post(limitReached);
                }
            });
            current.prepare();
            current.start();
        } catch (Exception exception) {
            current.release();
            temporary.delete();
            throw exception;
        }
        limitHit = false;
        recorder = current;
        recording = temporary;
        recordingChannel = channel;
        startedAt = SystemClock.elapsedRealtime();
    }

    static Clip stop(final boolean keep) {
        final MediaRecorder current = recorder;
        if (current == null) return null;
        final File temporary = recording;
        final String channel = recordingChannel;
        // elapsed keeps counting after the recorder stops at its limit, so the duration is capped:
        // stopping at 200 s stores 180_000 ms.
        final long duration = Math.min(elapsed(), MAX_MS);
        // Fields are cleared before stop, so recording() is false even if stop throws.
        recorder = null;
        recording = null;
        recordingChannel = null;
        boolean valid;
        try {
            current.stop();
            valid = true;
        } catch (RuntimeException ignored) {
            // after the duration limit the recording is still usable
            valid = limitHit;
        }
        current.release();
        // The file is deleted and null returned when not keeping, when stop failed before the
        // limit, under 700 ms, or when the file is empty.
        if (!keep || !valid || duration < MIN_MS || temporary.length() == 0L) {
            temporary.delete();
            return null;
        }
        clip = new Clip(temporary, duration, channel);
        return clip;
    }

    static void discardClip() {
        if (clip == null) return;
        // Local playback keys are "file:" plus the path, so this stops the clip if it is playing.
        if (("file:" + clip.file.getPath()).equals(playing)) stopPlayback();
        clip.file.delete();
        clip = null;
    }

    static void restore(File file, long ms, String channel) {
        // Reinstates a draft only when none exists, nothing is recording and the file exists;
        // otherwise the file is deleted.
        if (clip != null || recorder != null || !file.exists()) file.delete();
        else clip = new Clip(file, ms, channel);
    }

    static void bind(TextView view, String key) {
        VIEWS.put(view, key);
        label(view, key);
    }

    static void unbind(TextView view) {
        VIEWS.remove(view);
    }

    static void toggle(Context context, String key) {
        // Tapping the active or loading key again stops it instead of restarting.
        if (key.equals(playing) || key.equals(loading)) {
            stopPlayback();
            return;
        }
        stopPlayback();
        loading = key;
        render();
        if (key.startsWith("file:")) {
            play(context, key, new File(key.substring(5)));
            return;
        }
        final String account = Session.cookie(context);
        // Cache entries are per session value, so a file fetched under one session is not reused
        // under another.
        final String id = account + ":" + key;
        final File cached = CACHE.get(id);
        if (cached != null && cached.exists()) {
            play(context, key, cached);
            return;
        }
        final Context app = context.getApplicationContext();
        // The download runs on the single IO thread; CACHE, loading and player are only touched in
        // posts to MAIN.
        IO.execute(() -> {
            try {
                final byte[] data = new Api(app).getBytes(key, 5 * 1024 * 1024);
                // The download is discarded if the session value is null or changed while it ran.
                if (account == null || !account.equals(Session.cookie(app))) {
                    throw new IOException("Sitzung geändert");
                }
                final File dir = new File(app.getCacheDir(), "voice-cache");
                dir.mkdirs();
                final File file = new File(dir, Integer.toHexString(id.hashCode()) + ".m4a");
                try (FileOutputStream output = new FileOutputStream(file)) {
                    output.write(data);
                }
                MAIN.post(() -> {
                    CACHE.put(id, file);
                    // Plays only if this key is still loading; a later tap or stop has replaced or
                    // cleared it.
                    if (key.equals(loading)) play(app, key, file);
                });
            } catch (Exception exception) {
                MAIN.post(() -> {
                    if (key.equals(loading)) {
                        loading = "";
                        render();
                        Toast.makeText(
                            app, "Sprachnachricht konnte nicht geladen werden.", Toast.LENGTH_SHORT
                        ).show();
                    }
                });
            }
        });
    }

    private static void play(final Context context, final String key, final File file) {
        final MediaPlayer current = new MediaPlayer();
        try {
            current.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
            current.setDataSource(file.getPath());
            // player is set before prepareAsync and stopPlayback nulls it first, so each listener
            // ignores callbacks from a player that was replaced or released.
            current.setOnPreparedListener(mp -> {
                if (player != mp) return;
                loading = "";
                playing = key;
                mp.start();
                MAIN.removeCallbacks(TICK);
                MAIN.post(TICK);
            });
            current.setOnCompletionListener(mp -> {
                if (player == mp) stopPlayback();
            });
            current.setOnErrorListener((mp, what, extra) -> {
                if (player == mp) {
                    stopPlayback();
                    Toast.makeText(
                        context, "Wiedergabe fehlgeschlagen.", Toast.LENGTH_SHORT
                    ).show();
                }
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            player = current;
            current.prepareAsync();
        } catch (Exception exception) {
            current.release();
            loading = "";
            render();
        }
    }

    static void stopPlayback() {
        final MediaPlayer current = player;
        // State is reset before release so late callbacks see player != mp; release errors are
        // ignored.
        player = null;
        playing = "";
        loading = "";
        MAIN.removeCallbacks(TICK);
        if (current != null) try {
            current.release();
        } catch (Exception ignored) {
        }
        render();
    }

    static void clear(Context context) {
        stopPlayback();
        CACHE.clear();
        final File[] files = new File(context.getCacheDir(), "voice-cache").listFiles();
        if (files != null) for (final File file : files) file.delete();
    }

    private static void render() {
        // Iterates a copy so the weak map isn't walked while being changed.
        for (var entry : new ArrayList<>(VIEWS.entrySet())) {
            label(entry.getKey(), entry.getValue());
        }
    }

    private static void label(TextView view, String key) {
        if (view == null) return;
        final boolean local = key.startsWith("file:");
        // Three states: loading, playing with position and duration (0:00 if the player cannot
        // report them), or idle, where a local key shows the draft clip's length.
        if (key.equals(loading)) {
            view.setText("…   wird geladen");
        } else if (key.equals(playing) && player != null) {
            int current = 0;
            int total = 0;
            try {
                current = player.getCurrentPosition();
                total = player.getDuration();
            } catch (Exception ignored) {
            }
            view.setText("❚❚   " + clock(current) + " / " + clock(total));
            view.setContentDescription("Wiedergabe anhalten");
        } else {
            view.setText(local && clip != null
                ? "▶   Vorschau  " + clock(clip.ms) : "▶   Sprachnachricht");
            view.setContentDescription(local
                ? "Vorschau abspielen" : "Sprachnachricht abspielen");
        }
    }
}
