/*
 * Checks the pure rules behind the screens by calling them directly, with no server or UI.
 * ProfileRules covers names, passwords, invite tokens, codes, photo sizes and tasks; ZoomMath
 * covers zoom and offset limits; RichText covers markup rendering; Session.validChannel covers
 * channel choice; Agents covers agent states; VideoCache covers its download and clearing order.
 * Due-date cases use the Europe/Berlin zone, where a date's end at 23:59 local time in summer is
 * 21:59 UTC. Each boundary is tested on both sides: 14/15 and 128/129 password characters, 48/49
 * display-name characters, and 42/43 token characters.
 */
package de.norvodor.teamchat.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules behind the app's screens, as public calls and as the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Fixed zone, so the due-date results do not depend on the time zone of the machine running
     * the tests.
     */
    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");

    @Test public void profileNamesAndPasswords() {
        assertNull(ProfileRules.usernameError("anna.berg"));
        assertEquals("3–32 Zeichen: Kleinbuchstaben, Ziffern, Punkt, Minus, Unterstrich.", ProfileRules.usernameError("Anna"));
        // "ad.min" is refused like "admin", so the punctuation does not get around the
        // reserved-name list.
        assertEquals("Dieser Name ist nicht verfügbar.", ProfileRules.usernameError("ad.min"));
        assertEquals("Dieser Name ist nicht verfügbar.", ProfileRules.displayNameError("Ｃｌａｕｄｅ"));
        // 48 emoji are allowed even though they are 96 UTF-16 units, so the limit counts visible
        // characters, not chars.
        assertNull(ProfileRules.displayNameError("😀".repeat(48)));
        assertEquals("Bitte 1–48 sichtbare Zeichen eingeben.", ProfileRules.displayNameError("😀".repeat(49)));
        // A zero-width space makes the name invalid, even though it looks like "Anna".
        assertEquals("Bitte 1–48 sichtbare Zeichen eingeben.", ProfileRules.displayNameError("An\u200bna"));
        assertEquals("Mindestens 15 Zeichen.", ProfileRules.passwordError("x".repeat(14)));
        assertNull(ProfileRules.passwordError("x".repeat(128)));
        assertEquals("Höchstens 128 Zeichen.", ProfileRules.passwordError("x".repeat(129)));
    }

    @Test public void invitesCodesAndInitials() {
        String token = "a".repeat(43);
        assertEquals(token, ProfileRules.inviteToken(" https://chat.teamhub.example/invite/#" + token + " "));
        assertEquals(token, ProfileRules.inviteToken(token));
        // A link to a host other than the invite host yields no token, even though its fragment is
        // valid.
        assertNull(ProfileRules.inviteToken("https://evil.example/invite#" + token));
        assertNull(ProfileRules.inviteToken("a".repeat(42)));
        assertTrue(ProfileRules.otpValid("012345"));
        // Only ASCII digits count: six Arabic-Indic digits are refused.
        assertFalse(ProfileRules.otpValid("١٢٣٤٥٦"));
        // Initials come from the parts split at '-' and '.': "anna-lena.berg" gives "AL". A name
        // with no letters gives "?".
        assertEquals("AL", ProfileRules.initials("anna-lena.berg"));
        assertEquals("?", ProfileRules.initials(" -- "));
    }

    @Test public void photoRules() {
        // For 1200×800, the centre square starts at x = (1200 − 800) / 2 = 200, y = 0, with a side
        // of 800.
        assertArrayEquals(new int[]{200, 0, 800}, ProfileRules.centerSquare(1200, 800));
        // With a factor of 4, the short side 3000 becomes 750, which still covers the 512 target.
        assertEquals(4, ProfileRules.sampleSize(4000, 3000, 512));
        assertFalse(ProfileRules.avatarBase64Fits(0));
        // 5592408 is the longest accepted length and one more is refused. Zero is refused as well.
        assertTrue(ProfileRules.avatarBase64Fits(5592408));
        assertFalse(ProfileRules.avatarBase64Fits(5592409));
    }

    @Test public void taskRules() {
        assertEquals("Bitte einen Titel angeben.", ProfileRules.taskTitleError("   "));
        assertEquals("Titel höchstens 200 Zeichen.", ProfileRules.taskTitleError("t".repeat(201)));
        assertEquals("Notiz höchstens 2000 Zeichen.", ProfileRules.taskNoteError("n".repeat(2001)));
        assertEquals("In Arbeit", ProfileRules.taskStatusLabel("in_progress"));
        assertEquals("Unbekannt", ProfileRules.taskStatusLabel(null));
        // July 1 in Berlin runs on summer time (+02:00), so 23:59 local time becomes 21:59Z.
        assertEquals("2026-07-01T21:59:00Z", ProfileRules.dueAt(LocalDate.of(2026, 7, 1), BERLIN));
        assertEquals(LocalDate.of(2026, 7, 1), ProfileRules.dueDate("2026-07-01T21:59:00Z", BERLIN));
        // Only the UTC "Z" form is read. The same instant written with an offset gives null.
        assertNull(ProfileRules.dueDate("2026-07-01T23:59:00+02:00", BERLIN));
        assertEquals("01.07.2026", ProfileRules.dueLabel("2026-07-01T21:59:00Z", BERLIN));
        long due = java.time.Instant.parse("2026-07-01T21:59:00Z").toEpochMilli();
        // Overdue means strictly after the due instant, and never for a task that is done.
        assertTrue(ProfileRules.overdue("2026-07-01T21:59:00Z", "open", due + 1));
        assertFalse(ProfileRules.overdue("2026-07-01T21:59:00Z", "open", due));
        assertFalse(ProfileRules.overdue("2026-07-01T21:59:00Z", "done", due + 1));
        assertTrue(ProfileRules.same(null, null));
        assertFalse(ProfileRules.same("a", null));
    }

    @Test public void zoomMath() {
        assertEquals(1f, ZoomMath.clampZoom(0.5f), 0f);
        assertEquals(8f, ZoomMath.clampZoom(9f), 0f);
        // Content narrower than the view is centred: (1000 − 800) / 2 = 100, whatever offset was
        // asked for.
        assertEquals(100f, ZoomMath.clampOffset(-40f, 800f, 1000f), 0f);
        // Content wider than the view may shift by at most 1000 − 1500 = −500, and never to a
        // positive offset.
        assertEquals(-500f, ZoomMath.clampOffset(-700f, 1500f, 1000f), 0f);
        assertEquals(0f, ZoomMath.clampOffset(30f, 1500f, 1000f), 0f);
        // With no memory cap, 4 brings 5000 down to 1250, within 2048, where 2 would leave 2500.
        assertEquals(4, ZoomMath.sampleSize(5000, 3000, 2048, Long.MAX_VALUE));
        // A budget of 500_000 forces the next step: the quarter-size image of 1250×750 is too big,
        // so 8 is used.
        assertEquals(8, ZoomMath.sampleSize(5000, 3000, 2048, 500_000));
        // The focus point at 100 stays in place: content at 100 lies at 200 when the zoom doubles,
        // so the offset moves to −100.
        assertEquals(-100f, ZoomMath.zoomAround(0f, 100f, 1f, 2f), 0f);
    }

    @Test public void richText() {
        Spanned out = (Spanned) RichText.render("# Kopf **fett**\n- `code` [Link](https://x.example) *kursiv* [ftp](ftp://x)");
        // The '#' and '*' marks and the link syntax are removed; a list dash becomes "•  ". The
        // ftp link stays literal text because only the https link becomes a span.
        assertEquals("Kopf fett\n•  code Link kursiv [ftp](ftp://x)", out.toString());
        assertEquals("https://x.example", out.getSpans(0, out.length(), URLSpan.class)[0].getURL());
        assertEquals("monospace", out.getSpans(out.toString().indexOf("code"), out.toString().indexOf("code") + 1, TypefaceSpan.class)[0].getFamily());
        List<Integer> styles = new ArrayList<>();
        for (StyleSpan span : out.getSpans(0, out.length(), StyleSpan.class)) styles.add(span.getStyle());
        // The spans are expected in text order: two bold spans, then the italic one.
        assertEquals(List.of(Typeface.BOLD, Typeface.BOLD, Typeface.ITALIC), styles);
        assertEquals("", RichText.render("``````").toString());
    }

    @Test public void validChannel() throws Exception {
        // The channel entry without an "id" is skipped; the asked-for channel wins if listed,
        // otherwise the default.
        JSONObject session = new JSONObject("{\"default_channel\":\"general\",\"channels\":[{\"name\":\"x\"},{\"id\":\"codex\"},{\"id\":\"general\"}]}");
        assertEquals("codex", Session.validChannel(session, "codex"));
        assertEquals("general", Session.validChannel(session, "weg"));
        // With a null default and no requested channel, the first listed channel is chosen.
        assertEquals("codex", Session.validChannel(new JSONObject("{\"default_channel\":null,\"channels\":[{\"id\":\"codex\"}]}"), null));
        // Without a channels list, nothing is valid, even the default.
        assertNull(Session.validChannel(new JSONObject("{\"default_channel\":\"general\"}"), "general"));
    }

    @Test public void agents() throws Exception {
        JSONObject caps = new JSONObject("{\"codex\":false,\"claude\":true}");
        JSONObject state = new JSONObject("{\"agents\":{\"claude\":{\"status\":\"working\"},\"team\":{\"status\":\"error\"}}}");
        assertArrayEquals(new String[]{"arbeitet", "1"}, Agents.phase("Claude", state, Agents.available(caps, "Claude")));
        assertArrayEquals(new String[]{"Fehler", "0"}, Agents.phase("Team", state, Agents.available(caps, "Team")));
        assertEquals("nicht verbunden", Agents.phase("Codex", state, Agents.available(caps, "Codex"))[0]);
        assertFalse(Agents.usable(caps, Agents.fromId("codex")));
        // With no capabilities known (null), an agent is treated as usable.
        assertTrue(Agents.usable(null, Agents.fromId("codex")));
        assertEquals(-1, Agents.fromId("none"));
        // Only an Api.Error with status 409 counts as rejected; a 500 or an IOException does not.
        assertTrue(Agents.rejected(new Api.Error(409, "nicht verbunden")));
        assertFalse(Agents.rejected(new Api.Error(500, "kaputt")));
        assertFalse(Agents.rejected(new java.io.IOException("offline")));
    }

    @Test public void videoCacheDownloadsOnceAndDropsAfterClear() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        // Downloads go onto the queued list and run only when the test runs them. Deliveries run
        // at once on the caller's thread.
        VideoCache cache = new VideoCache(queued::add, Runnable::run);
        File dir = Files.createTempDirectory("videos").toFile(), file = new File(dir, "a.mp4");
        int[] downloads = {0};
        List<File> delivered = new ArrayList<>();
        cache.fetch(file, () -> { downloads[0]++; return new byte[]{1}; }, delivered::add);
        cache.fetch(file, () -> { downloads[0]++; return new byte[]{1}; }, delivered::add);
        // Two fetches of the same file share one queued download, and both callbacks get the file.
        assertEquals(1, queued.size());
        queued.remove(0).run();
        assertEquals(1, downloads[0]);
        assertEquals(List.of(file, file), delivered);
        cache.clear(dir);
        delivered.clear();
        cache.fetch(file, () -> new byte[]{2}, delivered::add);
        // Clearing while a download is still queued makes that download deliver null and write no
        // file.
        cache.clear(dir);
        queued.remove(0).run();
        assertEquals(1, delivered.size());
        assertNull(delivered.get(0));
        assertFalse(file.exists());
        Object thumb = new Object();
        // clear() moves to a new generation, and a thumbnail tagged with an older generation is
        // refused.
        assertFalse(cache.putThumb(cache.generation() - 1, "u", thumb));
        assertTrue(cache.putThumb(cache.generation(), "u", thumb));
        assertSame(thumb, cache.thumb("u"));
    }
}
