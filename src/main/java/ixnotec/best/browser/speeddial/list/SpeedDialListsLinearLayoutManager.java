package ixnotec.best.browser.speeddial.list;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ixnotec.best.browser.Browser;

import java.util.ArrayList;

/**
 *  A Layout Manager for a horizontally scrollable list of Speed Dial Lists
 */
public class SpeedDialListsLinearLayoutManager extends LinearLayoutManager {

  private final Browser browser;

  private boolean horizontalScrollEnabled = true;

  public int scrollState = 0;

  public SpeedDialListsLinearLayoutManager (Browser browser, int orientation, boolean reverseLayout) {
    super(browser, orientation, reverseLayout);
    this.browser = browser;
  }

  /**
   *  Remembers the scroll state and, once scrolling has stopped, reloads and stores the list now in view
   */
  @Override
  public void onScrollStateChanged (int state) {
    // Every state is recorded, but the reload and the stored id happen only when idle and findLastCompletelyVisibleItemPosition
    // gives a non-negative position.
    scrollState = state;
    if (state == RecyclerView.SCROLL_STATE_IDLE) {
      int position = findLastCompletelyVisibleItemPosition();
      if (position >= 0) {
        browser.speedDialListsAdapter.reloadCurrentList(0, new ArrayList<>(), null);

        // The adapter constructor reads this key back to pick the starting list.
        browser.preferences.edit().putInt("lastSpeedDialListId", position).apply();
      }
    }
    super.onScrollStateChanged(state);
  }

  @Override
  public boolean canScrollHorizontally() {
    return horizontalScrollEnabled && super.canScrollHorizontally();
  }

  @Override
  public boolean canScrollVertically () {
    return false;
  }

  @Override
  public boolean isAutoMeasureEnabled () {
    return false;
  }
}
