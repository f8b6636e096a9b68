package ixnotec.best.browser.speeddial.list;

import androidx.recyclerview.widget.PagerSnapHelper;

/**
 * Snaps the speed dial lists into place when scrolling.
 */
public class SpeedDialListsSnapHelper extends PagerSnapHelper {
}
