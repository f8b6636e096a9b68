/*
 * Links items to tags through rows of Item2Tag that hold an itemId and a tagId, opening the
 * database through BookmarkDao.writable on every call. addTag reads the item's current tags with
 * getTagIds before it inserts, so a pair is stored once when writes go through it.
 */
package ixnotec.best.browser.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;

/**
 * The tags of items, in Item2Tag.
 */
public class BookmarkTags {

    public static int countBookmarksWithTag(Context context, int tagId) {
        // Counts the link rows that carry the tag; queryNumEntries returns a long, cut to int
        // here.
        return (int) DatabaseUtils.queryNumEntries(BookmarkDao.writable(context), "Item2Tag", "tagId=?", new String[]{String.valueOf(tagId)});
    }

    /** Tags the item, once. */
    public static void addTag(int itemId, int tagId, Context context) {
        // The int is boxed to Integer and contains compares with equals, so ids match by value.
        if (!getTagIds(itemId, context).contains(tagId)) {
            ContentValues values = new ContentValues();
            values.put("itemId", itemId);
            values.put("tagId", tagId);
            BookmarkDao.writable(context).insertOrThrow("Item2Tag", null, values);
        }
    }

    public static void removeTag(int itemId, Integer tagId, Context context) {
        // Deletes only this item's link to this tag; the tag and the item themselves stay.
        BookmarkDao.writable(context).delete("Item2Tag", "itemId=? AND tagId=?", new String[]{String.valueOf(itemId), String.valueOf(tagId)});
    }

    public static ArrayList<Integer> getTagIds(int itemId, Context context) {
        ArrayList<Integer> ids = new ArrayList<>();
        // No ORDER BY, so the ids come in whatever order SQLite returns them.
        try (Cursor cursor = BookmarkDao.writable(context).rawQuery("SELECT tagId FROM Item2Tag WHERE itemId=?", new String[]{String.valueOf(itemId)})) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        }
        return ids;
    }
}
