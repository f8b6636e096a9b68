/*
 * Owns the browser's single SQLite database: one shared helper instance creates the Item, Tag,
 * Item2Tag, History, SearchHistory and CookieStore tables with their indexes on first run, and
 * onUpgrade moves older schemas forward. Upgrade blocks are cumulative and each is gated on
 * oldVersion on its own, so a very old database passes through every later block in order. Public
 * static flags record whether a create, migration, refresh-worthy upgrade or any upgrade happened
 * in this process. executeRawQuery runs any statement and returns a result cursor paired with a
 * message cursor.
 */
package ixnotec.best.browser.db;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class BrowserDatabaseHelper extends SQLiteOpenHelper {
    private static BrowserDatabaseHelper instance;

    private final Context context;
    public static boolean needsRefresh = false;
    public static boolean migrated = false;
    public static boolean created = false;

    public static int upgradeVersion = 0;

    /**
     * A null argument matches any upgrade run in this process, and a number matches only that
     * exact target version; e.g. after upgrading to 150, null and 150 give true and 148 gives
     * false, while with no upgrade upgradeVersion stays 0, so null gives false and 0 gives true.
     */
    public static boolean matchesUpgradeVersion(Integer val){
        if( val == null && upgradeVersion > 0 ){
            return true;
        }
        if( val != null && upgradeVersion == val ){
            return true;
        }
        return false;
    }

    public BrowserDatabaseHelper(Context context) {
        // Raising the schema version here makes the next open call onUpgrade with the stored
        // version as oldVersion.
        super(context, "fishpoweredbrowser", null, 150);
        this.context = context;
    }

    public static BrowserDatabaseHelper getInstance(Context context) {
        if( instance == null ) {
            // Stores the application context, so the shared instance does not keep the caller's
            // context alive.
            instance = new BrowserDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys=ON");
        super.onConfigure(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("FISHPOWEREDDB", "onCreate");
        created = true;
        String sql = "CREATE TABLE IF NOT EXISTS Item (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "typeId INTEGER NOT NULL," +
                "address TEXT COLLATE NOCASE,"  +
                "trustedAddress TEXT COLLATE NOCASE,"  +
                "thumbAddress TEXT COLLATE NOCASE,"  +
                "title TEXT COLLATE NOCASE,"  +
                "isFavourite INTEGER,"  +
                "isTrusted INTEGER,"  +
                "readLaterStatus INTEGER,"  +
                "blockGdprWarnings INTEGER,"  +
                "blockAds INTEGER,"  +
                "desktopMode INTEGER,"  +
                "customCss TEXT,"  +
                "customJs TEXT,"  +
                "allowGps INTEGER,"  +
                "dailyUsageLimit INTEGER," +
                "clickCount INTEGER DEFAULT 0," +
                "isPinned INTEGER DEFAULT 0," +
                "mimeType TEXT COLLATE NOCASE,"  +
                "systemDownloadId INTEGER," +
                "createdTimeStamp INTEGER" +
                ")";
        db.execSQL(sql);

        // Tag and Item are created before Item2Tag, which references both.
        createTagTable(db);

        createItem2TagTable(db);

        sql = "CREATE TABLE IF NOT EXISTS History (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "title TEXT COLLATE NOCASE,"  +
                "address TEXT COLLATE NOCASE,"  +
                "domain TEXT COLLATE NOCASE,"  +
                "tabId INTEGER,"  +
                "beginTimeStamp INTEGER,"  +
                "endTimeStamp INTEGER"  +
                ")";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS SearchHistory (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "search TEXT COLLATE NOCASE,"  +
                "timeStamp INTEGER"  +
                ")";
        db.execSQL(sql);

        // Indexes come after Item and History because CREATE INDEX needs the table to exist.
        createIndexes(db);

        createCookieStoreTable(db);
    }

    private void createTagTable(SQLiteDatabase db){
        String tagTableName = "Tag";
        String sql = "CREATE TABLE IF NOT EXISTS "+tagTableName+" (" +
                "name TEXT COLLATE NOCASE, " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT )";
        db.execSQL(sql);
    }

    private void createItem2TagTable(SQLiteDatabase db){
        String tagTableName = "Tag";
        // Link table between items and tags; with foreign keys on, deleting an Item or Tag row
        // also deletes its link rows.
        String sql = "CREATE TABLE IF NOT EXISTS Item2Tag (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "itemId INTEGER NOT NULL, " +
                "tagId INTEGER NOT NULL, " +
                "CONSTRAINT tagIdFK " +
                "   FOREIGN KEY (tagId) " +
                "   REFERENCES "+tagTableName+" (id) " +
                "   ON DELETE CASCADE," + //should be "on delete set null" if we want to preserve relation
                "CONSTRAINT itemIdFK " +
                "    FOREIGN KEY (itemId) " +
                "   REFERENCES Item (id) " +
                "   ON DELETE CASCADE" + //should be "on delete set null" if we want to preserve relation
                ")";
        db.execSQL(sql);
    }

    /**
     * Called from both onCreate and onUpgrade. The key is urlWithoutQuery alone, so a REPLACE for
     * the same origin overwrites the row whatever its browsingProfileId.
     */
    public void createCookieStoreTable(SQLiteDatabase db){
        String sql = "CREATE TABLE IF NOT EXISTS CookieStore (" +
                "urlWithoutQuery TEXT COLLATE NOCASE PRIMARY KEY, " +
                "browsingProfileId INTEGER NOT NULL, " +
                "cookieString TEXT NOT NULL " +
                ")";
        db.execSQL(sql);

        // The index is dropped first because the CREATE INDEX below has no IF NOT EXISTS and would
        // fail if this ran on a table that already had it.
        sql = "DROP INDEX IF EXISTS idx_profile_id";
        db.execSQL(sql);

        sql = "CREATE INDEX idx_profile_id ON CookieStore (browsingProfileId);";
        db.execSQL(sql);
    }

    private void createIndexes(SQLiteDatabase db){
        // Same drop-then-create pattern, so a second call, as from onUpgrade below 130, does not
        // fail on an existing index.
        String sql = "DROP INDEX IF EXISTS idx_fave_home";
        db.execSQL(sql);
        sql = "CREATE INDEX idx_fave_home ON Item (typeId);";
        db.execSQL(sql);

        sql = "DROP INDEX IF EXISTS idx_whats_hot_home";
        db.execSQL(sql);
        sql = "CREATE INDEX idx_whats_hot_home ON History (beginTimeStamp);";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Recorded before any step runs, so matchesUpgradeVersion reflects the target even if a
        // later statement throws.
        upgradeVersion = newVersion;
        Log.d("FISHPOWEREDDB", "onUpgrade oldVersion:"+oldVersion+" newVersion:"+newVersion);
        String sql;
        // Only a database at exactly version 8 gets these three columns. As a trace, oldVersion
        // 100 skips this block and the two below, then runs the blocks for below 104, 118, 119,
        // 130, 140 and 148 in that order.
        if( oldVersion == 8 ){
            sql = "ALTER TABLE Item ADD COLUMN blockGdprWarnings INTEGER";
            db.execSQL(sql);
            sql = "ALTER TABLE Item ADD COLUMN blockAds INTEGER";
            db.execSQL(sql);
            sql = "ALTER TABLE Item ADD COLUMN allowGps INTEGER";
            db.execSQL(sql);
        }
        if( oldVersion <= 10 ) {
            sql = "ALTER TABLE Item ADD COLUMN thumbAddress TEXT COLLATE NOCASE";
            db.execSQL(sql);
        }
        if( oldVersion < 90 ) {
            sql = "ALTER TABLE Item ADD COLUMN readLaterStatus INTEGER";
            db.execSQL(sql);
        }

        if( oldVersion < 104 ) {
            // The old ItemTag table is replaced by Tag plus Item2Tag; both creates use IF NOT
            // EXISTS, so existing tables are left alone.
            sql = "DROP TABLE IF EXISTS ItemTag";
            db.execSQL(sql);
            createTagTable(db);
            createItem2TagTable(db);
        }

        if( oldVersion < 118 ) {
            sql = "ALTER TABLE Item ADD COLUMN desktopMode INTEGER";
            db.execSQL(sql);
        }

        if( oldVersion < 119 ) {
            sql = "ALTER TABLE Item ADD COLUMN customCss TEXT";
            db.execSQL(sql);
            sql = "ALTER TABLE Item ADD COLUMN customJs TEXT";
            db.execSQL(sql);
        }

        if( oldVersion < 130 ) {
            createIndexes(db);
        }

        if( oldVersion < 140 ) {
            sql = "ALTER TABLE Item ADD COLUMN isPinned INTEGER DEFAULT 0";
            db.execSQL(sql);

            // Databases older than 140 had no cookie table, so it is created here.
            createCookieStoreTable(db);
            try {
                // Deletes each plain file in the app's files directory whose name contains
                // "tabThumb"; a failed delete just skips that file's log line, and any exception,
                // including a null listing, is caught and logged so the schema upgrade still
                // completes.
                File file = new File(context.getFilesDir().getPath());
                File[] list = file.listFiles();
                for (int i = 0; i < list.length; i++) {
                    String logLine;
                    if (list[i].isDirectory() || !list[i].getName().contains("tabThumb")) {
                        logLine = "SOMETHING? " + list[i].getName();
                    } else {
                        Log.d("TABTHUMBB", "CLEANING UP OLD THUMB " + list[i].getName());
                        if (!context.deleteFile(list[i].getName())) {
                            continue;
                        }
                        logLine = "DELETED! " + list[i].getName();
                    }
                    Log.d("TABTHUMBB", logLine);
                }
            } catch (Exception e) {
                Log.d("TABTHUMBB", "ERROR? " + e.toString());
            }
            migrated = true;
        }

        if( oldVersion < 148 ) {
            sql = "ALTER TABLE Item ADD COLUMN mimeType TEXT COLLATE NOCASE";
            db.execSQL(sql);
            sql = "ALTER TABLE Item ADD COLUMN systemDownloadId INTEGER";
            db.execSQL(sql);
            sql = "ALTER TABLE Item ADD COLUMN createdTimeStamp INTEGER";
            db.execSQL(sql);
            migrated = true;
        }


        // Only these exact old versions set needsRefresh; other versions, even inside the same
        // range, leave it false.
        if( oldVersion == 104 || oldVersion == 107 || oldVersion == 110 || oldVersion == 118 || oldVersion == 119 ) {
            needsRefresh = true;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //lets never downgrade
    }

    /**
     * Returns two slots: slot 0 holds the result cursor positioned on its first row, or null when
     * there are no rows or the statement failed, and slot 1 holds a one-column message cursor with
     * "Success" or the error text. The caller owns the cursor in slot 0 and must close it.
     */
    public ArrayList<Cursor> executeRawQuery(String statement){
        SQLiteDatabase db = getWritableDatabase();

        ArrayList<Cursor> cursorList = new ArrayList<Cursor>(2);


        final String[] columns = {"message"};
        final MatrixCursor messageCursor = new MatrixCursor(columns);
        // Both slots are filled with null first so the set calls below can address index 0 and 1.
        cursorList.add(null);
        cursorList.add(null);

        try{
            Cursor cursor = db.rawQuery(statement, null);
            messageCursor.addRow(new Object[] { "Success" });
            cursorList.set(1, messageCursor);
            if(cursor != null && cursor.getCount() > 0) {
                cursorList.set(0,cursor);
                cursor.moveToFirst();
            } else if(cursor != null) {
                // An empty result is closed here and never returned, so slot 0 stays null.
                cursor.close();
            }
            return cursorList;
        }catch (SQLException sqlEx){
            // Errors are also shown to the user as a long Toast, using the context the helper was
            // built with.
            Toast.makeText(context, "DB set up error: "+sqlEx.getMessage(), Toast.LENGTH_LONG).show();
            messageCursor.addRow(new Object[] { ""+sqlEx.getMessage()});
        } catch( Exception ex){
            Toast.makeText(context, "DB set up exception: "+ex.getMessage(), Toast.LENGTH_LONG).show();
            messageCursor.addRow(new Object[] {""+ex.getMessage()});
        }
        cursorList.set(1,messageCursor);
        return cursorList;
    }

}
