/*
 * Builds a video attachment tile for the chat and plays the video full-screen when the tile is
 * tapped. tile stacks a picture, a play mark and the name in a frame. A tap runs open, which hands
 * VideoCache a download into a file in the cache folder, then plays the file with show. If the
 * cache holds no picture for the url yet, thumb grabs the first frame. Every tile shares the one
 * cache, the two-thread pool and the main-thread handler, and clear hands the cache folder to that
 * same cache.
 */
package de.norvodor.teamchat.beta;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Video attachments: a tile with the name and a play mark; a tap downloads the file through
 * VideoCache into the cache folder and plays it. The first frame becomes the tile's picture.
 */
final class Videos {
    /**
     * Upper limit handed to Api.getBytes for one download: 50 × 1024 × 1024 = 52,428,800 bytes.
     */
    private static final int MAX_BYTES = 50 * 1024 * 1024;
    /**
     * Two worker threads, shared by the cache's downloads and the frame grabs in thumb.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The cache gets MAIN::post as its way to hand work to the main thread, the only thread where
     * views may be touched.
     */
    private static final VideoCache CACHE = new VideoCache(IO, MAIN::post);

    private Videos() {
    }

    static FrameLayout tile(Context context, String url, String mime, String name) {
        FrameLayout tile = new FrameLayout(context);
        tile.setBackground(Ui.round(context, 0xFF1B2633, 12, 0));
        tile.setClipToOutline(true);
        tile.setContentDescription("Video abspielen: " + name);
        ImageView frame = new ImageView(context);
        frame.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The url as tag lets thumb check, before it sets a picture, that this image view still
        // belongs to the same video.
        frame.setTag(url);
        tile.addView(frame, new FrameLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 135)));
        // A thumbnail the cache delivers arrives as an Object and is cast back to Bitmap here.
        CACHE.useThumb(url, value -> frame.setImageBitmap((Bitmap) value));
        TextView play = Ui.text(context, "▶", 34, Color.WHITE);
        tile.addView(play, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        TextView label = Ui.text(context, name, 13, Color.WHITE);
        label.setSingleLine(true);
        // Cutting in the middle keeps both the start of a long file name and its extension
        // visible.
        label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        label.setPadding(Ui.dp(context, 10), Ui.dp(context, 6), Ui.dp(context, 10), Ui.dp(context, 6));
        label.setBackgroundColor(0x88000000);
        tile.addView(label, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        tile.setOnClickListener(v -> open(context, url, mime, name, frame, play));
        return tile;
    }

    private static void open(Context context, String url, String mime, String name, ImageView frame, TextView play) {
        // The download, the file name and the toast use the application context; only show gets
        // the tile's own context, since a Dialog needs an activity's window.
        Context app = context.getApplicationContext();
        // For a mime type that MimeTypeMap does not know, this is null and the file name ends in
        // mp4.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        // The account is part of the name, so two accounts never share a file.
        File file = new File(folder(app), Integer.toHexString((Session.cookie(app) + ":" + url).hashCode())
            + "." + (extension == null ? "mp4" : extension));
        // The generation is read before the download starts and is handed unchanged to putThumb
        // along with the picture taken after it.
        int generation = CACHE.generation();
        // The play mark shows "…" while loading and is set back to "▶" in the callback, whatever
        // the outcome.
        play.setText("…");
        CACHE.fetch(file, () -> new Api(app).getBytes(url, MAX_BYTES), result -> {
            play.setText("▶");
            // A null result means the download failed: the user sees a toast and nothing is
            // played.
            if (result == null) {
                Toast.makeText(app, "Video konnte nicht geladen werden.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Grabbing a frame from the file can be slow, so it runs on the pool while the player
            // opens at once. It is skipped when the cache already has a picture for this url.
            if (CACHE.thumb(url) == null) IO.execute(() -> thumb(generation, url, result, frame));
            show(context, result, name);
        });
    }

    private static void thumb(int generation, String url, File file, ImageView frame) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            // Time 0 asks for a frame at the very start; a null return leaves the tile as it is.
            Bitmap picture = retriever.getFrameAtTime(0);
            // putThumb is posted to the main thread because its callback sets the picture on the
            // view.
            if (picture != null) MAIN.post(() -> CACHE.putThumb(generation, url, picture, value -> {
                if (url.equals(frame.getTag())) frame.setImageBitmap(picture);
            }));
        } catch (Exception ignored) {
            // The tile keeps its plain background.
        } finally {
            // release gets its own catch so that a failure there cannot escape the finally block.
            try { retriever.release(); } catch (Exception ignored) {}
        }
    }

    private static void show(Context context, File file, String name) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Color.BLACK);
        VideoView video = new VideoView(context);
        video.setContentDescription(name);
        video.setMediaController(new MediaController(context));
        video.setVideoPath(file.getPath());
        // Playback starts only after the player has prepared the file.
        video.setOnPreparedListener(player -> video.start());
        frame.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
        dialog.setContentView(frame);
        // Stopping on dismiss ends playback and frees the player when the dialog closes.
        dialog.setOnDismissListener(d -> video.stopPlayback());
        dialog.show();
    }

    private static File folder(Context context) {
        // Videos live in their own folder under the app's cache dir; clear hands this folder to
        // the cache.
        return new File(context.getCacheDir(), "video-cache");
    }

    static void clear(Context context) {
        CACHE.clear(folder(context));
    }
}
