/*
 * A RecyclerView for speed dial items. Its configure call wires in a Flexbox layout manager and
 * the speed dial adapter, keeps two off-screen item views cached, and animates changes with the
 * default animator.
 */
package ixnotec.best.browser.speeddial.item;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.speeddial.adapter.SpeedDialAdapter;

public class SpeedDialItemRecyclerView extends RecyclerView {
    public SpeedDialItemRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void configure(FlexboxLayoutManager underlyingLayoutManager,
                          SpeedDialAdapter adapter,
                          Browser browser) {
        setLayoutManager(underlyingLayoutManager);
        setAdapter(adapter);
        setItemViewCacheSize(2);
        setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
