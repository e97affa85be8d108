/*
 * Shows server images in ImageViews and in a full-screen zoomable preview. load answers from a
 * byte-sized memory cache when it can; otherwise it downloads and decodes the image on one of two
 * background threads. The result is then posted to the main thread, where it is cached and set
 * only on a view whose tag still names the same url. decode reads the bounds first and then
 * decodes with a sample size from ZoomMath. preview builds the dialog first and then calls load
 * for its image view.
 */
package de.norvodor.teamchat.beta;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads chat images in the background into a memory cache. The view's tag holds the url it waits
 * for, so a recycled row never shows another message's picture.
 */
final class Images {
    /**
     * MAX_SIDE and MAX_PIXELS go to ZoomMath.sampleSize as the limits of a decoded picture;
     * 4,194,304 equals 2048 × 2048.
     */
    private static final int MAX_SIDE = 2048;
    private static final long MAX_PIXELS = 4_194_304;
    /**
     * Downloads are capped at 20 MiB; a larger image fails inside Api.read and leaves the view
     * empty.
     */
    private static final int MAX_BYTES = 20 * 1024 * 1024;
    /**
     * sizeOf counts bytes, so the cache holds 32 MiB of bitmaps; a 2048 × 2048 bitmap at 4 bytes
     * per pixel takes 16 MiB, so two such bitmaps fill it.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(32 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Two worker threads; further loads wait in the queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Images() {
    }

    static void load(Context context, String url, ImageView view) {
        // The tag is set before the cache lookup, so an older load still running for this view
        // finds a different url and leaves the view alone.
        view.setTag(url);
        Bitmap cached = CACHE.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        // The view is emptied so that a recycled view does not show its previous picture while the
        // new one loads.
        view.setImageDrawable(null);
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            Bitmap bitmap = null;
            try {
                // The url is passed to Api as a path, and Api puts the server address in front of
                // it, so it must be relative to the server.
                bitmap = decode(new Api(app).getBytes(url, MAX_BYTES));
            } catch (Exception | OutOfMemoryError ignored) {
                // The view keeps its empty background.
            }
            Bitmap result = bitmap;
            // A failed load caches nothing, so the next load of the same url tries again.
            MAIN.post(() -> {
                if (result == null) return;
                CACHE.put(url, result);
                if (url.equals(view.getTag())) view.setImageBitmap(result);
            });
        });
    }

    /** Decodes with the smallest sample size that keeps the picture within ZoomMath's limits. */
    private static Bitmap decode(byte[] data) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // When the bounds pass cannot read the data, outWidth and outHeight stay below 1 and no
        // bitmap is decoded.
        if (bounds.outWidth < 1 || bounds.outHeight < 1) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // These fresh options decode the real pixels, since inJustDecodeBounds is off by default.
        options.inSampleSize = ZoomMath.sampleSize(bounds.outWidth, bounds.outHeight, MAX_SIDE, MAX_PIXELS);
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** Shows the picture full screen with pinch, pan and double-tap zoom. */
    static void preview(Context context, String url, String name) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Color.BLACK);
        ZoomImageView image = new ZoomImageView(context);
        image.setContentDescription(name);
        frame.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView title = Ui.text(context, name + "   ✕", 15, Color.WHITE);
        title.setPadding(Ui.dp(context, 16), Ui.dp(context, 16), Ui.dp(context, 16), Ui.dp(context, 16));
        title.setBackgroundColor(0x88000000);
        title.setOnClickListener(v -> dialog.dismiss());
        frame.addView(title, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        dialog.setContentView(frame);
        dialog.show();
        // load sets the image view's tag, so the preview takes the cached bitmap at once or fills
        // in when the download ends.
        load(context, url, image);
    }

    static void clear() {
        // Drops every cached bitmap; later loads download again.
        CACHE.evictAll();
    }
}
