package ixnotec.best.browser.speeddial.list;

import androidx.recyclerview.widget.LinearLayoutManager;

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
  public void m1 (int state) {
    // Every state is recorded, but the reload and the stored id happen only when state is 0 and k2
    // gives a non-negative position.
    scrollState = state;
    // 0 is the idle scroll state
    if (state == 0) {
      int position = k2();
      if (position >= 0) {
        browser.speedDialListsAdapter.reloadCurrentList(0, new ArrayList<>(), null);

        browser.speedDialListsAdapter.e(position);

        // The adapter constructor reads this key back to pick the starting list.
        browser.preferences.edit().putInt("lastSpeedDialListId", position).apply();
      }
    }
    super.m1(state);
  }

  @Override
  public boolean v() {
    return horizontalScrollEnabled && super.v();
  }

  @Override
  public boolean w () {
    return false;
  }

  @Override
  public boolean z0 () {
    return false;
  }
}
