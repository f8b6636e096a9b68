/*
 * Plain data row, filled either from a database cursor or field by field for synthetic speed dial
 * rows such as headings and hints. Per-site settings stay nullable so a NULL column can mean
 * following the global value, and clone gives a shallow copy.
 */
package ixnotec.best.browser.db;

import android.database.Cursor;

/**
 * One row of Item, and any other row the speed dial lists show. type is the item type (1 web
 * page, 2 image, 3 quote, 4 video, 5 download) or, below 0, the kind of speed dial row: -3
 * heading, -6 "show more", -13 hint, -16 tag chip, -17 open tab, -2 closed tab, -12 new tab, -10
 * history link, -7 history group, -9 suggestion, -11 trending, -8 earlier search, -5 loading.
 */
public class Bookmark implements Cloneable {
    public int id;
    public int type;
    public String address;
    public String title;
    public String thumbAddress;
    /** The names of the item's tags, joined by "_%_". */
    public String tags;
    /** Shown beside history links. */
    public String time;
    public int listId;
    public boolean hasMore;
    /** On tag chips: the tag is one of the current filters. */
    public boolean selected;
    /** 1 when the user made it a favourite. */
    public int fave;
    /** readLaterStatus: 0 not saved, 1 saved for later, 2 saved and opened. */
    public Integer savedState;
    public boolean pinned;
    public long downloadId;
    public int dailyUsageLimit;
    public Integer linkedId;
    /** Per-site settings: null follows the global setting, 0 or 1 is the site's own. */
    public Integer blockAds;
    public Integer desktopMode;
    public Integer blockGdpr;
    public Integer gpsAllowed;
    public String customCss;
    public String customJs;

    public Bookmark() {
    }

    Bookmark(Cursor cursor) {
        // Every column except tags is required: getColumnIndexOrThrow throws
        // IllegalArgumentException when a query leaves one out.
        id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        type = cursor.getInt(cursor.getColumnIndexOrThrow("typeId"));
        address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        thumbAddress = cursor.getString(cursor.getColumnIndexOrThrow("thumbAddress"));
        fave = cursor.getInt(cursor.getColumnIndexOrThrow("isFavourite"));
        savedState = cursor.getInt(cursor.getColumnIndexOrThrow("readLaterStatus"));
        // Stored as an int; only 1 counts as pinned.
        pinned = cursor.getInt(cursor.getColumnIndexOrThrow("isPinned")) == 1;
        downloadId = cursor.getLong(cursor.getColumnIndexOrThrow("systemDownloadId"));
        dailyUsageLimit = cursor.getInt(cursor.getColumnIndexOrThrow("dailyUsageLimit"));
        blockAds = getInteger(cursor, "blockAds");
        desktopMode = getInteger(cursor, "desktopMode");
        blockGdpr = getInteger(cursor, "blockGdprWarnings");
        gpsAllowed = getInteger(cursor, "allowGps");
        customCss = cursor.getString(cursor.getColumnIndexOrThrow("customCss"));
        customJs = cursor.getString(cursor.getColumnIndexOrThrow("customJs"));
        // tags is optional: getColumnIndex returns -1 when the query has no tags column, and the
        // field then stays null.
        int tagsColumn = cursor.getColumnIndex("tags");
        tags = tagsColumn >= 0 ? cursor.getString(tagsColumn) : null;
    }

    /**
     * Keeps a NULL column as null instead of 0, which getInt alone could not show, so a site
     * without its own value follows the global one.
     */
    private static Integer getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    public boolean isFavourite() {
        return fave == 1;
    }

    public boolean isReadLater() {
        // Both 1 and 2 count, so an opened item is still saved for later.
        return savedState != null && savedState > 0;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isDownload() {
        return type == 5;
    }

    public boolean hasNoTags() {
        return tags == null || tags.isEmpty();
    }

    /**
     * super.clone copies every field as it is, which gives independent copies here since the
     * String and Integer fields are immutable.
     */
    @Override
    public Bookmark clone() {
        try {
            return (Bookmark) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone cannot throw here.
            throw new AssertionError(e);
        }
    }
}
