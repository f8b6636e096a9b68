/*
 * Exercises the DAOs directly against the database of a started browser from BrowserTestBase,
 * covering favourite lookup, read-later state, per-site settings, tags and browsing history. Each
 * test calls start() first so that browser and browser.database exist, then saves rows and reads
 * them back through the same DAO methods the start page uses. The tests share no state beyond what
 * start() sets up.
 */
package ixnotec.best.browser.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import ixnotec.best.browser.BrowserTab;
import ixnotec.best.browser.BrowserTestBase;
import ixnotec.best.browser.util.ItemList;

public class DataLayerTest extends BrowserTestBase {

    /**
     * Every call passes the same fixed arguments to saveItem, varying only the address, the title
     * and the type number that later lookups must match.
     */
    private Bookmark fave(String url, String title, int type) {
        return BookmarkDao.saveItem(browser, 0, url, title, 0, true, true, type, null, null, null, null, null);
    }

    @Test
    public void favouriteIsFoundByAddressTypeAndQuoteText() {
        start();
        SQLiteDatabase db = browser.database;
        Bookmark image = fave("https://example.com/cat.png", "Cat", 2);
        // The lookup matches on type as well as address: the same address asked for with type 1
        // finds nothing.
        assertTrue(BookmarkDao.findBookmark("https://example.com/cat.png", 2, null, db, false).isFavourite());
        assertNull(BookmarkDao.findBookmark("https://example.com/cat.png", 1, null, db, false));
        // Saving the same address and type again returns the existing row's id rather than adding
        // a second row.
        assertEquals(image.id, fave("https://example.com/cat.png", "Cat again", 2).id);
        BookmarkDao.saveItem(browser, 0, "https://example.com/essay", "To be or not", 0, true, false, 3, null, db, null, null, null);
        // For type 3 the text passed as the first argument finds the item, whose address is the
        // page the text came from.
        assertEquals("https://example.com/essay", BookmarkDao.findBookmark("To be or not", 3, "To be or not", db, false).address);
    }

    @Test
    public void readLaterOnOpenedAndOff() {
        start();
        SQLiteDatabase db = browser.database;
        Bookmark saved = BookmarkDao.saveItem(browser, 0, "https://example.com/long-read", "Long read", 0, false, true, 1, null, db, 1, null, null);
        assertTrue(BookmarkDao.findReadLater("https://example.com/long-read", db).isReadLater());
        assertEquals(1, BookmarkDao.loadReadLaterItems("", null, browser, false).size());
        // Once markOpened has run, savedState moves from 1 to 2, and the loader called with true
        // then lists nothing, while the call with false before it listed the one item.
        BookmarkDao.markOpened(db, saved.id);
        assertEquals(Integer.valueOf(2), BookmarkDao.getItemById(saved.id, db).savedState);
        assertTrue(BookmarkDao.loadReadLaterItems("", null, browser, true).isEmpty());
        // Passing the existing id updates that row; findReadLater still finds it, but it no longer
        // counts as read later.
        BookmarkDao.saveItem(browser, saved.id, saved.address, null, 0, false, false, null, null, db, 0, null, null);
        assertFalse(BookmarkDao.findReadLater("https://example.com/long-read", db).isReadLater());
    }

    @Test
    public void siteSettingIsSavedAndReadBack() {
        start();
        // With false no row is made, so an unknown site gives null; with true a row is created and
        // returned for editing.
        assertNull(BookmarkDao.getForUrl("https://www.example.com/page", false, browser));
        Bookmark site = BookmarkDao.getForUrl("https://www.example.com/page", true, browser);
        site.blockAds = 0;
        site.customCss = ".ad{display:none}";
        BookmarkDao.save(site, browser.database);
        Bookmark again = BookmarkDao.getForUrl("example.com", false, browser);
        assertEquals(Integer.valueOf(0), again.blockAds);
        assertEquals(".ad{display:none}", again.customCss);
        assertNull(again.desktopMode);
        assertNull(BookmarkDao.getForUrl("https://other.example/", false, browser));
        // The site-setting row is not returned by getAll.
        assertTrue(BookmarkDao.getAll(browser).isEmpty());
    }

    @Test
    public void tagsAreCountedAndTheirBookmarksGoWithThem() {
        start();
        Bookmark page = fave("https://example.com/", "Example", 1);
        Tag news = TagManager.getOrCreateTag("news", browser);
        // Surrounding spaces are ignored, so " news " gives the same tag id as "news".
        assertEquals(news.getId(), TagManager.getOrCreateTag(" news ", browser).getId());
        BookmarkTags.addTag(page.id, news.getId(), browser);
        BookmarkTags.addTag(page.id, news.getId(), browser);
        // Adding the same link twice still counts one bookmark.
        assertEquals(1, BookmarkTags.countBookmarksWithTag(browser, news.getId()));
        // The item's tags field holds the tag names, here just "news".
        assertEquals("news", BookmarkDao.getItemById(page.id, browser.database).tags);
        BookmarkTags.removeTag(page.id, news.getId(), browser);
        assertEquals(0, BookmarkTags.countBookmarksWithTag(browser, news.getId()));
        BookmarkTags.addTag(page.id, news.getId(), browser);
        // deleteBookmarksWithTag removes the tagged item itself, and deleteTag then leaves no tags
        // at all.
        BookmarkDao.deleteBookmarksWithTag(browser, news.getId());
        TagManager.deleteTag(news.getId(), browser);
        assertNull(BookmarkDao.getItemById(page.id, browser.database));
        assertTrue(TagManager.getAllTags(browser).isEmpty());
    }

    @Test
    public void visitIsListedByDayAndDomainThenDeleted() {
        start();
        BrowserTab tab = browser.getCurrentTab();
        SQLiteDatabase db = browser.database;
        BrowsingHistoryDao.recordVisit(browser, tab, db, "News", "https://www.example.com/news", "test");
        BrowsingHistoryDao.recordVisit(browser, tab, db, "News", "https://www.example.com/news", "test");
        BrowsingHistoryDao.recordVisit(browser, tab, db, "Other", "https://other.example/", "test");
        // Page 0 starts with a type -3 heading whose address holds the day's start as an int. The
        // two identical News visits become one row, so there are 3 rows: heading, Other, News.
        ItemList day = BrowsingHistoryDao.loadHistoryPage(db, browser, 0, null);
        assertEquals(-3, day.get(0).type);
        int dayStart = Integer.parseInt(day.get(0).address);
        assertEquals(3, day.size());
        assertEquals("Other", day.get(1).title);
        // With -2 and an address, only example.com visits are listed, the www host included: a
        // heading plus one row.
        ItemList site = BrowsingHistoryDao.queryHistory(db, browser, "", -2, "https://example.com/");
        assertEquals(2, site.size());
        assertEquals("https://www.example.com/news", site.get(1).address);
        BrowsingHistoryDao.deleteHistoryForDate(dayStart, browser, db, "example.com");
        // The date delete limited to example.com leaves only the other.example visit; the 1 is the
        // result size minus its heading row.
        assertEquals(1, BrowsingHistoryDao.queryHistory(db, browser, "", 0, null).size() - 1);
        BrowsingHistoryDao.deleteHistoryForDomain("other.example", browser, db);
        assertTrue(BrowsingHistoryDao.loadHistoryPage(db, browser, dayStart, null).isEmpty());
    }

    @Test
    public void favesSectionHasHeadingItemsAndMore() {
        start();
        fave("https://one.example/", "One", 1);
        fave("https://two.example/", "Two", 1);
        fave("https://three.example/", "Three", 1);
        ItemList rows = new ItemList();
        // Three type-1 faves with 2 asked for give a heading plus two rows, and only the last row
        // carries hasMore.
        BookmarkDao.addSection(browser, "", 2, rows, 1, "Pages", false, false, null);
        assertEquals(3, rows.size());
        assertEquals(-3, rows.get(0).type);
        assertFalse(rows.get(1).hasMore);
        assertTrue(rows.get(2).hasMore);
        ItemList empty = new ItemList();
        // With no images saved and true passed, the section still gives three rows, ending in the
        // import hint row; with false and no videos it gives nothing.
        BookmarkDao.addSection(browser, "", -1, empty, 2, "Images", true, false, null);
        assertEquals(3, empty.size());
        assertEquals(BookmarkDao.IMPORT_HINT_ID, empty.get(2).id);
        ItemList none = new ItemList();
        BookmarkDao.addSection(browser, "", -1, none, 4, "Videos", false, false, null);
        assertTrue(none.isEmpty());
    }
}
