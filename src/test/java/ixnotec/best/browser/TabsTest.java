/*
 * Exercises tab handling on a started browser. It covers opening tabs from addresses, links and
 * popup windows; swiping and dragging the tab strip; restoring the current tab across a restart;
 * closing tabs; and the tab overview with its thumbnails and closed-tab entries. The helpers feed
 * input the way the views receive it, either as overscroll followed by scrolling or as raw touch
 * events. They also lay out the overview's RecyclerView by hand so its view holders exist. Each
 * test reads the outcome from the current tab's URL, the tab manager's counts and stored
 * preferences.
 */
package ixnotec.best.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import ixnotec.best.browser.util.DownloadHandler;
import ixnotec.best.browser.util.TimeUtils;

import java.util.concurrent.TimeUnit;

public class TabsTest extends BrowserTestBase {

    /** The first address goes into the empty tab of the start, each other one into a new tab. */
    private void openTabs(String... urls) {
        for (int i = 0; i < urls.length; i++) {
            // The last argument is false only for the first address, which keeps that address in
            // the start tab.
            browser.openUrl(urls[i], true, "addressBar", i > 0);
        }
        idle();
    }

    /**
     * RecyclerView binds holders only during layout, so the thumbs are scrolled to the start, then
     * measured and laid out at 1000 by 400 pixels before findViewHolderForAdapterPosition is used.
     */
    private RecyclerView layOutThumbs() {
        RecyclerView thumbs = browser.tabOverview.thumbsRecyclerView;
        thumbs.scrollToPosition(0);
        thumbs.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        thumbs.layout(0, 0, 1000, 400);
        return thumbs;
    }

    private String currentUrl() {
        return browser.getCurrentTabInfo(false).url;
    }

    /** A swipe past the page's edge moves the strip, which settles on the tab beside. */
    private void swipeStrip(int tabs) {
        // The horizontal overscroll comes first, as when the page reaches its edge. Scrolling by
        // tabs times the tab width and then reporting the idle state lets the layout manager
        // settle on a tab.
        browser.getCurrentTab().onHorizontalOverScroll(true);
        browser.tabRecyclerView.scrollBy(tabs * browser.getTabWidth(), 0);
        idle();
        browser.tabLayoutManager.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        idle();
    }

    /** A finger drags the strip leftwards over the time, rests for a fast fling or not at all, and lifts. */
    private void drag(int distance, long millis, boolean fling) {
        // Ten ACTION_MOVE events spread the distance and the time evenly. With a tab width of
        // 1000, a 650-pixel drag over 2000 ms starts at x 990 and moves 65 pixels every 200 ms,
        // ending at x 340.
        browser.getCurrentTab().onHorizontalOverScroll(true);
        long down = SystemClock.uptimeMillis();
        int x = browser.getTabWidth() - 10;
        int y = browser.tabRecyclerView.getHeight() / 2;
        browser.tabRecyclerView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            browser.tabRecyclerView.dispatchTouchEvent(MotionEvent.obtain(down, down + millis * i / 10, MotionEvent.ACTION_MOVE, x - distance * i / 10, y, 0));
        }
        // The gap between the last move and the lift is 400 ms for a resting finger and 5 ms for a
        // fling.
        long up = down + millis + (fling ? 5 : 400);
        browser.tabRecyclerView.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x - distance, y, 0));
        // The main looper is advanced two seconds so the settling scroll can finish.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void fingerDragPastHalfATabOrAFlingSettlesOnTheNextTab() {
        start();
        openTabs("https://one.example/", "https://two.example/", "https://three.example/");
        browser.tabManager.setCurrentTab(0);
        idle();
        // Dragging 65% of a tab slowly passes the halfway point and lands on the next tab. The
        // strip snaps, leaving its offset a whole number of tab widths.
        drag(browser.getTabWidth() * 65 / 100, 2000, false);
        assertEquals("https://two.example/", currentUrl());
        assertEquals(0, browser.tabRecyclerView.computeHorizontalScrollOffset() % browser.getTabWidth());
        browser.tabManager.setCurrentTab(0);
        idle();
        // Only 20% of a tab in 50 ms still reaches the next tab as a fling, and strip scrolling is
        // switched off again afterwards.
        drag(browser.getTabWidth() / 5, 50, true);
        assertEquals("https://two.example/", currentUrl());
        assertFalse(browser.tabLayoutManager.isScrollEnabled());
    }

    @Test
    public void theTabCurrentAtExitIsCurrentAtTheNextStart() {
        start();
        openTabs("https://one.example/", "https://two.example/", "https://three.example/", "https://four.example/");
        // The third tab is made current, then the activity is destroyed and started afresh; that
        // tab comes back current instead of the start page.
        browser.tabPager.showTab(2);
        controller.pause().stop().destroy();
        start();
        assertEquals("https://three.example/", currentUrl());
        assertFalse(browser.isStartPageShown());
    }

    @Test
    public void linkInNewTabAndPopupWindowOpenTabs() {
        start();
        openTabs("https://one.example/");
        BrowserTab first = browser.getCurrentTab();
        // A long press on a link opens the context menu. Its open-in-tab item adds a second tab
        // and makes it current, as the tab counter shows.
        first.contextMenu.show("long press", first, new HitTestInfo(HitTestInfo.HitType.HYPERLINK, "https://two.example/", "", null, null, TimeUtils.now()), null);
        first.contextMenu.openInTabItem.performClick();
        idle();
        assertEquals("2", browser.tabCountText.getText().toString());
        assertEquals("https://two.example/", currentUrl());
        assertEquals(1, browser.getCurrentTabIndex(false));
        WebView opener = browser.getCurrentTab().webView;
        // A popup request carries a WebViewTransport inside a message. The chrome client accepts
        // it, opens a third tab and puts that tab's WebView into the transport for the opener.
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        assertTrue(browser.getCurrentTab().getChromeClient().onCreateWindow(opener, false, true, message));
        idle();
        assertEquals(3, browser.tabManager.getTabCount());
        assertSame(browser.getCurrentTab().webView, transport.getWebView());
        assertFalse(browser.isStartPageShown());
        // The opener's entry counts one child, and the current tab info carries the opener entry's
        // id as its key.
        assertEquals(1, browser.tabManager.getTabEntry(1).childCount);
        assertEquals(browser.tabManager.getTabEntry(1).id, browser.getCurrentTabInfo(false).key);
    }

    @Test
    public void swipingSettlesOnATabWhosePositionIsKept() {
        start();
        openTabs("https://one.example/", "https://two.example/");
        browser.tabManager.setCurrentTab(0);
        idle();
        // After the swipe, the new index is also written to savedTabPosition, and a restart brings
        // back both tabs with the second one current.
        swipeStrip(1);
        assertEquals(1, browser.getCurrentTabIndex(false));
        assertEquals("https://two.example/", currentUrl());
        assertFalse(browser.tabLayoutManager.isScrollEnabled());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(browser).getInt("savedTabPosition", 0));
        controller.pause().stop().destroy();
        start();
        assertEquals(2, browser.tabManager.getTabCount());
        assertEquals("https://two.example/", currentUrl());
    }

    @Test
    public void closingTheCurrentTabShowsTheNextAndAnotherKeepsIt() {
        start();
        openTabs("https://one.example/", "https://two.example/", "https://three.example/");
        browser.tabManager.setCurrentTab(1);
        // A page closing its own window closes the current middle tab, and the tab after it
        // becomes current. Closing a different tab leaves the current one alone, and both closes
        // are kept in closedTabs.
        browser.getCurrentTab().getChromeClient().onCloseWindow(browser.getCurrentTab().webView);
        idle();
        assertEquals(2, browser.tabManager.getTabCount());
        assertEquals("https://three.example/", currentUrl());
        browser.tabManager.closeTab(0);
        idle();
        assertEquals("https://three.example/", currentUrl());
        assertEquals(2, browser.closedTabs.size());
    }

    @Test
    public void closingTheLastTabExitsOrShowsTheStartPage() {
        start();
        openTabs("https://one.example/", "https://two.example/");
        // Closing both tabs with the default setting keeps the activity on the start page. Once
        // exitOnLastTabClose is committed as true, closing the only tab finishes the activity.
        browser.closeTab(1, false, false, false);
        browser.closeTab(0, false, false, false);
        assertEquals(0, browser.tabManager.getTabCount());
        assertTrue(browser.isStartPageShown());
        assertFalse(browser.isFinishing());
        PreferenceManager.getDefaultSharedPreferences(browser).edit().putBoolean("exitOnLastTabClose", true).commit();
        browser.openUrl("https://two.example/", true, "addressBar", false);
        browser.closeTab(0, false, false, false);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void overviewShowsThumbnailsSwitchesClosesAndCopies() {
        start();
        openTabs("https://one.example/", "https://two.example/");
        browser.runNavAction("viewTabsOverview");
        idle();
        assertEquals(View.VISIBLE, browser.tabOverview.container.getVisibility());
        // Opening the overview saved a thumbnail for the current tab.
        assertNotNull(DownloadHandler.loadThumbnail(DownloadHandler.getTabThumbnailPath(browser.getCurrentTab().getTabId(), true), browser));
        RecyclerView thumbs = layOutThumbs();
        // Adapter position 1 shows the first tab: a long press copies its address to the
        // clipboard, and a click switches to it and hides the overview.
        TabThumbViewHolder second = (TabThumbViewHolder) thumbs.findViewHolderForAdapterPosition(1);
        second.itemView.findViewById(R.id.tab_overview_thumb_border).performLongClick();
        assertEquals("https://one.example/", ((ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        second.itemView.findViewById(R.id.tab_overview_thumb_border).performClick();
        idle();
        assertEquals("https://one.example/", currentUrl());
        assertEquals(View.GONE, browser.tabOverview.container.getVisibility());
        browser.runNavAction("viewTabsOverview");
        // A click on the overview's own container hides it as well.
        browser.tabOverview.container.performClick();
        assertEquals(View.GONE, browser.tabOverview.container.getVisibility());
        browser.runNavAction("viewTabsOverview");
        // Choosing position 0 shows the start page together with the history list controls.
        layOutThumbs().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tab_overview_thumb_border).performClick();
        assertTrue(browser.isStartPageShown());
        assertEquals(View.VISIBLE, browser.historyListControls.getVisibility());
    }

    @Test
    public void swipedUpTabClosesAndItsEntryReopensIt() {
        start();
        openTabs("https://one.example/", "https://two.example/");
        browser.runNavAction("viewTabsOverview");
        // Swiping position 2, the second tab, upwards closes it. The overview then keeps a closed
        // entry at that position with a positive closedTabId, and clicking that entry reopens the
        // tab, makes it current and empties closedTabs.
        RecyclerView thumbs = layOutThumbs();
        ((TabOverviewThumbsRecyclerView) thumbs).swipeCallback.onSwiped(thumbs.findViewHolderForAdapterPosition(2), ItemTouchHelper.UP);
        idle();
        assertEquals(1, browser.tabManager.getTabCount());
        assertEquals(1, browser.closedTabs.size());
        TabThumbViewHolder closed = (TabThumbViewHolder) layOutThumbs().findViewHolderForAdapterPosition(2);
        assertTrue(closed.tab.closedTabId > 0);
        closed.itemView.findViewById(R.id.tab_overview_thumb_border).performClick();
        idle();
        assertEquals(2, browser.tabManager.getTabCount());
        assertEquals("https://two.example/", currentUrl());
        assertTrue(browser.closedTabs.isEmpty());
    }
}
