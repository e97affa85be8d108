/*
 * Validates user input for profiles, invite links, one-time codes, avatars and tasks, and formats
 * task data for display. Each check returns a German message the caller can show, or null when the
 * input passes. Usernames and display names also go through the shared reserved-name test, which
 * folds the name before comparing it. The date helpers form a pair: dueAt writes a UTC instant
 * string ending in Z, and dueDate, dueLabel and overdue accept only such Z-terminated strings
 * back. The methods are static and share no state except the RESERVED list.
 */
package de.norvodor.teamchat.beta;

import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Locale;

public final class ProfileRules {
    public static final int TASK_TITLE_MAX = 200;
    public static final int TASK_NOTE_MAX = 2000;
    public static final String[] TASK_STATUS = {"open", "in_progress", "done"};
    private static final String[] RESERVED =
        {"boss", "codex", "claude", "system", "admin"};

    private ProfileRules() {
    }

    public static String usernameError(String username) {
        // The first character must be a lowercase letter or digit, followed by 2 to 31 more from
        // the allowed set, so lengths run from 3 to 32. For example "ab" fails and "a.b" passes.
        if (username == null || !username.matches("[a-z0-9][a-z0-9._-]{2,31}")) {
            return "3–32 Zeichen: Kleinbuchstaben, Ziffern, Punkt, Minus, Unterstrich.";
        }
        // The reserved test runs only after the format passes, so a name like "ad.min" is well
        // formed but still rejected once folded.
        return reserved(username) ? "Dieser Name ist nicht verfügbar." : null;
    }

    public static String displayNameError(String displayName) {
        // Length is counted in code points, so a character outside the BMP counts once. Blank
        // names, names over 48 code points, and names with control or format characters such as
        // zero-width joiners are all rejected.
        if (displayName == null || displayName.trim().isEmpty()
                || displayName.codePointCount(0, displayName.length()) > 48
                || displayName.codePoints().anyMatch(cp -> Character.isISOControl(cp)
                        || Character.getType(cp) == Character.FORMAT)) {
            return "Bitte 1–48 sichtbare Zeichen eingeben.";
        }
        return reserved(displayName) ? "Dieser Name ist nicht verfügbar." : null;
    }

    public static String passwordError(String password) {
        // Unlike the name checks, this counts UTF-16 units, so a character outside the BMP counts
        // as two toward both limits.
        if (password == null || password.length() < 15) {
            return "Mindestens 15 Zeichen.";
        }
        return password.length() > 128 ? "Höchstens 128 Zeichen." : null;
    }

    static boolean reserved(String name) {
        // NFKC maps compatibility forms such as fullwidth letters to plain ones, then the name is
        // lowercased and everything outside a-z0-9 is dropped. For example "Ad-Min" becomes
        // "admin". A name made only of other scripts folds to empty and matches no entry.
        String folded = Normalizer
                .normalize(name, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]", "");
        for (String reserved : RESERVED) {
            if (folded.equals(reserved)) {
                return true;
            }
        }
        return false;
    }

    public static String inviteToken(String scanned) {
        if (scanned == null) {
            return null;
        }
        String token = scanned.trim();
        int marker = token.indexOf('#');
        if (marker >= 0) {
            String before = token.substring(0, marker);
            // Either a bare token or a link: text before '#' must be empty or the fixed invite
            // URL, with or without a trailing slash. Any other prefix yields null.
            if (!before.isEmpty() && !before.matches(
                    "https://chat\\.teamhub\\.example/invite/?")) {
                return null;
            }
            token = token.substring(marker + 1);
        }
        // Whatever remains must be 43 to 128 characters from the URL-safe Base64 alphabet,
        // otherwise null.
        return token.matches("[A-Za-z0-9_-]{43,128}") ? token : null;
    }

    public static boolean otpValid(String code) {
        return code != null && code.matches("\\d{6}");
    }

    public static String initials(String name) {
        if (name == null) {
            return "?";
        }
        StringBuilder out = new StringBuilder();
        // Splits on runs of whitespace, dots, underscores and minus signs, taking the first letter
        // or digit of each part, uppercased. For example "anna-lena.meyer" gives "AL". A part that
        // starts with other punctuation contributes nothing, and the loop stops at two code
        // points.
        for (String part : name.trim().split("[\\s._-]+")) {
            if (!part.isEmpty() && Character.isLetterOrDigit(part.codePointAt(0))) {
                out.appendCodePoint(Character.toUpperCase(part.codePointAt(0)));
            }
            if (out.codePointCount(0, out.length()) == 2) {
                break;
            }
        }
        // Returns "?" when no part starts with a letter or digit, as for "!!!".
        return out.length() == 0 ? "?" : out.toString();
    }

    /**
     * Returns x, y and side length of the centered square crop: the longer
     * axis is centered and the excess cut away.
     */
    public static int[] centerSquare(int width, int height) {
        // For a 400x300 image, size is 300, x is (400-300)/2 = 50 and y is 0.
        int size = Math.min(width, height);
        return new int[]{(width - size) / 2, (height - size) / 2, size};
    }

    public static int sampleSize(int sourceWidth, int sourceHeight, int targetSize) {
        int smaller = Math.min(sourceWidth, sourceHeight);
        int sample = 1;
        // Doubles the factor while the shorter side, divided by the next factor, still reaches the
        // target. For 1000x800 and a target of 200: 800/2=400 gives 2, 800/4=200 gives 4, and
        // 800/8=100 stops, so the result is 4. A source smaller than the target returns 1.
        while (smaller / (sample * 2) >= targetSize) {
            sample *= 2;
        }
        return sample;
    }

    /** Upper bound for the length of the base64-encoded avatar. */
    public static boolean avatarBase64Fits(int encodedLength) {
        // Empty input fails, as does anything longer than the fixed limit.
        return encodedLength > 0 && encodedLength <= 5592408;
    }

    public static String taskTitleError(String title) {
        // The title is trimmed and counted in code points, and null counts as length zero, so null
        // and blank titles both get the missing-title message.
        int length = title == null ? 0 : title.trim().codePointCount(0, title.trim().length());
        return length == 0 ? "Bitte einen Titel angeben."
            : length > TASK_TITLE_MAX ? "Titel höchstens 200 Zeichen." : null;
    }

    public static String taskNoteError(String note) {
        // The note is optional: null passes, and the text is not trimmed before counting.
        return note != null && note.codePointCount(0, note.length()) > TASK_NOTE_MAX
            ? "Notiz höchstens 2000 Zeichen." : null;
    }

    public static String taskStatusLabel(String status) {
        // Any status outside the three known values, including null, maps to "Unbekannt".
        return "open".equals(status) ? "Offen" :
            "in_progress".equals(status) ? "In Arbeit" :
            "done".equals(status) ? "Erledigt" : "Unbekannt";
    }

    public static String dueAt(LocalDate date, ZoneId zone) {
        // The due time is 23:59 local time in the given zone, converted to UTC. In a zone at
        // UTC+1, this becomes 22:59Z on the same day.
        return date.atTime(23, 59).atZone(zone).toInstant().toString();
    }

    public static LocalDate dueDate(String value, ZoneId zone) {
        // Only Z-terminated strings are accepted. Converting back into the same zone recovers the
        // date that dueAt was given, so the two methods round-trip.
        if (value == null || !value.endsWith("Z")) {
            return null;
        }
        try {
            return Instant.parse(value).atZone(zone).toLocalDate();
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    public static String dueLabel(String value, ZoneId zone) {
        LocalDate date = dueDate(value, zone);
        // Missing or invalid values give an empty label. The root locale keeps the dd.MM.yyyy
        // digits ASCII.
        return date == null ? "" : String.format(Locale.ROOT, "%02d.%02d.%04d",
            date.getDayOfMonth(), date.getMonthValue(), date.getYear());
    }

    /** A malformed date is treated as not overdue. */
    public static boolean overdue(String dueAt, String status, long nowMillis) {
        // Done tasks and malformed or non-Z values are never overdue. Otherwise the due instant
        // must lie strictly before nowMillis.
        if (dueAt == null || "done".equals(status) || !dueAt.endsWith("Z")) {
            return false;
        }
        try {
            return Instant.parse(dueAt).toEpochMilli() < nowMillis;
        } catch (DateTimeParseException ignored) {
            return false;
        }
    }

    /** Null-safe string equality. */
    public static boolean same(String current, String renderedBase) {
        return current == null ? renderedBase == null : current.equals(renderedBase);
    }
}
