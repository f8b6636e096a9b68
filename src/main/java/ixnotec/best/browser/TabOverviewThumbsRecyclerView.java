/*
 * Shows tab thumbnails in a horizontal strip, where an upward swipe closes a tab or collapses a
 * tab stack. setUp must run before the view is used, since it stores the Browser that both
 * listeners call and wires the layout manager, adapter, item animator and swipe helper. Row p of
 * the strip stands for tab p - 1 in the tab manager, an offset that both the swipe handler and
 * centerOnTab apply.
 */
package ixnotec.best.browser;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

class TabOverviewThumbsRecyclerView extends RecyclerView
{
	private Browser browser;
	public LinearLayoutManager layoutManager;

	public TabOverviewThumbsRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The drag directions are 0 and the only swipe direction is UP, so thumbs can be swiped up but
	 * not reordered by dragging.
	 */
	protected ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0,
			ItemTouchHelper.UP) {

		@Override
		public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
			// A swipe counts once the item has moved a tenth of its size.
			return 0.1f;
		}

		@Override
		public boolean onMove(RecyclerView recyclerView,
							  RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			return true;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			TabEntry tab = ((TabThumbViewHolder) viewHolder).tab;
			if (tab == null) {
				return;
			}
			// A thumb with children collapses its stack and is redrawn instead of being closed.
			if (tab.childCount > 0) {
				browser.tabStack.collapse(tab.key, true);
				browser.tabOverview.thumbsAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
			} else {
				browser.tabManager.closeTab(viewHolder.getLayoutPosition() - 1);
				// Closing the last tab either leaves through onLastTabClosed or shows the start
				// page, depending on the exit-on-last-close setting, and then returns before the
				// overview refresh.
				if (browser.tabManager.getTabCount() == 0) {
					browser.tabCountText.setText("");
					if (browser.settings.shouldExitOnLastTabClose()) {
						browser.tabOverview.close(true);
						browser.onLastTabClosed();
					} else {
						browser.showStartPage(false, 0L, false, false, true, "closed last tab thumb", false);
					}
					return;
				} else {
					browser.updateOverview(browser.tabOverview.container, false);
				}
			}
			browser.tabOverview.refresh();
			browser.stateTracker.update("removing tab thumb", false);
		}

	};

	protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener () {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			browser.tabManager.onThumbsScrolled();
			browser.stateTracker.notifyScroll("RV scrolling");
			browser.stateTracker.update("recyclerview scrolling", false);
		}
	};

	public void setUp(TabThumbAdapter adapter,
					  Browser browser) {

		this.browser = browser;

		this.layoutManager = new LinearLayoutManager(browser,
				LinearLayoutManager.HORIZONTAL, false);
		addOnScrollListener(scrollListener);
		setHasFixedSize(true);

		setLayoutManager(layoutManager);
		setAdapter(adapter);
		setItemViewCacheSize(3);
		RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
		// Removals happen at once and moves take 50 ms.
		animator.setRemoveDuration(0L);
		animator.setMoveDuration(50L);

		setItemAnimator(animator);

		final ItemTouchHelper touchHelper = new ItemTouchHelper(
				swipeCallback);
		touchHelper.attachToRecyclerView(this);
	}

	@Override
	public void smoothScrollToPosition(int position) {
		super.smoothScrollToPosition(position);
	}

	public void centerOnTab(int position) {
		int browserWidth = CustomWebView.getBrowserWidth(browser);
		// With a browser width of 1080 and a thumb width of 400, this gives 540 - 200 = 340, which
		// puts the thumb's left edge 340 pixels in so it sits centered; position + 1 skips the
		// leading row.
		int offsetWidth = browserWidth / 2 - CustomWebView.getThumbWidth(browser) / 2; 
		layoutManager.scrollToPositionWithOffset(position + 1, offsetWidth);
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}
}
