/*
 * Keeps speed dial rows with at most one row per address when they are added through addUnique.
 * Plain add skips that check.
 */
package ixnotec.best.browser.util;

import ixnotec.best.browser.db.Bookmark;

import java.util.ArrayList;

/**
 * The rows of one speed dial list, in the order they are shown.
 */
public class ItemList extends ArrayList<Bookmark> {

    /**
     * Adds the row unless a row with the same address is already listed. Returns true when it was
     * added.
     */
    public boolean addUnique(Bookmark bookmark) {
        if (containsUrl(bookmark.address)) {
            return false;
        }
        return add(bookmark);
    }

    public boolean containsUrl(String url) {
        for (Bookmark bookmark : this) {
            // A row with a null address never matches, so containsUrl(null) is false and a row
            // without an address is always added.
            if (bookmark.address != null && bookmark.address.equals(url)) {
                return true;
            }
        }
        return false;
    }
}
