/*
 * Writes the History table of visits and turns its rows into ItemList sections for the history
 * screen, the suggestions and the speed dial. recordVisit inserts a row when a tab shows a new
 * page, recordNavigation closes the tab's older rows, and updateTitle fills in a title that
 * arrives later. rows maps query results to Bookmark rows and byDay sorts them under day headings.
 * lastEntry is static state set only after a successful insert in recordVisit. Deletes go by id,
 * domain or day, and clearCookies works through the WebView CookieManager.
 */
package ixnotec.best.browser.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.CookieManager;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.BrowserTab;
import ixnotec.best.browser.R;
import ixnotec.best.browser.TabEntry;
import ixnotec.best.browser.util.ItemList;
import ixnotec.best.browser.util.TimeUtils;
import ixnotec.best.browser.util.UrlUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pages visited, in History, and the history lists of the speed dial.
 */
public class BrowsingHistoryDao {
    /** The last visit recorded: first is its title, second its address. */
    public static StringPair lastEntry;
    /**
     * Seconds in a day, 86400; timestamps here are seconds, so a day covers start up to but not
     * including start + DAY.
     */
    private static final int DAY = 24 * 60 * 60;
    /**
     * The cap on rows per day in the overview list.
     */
    private static final int ENTRIES_PER_DAY = 12;

    /**
     * Records the tab's page (or url, when given) as visited, unless history is off, the profile
     * is private or the tab's last visit was the same page.
     */
    public static void recordVisit(Browser browser, BrowserTab tab, SQLiteDatabase db, String title, String url, String reason) {
        if (url == null) {
            url = tab.getTabUrl(null);
        }
        if (url == null || !UrlUtils.isWebUrl(url) || browser.settings.getHistoryMode() == 0 || browser.settings.isPrivateMode()) {
            return;
        }
        // Only the tab's newest row is compared, so reloading a page adds nothing, but going A, B,
        // then A again records A twice.
        try (Cursor cursor = db.rawQuery("SELECT address FROM History WHERE tabId=? ORDER BY id DESC LIMIT 1", new String[]{String.valueOf(tab.getTabId())})) {
            if (cursor.moveToFirst() && url.equals(cursor.getString(0))) {
                return;
            }
        }
        ContentValues values = new ContentValues();
        values.put("title", title != null ? title : tab.getTitle());
        values.put("address", url);
        // The normalized address stored as domain is what queryHistory and the delete methods
        // match exactly, and what rows reads into thumbAddress for grouping.
        values.put("domain", UrlUtils.normalizeUrl(url, true, true, false));
        values.put("tabId", tab.getTabId());
        values.put("beginTimeStamp", TimeUtils.nowSeconds());
        db.insertOrThrow("History", null, values);
        // The title falls back to the tab's title, which may itself be null.
        lastEntry = new StringPair();
        lastEntry.first = values.getAsString("title");
        lastEntry.second = url;
    }

    /** The tab has moved on to url: its earlier visits end now. */
    public static void recordNavigation(String title, String url, int tabId, Browser browser) {
        // Rows whose address is the new url stay open, so after a tab goes from A to B, A's rows
        // get an end time and B's row keeps a null one.
        browser.database.execSQL("UPDATE History SET endTimeStamp=? WHERE tabId=? AND endTimeStamp IS NULL AND address!=?",
                new Object[]{TimeUtils.nowSeconds(), tabId, url});
    }

    /** Gives the latest visit of the address its page title. */
    public static void updateTitle(String title, String url, Browser browser) {
        if (title != null && url != null) {
            // Only the row with the highest id for the address is renamed, whichever tab it came
            // from.
            browser.database.execSQL("UPDATE History SET title=? WHERE id=(SELECT MAX(id) FROM History WHERE address=?)", new Object[]{title, url});
        }
    }

    private static List<Bookmark> rows(SQLiteDatabase db, String where, List<String> args) {
        List<Bookmark> rows = new ArrayList<>();
        // where is joined to the SQL as it is and must begin with WHERE or ORDER BY; values go
        // only through the placeholder args.
        try (Cursor cursor = db.rawQuery("SELECT id, title, address, domain, beginTimeStamp FROM History " + where, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                Bookmark link = new Bookmark();
                // Every history row gets type -10.
                link.type = -10;
                link.id = cursor.getInt(0);
                // A null title falls back to the address.
                link.title = cursor.getString(1) != null ? cursor.getString(1) : cursor.getString(2);
                link.address = cursor.getString(2);
                // thumbAddress holds the domain for a while; byDay and the callers clear it before
                // the row is shown.
                link.thumbAddress = cursor.getString(3);
                // listId holds beginTimeStamp in seconds, which byDay reads to find the day and
                // which is shown as HH:mm.
                link.listId = cursor.getInt(4);
                link.time = TimeUtils.format(link.listId, "HH:mm");
                rows.add(link);
            }
        }
        return rows;
    }

    /**
     * Finds local midnight in the default time zone; the 1000L keeps the multiply in long, since
     * seconds times 1000 as an int overflows for present-day timestamps.
     */
    private static int dayStart(int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000L);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    /**
     * Under a heading per day (whose address is the day in seconds), the visits, newest first.
     * With group, the visits of a site seen more than once that day become one group row; in the
     * overview (day 0) a day shows at most ENTRIES_PER_DAY rows.
     */
    private static ItemList byDay(Browser browser, List<Bookmark> visits, boolean group, boolean overview) {
        // LinkedHashMap keeps first-seen order, so with visits newest first the days come newest
        // first and each site sits where its newest visit is.
        Map<Integer, List<Bookmark>> days = new LinkedHashMap<>();
        for (Bookmark visit : visits) {
            days.computeIfAbsent(dayStart(visit.listId), d -> new ArrayList<>()).add(visit);
        }
        ItemList out = new ItemList();
        for (Map.Entry<Integer, List<Bookmark>> day : days.entrySet()) {
            Bookmark heading = BookmarkDao.createHeading(TimeUtils.formatDay(day.getKey(), browser));
            // The heading carries the day start as text, the value loadHistoryPage takes as
            // category.
            heading.address = String.valueOf(day.getKey());
            out.add(heading);
            Map<String, List<Bookmark>> sites = new LinkedHashMap<>();
            for (Bookmark visit : day.getValue()) {
                // Without group the key is the row id, so every visit stays its own entry.
                sites.computeIfAbsent(group ? visit.thumbAddress : String.valueOf(visit.id), s -> new ArrayList<>()).add(visit);
            }
            int shown = 0;
            for (List<Bookmark> site : sites.values()) {
                if (overview && shown == ENTRIES_PER_DAY) {
                    // Marks the last row added, the twelfth of the day and not the heading: with
                    // 15 sites, 12 rows are shown and the twelfth gets hasMore.
                    out.get(out.size() - 1).hasMore = true;
                    break;
                }
                Bookmark row = site.get(0);
                // Several visits to one site become a type -7 row titled with the domain and
                // count, such as "domain (3)", with the address of the newest visit.
                if (site.size() > 1) {
                    row = new Bookmark();
                    row.type = -7;
                    row.title = site.get(0).thumbAddress + " (" + site.size() + ")";
                    row.address = site.get(0).address;
                }
                // Cleared so the domain is not shown; for a single visit this changes the Bookmark
                // built by rows itself.
                row.thumbAddress = null;
                out.add(row);
                shown++;
            }
        }
        return out;
    }

    /** The history by day, or of one day when category is the day's start in seconds. */
    public static ItemList loadHistoryPage(SQLiteDatabase db, Browser browser, int category, String filterUrl) {
        // A positive category is a day start: that day's visits are grouped with no cap. Otherwise
        // the newest 500 visits are grouped with the per-day cap.
        if (category > 0) {
            return byDay(browser, rows(db, "WHERE beginTimeStamp>=? AND beginTimeStamp<? ORDER BY beginTimeStamp DESC",
                    BookmarkDao.args(category, category + DAY)), true, false);
        }
        return byDay(browser, rows(db, "ORDER BY beginTimeStamp DESC LIMIT 500", BookmarkDao.args()), true, true);
    }

    /** The visits that match the query, of the site of filterUrl when given, of one day when category is a day. */
    public static ItemList queryHistory(SQLiteDatabase db, Browser browser, String query, int category, String filterUrl) {
        StringBuilder where = new StringBuilder("WHERE (title LIKE ? OR address LIKE ?)");
        List<String> args = BookmarkDao.args("%" + query + "%", "%" + query + "%");
        if (filterUrl != null && !filterUrl.isEmpty()) {
            where.append(" AND domain=?");
            // Normalized the same way recordVisit stores domain, so the equality test can match.
            args.add(UrlUtils.normalizeUrl(filterUrl, true, true, false));
        }
        if (category > 0) {
            where.append(" AND beginTimeStamp>=? AND beginTimeStamp<?");
            args.add(String.valueOf(category));
            args.add(String.valueOf(category + DAY));
        }
        // group is false here, so matching visits are never merged.
        return byDay(browser, rows(db, where.append(" ORDER BY beginTimeStamp DESC LIMIT 500").toString(), args), false, false);
    }

    /** Earlier searches that start with the query, then pages visited that match it; three at most. */
    public static ItemList searchHistoryMatches(SQLiteDatabase db, Browser browser, String query, String filterUrl) {
        ItemList out = new ItemList();
        // Earlier searches are matched by prefix only, newest first, and become type -8 rows.
        try (Cursor cursor = db.rawQuery("SELECT search FROM SearchHistory WHERE search LIKE ? ORDER BY timeStamp DESC LIMIT 3", new String[]{query + "%"})) {
            while (cursor.moveToNext()) {
                Bookmark search = new Bookmark();
                search.type = -8;
                search.title = cursor.getString(0);
                search.address = cursor.getString(0);
                out.addUnique(search);
            }
        }
        // Searches fill the list first and visits only fill what is left of three: with two
        // searches, at most one visit is added, and addUnique drops duplicates.
        for (Bookmark visit : rows(db, "WHERE title LIKE ? OR address LIKE ? GROUP BY address ORDER BY MAX(beginTimeStamp) DESC LIMIT 3",
                BookmarkDao.args("%" + query + "%", "%" + query + "%"))) {
            if (out.size() < 3) {
                visit.thumbAddress = null;
                out.addUnique(visit);
            }
        }
        return out;
    }

    private static Bookmark tabChip(int type, TabEntry entry) {
        Bookmark chip = new Bookmark();
        chip.type = type;
        chip.id = entry.id;
        chip.address = entry.url;
        // Without a title the chip shows a readable title made from the url.
        chip.title = entry.title != null ? entry.title : UrlUtils.getReadableTitle(entry.url);
        return chip;
    }

    /**
     * The most visited pages that match the query under a heading; with a limit, a "show more" row
     * opens them all (category -4). Without a query the open tabs, a new-tab chip and the recently
     * closed tabs come first.
     */
    public static void appendHistory(SQLiteDatabase db, Browser browser, String query, ItemList out, int limit) {
        // The tab sections appear only for an empty query with a non-negative limit; a negative
        // limit gives only the most-visited section.
        if (query.isEmpty() && limit >= 0) {
            out.add(BookmarkDao.createHeading(browser.getString(R.string.open_tabs)));
            for (TabEntry entry : browser.tabManager.getEntries()) {
                // Tabs without a url get no chip.
                if (entry.url != null) {
                    out.add(tabChip(-17, entry));
                }
            }
            // The type -12 chip has no title or address.
            Bookmark newTab = new Bookmark();
            newTab.type = -12;
            out.add(newTab);
            if (!browser.closedTabs.isEmpty()) {
                out.add(BookmarkDao.createHeading(browser.getString(R.string.recently_closed)));
                for (TabEntry entry : browser.closedTabs) {
                    out.add(tabChip(-2, entry));
                }
            }
        }
        // Addresses are ranked by number of visits, ties broken by the latest visit.
        List<Bookmark> visits = rows(db, "WHERE title LIKE ? OR address LIKE ? GROUP BY address ORDER BY COUNT(*) DESC, MAX(beginTimeStamp) DESC",
                BookmarkDao.args("%" + query + "%", "%" + query + "%"));
        if (visits.isEmpty()) {
            return;
        }
        out.add(BookmarkDao.createHeading(browser.getString(R.string.most_visited)));
        for (int i = 0; i < visits.size(); i++) {
            // Same rule as findBookmarks: with limit 4 and ten addresses, four rows are added and
            // then a type -4 "more" row.
            if (limit >= 0 && i == limit) {
                out.add(BookmarkDao.createMoreItem(-4));
                break;
            }
            visits.get(i).thumbAddress = null;
            out.add(visits.get(i));
        }
    }

    public static void delete(Browser browser, int id) {
        // Deletes one visit by its row id.
        browser.database.delete("History", "id=?", new String[]{String.valueOf(id)});
    }

    public static void deleteHistoryForDomain(String domain, Browser browser, SQLiteDatabase db) {
        // An exact match on the stored normalized domain, so the caller must pass that form.
        db.delete("History", "domain=?", new String[]{domain});
    }

    /** Deletes the day's history, or only the domain's when one is given. */
    public static void deleteHistoryForDate(int seconds, Browser browser, SQLiteDatabase db, String domain) {
        // Any time in a day maps to that day's local midnight, so 15:30 deletes everything from
        // 00:00 up to the next midnight.
        int start = dayStart(seconds);
        if (domain == null || domain.isEmpty()) {
            db.delete("History", "beginTimeStamp>=? AND beginTimeStamp<?", new String[]{String.valueOf(start), String.valueOf(start + DAY)});
        } else {
            db.delete("History", "beginTimeStamp>=? AND beginTimeStamp<? AND domain=?", new String[]{String.valueOf(start), String.valueOf(start + DAY), domain});
        }
    }

    /** Expires every cookie the hosts have. */
    public static void clearCookies(Context context, String[] hosts) {
        CookieManager cookies = CookieManager.getInstance();
        for (String host : hosts) {
            if (host == null || host.isEmpty()) {
                continue;
            }
            // Cookies are read and expired only under the https address of the host.
            String url = "https://" + host;
            String cookie = cookies.getCookie(url);
            if (cookie != null) {
                for (String pair : cookie.split(";")) {
                    // Each "name=value" pair is rewritten with an empty value and Max-Age=0 so it
                    // expires; the name is the text before the first "=".
                    cookies.setCookie(url, pair.split("=")[0].trim() + "=; Max-Age=0; Domain=" + host + "; Path=/");
                }
            }
        }
        // flush writes the changed cookies to storage.
        cookies.flush();
    }
}
