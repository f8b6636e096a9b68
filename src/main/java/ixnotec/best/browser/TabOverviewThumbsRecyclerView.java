package ixnotec.best.browser;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.f;

class TabOverviewThumbsRecyclerView extends RecyclerView
{
	private Browser browser;
	public LinearLayoutManager layoutManager;

	public TabOverviewThumbsRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected f.i swipeCallback = new f.i(0,
			1) {

		@Override
		public float m(RecyclerView.d0 viewHolder) {
			return 0.1f;
		}

		@Override
		public boolean y(RecyclerView recyclerView,
							  RecyclerView.d0 viewHolder, RecyclerView.d0 target) {
			return true;
		}

		@Override
		public void B(RecyclerView.d0 viewHolder, int i) {
			viewHolder.q();
			RecyclerView.d0 view = viewHolder;
			TabThumbViewHolder vh = (TabThumbViewHolder) view;
			TabEntry tab = vh.tab;
			if (tab == null) {
				return;
			}
			// A tab with children collapses its stack instead of being closed.
			if (tab.childCount > 0) {
				browser.tabStack.collapse(vh.tab.key, true);
				browser.tabOverview.thumbsAdapter.k(view.q());
			} else {
				// The holder value is shifted down by one before closing, the reverse of the +1 in
				// centerOnTab.
				browser.tabManager.closeTab(view.t() - 1);
				if (browser.tabManager.getTabCount() == 0) {
					browser.tabCountText.setText("");
					if (browser.settings.shouldExitOnLastTabClose()) {
						browser.tabOverview.hide(true);
						browser.onLastTabClosed();
					} else {
						browser.showStartPage(false, 0L, false, false, true, "closed last tab thumb", false);
					}
					// After the last tab closes, this returns early and skips the refresh and
					// state update below.
					return;
				} else {
					browser.updateOverview(browser.tabOverview.container, false);
				}
			}
			browser.tabOverview.refresh();
			browser.stateTracker.update("removing tab thumb", false);
		}

	};

	protected RecyclerView.t scrollListener = new RecyclerView.t () {
		@Override
		public void b(RecyclerView recyclerView, int dx, int dy) {
			browser.tabManager.onThumbsScrolled();
			browser.tabManager.getTabCount();
			browser.stateTracker.notifyScroll("RV scrolling");
			browser.stateTracker.update("recyclerview scrolling", false);
		}
	};

	/**
	 * Must run before any swipe or scroll callback, because those dereference the browser field
	 * set here.
	 */
	public void setUp(TabThumbAdapter adapter,
					  Browser browser) {

		this.browser = browser;

		this.layoutManager = new LinearLayoutManager(browser,
				LinearLayoutManager.HORIZONTAL, false);
		l(scrollListener);
		setHasFixedSize(true);

		browser.findViewById(R.id.close_tab_threshold_line);

		setLayoutManager(layoutManager);
		setAdapter(adapter);
		setItemViewCacheSize(3);
		RecyclerView.l animator = new androidx.recyclerview.widget.c_2();
		animator.y(0L);
		animator.x(50L);

		setItemAnimator(animator);

		final f touchHelper = new f(
				swipeCallback);
		touchHelper.m(this);
	}

	@Override
	public void s1(int position) {
		super.s1(position);
	}

	public void centerOnTab(int position) {
		int browserWidth = CustomWebView.getBrowserWidth(browser);
		// Offset that centres the thumb. For example, browser width 1080 and thumb width 300 give
		// 540 - 150 = 390.
		int offsetWidth = browserWidth / 2 - CustomWebView.getThumbWidth(browser) / 2; 
		// Tab positions are shifted by one in this list.
		layoutManager.N2(position + 1, offsetWidth);
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}
}
