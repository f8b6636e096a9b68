/*
 * Reads favourites from the Item table into an ItemList for the "What's hot" list and the search
 * suggestions, and rewrites SearchHistory rows when a suggestion is chosen. The two find methods
 * only read, through cursors that try-with-resources closes. moveBrokenItemToTop relies on
 * removeBrokenItem running first, so each address keeps a single row with the newest time.
 */
package ixnotec.best.browser.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.util.ItemList;
import ixnotec.best.browser.util.TimeUtils;

/**
 * The favourites in "What's hot" and in the search suggestions, and the suggestions chosen
 * before, which SearchHistory keeps.
 */
public class BookmarkQueries {

    /**
     * The most opened favourites that match the query under their heading; with a limit, a "show
     * more" row opens the whole list (category -8).
     */
    public static void findBookmarks(SQLiteDatabase db, Browser browser, String query, ItemList out, int limit) {
        // A null query becomes "%%", which matches every non-null title or address, so the list
        // falls back to all favourites.
        String like = "%" + (query == null ? "" : query) + "%";
        int count = 0;
        ItemList rows = new ItemList();
        // The extra NULL column named tags sits beside Item's own columns; ties in clickCount go
        // to the newer row by id.
        try (Cursor cursor = db.rawQuery("SELECT Item.*, NULL AS tags FROM Item WHERE isFavourite=1 AND trustedAddress IS NULL"
                + " AND (title LIKE ? OR address LIKE ?) ORDER BY clickCount DESC, id DESC", new String[]{like, like})) {
            while (cursor.moveToNext()) {
                // The check comes before the add, so with limit 5 and seven matches five rows are
                // added and the sixth read adds the "more" row instead; with exactly five matches
                // the cursor runs out first and no "more" row appears. A negative limit never
                // stops the loop.
                if (limit >= 0 && count == limit) {
                    rows.add(BookmarkDao.createMoreItem(-8));
                    break;
                }
                rows.add(new Bookmark(cursor));
                count++;
            }
        }
        // The heading is added only with at least one row, so no empty section is shown.
        if (!rows.isEmpty()) {
            out.add(BookmarkDao.createHeading(browser.getString(R.string.faves_header)));
            out.addAll(rows);
        }
    }

    /** Up to three favourites whose title or address starts a word with the query. */
    public static void addBookmarkSuggestions(SQLiteDatabase db, Browser browser, String query, ItemList out) {
        // The three patterns match a title that starts with the query, a title word after a space,
        // or the query anywhere in the address. LIMIT 3 applies in SQL, and addUnique can skip
        // rows already in out, so fewer than three may be added.
        try (Cursor cursor = db.rawQuery("SELECT Item.*, NULL AS tags FROM Item WHERE isFavourite=1 AND trustedAddress IS NULL"
                + " AND (title LIKE ? OR title LIKE ? OR address LIKE ?) ORDER BY clickCount DESC LIMIT 3",
                new String[]{query + "%", "% " + query + "%", "%" + query + "%"})) {
            while (cursor.moveToNext()) {
                out.addUnique(new Bookmark(cursor));
            }
        }
    }

    /** A chosen suggestion goes to the top of the earlier searches. */
    public static void moveBrokenItemToTop(Browser browser, String address) {
        SQLiteDatabase db = browser.database;
        // Deleting first leaves the inserted row as the only one for this address.
        removeBrokenItem(db, address);
        ContentValues values = new ContentValues();
        values.put("search", address);
        values.put("timeStamp", TimeUtils.nowSeconds());
        // insertOrThrow raises an SQLException on failure instead of returning -1.
        db.insertOrThrow("SearchHistory", null, values);
    }

    public static void removeBrokenItem(SQLiteDatabase db, String address) {
        // Removes every row whose search text equals the address exactly; with no such row nothing
        // changes.
        db.delete("SearchHistory", "search=?", new String[]{address});
    }
}
