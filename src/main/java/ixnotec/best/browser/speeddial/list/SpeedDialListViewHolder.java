package ixnotec.best.browser.speeddial.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ixnotec.best.browser.Browser;

/**
 *  Holds the view of one speed dial list
 */
public class SpeedDialListViewHolder extends RecyclerView.ViewHolder {

  /**
   * Binding does nothing, so the holder only needs its view.
   */
  SpeedDialListViewHolder (View itemView, Browser browser) {
    super(itemView);
  }
}
