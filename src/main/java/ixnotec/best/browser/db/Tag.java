/*
 * Id and name of one tag, built directly with the name trimmed, or from a cursor's id and name
 * columns.
 */
package ixnotec.best.browser.db;

import android.database.Cursor;

public class Tag {

    private int id;
    private String name;

    public Tag(int id, String name) {
        this.id = id;
        this.name = name.trim();
    }

    public Tag(Cursor c) {
        this.id = c.getInt(c.getColumnIndex("id"));
        // Unlike the other constructor, no trim here.
        this.name = c.getString(c.getColumnIndex("name"));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
