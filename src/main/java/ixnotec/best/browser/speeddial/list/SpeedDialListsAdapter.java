/*
 * Supplies the four speed dial lists as full-width pages of a horizontal RecyclerView that snaps
 * one page at a time, where each page's view type equals its position. onCreateViewHolder builds
 * the list adapter for a page and keeps it in that page's item. Reloads go through
 * getCurrentPosition to loadPage, which asks that stored adapter for items using the address bar
 * text. selectList scrolls to a page and, when not animating, sets the history and saved-for-later
 * controls itself.
 */
package ixnotec.best.browser.speeddial.list;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.speeddial.adapter.FavesAdapter;
import ixnotec.best.browser.speeddial.adapter.HistoryAdapter;
import ixnotec.best.browser.speeddial.adapter.HotAdapter;
import ixnotec.best.browser.speeddial.adapter.ReadLaterAdapter;
import ixnotec.best.browser.speeddial.adapter.SpeedDialAdapter;
import ixnotec.best.browser.util.ThemeUtils;
import ixnotec.best.browser.util.UrlUtils;

import java.util.ArrayList;

/**
 *  Adapter that provides the speed dial lists for a snapped horizontally scrolling list
 */
public class SpeedDialListsAdapter extends RecyclerView.Adapter<SpeedDialListViewHolder> {

  private SpeedDialListsRecyclerView recyclerView;
  public Browser browser;

  public final RecyclerView.RecycledViewPool viewPool;
  public final LinearLayoutManager layoutManager;
  public final SpeedDialListsSnapHelper snapHelper;

  /**
   * Always holds four items whose viewType equals their index; onCreateViewHolder stores each page at
   * items.get(viewType) and relies on that.
   */
  private ArrayList<SpeedDialListItem> items;

  /**
   * Installs the layout manager, snap helper and this adapter on the given view, then adds the
   * four pages and jumps, without animation, to the page id saved under "lastSpeedDialListId" (0
   * if none).
   */
  public SpeedDialListsAdapter (Browser browser, SharedPreferences preferences, SpeedDialListsRecyclerView recyclerView) {
    this.browser = browser;

    viewPool = new RecyclerView.RecycledViewPool();
    items = new ArrayList<>();

    layoutManager = new SpeedDialListsLinearLayoutManager(browser, LinearLayoutManager.HORIZONTAL, false);
    layoutManager.setRecycleChildrenOnDetach(true);

    this.recyclerView = recyclerView;
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(this);

    // Keeps one off-screen page in the view cache.
    recyclerView.setItemViewCacheSize(1);

    recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

    snapHelper = new SpeedDialListsSnapHelper();
    snapHelper.attachToRecyclerView(recyclerView);

    recyclerView.setNestedScrollingEnabled(true);

    {
      SpeedDialListItem item = new SpeedDialListItem();
      item.viewType = 0;
      items.add(item);
    } {
      SpeedDialListItem item = new SpeedDialListItem();
      item.viewType = 1;
      items.add(item);
    } {
      SpeedDialListItem item = new SpeedDialListItem();
      item.viewType = 2;
      items.add(item);
    } {
      SpeedDialListItem item = new SpeedDialListItem();
      item.viewType = 3;
      items.add(item);
    }

    // Work out which tab to start on
    int listId = browser.preferences.getInt("lastSpeedDialListId", 0);
    // A negative saved id leaves the view at its default position.
    if (listId >= 0) {
      selectList(listId, false);
    }
  }

  /**
   *  Update the list of URLs the RecyclerView is showing
   */
  private void loadPage (int position, int listId, ArrayList<Integer> tagIds, String filter) {
    // Remember the values on the browser
    browser.currentCategory = listId;
    // These browser fields are set before the position is checked, so they change even when the
    // load is skipped.
    browser.currentTagIds = tagIds;
    browser.currentFilter = filter;

    String search = "";
    if (browser.isAddressBarActive(false) && browser.addressBar.getText() != null) {
      // Use the address bar text, without surrounding whitespace
      if (browser.addressBar.getText() != null) {
        search = browser.addressBar.getText().toString().trim();
      }
      if (UrlUtils.isUrl(search)) {
        search = UrlUtils.simplifyUrl(search);
      }
    }

    // getCurrentPosition gives -1 while no page is fully visible, for example mid-swipe, and then
    // nothing loads.
    if (!isValidPosition(position)) return;

    // page stays null until this list's view has been created in onCreateViewHolder, and then no
    // items load.
    SpeedDialAdapter page = items.get(position).page;
    if (page != null) {
      // Scroll to the top of the list
      page.getLayoutManager().scrollToPosition(0);
      page.loadItems(search, listId, tagIds, filter);
    }
  }

  /**
   *  Given a list id returns the highlight colour for that list
   */
  public static int getListThemeColor (int listId, Browser browser) {
    // Maps ids 0 to 3 to faves, what's hot, saved for later and history theme attributes; any
    // other id returns 0.
    int color;
    switch (listId) {
      case 0:
        color = ThemeUtils.getColorFromAttr(R.attr.speedDialListFaveTheme,          browser);
        break;
      case 1:
        color = ThemeUtils.getColorFromAttr(R.attr.speedDialListWhatsHotTheme,      browser);
        break;
      case 2:
        color = ThemeUtils.getColorFromAttr(R.attr.speedDialListSavedForLaterTheme, browser);
        break;
      case 3:
        color = ThemeUtils.getColorFromAttr(R.attr.speedDialListHistoryTheme,       browser);
        break;
      default:
        return 0x00000000;
    }
    // Subtracting 0x1000000 lowers the top (alpha) byte by one, so opaque 0xFF112233 becomes
    // 0xFE112233.
    return color - 0x1000000;
  }

  public boolean isValidPosition (int index) {
    // Any index outside 0..3, negative ones included, throws here and reports false.
    try {
      SpeedDialListItem item = items.get(index);
    } catch (IndexOutOfBoundsException e) {
      return false;
    }
    return true;
  }

  /**
   * @param viewType the real type - FAVES, HOT etc
   */
  @Override
  public SpeedDialListViewHolder onCreateViewHolder (ViewGroup container, int viewType) {

    View view = LayoutInflater.from(container.getContext())
        .inflate(R.layout.speed_dial_list_layout, container, false);

    SpeedDialAdapter adapter;
    switch (viewType) {
      case 0:
        adapter = new FavesAdapter(browser, view, viewType);
        break;
      case 1:
        adapter = new HotAdapter(browser, view, viewType);
        break;
      case 2:
        adapter = new ReadLaterAdapter(browser, view, viewType);
        break;
      case 3:
        adapter = new HistoryAdapter(browser, view, viewType);
        break;
      default:
        // Only types 0 to 3 exist, because getItemViewType returns the stored viewType of one of
        // the four items.
        throw new IllegalStateException("Unrecognised viewtype for speed dial list adapter: " + viewType);
    }

    // Keep the list's adapter for later lookups
    items.get(viewType).page = adapter;

    // The holder keeps only the view, and onBindViewHolder does nothing, because each page's own
    // adapter fills the list.
    return new SpeedDialListViewHolder(view, browser);
  }

  /**
   *  Nothing to bind here
   */
  @Override
  public void onBindViewHolder (SpeedDialListViewHolder page, int position) {
  }

  public void reloadCurrentList (int listId, ArrayList<Integer> tagIds, String filter) {
    // A listId of -16 with a non-null but empty tag list is reloaded as list 0, while a null tag
    // list keeps -16.
    if (listId == -16 && tagIds != null && tagIds.size() == 0) {
      listId = 0;
    }
    // Loads the page currently fully in view, not the page matching listId, so the list shown on
    // screen receives the new list id and filters.
    loadPage(getCurrentPosition(), listId, tagIds, filter);
    browser.onSpeedDialListReloaded();
  }

  public void selectList(int index, boolean animate) {
    if (animate) {
      // When animating, nothing here changes the list controls; the RecyclerView's scroll listener
      // updates them as the scroll proceeds.
      layoutManager.smoothScrollToPosition(recyclerView, null, index);
    } else {
      // immediately jumps to that position
      layoutManager.scrollToPosition(index);
      // Page 3 shows only the history controls, page 2 only the saved-for-later controls, and any
      // other index hides both.
      switch (index) {
      case 3:
        browser.historyListControls.setAlpha(1);
        browser.historyListControls.setVisibility(View.VISIBLE);
        browser.savedForLaterListControls.setAlpha(0);
        browser.savedForLaterListControls.setVisibility(View.GONE);
        break;
      case 2:
        browser.historyListControls.setAlpha(0);
        browser.historyListControls.setVisibility(View.GONE);
        browser.savedForLaterListControls.setAlpha(1);
        browser.savedForLaterListControls.setVisibility(View.VISIBLE);
        break;
        default:
          browser.historyListControls.setAlpha(0);
          browser.historyListControls.setVisibility(View.GONE);
          browser.savedForLaterListControls.setAlpha(0);
          browser.savedForLaterListControls.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public int getItemCount () {
    return items.size();
  }

  @Override
  public long getItemId(int position) {
    // The id is the item's viewType, which equals its position.
    return items.get(position).viewType;
  }

  @Override
  public int getItemViewType (int position) {
    return items.get(position).viewType;
  }

  public int getCurrentPosition() {
    // Returns -1 whenever no page is completely visible.
    return layoutManager.findFirstCompletelyVisibleItemPosition();
  }

  /**
   *  Drops what a list keeps of a category, so it is read again: the cached faves home view
   */
  public void invalidateCategory (int category, boolean reload) {
    // Only category 0 clears a cache, but a reload always targets page 0 with an empty search and
    // no tags or filter, whatever the category.
    if (category == 0) {
      FavesAdapter.cachedFaves = null;
    }
    if (reload && getPage(0) != null) {
      getPage(0).loadItems("", 0, null, null);
    }
  }

  public SpeedDialAdapter getPage (int index) {
    // Returns null for an index outside 0..3, and also for a page whose view has not yet been
    // created.
    if (!isValidPosition(index)) {
      return null;
    }
    return items.get(index).page;
  }
}
