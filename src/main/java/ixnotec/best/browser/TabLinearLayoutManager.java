/*
 * Lays out the full-size tab pages in a horizontal RecyclerView and decides what happens when a
 * swipe comes to rest. Scrolling is switched off at each clean settle and whenever a drag runs
 * past the first or last page, so something else must re-enable it before the next swipe. When
 * scrolling goes idle, the offset must be a whole multiple of the tab width, or the swipe counts
 * as aborted. A clean settle selects the tab, shows its content or the start page, runs any queued
 * close, saves the position, records the visit and tracks recent positions to lock quick swipes
 * back.
 */
package ixnotec.best.browser;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSmoothScroller;

import ixnotec.best.browser.db.BrowserDatabaseHelper;
import ixnotec.best.browser.db.BrowsingHistoryDao;
import ixnotec.best.browser.util.TimeUtils;

public class TabLinearLayoutManager extends LinearLayoutManager {

	private final Browser browser;
	/**
	 * Lets one idle callback pass without any settle work, and it clears itself when used.
	 */
	public boolean skipNextSettle = false;
	private boolean scrollEnabled = true;
	public int scrollState = RecyclerView.SCROLL_STATE_IDLE;

	public TabLinearLayoutManager(Browser context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
		browser = context;
	}

	/**
	 * Positions of the last two settled tabs, where -1 means none; resetSwipeState clears them.
	 */
	private int lastTab = -1;
	private int secondLastTab = -1;
	public Long lastSettleTime = 0L;

	public static void setTextIfVisible(TextView textView, String text) {
		if (textView.getVisibility() == View.VISIBLE) {
			textView.setText(text);
		}
	}

	@Override
	public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
		int pixelsScrolledX = super.scrollHorizontallyBy(dx, recycler, state);
		// Nonzero when the parent consumed less than was asked, which happens at the first or last
		// page. For example, dx 120 with 80 scrolled leaves 40.
		int tooFarX = dx - pixelsScrolledX;
		if (tooFarX > 0 || tooFarX < 0) {
			browser.stateTracker.update("overscrolled first/last tab", false);
			setScrollEnabled(false);
		}
		return pixelsScrolledX;
	}

	/**
	 * Smooth scroll to a specific position on the recycler view.
	 */
	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return TabLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Dividing 42 ms per inch by the dpi gives ms per pixel: at 420 dpi that is 0.1
                // ms, so a 1080-pixel page takes about 108 ms.
                final int millisecondsToScrollOneInch = 42;
                return (float) millisecondsToScrollOneInch / displayMetrics.densityDpi;
            }
        };
		smoothScroller.setTargetPosition(position);
		try {
			startSmoothScroll(smoothScroller);
		} catch (Exception e) {
			Browser.logException(e, browser);
		}
	}

	public void resetSwipeState() {
		secondLastTab = -1;
		lastTab = -1;
		lastSettleTime = 0L;
	}

	public boolean isScrollEnabled() {
		return scrollEnabled;
	}

	public void setScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}

	@Override
	public void onScrollStateChanged(int state) {
		scrollState = state;
		if (state == RecyclerView.SCROLL_STATE_IDLE) {
			if (skipNextSettle) {
				skipNextSettle = false;
				return;
			}
			int scrollX = browser.tabRecyclerView.computeHorizontalScrollOffset();
			// With a tab width of 1080, scrollX 2160 gives 0 and a clean stop on position 2, while
			// 2200 leaves 40 and aborts.
			int offset = scrollX % browser.getTabWidth();
			browser.tabRecyclerView.scrollTargetPosition = -1;

			int pos = findFirstCompletelyVisibleItemPosition();
			if (offset != 0) {
				browser.stateTracker.update("aborted tab swipe", false);
				browser.lockTabSwipe("aborted drag");
				return;
			}

			browser.tabOverview.thumbsRecyclerView.scrollToPosition(pos);
			boolean hasContent = false;
			String url = null;
			try {
				// An out-of-range position falls back to 0. hasContent stays false, so the start
				// page is shown.
				TabEntry tabInfo = browser.tabManager.getEntries().get(pos);
				url = tabInfo.url;
				hasContent = url != null || tabInfo.content != null;
				if (!tabInfo.source.equals("externalApp")) {
					browser.tabManager.onTabSelected();
				}
			} catch (IndexOutOfBoundsException e) {
				url = null;
				pos = 0;
			}
			if (hasContent) {browser.hideStartPage(false);}
			else {
				browser.showStartPage(false, 0L, false, true,true, "settled on empty tab", false);
			}

			BrowserTab tab = browser.getCurrentTab();

			int pendingClose = browser.tabRecyclerView.pendingClosePosition;
			// A close queued during the swipe takes the place of resuming the current tab.
			if (pendingClose >= 0) {
				browser.tabRecyclerView.pendingClosePosition = -1;
				browser.tabManager.closeTab(pendingClose);
			}
			else {
				if (tab != null) {
					tab.webView.resumeAll();
					tab.setActive(true);
				}
			}

			browser.stateTracker.update("tab scroll settled", false);

			// This compares against the saved position before it is overwritten below, so the
			// thumbnail refresh runs only when the position moved.
			boolean changedTabs = true;
			if (browser.settings.getSavedTabPosition() == pos) {
				changedTabs = false;
			}
			browser.settings.edit().putInt("savedTabPosition", pos).apply();

			browser.updateTabState();

			if (tab != null && tab.webView != null) {
				tab.setSelected(true);

				tab.pendingRestore = false;

				BrowsingHistoryDao.recordVisit(browser, tab, BrowserDatabaseHelper.getInstance(browser).getWritableDatabase(),
						null, null, "tabsettle");

				tab.applyViewMode(browser.getViewMode(), false);
				if (changedTabs) {
					tab.refreshThumbnail(true);
				}
				if (url != null && !url.equals("")) {
					browser.tabManager.onUrlTabSettled();
				}

				browser.updateTopButtons();

				long now = TimeUtils.now();
				if (tab.isLocked()) {
					browser.lockTabSwipe("Previously locked");
				}
				// returning to the tab before last within a short time counts as a quick swipe back
				else if (pos == secondLastTab && lastTab != pos && now - tab.lastShownTime < 1500) {
					browser.lockTabSwipe("Swipe to next tab and quickly swipe back");
				}
				// The history shifts only when a tab with a web view settled, so empty settles
				// don't enter it.
				secondLastTab = lastTab;
				lastTab = pos;
				lastSettleTime = now;
			}
			browser.tabSettled = true;
			// Scrolling stays off after a clean settle until something re-enables it.
			setScrollEnabled(false);
		}
		else {
			super.onScrollStateChanged(state);
		}
 	}

	@Override
	public boolean canScrollHorizontally() {
		// Both axes report false while scrolling is disabled, which blocks user drags.
		return scrollEnabled && super.canScrollHorizontally();
	}

	@Override
	public boolean canScrollVertically() {
		return scrollEnabled && super.canScrollVertically();
	}

	@Override
	public boolean isAutoMeasureEnabled() {
		// With auto-measure off, measuring falls back to the layout manager's default onMeasure.
		return false;
	}
}
