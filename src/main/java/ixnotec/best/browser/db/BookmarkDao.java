/*
 * Builds every read on one SELECT that adds each item's joined tag names, runs it through query or
 * first, and turns each row into a Bookmark. Site records, which carry a host in trustedAddress,
 * are kept apart by a "trustedAddress IS NULL" test in the favourite, read-later and address
 * lookups. Writes go straight to SQLite, and those that change favourites clear
 * FavesAdapter.cachedFaves so the favourites list reloads. The create methods build the synthetic
 * speed dial rows that share the Bookmark type.
 */
package ixnotec.best.browser.db;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.speeddial.adapter.FavesAdapter;
import ixnotec.best.browser.util.ItemList;
import ixnotec.best.browser.util.TimeUtils;
import ixnotec.best.browser.util.UrlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes Item rows: favourites, items saved for later, downloads and the per-site
 * records that hold a site's own settings (kept under the site's host in trustedAddress).
 */
public class BookmarkDao {
    /** Every column of Item and the item's tag names joined by "_%_". */
    private static final String SELECT = "SELECT Item.*, (SELECT GROUP_CONCAT(Tag.name, '_%_') FROM Item2Tag "
            + "JOIN Tag ON Tag.id = Item2Tag.tagId WHERE Item2Tag.itemId = Item.id) AS tags FROM Item ";
    /**
     * Given to the import hint row in addSection, so a tap on it can be told from the other hints,
     * which carry id 0.
     */
    public static final int IMPORT_HINT_ID = -30572596;

    /**
     * Every call goes through the helper's single shared instance.
     */
    static SQLiteDatabase writable(Context context) {
        return BrowserDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    private static ArrayList<Bookmark> query(SQLiteDatabase db, String where, List<String> args) {
        // where is appended straight after SELECT, so it must begin with WHERE or ORDER or be
        // empty; the cursor is closed by try-with-resources even when a row fails to load.
        ArrayList<Bookmark> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(SELECT + where, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                rows.add(new Bookmark(cursor));
            }
        }
        return rows;
    }

    private static Bookmark first(SQLiteDatabase db, String where, List<String> args) {
        // LIMIT 1 is appended, so where must not carry its own LIMIT.
        ArrayList<Bookmark> rows = query(db, where + " LIMIT 1", args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    static List<String> args(Object... values) {
        List<String> list = new ArrayList<>();
        for (Object value : values) {
            // String.valueOf turns null into the text "null", so a null value binds as that
            // string, not as SQL NULL.
            list.add(String.valueOf(value));
        }
        return list;
    }

    /**
     * Adds an item (id 0) or changes one. A new item with mergeExisting joins the row of the same
     * address and type when there is one. Null values leave the column as it is. Returns the saved
     * item, or null for an empty address.
     */
    public static Bookmark saveItem(Context context, int id, String address, String title, int dailyUsageLimit, boolean faveByUser,
                                    boolean mergeExisting, Integer type, String thumbAddress, SQLiteDatabase db,
                                    Integer savedForLater, String mimeType, Long systemDownloadId) {
        if (address == null || address.trim().isEmpty()) {
            // An empty or blank address returns before the database is opened.
            return null;
        }
        if (db == null) {
            db = writable(context);
        }
        if (id == 0 && mergeExisting) {
            // A new item merges into the existing row only when asked; with type null, a row of
            // any type at that address is taken.
            Bookmark existing = findBookmark(address, type, null, db, false);
            if (existing != null && (type == null || existing.type == type)) {
                id = existing.id;
            }
        }
        ContentValues values = new ContentValues();
        values.put("address", address);
        if (title != null) {
            values.put("title", title);
        }
        // Always written, so updating an item sets its limit to the given value, 0 included.
        values.put("dailyUsageLimit", dailyUsageLimit);
        if (faveByUser) {
            // false leaves isFavourite as it is, so saving here never removes a favourite.
            values.put("isFavourite", 1);
        }
        if (type != null) {
            values.put("typeId", type);
        }
        if (thumbAddress != null) {
            values.put("thumbAddress", thumbAddress);
        }
        if (savedForLater != null) {
            values.put("readLaterStatus", savedForLater);
        }
        if (mimeType != null) {
            values.put("mimeType", mimeType);
        }
        if (systemDownloadId != null) {
            values.put("systemDownloadId", systemDownloadId);
        }
        if (id > 0) {
            db.update("Item", values, "id=?", new String[]{String.valueOf(id)});
        } else {
            if (type == null) {
                // New rows with no type get one detected from address and mime type; insertOrThrow
                // throws SQLException when the insert fails.
                values.put("typeId", UrlUtils.detectType(address, mimeType));
            }
            values.put("createdTimeStamp", TimeUtils.nowSeconds());
            id = (int) db.insertOrThrow("Item", null, values);
        }
        // Cleared after every save so the favourites list reloads.
        FavesAdapter.cachedFaves = null;
        // Reads the row back so the caller gets the stored values and tags, not just those given.
        return getItemById(id, db);
    }

    /** Stores a site's own settings, its CSS and JS, and the location choice. */
    public static void save(Bookmark bookmark, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        // Every column is written, nulls included, so a null field resets the site to follow the
        // global setting.
        values.put("blockAds", bookmark.blockAds);
        values.put("desktopMode", bookmark.desktopMode);
        values.put("blockGdprWarnings", bookmark.blockGdpr);
        values.put("allowGps", bookmark.gpsAllowed);
        values.put("customCss", bookmark.customCss);
        values.put("customJs", bookmark.customJs);
        db.update("Item", values, "id=?", new String[]{String.valueOf(bookmark.id)});
    }

    /**
     * The record of the site (the host of an address, or a host as given), made when it is missing
     * and create is set; otherwise null.
     */
    public static Bookmark getForUrl(String url, boolean create, Context context) {
        if (url == null) {
            return null;
        }
        // An address with a scheme is normalized to its site by UrlUtils; anything else counts as
        // a host and is only lowercased, so "Example.com" becomes "example.com".
        String site = url.contains("://") ? UrlUtils.normalizeUrl(url, true, true, false) : url.toLowerCase();
        if (site == null || site.isEmpty()) {
            return null;
        }
        SQLiteDatabase db = writable(context);
        Bookmark record = first(db, "WHERE trustedAddress=?", args(site));
        if (record == null && create) {
            ContentValues values = new ContentValues();
            // The new record is a page item with an https address and the site as title;
            // trustedAddress keeps it out of the favourite and read-later lists.
            values.put("typeId", 1);
            values.put("address", "https://" + site + "/");
            values.put("title", site);
            values.put("trustedAddress", site);
            values.put("createdTimeStamp", TimeUtils.nowSeconds());
            record = getItemById((int) db.insertOrThrow("Item", null, values), db);
        }
        return record;
    }

    /**
     * The item with the address, of the type when one is given. A quote is also found by its text
     * (value), as quotes are saved with the address of their page.
     */
    public static Bookmark findBookmark(String url, Integer type, String value, SQLiteDatabase db, boolean favesOnly) {
        if (url == null) {
            return null;
        }
        // Site records are left out; when value is null, the url also stands in for the quote
        // text.
        StringBuilder where = new StringBuilder("WHERE trustedAddress IS NULL AND (address=? OR (typeId=3 AND title=?))");
        List<String> args = args(url, value == null ? url : value);
        if (type != null) {
            where.append(" AND typeId=?");
            args.add(String.valueOf(type));
        }
        if (favesOnly) {
            where.append(" AND isFavourite=1");
        }
        // Favourites first, then the newest row, so the newest favourite wins.
        return first(db, where.append(" ORDER BY isFavourite DESC, id DESC").toString(), args);
    }

    /** The page or video item of the address, saved for later ones first. */
    public static Bookmark findReadLater(String url, SQLiteDatabase db) {
        // Highest readLaterStatus first, so an opened (2) or saved (1) row comes before one never
        // saved.
        return url == null ? null : first(db, "WHERE trustedAddress IS NULL AND typeId IN (1, 4) AND address=? ORDER BY readLaterStatus DESC", args(url));
    }

    /** The address of the page whose saved copy is shown at savedUrl, or null. */
    public static String findOnlineUrl(String savedUrl, Browser browser, boolean favesOnly) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("^offline://(\\d+)|savedPage(\\d+)\\.mht$").matcher(savedUrl);
        if (!matcher.find()) {
            return null;
        }
        String id = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
        Bookmark item = getItemById(Integer.parseInt(id), browser.database);
        return item == null ? null : item.address;
    }

    public static Bookmark getItemById(int id, SQLiteDatabase db) {
        return first(db, "WHERE id=?", args(id));
    }

    /** The favourites and items saved for later, for export. */
    public static ArrayList<Bookmark> getAll(Context context) {
        // Downloads and site records are left out; ordering by id keeps the export in saving
        // order.
        return query(writable(context), "WHERE trustedAddress IS NULL AND typeId != 5 AND (isFavourite=1 OR readLaterStatus > 0) ORDER BY id", args());
    }

    /**
     * Adds a favourites section: the heading and the favourites of the type (category 0: any) that
     * match the query and carry all the tags, pinned and most opened first. With a limit, the last
     * item shown is marked when there are more. An empty section shows only with showAddLinks, then
     * with the hint to add favourites and, outside a search or filter, the import link.
     */
    public static void addSection(Browser browser, String query, int limit, ItemList out, int category, String heading,
                                  boolean showAddLinks, boolean isFilter, ArrayList<Integer> tagIds) {
        StringBuilder where = new StringBuilder("WHERE trustedAddress IS NULL AND isFavourite=1");
        List<String> args = new ArrayList<>();
        // A category of 0 or less adds no type filter.
        if (category > 0) {
            where.append(" AND typeId=?");
            args.add(String.valueOf(category));
        }
        if (query != null && !query.isEmpty()) {
            where.append(" AND (title LIKE ? OR address LIKE ?)");
            // The query is wrapped in % for LIKE, so % and _ typed by the user act as wildcards
            // too.
            args.add("%" + query + "%");
            args.add("%" + query + "%");
        }
        List<String> tags = new ArrayList<>();
        if (tagIds != null) {
            for (Integer tagId : tagIds) {
                // Ids of 0 or less are skipped, so the all-tags chip (0) adds no filter.
                if (tagId > 0) {
                    tags.add(String.valueOf(tagId));
                }
            }
        }
        // All tags must match: with tag ids 4 and 9, an item needs links to both, as HAVING
        // COUNT(DISTINCT tagId)=2 demands.
        if (!tags.isEmpty()) {
            where.append(" AND id IN (SELECT itemId FROM Item2Tag WHERE tagId IN (")
                    .append(String.join(",", java.util.Collections.nCopies(tags.size(), "?")))
                    .append(") GROUP BY itemId HAVING COUNT(DISTINCT tagId)=").append(tags.size()).append(")");
            args.addAll(tags);
        }
        where.append(" ORDER BY isPinned DESC, clickCount DESC, id DESC");
        ArrayList<Bookmark> rows = query(browser.database, where.toString(), args);
        if (rows.isEmpty()) {
            if (showAddLinks) {
                out.add(createHeading(heading));
                out.add(createInfoText(browser.getString(R.string.faves_intro_text), 0));
                // The import link is left out only for a filter with a query; a plain search or an
                // empty filter still shows it.
                if (!isFilter || query == null || query.isEmpty()) {
                    out.add(createInfoText(browser.getString(R.string.or_import_from_file), IMPORT_HINT_ID));
                }
            }
            return;
        }
        out.add(createHeading(heading));
        // A negative limit shows every row. With limit 3 and five rows, three are added and the
        // third gets hasMore; with exactly three rows none does.
        for (int i = 0; i < rows.size() && (limit < 0 || i < limit); i++) {
            Bookmark row = rows.get(i);
            row.hasMore = limit >= 0 && i == limit - 1 && rows.size() > limit;
            out.add(row);
        }
    }

    /** Items saved for later that match the query, unread first; onlyUnread leaves out opened ones. */
    public static ArrayList<Bookmark> loadReadLaterItems(String query, Integer limit, Browser browser, boolean onlyUnread) {
        // Ascending readLaterStatus puts unread (1) before opened (2), newest first within each;
        // limit is appended as a number.
        String where = "WHERE trustedAddress IS NULL AND typeId != 5 AND readLaterStatus " + (onlyUnread ? "= 1" : "> 0")
                + " AND (title LIKE ? OR address LIKE ?) ORDER BY readLaterStatus, id DESC" + (limit != null ? " LIMIT " + limit : "");
        return query(browser.database, where, args("%" + query + "%", "%" + query + "%"));
    }

    /** The downloads that match the query, newest first; five outside the downloads list. */
    public static ArrayList<Bookmark> loadDownloads(Browser browser, boolean isFilter, String query) {
        ArrayList<Bookmark> rows = query(browser.database, "WHERE typeId=5 AND (title LIKE ? OR address LIKE ?) ORDER BY id DESC",
                args("%" + query + "%", "%" + query + "%"));
        // Outside the downloads list more than five rows are cut to five and the fifth marked
        // hasMore; exactly five stay unmarked.
        if (!isFilter && rows.size() > 5) {
            rows = new ArrayList<>(rows.subList(0, 5));
            rows.get(4).hasMore = true;
        }
        return rows;
    }

    public static Bookmark createHeading(String text) {
        Bookmark heading = new Bookmark();
        heading.type = -3;
        heading.title = text;
        return heading;
    }

    public static Bookmark createInfoText(String text, int id) {
        // Starts from a heading for the title, then retypes it as a hint.
        Bookmark hint = createHeading(text);
        hint.type = -13;
        hint.id = id;
        return hint;
    }

    /** The "show more" row; its address holds the list it opens. */
    public static Bookmark createMoreItem(int listId) {
        Bookmark more = new Bookmark();
        more.type = -6;
        more.address = String.valueOf(listId);
        return more;
    }

    public static Bookmark createSpacer(boolean wide) {
        // A hint row whose text is a newline or empty, giving a taller or shorter gap.
        return createInfoText(wide ? "\n" : "", 0);
    }

    /** The tag chip that shows the favourites of every tag (tag id 0). */
    public static Bookmark createAllTagsItem(boolean selected) {
        Bookmark chip = new Bookmark();
        chip.type = -16;
        chip.title = "*";
        chip.address = "0";
        chip.selected = selected;
        return chip;
    }

    public static void deleteItem(SQLiteDatabase db, int id, boolean withSavedPage) {
        // Removes the Item row only.
        db.delete("Item", "id=?", new String[]{String.valueOf(id)});
        FavesAdapter.cachedFaves = null;
    }

    /** No longer a favourite: an item still saved for later stays, any other goes. */
    public static void deleteFave(Context context, int id) {
        SQLiteDatabase db = writable(context);
        Bookmark item = getItemById(id, db);
        // An item still saved for later loses only its favourite and pin flags; a missing id falls
        // to deleteItem, which then deletes nothing.
        if (item != null && item.isReadLater()) {
            db.execSQL("UPDATE Item SET isFavourite=0, isPinned=0 WHERE id=?", new Object[]{id});
            FavesAdapter.cachedFaves = null;
        } else {
            deleteItem(db, id, true);
        }
    }

    public static void deleteBookmarksWithTag(Context context, int tagId) {
        // Deletes every item carrying the tag, not just the tag link.
        writable(context).execSQL("DELETE FROM Item WHERE id IN (SELECT itemId FROM Item2Tag WHERE tagId=?)", new Object[]{tagId});
        FavesAdapter.cachedFaves = null;
    }

    public static void deleteDownload(Bookmark item, Browser browser) {
        // An id above 0 means a system download was recorded, which DownloadManager removes before
        // the row goes.
        if (item.downloadId > 0) {
            ((DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE)).remove(item.downloadId);
        }
        deleteItem(browser.database, item.id, false);
    }

    /** Counts an opening, which moves the item up its list. */
    public static void moveToTop(int id, Browser browser) {
        // clickCount ranks favourites after pinning in addSection.
        writable(browser).execSQL("UPDATE Item SET clickCount=clickCount+1 WHERE id=?", new Object[]{id});
        FavesAdapter.cachedFaves = null;
    }

    /** An item saved for later has been opened. */
    public static void markOpened(SQLiteDatabase db, int id) {
        // Only moves 1 to 2; a row not saved for later stays at 0.
        db.execSQL("UPDATE Item SET readLaterStatus=2 WHERE id=? AND readLaterStatus=1", new Object[]{id});
    }

    public static void pin(Context context, int id) {
        writable(context).execSQL("UPDATE Item SET isPinned=1 WHERE id=?", new Object[]{id});
        FavesAdapter.cachedFaves = null;
    }

    public static void unpin(Browser browser, int id) {
        writable(browser).execSQL("UPDATE Item SET isPinned=0 WHERE id=?", new Object[]{id});
        FavesAdapter.cachedFaves = null;
    }

    public static void markSavedForLater(SQLiteDatabase db, int id) {
        // Sets 1 unconditionally, so an opened item becomes unread again.
        db.execSQL("UPDATE Item SET readLaterStatus=1 WHERE id=?", new Object[]{id});
    }

    /** The lists must show the newly saved item. */
    public static void notifySavedForLater(Context context, int id) {
        FavesAdapter.cachedFaves = null;
    }

    public static void editFave(Browser browser, Bookmark item) {
        browser.editFave(item, null, false);
    }
}
