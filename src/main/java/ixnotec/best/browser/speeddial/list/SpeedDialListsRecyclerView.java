/*
 * Hosts the horizontally paged speed dial lists and recolours the list icons and controls as the
 * pages scroll. attachBrowser must be called before any touch or scroll reaches the view, because
 * it sets the browser and gesture detector that the touch and scroll code read. Touches that the
 * detector judges vertical are not intercepted, so they reach the inner lists. After every scroll
 * step, the listener works out how much of each page is visible and uses that fraction to blend
 * each icon's tint and set each control's opacity.
 */
package ixnotec.best.browser.speeddial.list;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.util.DialogUtils;
import ixnotec.best.browser.util.ThemeUtils;

public class SpeedDialListsRecyclerView extends RecyclerView {

  private Browser browser;

  public SpeedDialListsRecyclerView (Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean hasOverlappingRendering() {
    // Lets the framework apply alpha to this view without first drawing it into an offscreen
    // layer.
    return false;
  }

  @Override
  public boolean onInterceptTouchEvent (MotionEvent e) {
    // With distanceX 20 and distanceY 10, 20 < 30 counts as vertical and the event is not
    // intercepted, while with distanceX 40 it falls through to normal horizontal handling.
    if (gestureDetector.onTouchEvent(e)) {
      // A vertical scroll should be allowed to happen
      return false;
    }
    if (browser.nightModeTint != null && browser.nightModeTint.isShowing()) {
      // Hide the overlay when the speed dial is touched
      browser.nightModeTint.hide("touching speed dial");
    }
    return super.onInterceptTouchEvent(e);
  }

// SCROLLING


  public void attachBrowser (Browser browser) {
    this.browser = browser;

    // This runs after the adapter constructor has enabled nested scrolling, so the later call here
    // decides the final setting.
    setNestedScrollingEnabled(false);
    setItemViewCacheSize(1);
    setHasFixedSize(true);

    gestureDetector = new GestureDetector(browser, new SpeedDialListsRecyclerView.VerticalScrollDetector());

    addOnScrollListener(scrollListener);
  }

  private GestureDetector gestureDetector;
  public class VerticalScrollDetector extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // Vertical unless the horizontal distance is at least 3x the vertical one
      return (Math.abs(distanceX) < Math.abs(distanceY) * 3);
    }
  }

  /**
   *  Listener to handle changes in the scroll position, so the UI can be updated
   */
  protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrolled (RecyclerView speedDialListsRecyclerView, int dx, int dy) {
      int offset = computeHorizontalScrollOffset();
      int extent = computeHorizontalScrollExtent();

      boolean isRTL = ThemeUtils.isRightToLeft(browser);

      // In right-to-left layouts the page order is mirrored, so faves is page 3 and history is
      // page 0.
      float aFave = DialogUtils.getPageVisibleFraction(isRTL ? 3 : 0, extent, offset);
      float aHot  = DialogUtils.getPageVisibleFraction(isRTL ? 2 : 1, extent, offset);
      float aSave = DialogUtils.getPageVisibleFraction(isRTL ? 1 : 2, extent, offset);
      float aHist = DialogUtils.getPageVisibleFraction(isRTL ? 0 : 3, extent, offset);

      ArgbEvaluator evaluator = new ArgbEvaluator();
      int darkestTheme = ThemeUtils.getColorFromAttr(R.attr.speedDialListHeadingInactive, browser);
      int favesTheme   = ThemeUtils.getColorFromAttr(R.attr.speedDialListFaveTheme,           browser);
      int hotTheme     = ThemeUtils.getColorFromAttr(R.attr.speedDialListWhatsHotTheme,       browser);
      int saveTheme    = ThemeUtils.getColorFromAttr(R.attr.speedDialListSavedForLaterTheme,  browser);
      int histTheme    = ThemeUtils.getColorFromAttr(R.attr.speedDialListHistoryTheme,        browser);

      // Each icon is blended from the inactive heading colour toward its list colour by its page's
      // visible fraction, then has its alpha byte lowered by one, as getListThemeColor does.
      Integer cFaves = (Integer) evaluator.evaluate(aFave, darkestTheme, favesTheme) - 0x1000000;
      Integer cHot   = (Integer) evaluator.evaluate(aHot,  darkestTheme, hotTheme)   - 0x1000000;
      Integer cSave  = (Integer) evaluator.evaluate(aSave, darkestTheme, saveTheme)  - 0x1000000;
      Integer cHist  = (Integer) evaluator.evaluate(aHist, darkestTheme, histTheme)  - 0x1000000;

      ImageViewCompat.setImageTintList(browser.favesListIcon, ColorStateList.valueOf(cFaves));
      ImageViewCompat.setImageTintList(browser.whatsHotListIcon, ColorStateList.valueOf(cHot));

      browser.savedForLaterListIcon.setColorFilter(cSave, PorterDuff.Mode.SRC_IN);
      browser.historyListIcon.setColorFilter(cHist, PorterDuff.Mode.SRC_IN);

      browser.historyListControls.setAlpha(aHist);
      // Below 0.05 the controls are set GONE instead of staying nearly transparent, which also
      // removes them from layout.
      browser.historyListControls.setVisibility(aHist < 0.05f ? View.GONE : View.VISIBLE);

      browser.savedForLaterListControls.setAlpha(aSave);
      browser.savedForLaterListControls.setVisibility(aSave < 0.05f ? View.GONE : View.VISIBLE);
    }
  };
}
