/*
 * Caches downloaded files on disk and arbitrary thumbnail objects in memory, guarded by one lock.
 * fetch returns an existing non-empty file, or joins or starts a single download per path on the
 * io executor, writes it to a .part file and renames it into place; waiting callbacks run on the
 * main executor. A generation counter, bumped by clear, makes downloads, thumbnail writes and
 * deliveries begun before a clear yield null or be refused.
 */
package de.norvodor.teamchat.beta;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

final class VideoCache {

    interface Download { byte[] get() throws Exception; }

    interface Done { void file(File file); }

    interface Use { void value(Object value); }

    private final Executor io;
    private final Executor main;
    private final Object lock = new Object();
    private final Map<String, List<Done>> pending = new HashMap<>();
    private final Map<String, Object> thumbs = new HashMap<>();
    private int gen;

    VideoCache(Executor io, Executor main) {
        this.io = io;
        this.main = main;
    }

    int generation() {
        synchronized (lock) {
            return gen;
        }
    }

    boolean current(int generation) {
        synchronized (lock) {
            return generation == gen;
        }
    }

    private File valid(int generation, File file) {
        return file != null && generation == gen && file.length() > 0 ? file : null;
    }

    /**
     * Callbacks run on the main executor while holding the lock, so a clear cannot slip between
     * the generation check in valid and the callback.
     */
    private void deliver(int generation, File file, List<Done> list) {
        main.execute(() -> {
            for (var item : list) {
                synchronized (lock) {
                    item.file(valid(generation, file));
                }
            }
        });
    }

    Object thumb(String url) {
        synchronized (lock) {
            return thumbs.get(url);
        }
    }

    /**
     * Runs use under the lock so the item cannot be cleared while it is being used.
     */
    boolean useThumb(String url, Use use) {
        synchronized (lock) {
            var item = thumbs.get(url);
            if (item == null) return false;
            use.value(item);
            return true;
        }
    }

    boolean putThumb(int generation, String url, Object item) {
        return putThumb(generation, url, item, null);
    }

    boolean putThumb(int generation, String url, Object item, Use use) {
        synchronized (lock) {
            if (generation != gen) return false;
            thumbs.put(url, item);
            if (use != null) use.value(item);
            return true;
        }
    }

    /**
     * Waiters taken from pending are told null afterwards on the main executor, and a download
     * finishing later sees the new generation and neither renames nor delivers.
     */
    void clear(File dir) {
        final List<List<Done>> callbacks;
        synchronized (lock) {
            gen++;
            callbacks = new ArrayList<>(pending.values());
            pending.clear();
            thumbs.clear();
            var files = dir.listFiles();
            if (files != null) for (var file : files) file.delete();
        }
        for (var list : callbacks) main.execute(() -> {
            for (var item : list) item.file(null);
        });
    }

    void fetch(final File file, final Download download, final Done done) {
        final String key = file.getPath();
        final int generation;
        final boolean cached;
        synchronized (lock) {
            generation = gen;
            // A non-empty file counts as cached; an empty one is fetched again.
            cached = file.length() > 0;
            if (!cached) {
                var list = pending.get(key);
                // A download for this path is already running, so the callback joins its list.
                if (list != null) {
                    list.add(done);
                    return;
                }
                list = new ArrayList<>();
                list.add(done);
                pending.put(key, list);
            }
        }
        if (cached) {
            deliver(generation, file, Collections.singletonList(done));
            return;
        }
        io.execute(() -> {
            // Stays null on any failure, which the waiters receive.
            File result = null;
            File part = null;
            try {
                final byte[] data = download.get();
                if (!current(generation)) throw new IOException("Cache geleert");
                final File dir = file.getParentFile();
                dir.mkdirs();
                // The part file lives in the target directory so renameTo stays within one
                // directory.
                part = File.createTempFile(file.getName() + ".", ".part", dir);
                try (FileOutputStream output = new FileOutputStream(part)) {
                    output.write(data);
                }
                // Renaming under the lock orders it against clear: either clear ran first and this
                // throws, or clear runs after and deletes the renamed file.
                synchronized (lock) {
                    if (generation != gen) throw new IOException("Cache geleert");
                    if (!part.renameTo(file)) throw new IOException("Cache nicht schreibbar");
                    result = file;
                    part = null;
                }
            } catch (Exception ignored) {
            } finally {
                if (part != null) part.delete();
            }
            final List<Done> list;
            synchronized (lock) {
                // After a clear, clear already removed this list and answered it with null, so
                // nothing is delivered twice.
                list = generation == gen ? pending.remove(key) : null;
            }
            if (list != null) deliver(generation, result, list);
        });
    }
}
