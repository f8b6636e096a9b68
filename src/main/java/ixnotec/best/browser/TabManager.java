/*
 * Keeps the open TabEntry list and the index of the current tab, and after each change tells the
 * strip's adapter and the overview so both redraw. insert and closeTab shift currentIndex so it
 * keeps pointing at the right tab, closed entries move to the browser's closedTabs list, and
 * setCurrentTab drives scrolling, tab state and the start page.
 */
package ixnotec.best.browser;

import java.util.ArrayList;

/**
 * The open tabs in strip order and which of them is current. Changes go through here, so the
 * strip and the overview follow them.
 */
public class TabManager {
    private final Browser browser;
    private final ArrayList<TabEntry> entries = new ArrayList<>();
    /**
     * -1 means no tab is current, as after the last tab is closed.
     */
    private int currentIndex = -1;

    TabManager(Browser browser) {
        this.browser = browser;
    }

    public ArrayList<TabEntry> getEntries() {
        return entries;
    }

    /** Throws IndexOutOfBoundsException for a position without a tab. */
    public TabEntry getTabEntry(int position) {
        return entries.get(position);
    }

    /** The position of the tab with the id, or -1. */
    public int indexOfTab(int id) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasEntry(int position) {
        return position >= 0 && position < entries.size();
    }

    public TabEntry getSelectedEntry() {
        return hasEntry(currentIndex) ? entries.get(currentIndex) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getTabCount() {
        return entries.size();
    }

    public String getTabUrl(int position) {
        return entries.get(position).url;
    }

    public void setTabUrl(int position, String url) {
        entries.get(position).url = url;
    }

    public void setTitle(int position, String title) {
        entries.get(position).title = title;
    }

    void insert(int position, TabEntry entry) {
        entries.add(position, entry);
        // Keeps the same tab current: with the current tab at 2, inserting at 1 moves it to 3,
        // while inserting after it changes nothing.
        if (position <= currentIndex) {
            currentIndex++;
        }
        browser.tabRecyclerView.getAdapter().notifyItemInserted(position);
        browser.tabOverview.refresh();
    }

    /**
     * Closes the tab at the position, keeping it with the closed tabs; the next tab (or, for the
     * last one, the one before) becomes current when it was the current one.
     */
    public void closeTab(int position) {
        if (!hasEntry(position)) {
            return;
        }
        TabEntry entry = entries.remove(position);
        browser.closedTabs.add(entry);
        browser.tabRecyclerView.getAdapter().notifyItemRemoved(position);
        // With four tabs and the current at 3, closing 3 leaves three and moves current to 2;
        // closing 1 also moves it from 3 to 2; closing the current 1 keeps index 1, which now
        // holds the next tab. Closing the only tab gives -1.
        if (position < currentIndex || currentIndex >= entries.size()) {
            currentIndex--;
        }
        // Checked for null first because the id is unboxed for the comparison.
        if (browser.textToSpeechTabId != null && browser.textToSpeechTabId == entry.id) {
            browser.stopTextToSpeech();
        }
        // Runs even when the current tab was not the closed one, so the strip scrolls and tab
        // state refreshes after every close.
        setCurrentTab(currentIndex);
        browser.tabOverview.refresh();
        if (browser.isStartPageShown()) {
            browser.showStartPage(false, 0L, false, true, false, "closed tab", true);
        }
    }

    /** Makes the tab at the position current and scrolls the strip to it; a tab with a page shows it. */
    public void setCurrentTab(int position) {
        currentIndex = position;
        browser.tabRecyclerView.scrollTargetPosition = position;
        // A position of -1 is stored as the scroll target but not scrolled to.
        if (position >= 0) {
            browser.tabRecyclerView.scrollToPosition(position);
        }
        browser.updateTabState();
        TabEntry entry = getSelectedEntry();
        // An entry with neither url nor content leaves the start page showing.
        if (entry != null && (entry.url != null || entry.content != null)) {
            browser.hideStartPage(false);
        }
    }

    /** The strip has settled on a tab chosen by the user. */
    public void onTabSelected() {
        // The index comes from the browser's reading of the strip, not from a position passed in.
        currentIndex = browser.getCurrentTabIndex(false);
        TabEntry entry = getSelectedEntry();
        if (entry != null && entry.tab != null) {
            entry.tab.setSelected(true);
        }
    }

    /** The settled tab shows a page: its page takes the address bar. */
    public void onUrlTabSettled() {
        browser.hideStartPage(false);
    }

    /** The overview list moved: the tab count keeps showing. */
    public void onThumbsScrolled() {
        browser.stateTracker.update("thumbs scrolled", false);
    }
}
