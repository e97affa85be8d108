/*
 * Turns message text into styled Android text by scanning it once with one alternation pattern and
 * copying the unmatched stretches unchanged. Each match is replaced by its inner text plus a span.
 * Code gets monospace with a soft background and smaller size. Headings become larger bold text,
 * and list markers become a bullet. Bold and heading text is rendered again recursively, so markup
 * inside them is styled too.
 */
package de.norvodor.teamchat.beta;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders a small Markdown subset (code, emphasis, headings, links and lists)
 * into a SpannableStringBuilder.
 */
final class RichText {
    /**
     * Alternatives are tried in order at each position, so fenced code wins over inline code and
     * double asterisks over single ones. Groups: 1 fenced, 2 inline, 3 and 4 bold, 5 and 6 link, 7
     * and 8 heading, 9 italic; the list marker has none. The optional first line of a fence, such
     * as a language tag, is dropped.
     */
    private static final Pattern TOKEN = Pattern.compile(
        "```(?:[^\\n]*\\n)?([\\s\\S]*?)```"
        + "|`([^`\\n]+)`"
        + "|\\*\\*([^*]+)\\*\\*"
        + "|__([^_]+)__"
        + "|\\[([^\\]]+)\\]\\((https?://[^\\s)]+)\\)"
        + "|(?m)^(#{1,4}) +(.+)$"
        + "|(?m)^[-*] +"
        + "|\\*([^*\\n]+)\\*");

    static CharSequence render(String text) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        Matcher m = TOKEN.matcher(text);
        int pos = 0;
        while (m.find()) {
            out.append(text.substring(pos, m.start()));
            int start = out.length();
            CharSequence content;
            Object style;
            if (m.group(1) != null) {
                content = m.group(1).strip();
                style = new TypefaceSpan("monospace");
            } else if (m.group(2) != null) {
                content = m.group(2);
                style = new TypefaceSpan("monospace");
            } else if (m.group(3) != null || m.group(4) != null) {
                content = m.group(3) != null ? m.group(3) : m.group(4);
                style = new StyleSpan(Typeface.BOLD);
            } else if (m.group(5) != null) {
                content = m.group(5);
                style = new URLSpan(m.group(6));
            } else if (m.group(7) != null) {
                content = m.group(8);
                style = new StyleSpan(Typeface.BOLD);
            } else if (m.group(9) != null) {
                content = m.group(9);
                style = new StyleSpan(Typeface.ITALIC);
            } else {
                // A "- " or "* " line start becomes a bullet plus two spaces, with no span.
                content = "•  ";
                style = null;
            }
            // Nested markup inside bold text and headings.
            if (m.group(3) != null || m.group(4) != null || m.group(7) != null) {
                // For example "**a `b`**" yields bold "a b", with "b" also in code style.
                content = render(content.toString());
            }
            out.append(content);
            int end = out.length();
            // Skips spans when the content is empty, for example a fenced block that strips to
            // nothing.
            if (style != null && end > start) {
                out.setSpan(style, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (m.group(1) != null || m.group(2) != null) {
                if (end > start) {
                    out.setSpan(new BackgroundColorSpan(Ui.SOFT),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    out.setSpan(new RelativeSizeSpan(0.9f), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            if (m.group(7) != null) {
                if (end > start) {
                    out.setSpan(new RelativeSizeSpan(1.12f), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            pos = m.end();
        }
        out.append(text.substring(pos));
        return out;
    }
}
