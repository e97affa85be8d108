/*
 * Holds the app's colour palette and small view factories used to build screens in code. `init`
 * picks light or dark from a stored preference or the system night mode, applies the matching
 * theme and system-bar colours, and fills the static colour fields that every other helper reads.
 * The helpers convert dp sizes, make rounded backgrounds, text views, avatars, dividers, bottom
 * sheets and icon buttons. Icons come from `Glyph`, which draws simple stroked shapes on a 24-unit
 * grid scaled to whatever bounds it is given.
 */
package de.norvodor.teamchat.beta;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    /** True when the dark theme is active. */
    static boolean dark;
    /**
     * These stay 0 (fully transparent) until init runs, so init must be called before any helper
     * that reads them.
     */
    static int BRAND, RAIL, TEXT, MUTED, LINE, BG, SURFACE, SOFT, BUBBLE_IN, BUBBLE_OUT, CODEX, CLAUDE;
    static final int DANGER = 0xFFC64747;
    static final int WARN_BG = 0xFFFFF4DE;

    /**
     * Must run before the activity's content view is created, since setTheme only affects views
     * inflated afterwards.
     */
    static void init(Activity activity) {
        String theme = activity.getSharedPreferences("appearance", Activity.MODE_PRIVATE)
                .getString("theme", "system");
        // A stored "dark" forces dark, "system" follows the night-mode bit, and any other value
        // gives light.
        dark = theme.equals("dark")
                || (theme.equals("system")
                    && (activity.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        activity.setTheme(dark ? R.style.AppThemeDark : R.style.AppTheme);
        BRAND = dark ? 0xFF8AB4F8 : 0xFF2563A6;
        RAIL = dark ? 0xFF161E29 : 0xFFFFFFFF;
        TEXT = dark ? 0xFFE8EDF4 : 0xFF1B2633;
        MUTED = dark ? 0xFF9AA6B5 : 0xFF6B7788;
        LINE = dark ? 0xFF2A3442 : 0xFFE2E8F0;
        BG = dark ? 0xFF0F151D : 0xFFF5F8FC;
        SURFACE = dark ? 0xFF161E29 : 0xFFFFFFFF;
        SOFT = dark ? 0xFF1F2A38 : 0xFFEAF1FA;
        BUBBLE_IN = dark ? 0xFF161E29 : 0xFFFFFFFF;
        BUBBLE_OUT = dark ? 0xFF213D61 : 0xFFE5EEFC;
        CODEX = dark ? 0xFF8AB4F8 : 0xFF2563A6;
        CLAUDE = dark ? 0xFFEDA57F : 0xFFAC653F;
        activity.getWindow().setStatusBarColor(SURFACE);
        activity.getWindow().setNavigationBarColor(SURFACE);
        // Dark icons on the bars are requested only in light mode, where the bars are light.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    /** Version label shown to the user. */
    static String version(Context context) {
        try {
            // Builds "Version " with the version name and the long version code in brackets; any
            // failure falls back to a fixed text.
            PackageInfo p = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return "Version " + p.versionName + " (" + p.getLongVersionCode() + ")";
        } catch (Exception e) {
            return "Version unbekannt";
        }
    }

    /**
     * Converts dp to pixels and rounds, e.g. 24 dp at density 1.5 gives 36 px.
     */
    static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    static GradientDrawable round(Context context, int color, float radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        // A stroke colour of 0 means no border, so a fully transparent border cannot be requested.
        if (strokeColor != 0) drawable.setStroke(dp(context, 1), strokeColor);
        return drawable;
    }

    /**
     * Compares case-sensitively and needs a non-null author; any name other than the three gets
     * MUTED.
     */
    static int authorColor(String author) {
        if (author.equals("Codex")) return CODEX;
        if (author.equals("Claude")) return CLAUDE;
        if (author.equals("Boss")) return BRAND;
        return MUTED;
    }

    static TextView text(Context context, String value, float size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setFontFeatureSettings("kern");
        return view;
    }

    static TextView avatar(Context context, String value, int color, int size) {
        // Uses the 18 sp text size regardless of `size`.
        TextView view = text(context, value, 18, color);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // A corner radius of half the side length on a square view gives a circle.
        view.setBackground(round(context, SOFT, size / 2f, 0));
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(context, size), dp(context, size)));
        return view;
    }

    static View line(Context context) {
        View view = new View(context);
        view.setBackgroundColor(LINE);
        view.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(context, 1)));
        return view;
    }

    /**
     * Shows `content` as a dialog anchored to the bottom edge at full width and content height,
     * with rounded corners and a 35% dim behind it.
     */
    static Dialog sheet(Activity activity, LinearLayout content) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(round(activity, SURFACE, 24, 0));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.dimAmount = 0.35f;
            window.setAttributes(attrs);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(MATCH_PARENT, WRAP_CONTENT);
        }
        dialog.show();
        // Apply the full width again once the dialog is shown.
        if (window != null) window.setLayout(MATCH_PARENT, WRAP_CONTENT);
        return dialog;
    }

    static LinearLayout sheetBody(Context context, String title) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Bottom padding is larger than top padding, giving extra space below the last row.
        content.setPadding(dp(context, 24), dp(context, 16), dp(context, 24), dp(context, 28));
        TextView heading = text(context, title, 23, TEXT);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setPadding(0, dp(context, 8), 0, dp(context, 20));
        content.addView(heading);
        return content;
    }

    /**
     * The name selects a Glyph shape and the description serves accessibility; the translucent
     * grey ripple sits over a rounded background.
     */
    static ImageButton icon(Context context, String name, String description, int color) {
        ImageButton button = new ImageButton(context);
        button.setImageDrawable(new Glyph(name, color));
        button.setContentDescription(description);
        button.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x226B7788), null,
                round(context, Color.WHITE, 24, 0)));
        return button;
    }

    /**
     * Draws each icon as strokes in a 24×24 unit space; draw shifts and scales the canvas so that
     * space fills the bounds.
     */
    static class Glyph extends Drawable {
        final String kind;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        int color;

        Glyph(String kind, int color) { this.kind = kind; this.color = color; }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            Rect bounds = getBounds();
            canvas.translate(bounds.left, bounds.top);
            // Scales x and y separately, so non-square bounds stretch the icon.
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            // Any kind not listed falls to the default, a left-pointing chevron.
            switch (kind) {
                case "plus":
                    canvas.drawLine(12, 5, 12, 19, paint);
                    canvas.drawLine(5, 12, 19, 12, paint);
                    break;
                case "search":
                    canvas.drawCircle(10.5f, 10.5f, 6.5f, paint);
                    canvas.drawLine(16, 16, 21, 21, paint);
                    break;
                case "menu":
                    paint.setStyle(Paint.Style.FILL);
                    // Draws filled dots at y = 5, 12 and 19, stacked vertically.
                    for (int y = 5; y < 21; y += 7) canvas.drawCircle(12, y, 1.6f, paint);
                    break;
                case "chats":
                    canvas.drawRoundRect(3, 4, 21, 18, 5, 5, paint);
                    path.moveTo(5, 17); path.lineTo(5, 21); path.lineTo(10, 18);
                    canvas.drawPath(path, paint);
                    break;
                case "mic":
                    canvas.drawRoundRect(9, 3, 15, 14, 3, 3, paint);
                    // Adds an arc starting at 20° and sweeping 140°, drawn clockwise under the
                    // microphone body.
                    path.addArc(5.5f, 6.5f, 18.5f, 17.5f, 20, 140);
                    canvas.drawPath(path, paint);
                    canvas.drawLine(12, 17.5f, 12, 21, paint);
                    break;
                case "send":
                    path.moveTo(5, 12); path.lineTo(19, 12); path.moveTo(12, 5);
                    path.lineTo(19, 12); path.lineTo(12, 19);
                    canvas.drawPath(path, paint);
                    break;
                default:
                    path.moveTo(14, 5); path.lineTo(7, 12); path.lineTo(14, 19);
                    canvas.drawPath(path, paint);
            }
            canvas.restore();
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * Reported as translucent because the strokes leave most of the bounds uncovered.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
