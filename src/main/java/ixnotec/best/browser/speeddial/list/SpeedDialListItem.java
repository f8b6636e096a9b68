package ixnotec.best.browser.speeddial.list;

import ixnotec.best.browser.speeddial.adapter.SpeedDialAdapter;

public class SpeedDialListItem {

  /**
   * Equals this item's index in the adapter's list, from 0 to 3.
   */
  public int viewType;

  // The adapter showing this list, once its view has been created
  public SpeedDialAdapter page;

}
