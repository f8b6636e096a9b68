/*
 * Captures which items of the system text-selection menu stand for cut, copy, paste, select all,
 * share, web search and autofill, plus the translate item's intent. fromMenu walks the menu once
 * and hides every item. It recognises the four editing actions by their alphabetic shortcut and
 * the rest by comparing the title with fixed English and Spanish strings, platform string
 * resources and one app string. Each id stays 0 when no matching item is found, which is what
 * HitTestInfo tests with checks such as getCopyActionId() > 0.
 */
package ixnotec.best.browser;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Item ids of the actions in the system text selection menu
 */
public class MenuActionIds {
	/**
	 * Each id is the menu item id as assigned by the menu, or 0 when the action is absent.
	 */
	private int cutActionId = 0;
	private int copyActionId = 0;
	private int pasteActionId = 0;
	private int selectAllActionId = 0;
	private int shareActionId = 0;
	private int webSearchActionId = 0;
	private int autoFillActionId = 0;
	/**
	 * Translate is kept as the item's intent rather than an id; null when no translate item was
	 * found.
	 */
	private Intent translateIntent;

	public MenuActionIds(int cutActionId, int copyActionId, int pasteActionId, int selectAllActionId,
	    int shareActionId, int webSearchActionId, int autoFillActionId, Intent translateIntent) {
		this.cutActionId = cutActionId;
		this.copyActionId = copyActionId;
		this.pasteActionId = pasteActionId;
		this.selectAllActionId = selectAllActionId;
		this.shareActionId = shareActionId;
		this.webSearchActionId = webSearchActionId;
		this.autoFillActionId = autoFillActionId;
		this.translateIntent = translateIntent;
	}

	public static MenuActionIds fromMenu(Menu menu, Context context) {
		int cutActionId = 0;
		int copyActionId = 0;
		int pasteActionId = 0;
		int selectAllActionId = 0;
		int shareActionId = 0;
		int webSearchActionId = 0;
		int autoFillActionId = 0;
		Intent translateIntent = null;
		for (int n = 0; n < menu.size(); n++) {
			MenuItem item = menu.getItem(n);
			// Every item is hidden so the system menu shows none of its own entries; only the ids
			// and intent are kept for later use.
			item.setVisible(false);
			// The standard editing items are identified by their alphabetic shortcut: x cut, c
			// copy, v paste, a select all.
			switch (item.getAlphabeticShortcut()) {
				case 'x':
					cutActionId = item.getItemId();
					break;
				case 'c':
					copyActionId = item.getItemId();
					break;
				case 'v':
					pasteActionId = item.getItemId();
					break;
				case 'a':
					selectAllActionId = item.getItemId();
					break;
				default:
					// The platform strings are looked up again for every unrecognised item. A
					// missing resource makes getString throw, which is caught and leaves that
					// string empty, so only the literal titles can match it.
					Resources apiResources = Resources.getSystem();
					int webSearchResId = apiResources.getIdentifier("websearch", "string", "android");
					String webSearchStr = "";
					try {
						webSearchStr = apiResources.getString(webSearchResId);
					} catch (Exception ex) {
						// Resource not found
					}
					int shareResId = apiResources.getIdentifier("share", "string", "android");
					String shareStr = "";
					try {
						shareStr = apiResources.getString(shareResId);
					} catch (Exception ex) {
						// Resource not found
					}
					int autoFillResId = apiResources.getIdentifier("autofill", "string", "android");
					String autoFillStr = "";
					try {
						autoFillStr = apiResources.getString(autoFillResId);
					} catch (Exception ex) {
						// Resource not found
					}

					CharSequence itemTitle = item.getTitle();
					if (itemTitle.equals("Web search") || itemTitle.equals("B\u00fasqueda en la Web")
					    || itemTitle.equals(webSearchStr)) {
						webSearchActionId = item.getItemId();
					} else if (itemTitle.equals("Share") || itemTitle.equals(shareStr)) {
						shareActionId = item.getItemId();
					} else if (itemTitle.equals("Autofill") || itemTitle.equals(autoFillStr)) {
						autoFillActionId = item.getItemId();
					} else if (itemTitle.equals("Translate") || itemTitle.equals("Traducir")
					    || itemTitle.equals(context.getString(R.string.translate_AS_WRITTEN_IN_CONTEXT_MENU))) {
						// The app's own translate label is matched as well as the English and
						// Spanish literals.
						translateIntent = item.getIntent();
					} else {
						// Unrecognised items are logged and stay hidden, contributing nothing to
						// the result.
						Log.e("FPCONTEXTMENU", "Unhandled context menu item: " + item.getItemId() + " = " + itemTitle);
					}
			}
		}
		// When two items share a shortcut or title, the later one's id wins because each match
		// overwrites the local.
		return new MenuActionIds(cutActionId, copyActionId, pasteActionId, selectAllActionId, shareActionId,
		    webSearchActionId, autoFillActionId, translateIntent);
	}

	public int getAutoFillActionId() { return autoFillActionId; }

	public int getCopyActionId() { return copyActionId; }

	public int getCutActionId() { return cutActionId; }

	public int getPasteActionId() { return pasteActionId; }

	public int getSelectAllActionId() { return selectAllActionId; }

	public int getShareActionId() { return shareActionId; }

	public Intent getTranslateIntent() { return translateIntent; }

	public int getWebSearchActionId() { return webSearchActionId; }

	@Override
	public String toString() {
		// The translate intent is not included.
		return "cutActionId = " + cutActionId + ", copyActionId = "
		    + copyActionId + ", pasteActionId = " + pasteActionId
		    + ", selectAllActionId = " + selectAllActionId + ", shareActionId = "
		    + shareActionId + ", webSearchActionId = " + webSearchActionId
		    + ", autoFillActionId = " + autoFillActionId;
	}

}
