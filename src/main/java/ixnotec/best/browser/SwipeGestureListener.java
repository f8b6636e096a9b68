/*
 * Reacts to quick, mostly vertical single-finger flings on a tab. An upward fling hides
 * pull-to-refresh and, unless the page is at its top, the toolbar and floating menu. A downward
 * one shows the toolbar, closes the menu and, when the page is at its top, runs the configured
 * swipe-down action. onFling returns false in every case, so the gesture is never consumed.
 */
package ixnotec.best.browser;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import ixnotec.best.browser.util.DialogUtils;
import ixnotec.best.browser.util.UrlUtils;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
	/**
	 * Minimum vertical distance of a swipe, in pixels
	 */
	private final int minSwipeDistance;

	/**
	 * Gates only the swipe-down action; the toolbar still reacts when this is false.
	 */
	public boolean swipeEnabled = true;

	private final BrowserTab tab;

	public SwipeGestureListener(BrowserTab tab) {
		this.tab = tab;
		minSwipeDistance = DialogUtils.dpToPx(40.0F, tab.browser);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			if (e1 == null || e2 == null) {
				return false;
			}
			if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
				return false;
			}
			float x1 = e1.getX();
			float y1 = e1.getY();

			float x2 = e2.getX();
			float y2 = e2.getY();
			// Vertical means the vertical travel exceeds three times the horizontal; for example
			// dx 30 and dy 100 qualifies, since 100 > 90.
			boolean vertical = Math.abs(y2 - y1) > Math.abs(x2 - x1) * 3;
			// Both directions also need more than the 40dp distance and a vertical speed above
			// 3500 pixels per second.
			if (vertical && y1 > y2 && (y1 - y2) > minSwipeDistance && Math.abs(velocityY) > 3500) {
				// upward swipe
				if (!tab.isScrolledToTop) {
					tab.setToolbarVisible(false);
					tab.browser.floatingMenu.close(false, "swipe up");
				}
				if (tab.isPullToRefreshShown()) {
					tab.hidePullToRefresh(true);
				}
			} else if (vertical && y1 < y2 && (y2 - y1) > minSwipeDistance && Math.abs(velocityY) > 3500) {
				// downward swipe
				tab.setToolbarVisible(true);
				tab.browser.floatingMenu.close(false, "swipe down");

				// The action runs only if no scroll happened since this gesture's touch-down and
				// the tab is not showing a special URL.
				if (tab.isScrolledToTop && swipeEnabled && !tab.wasScrolledSince(e1.getDownTime()) && !UrlUtils.isSpecialUrl(tab.getTabUrl(null))) {
					tab.performSwipeDownAction(tab.browser.settings.getSwipeDownAction());
				}
			} else {
				Log.d("SWIPEY", "SKIPPED TAB SWIPE: distance:" + DialogUtils.pxToDp(Math.round(x1 - x2), tab.browser) + " velocity:" + velocityX);
			}
		} catch (Exception e) {
			Browser.logException(e, tab.browser);
		}
		return false;
	}

}
