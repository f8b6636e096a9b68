package ixnotec.best.browser.speeddial.list;

import androidx.recyclerview.widget.n;

/**
 * Snaps the speed dial lists into place when scrolling.
 */
public class SpeedDialListsSnapHelper extends n {
}
