/*
 * Turns an image picked by content URI into bytes and a MIME type ready to send. prepare copies
 * the stream into a temporary cache file, reads only its bounds, and returns small files of a
 * known format as read. Anything else is decoded with subsampling, oriented per EXIF, scaled to a
 * target edge and re-encoded under size caps.
 */
package de.norvodor.teamchat.beta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Bildvalidierung, Orientierung und Komprimierung.
 */
final class Upload {

    static Image prepare(final Context context, final Uri source) throws Exception {
        final File input = File.createTempFile("image-", ".tmp", context.getCacheDir());
        Bitmap image = null;
        try {
            try (
                InputStream stream = context.getContentResolver().openInputStream(source);
                FileOutputStream out = new FileOutputStream(input)
            ) {
                // Copies to a file so BitmapFactory and ExifInterface can read a path; the copy
                // aborts with IOException once the running total passes 40 MiB.
                final byte[] buffer = new byte[32 * 1024];
                long total = 0;
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    total += read;
                    if (total > 40L * 1024 * 1024) throw new IOException("Bild zu groß.");
                    out.write(buffer, 0, read);
                }
            }
            final BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(input.getPath(), bounds);
            // A bounds-only decode allocates no pixels; a missing width or height means the format
            // could not be read.
            if (bounds.outWidth < 1 || bounds.outHeight < 1)
                throw new IOException("Bildformat nicht lesbar.");
            final String mime = bounds.outMimeType;
            final boolean png = "image/png".equals(mime);
            final int target = png ? 2560 : 2048;
            // Files up to 384 KiB, within the target edge, and JPEG, PNG or WebP are sent byte for
            // byte, so no EXIF rotation is applied to them.
            if (input.length() <= 384 * 1024
                    && Math.max(bounds.outWidth, bounds.outHeight) <= target
                    && ("image/jpeg".equals(mime) || png || "image/webp".equals(mime)))
                return new Image(Files.readAllBytes(input.toPath()), mime);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles inSampleSize until the subsampled longest edge is at most twice the target:
            // a 12000×9000 JPEG (target 2048) gives 12000, 6000, then 3000, so it decodes at 4,
            // about 3000×2250.
            while (Math.max(bounds.outWidth, bounds.outHeight)
                    / options.inSampleSize > target * 2) options.inSampleSize *= 2;
            final Bitmap decoded = BitmapFactory.decodeFile(input.getPath(), options);
            if (decoded == null) throw new IOException("Bildformat nicht lesbar.");
            image = decoded;
            // Unreadable EXIF falls back to normal orientation instead of failing the upload.
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                orientation = new ExifInterface(input.getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception ignored) {}
            final Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
                case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
                case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90);
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
                case ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90); matrix.postScale(-1, 1); }
                case ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90); matrix.postScale(-1, 1); }
                default -> {}
            }
            // Capped at 1 so images are only shrunk; in the example 2048 / 3000 ≈ 0.683 yields
            // about 2048×1536.
            final float scale = Math.min(1f, target / (float)
                    Math.max(decoded.getWidth(), decoded.getHeight()));
            matrix.postScale(scale, scale);
            image = matrix.isIdentity() ? decoded : Bitmap.createBitmap(decoded, 0, 0,
                decoded.getWidth(), decoded.getHeight(), matrix, true);
            // Recycles the source once a transformed copy exists, leaving the finally block only
            // one bitmap to recycle.
            if (image != decoded) decoded.recycle();

            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            String outMime = mime;
            // PNG or alpha images are encoded losslessly, as WebP from Android 11 on and as PNG
            // before, and switch to lossy WebP at quality 90 above 1_536_000 bytes.
            if (png || image.hasAlpha()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    image.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 80, buffer);
                    outMime = "image/webp";
                } else {
                    image.compress(Bitmap.CompressFormat.PNG, 100, buffer);
                    outMime = "image/png";
                }
                if (buffer.size() > 1_536_000) {
                    buffer.reset();
                    image.compress(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP, 90, buffer);
                    outMime = "image/webp";
                }
            } else {
                image.compress(Bitmap.CompressFormat.JPEG, 85, buffer);
                outMime = "image/jpeg";
            }
            // Whatever the format so far, output over 2 MiB is re-encoded as JPEG at quality 75.
            if (buffer.size() > 2_097_152) {
                buffer.reset();
                image.compress(Bitmap.CompressFormat.JPEG, 75, buffer);
                outMime = "image/jpeg";
            }
            return new Image(buffer.toByteArray(), outMime);
        } finally {
            if (image != null) image.recycle();
            input.delete();
        }
    }

    /**
     * Encoded bytes with the MIME type they were written in, which may differ from the source
     * type.
     */
    static class Image {
        final byte[] bytes;
        final String mime;
        Image(byte[] b, String m) { bytes = b; mime = m; }
    }
}
