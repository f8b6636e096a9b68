/*
 * Holds a tab's address, title, origin and live BrowserTab with its links to an opener; the same
 * entry moves from the open list to the closed list when the tab closes.
 */
package ixnotec.best.browser;

/**
 * One tab of the tab list, open or closed.
 */
public class TabEntry {
    /** Unique for the tab's lifetime; it names the tab's thumbnail. */
    public int id;
    public String url;
    public String title;
    /** Content shown without an address (none so far). */
    public String content;
    /** Where the tab came from: "otherTab", "externalApp", "speedDial", "popup", "addressBar". */
    public String source;
    public BrowserTab tab;
    /** The id of the tab this one was opened from, and the number of tabs opened from this one. */
    public int key;
    public int childCount;
    /** Above 0 once the tab is closed. */
    public int closedTabId;

    TabEntry(int id, String url, String source) {
        this.id = id;
        // key starts equal to the tab's own id rather than to an opener's.
        this.key = id;
        this.url = url;
        this.source = source;
    }
}
