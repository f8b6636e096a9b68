/*
 * Builds the real database through the BrowserDatabaseHelper singleton under Robolectric, checks
 * that the expected tables exist, and checks that deleting a Tag row also takes away its Item2Tag
 * links.
 */
package ixnotec.best.browser.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserDatabaseHelperTest {

    @Test
    public void createsTablesAndDropsTagLinksWithTheirTag() {
        SQLiteDatabase db = BrowserDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        List<String> tables = new ArrayList<>();
        // sqlite_master lists every schema object, and filtering on type='table' keeps indexes and
        // views out of the collected names.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        for (String table : new String[]{"Item", "Tag", "Item2Tag", "History", "SearchHistory", "CookieStore"}) {
            assertTrue(table, tables.contains(table));
        }

        ContentValues item = new ContentValues();
        item.put("typeId", 1);
        item.put("address", "https://example.com/");
        // insertOrThrow ends the test with an exception rather than returning -1, so the item and
        // tag ids used below always belong to real rows.
        long itemId = db.insertOrThrow("Item", null, item);
        ContentValues tag = new ContentValues();
        tag.put("name", "news");
        long tagId = db.insertOrThrow("Tag", null, tag);
        ContentValues link = new ContentValues();
        link.put("itemId", itemId);
        link.put("tagId", tagId);
        db.insertOrThrow("Item2Tag", null, link);

        // Only the Tag row is deleted here, so a zero count on Item2Tag afterwards shows that the
        // link went away without any delete on that table.
        db.delete("Tag", "id=?", new String[]{String.valueOf(tagId)});
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM Item2Tag WHERE itemId=?", new String[]{String.valueOf(itemId)})) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
    }
}
