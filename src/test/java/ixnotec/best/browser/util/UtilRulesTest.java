/*
 * Robolectric tests fix the exact results of the browser's helpers. They cover how typed text
 * becomes an address or a search, how hosts are shortened, and how saved-page and media addresses
 * are recognised. They also cover sentence stepping in a speech document, unit conversion keys,
 * and per-site settings overriding global ones.
 */
package ixnotec.best.browser.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ixnotec.best.browser.SettingsHelper;
import ixnotec.best.browser.db.Bookmark;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    /**
     * Search-URL building, saved-page paths and SettingsHelper all need this Robolectric
     * application context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void typedTextIsAnAddressOrASearch() {
        assertTrue(UrlUtils.isUrl("example.com/news"));
        assertTrue(UrlUtils.isUrl("localhost:8080"));
        assertFalse(UrlUtils.isUrl("cats and dogs"));
        assertFalse(UrlUtils.isUrl("   "));
        assertEquals("https://example.com", UrlUtils.normalizeUrl("example.com ", true));
        assertEquals("http://example.com/a", UrlUtils.normalizeUrl("http://example.com/a", true));
        // With a null third argument the query goes to DuckDuckGo, form-encoded: "cats & dogs"
        // becomes q=cats+%26+dogs.
        assertEquals("https://duckduckgo.com/?q=cats+%26+dogs", UrlUtils.toSearchUrl("cats & dogs", context, null));
    }

    @Test
    public void hostFormatter() {
        assertNull(UrlUtils.normalizeUrl(null, true, true, false));
        // The host is lower-cased and stripped of scheme, path and query, and the third flag drops
        // www (false on the next line keeps it).
        assertEquals("example.com", UrlUtils.normalizeUrl("https://www.Example.com/a?b=c", true, true, false));
        assertEquals("www.example.com", UrlUtils.normalizeUrl("https://www.Example.com/a", true, false, false));
        assertEquals("youtube.com", UrlUtils.normalizeUrl("https://m.youtube.com/watch?v=1", true, true, true));
        // Addresses without a host give an empty string; only null input gives null.
        assertEquals("", UrlUtils.normalizeUrl("file:///sdcard/page.html", true, true, false));
        assertEquals("", UrlUtils.normalizeUrl("about:blank", true, true, false));
        assertEquals("example.com/a", UrlUtils.formatForDisplay("https://www.example.com/a/", null, false));
        // Two-part suffixes stay whole: news.bbc.co.uk gives bbc.co.uk, not co.uk.
        assertEquals("bbc.co.uk", UrlUtils.getRootDomain("https://news.bbc.co.uk/x"));
        // Parameters are read even from mailto addresses and percent-decoded; a missing one gives
        // null.
        assertEquals("a b", UrlUtils.getQueryParam("mailto:x@example.com?subject=a%20b", "subject"));
        assertNull(UrlUtils.getQueryParam("https://example.com/", "subject"));
    }

    @Test
    public void savedPagesAndVideoAddresses() throws Exception {
        assertTrue(UrlUtils.isSpecialUrl("offline://3"));
        assertFalse(UrlUtils.isSpecialUrl(null));
        // Resolution gives null until the file at the false-flag path exists, then returns the
        // true-flag path.
        assertNull(UrlUtils.resolveOfflineUrl("offline://3", context));
        assertTrue(new File(DownloadHandler.getSavedPagePath(3, context, false)).createNewFile());
        assertEquals(DownloadHandler.getSavedPagePath(3, context, true), UrlUtils.resolveOfflineUrl("offline://3", context));
        assertTrue(UrlUtils.isStreamableVideoUrl("https://www.youtube.com/watch?v=abc"));
        assertFalse(UrlUtils.isStreamableVideoUrl("https://example.com/film.mp4"));
        assertEquals(Integer.valueOf(4), UrlUtils.detectType("https://example.com/film.mp4", null));
        // Extension matching ignores case, since .JPG is still recognised.
        assertEquals(Integer.valueOf(2), UrlUtils.detectType("https://example.com/cat.JPG", null));
        // Only a Google AMP wrapper is unwrapped; any other address gives null, not itself.
        assertEquals("https://example.com/story", UrlUtils.getNonAmpUrl("https://www.google.com/amp/s/example.com/story"));
        assertNull(UrlUtils.getNonAmpUrl("https://example.com/story"));
    }

    @Test
    public void documentWalksSentencesAcrossParagraphs() throws Exception {
        // Each entry is tag, paragraph id, text; "One. Two." splits in two, so sentence ids run 0
        // to 2 across blocks while paragraph ids keep the given 4.
        SpeechDocument document = new SpeechDocument("[[\"p\",0,\"One. Two.\"],[\"h1\",4,\"Three.\"]]", Locale.ENGLISH);
        assertEquals(3, document.size());
        // Null starts the walk, each call takes the last sentence id, and null marks the end.
        Paragraph first = document.getNextSentence(null);
        assertEquals("One.", first.getText());
        assertTrue(first.isFirstInBlock());
        Paragraph second = document.getNextSentence(first.getSentenceId());
        assertEquals("Two.", second.getText());
        assertTrue(second.isLastInBlock());
        Paragraph third = document.getNextSentence(second.getSentenceId());
        assertEquals(4, third.getParagraphId());
        assertEquals("H1", third.getTagName());
        assertTrue(third.isFirstInBlock());
        assertNull(document.getNextSentence(third.getSentenceId()));
        assertEquals("Two.", document.getPreviousSentence(2).getText());
        assertNull(document.getPreviousSentence(0));
        // Sentence 1 belongs to the block opened by sentence 0; sentence 2 opens its own.
        assertEquals(Integer.valueOf(0), document.getFirstSentenceIdInBlock(1));
        assertEquals(Integer.valueOf(2), document.getFirstSentenceIdInBlock(2));
    }

    @Test
    public void unitConversionKey() {
        // Cups give a marker key instead of a converted text, while weights convert in place: 10
        // kg is about 22.05 lb.
        assertEquals("__show_cup_conversion__", DialogUtils.getConversionKey("add 2 cups of flour"));
        assertEquals("10 kg = 22.05 lb", DialogUtils.getConversionKey("it weighs 10 kg"));
        assertNull(DialogUtils.getConversionKey("a kangaroo"));
        // A decimal comma is read as a point; "cup" does not match "2 cups", giving null.
        assertEquals(1.5f, DialogUtils.getConversionValue("1,5 cups", "cups"), 0.001);
        assertNull(DialogUtils.getConversionValue("2 cups", "cup"));
    }

    @Test
    public void siteSettingsFollowTheGlobalOnesUnlessSet() {
        SettingsHelper settings = new SettingsHelper(context);
        Bookmark site = new Bookmark();
        // With no site, or unset site fields, the global default (on) applies; a site value of 0
        // overrides it.
        assertTrue(settings.isAdBlockEnabled(null));
        assertTrue(settings.isAdBlockEnabled(site));
        site.blockAds = 0;
        assertFalse(settings.isAdBlockEnabled(site));
        // The global preference changes only the null-site answer; the site's 0 still wins.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("desktopMode", true).commit();
        assertTrue(settings.isDesktopModeEnabled(null));
        site.desktopMode = 0;
        assertFalse(settings.isDesktopModeEnabled(site));
        // gpsAllowed reads inversely to the method: 1 means not blocked, 0 blocked.
        site.gpsAllowed = 1;
        assertFalse(settings.isGpsBlocked(site));
        site.gpsAllowed = 0;
        assertTrue(settings.isGpsBlocked(site));
    }
}
