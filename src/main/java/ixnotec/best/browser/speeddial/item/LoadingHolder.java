/*
 * A speed-dial row that only shows the loading layout. bind ignores the item, position and type,
 * so every bound instance shows the same inflated view.
 */
package ixnotec.best.browser.speeddial.item;

import android.view.ViewGroup;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.Bookmark;

public class LoadingHolder extends SpeedDialViewHolder {

    public LoadingHolder(Browser browser, ViewGroup parent){
        super(
                browser,
                browser.getLayoutInflater().inflate(R.layout.speed_dial_loading_item, parent, false)
        );

    }

    @Override
    public void bind(Bookmark item, int itemPosition, int dialType) {
    }
}
