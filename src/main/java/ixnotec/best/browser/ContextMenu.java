/*
 * Shows a bottom drawer of commands for whatever a press or selection in a browser tab hit. It
 * holds up to two HitTestInfo items, and a selection flag picks which one getSelected returns.
 * show inflates the layout once into the tab's holder and lets findViews wire every listener, then
 * updateSelection sets each command's visibility from the selected item and looks up its bookmark
 * state. Listeners either forward to the host's options menu by identifiers from the item's menu
 * context, start intents, or hand a value and action name to the action router. Most then call
 * hide, which the showing flag guards so that repeated calls tear down only once per show.
 */
package ixnotec.best.browser;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import ixnotec.best.browser.HitTestInfo.HitType;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.db.BrowserDatabaseHelper;
import ixnotec.best.browser.util.DialogUtils;
import ixnotec.best.browser.util.DownloadHandler;
import ixnotec.best.browser.util.DownloadRequest;
import ixnotec.best.browser.util.ThemeUtils;
import ixnotec.best.browser.util.ToastUtils;
import ixnotec.best.browser.util.UrlUtils;
import ixnotec.best.browser.util.WebPageHelper;

// ContextMenu - manages the bottom drawer for commands related to the current text selection
public class ContextMenu {
    /**
     * Tab whose browser, web view and bottom-menu height this drawer works through. It is public
     * because DelayedRunner and UiRunner reach the browser through it.
     */
    public BrowserTab host;

    /**
     * Colours and search-engine details are read once here into final fields, so this instance
     * keeps using them for its whole life.
     */
    public ContextMenu(BrowserTab host) {
        this.host = host;
        iconTint = ThemeUtils.getColorFromAttr(R.attr.contextMenuIconColour, host.browser);
        accentColour = ContextCompat.getColor(host.browser, R.color.colorAccentSecondary);
        // Title lookup with an empty query. Its first element is the name setIcon later uses for
        // the search item when the selection is not an image.
        selectionTitle = host.browser.searchEngine.lookupTitle("", false).first;
        // Engine URL, used instead of the title to pick the search icon when the selected item is
        // an image.
        currentUrl = host.browser.searchEngine.getUrl();
    }

    /**
     * Does nothing unless both the options menu and the selected item's menu context exist. For
     * "translate" with a translate intent available, it first tries the device's text-processing
     * app and stops there on success. A missing activity falls through to the router, as every
     * other action does.
     */
    final void runAction(String url, String action) {
        if (host.browser.optionsMenu == null || getSelected().getMenuContext() == null) return;

        // Recorded before the translate attempt, so a failed app launch still leaves the requested
        // action name here.
        lastAction = action;
        Intent intent = getSelected().getMenuContext().getTranslateIntent();
        if (action.equals("translate") && (intent != null)) {
            try {
                intent.putExtra(Intent.EXTRA_PROCESS_TEXT, "" + getSelected().getValue());
                host.browser.startActivity(intent);
                // Marker that translateClick, show and updateSelection check to toggle off,
                // relaunch or tint translation on the next use.
                lastAction = "google-translate-app";
                return;
            } catch (ActivityNotFoundException x) { /* no action */ }
        }
        // Reached for every action except a successful translate-app launch. pinClick passes true
        // as the last argument, while this path passes false.
        host.browser.actionRouter.submit(url, action, false);
    }

    // actions
    protected OnClickListener copyClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without an options menu or menu context, the hit value is copied directly, with a
            // toast text chosen by type. Images and hyperlinks get the "link copied" text, while
            // text and email links get the plain one. Other types copy nothing. When both exist,
            // the page's own copy action runs instead and a snackbar confirms it.
            HitTestInfo selected = getSelected();
            if (host.browser.optionsMenu == null || selected.getMenuContext() == null) {
                if (selected.getType() == HitType.TEXT) {
                    Browser.copyText(host.browser, selected.getValue(), host.browser.getString(R.string.copied));
                }
                else if ((selected.getType() == HitType.IMAGE) || (selected.getType() == HitType.HYPERLINK)) {
                    Browser.copyText(host.browser, selected.getValue(), host.browser.getString(R.string.link_copied));
                }
                else if (selected.getType() == HitType.EMAIL_LINK) {
                    Browser.copyText(host.browser, selected.getValue(), host.browser.getString(R.string.copied));
                }
            } else {
                host.browser.optionsMenu.performIdentifierAction(selected.getMenuContext().getCopyActionId(), 0);
                host.browser.showSnackbar(host.browser.getString(R.string.copied), null);
            }
            // Runs on every branch, so the drawer closes even when nothing was copied.
            hide();
        }
    };

    protected OnClickListener cutClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cut action runs only for a positive action id. In every case the click just
            // closes the drawer.
            if (host.browser.optionsMenu != null && getSelected().getMenuContext() != null && getSelected().getMenuContext().getCutActionId() > 0) {
                int menuIdentifier = getSelected().getMenuContext().getCutActionId();
                host.browser.optionsMenu.performIdentifierAction(menuIdentifier, 0);
            }
            hide();
        }
    };

    protected OnClickListener openInNewTabClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hides before opening so the drawer is gone before the tab change.
            hide();
            host.browser.openUrl(getSelected().getValue(), false, "otherTab", true);

            // showTab(index + 1) moves to the tab right after the current one, e.g. current index
            // 2 shows tab 3. An index of -1 skips the switch but still starts the animation and
            // scroll.
            int index = host.browser.getCurrentTabIndex(false);
            if (index > -1) {
                host.browser.tabPager.showTab(index + 1);
            }
            host.browser.tabPager.setAnimating(true);

            // The tab strip scrolls 55 in the reading direction, negative for right-to-left
            // layouts.
            if (host.browser.isRightToLeft()) {
                host.browser.tabRecyclerView.scrollTabsBy(-55);
            } else {
                host.browser.tabRecyclerView.scrollTabsBy(55);
            }
        }
    };

    // enums
    public enum Selection {
        /**
         * PRIMARY and SECONDARY pick the item getSelected returns. NONE, the value before the
         * first show, makes it return null.
         */
        PRIMARY,
        SECONDARY,
        NONE
    }

    // variables
    private Selection selection = Selection.NONE;
    /**
     * Set on every show. The secondary item may be null, and then updateSelection hides both
     * selection tabs.
     */
    private HitTestInfo primaryItem;
    private HitTestInfo secondaryItem;
    /**
     * Refreshed on each show from the tab. updateSelection compares it with a link's target to
     * decide whether to show the link hint.
     */
    private String onlineUrl;
    /**
     * Survives hide, so a translate-app launch affects how the next show behaves.
     */
    private String lastAction = null;
    private TextView primaryTab;
    private TextView secondaryTab;

    /**
     * Does nothing if the primary item is already selected. Otherwise it switches and reruns
     * updateSelection so visibility, tab emphasis and fave state follow the newly selected item.
     */
    protected OnClickListener primarySelectClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selection != Selection.PRIMARY) {
                selection = Selection.PRIMARY;
                // shownFave is replaced with the bookmark found for the newly selected item, which
                // faveClick then passes on.
                shownFave = updateSelection(primaryItem, primaryTab, secondaryItem, secondaryTab, getSelected(), selectionTitle, currentUrl, linkHint, host.browser, iconTint, accentColour, onlineUrl);
            }
        }
    };

    /**
     * Mirror of the primary tab listener for the secondary item.
     */
    protected OnClickListener secondarySelectClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selection != Selection.SECONDARY) {
                selection = Selection.SECONDARY;
                shownFave = updateSelection(primaryItem, primaryTab, secondaryItem, secondaryTab, getSelected(), selectionTitle, currentUrl, linkHint, host.browser, iconTint, accentColour, onlineUrl);
            }
        }
    };

    /**
     * One-shot 800 ms delay before hide, with an empty 1 ms tick. Fave and read-later clicks start
     * it so the updated icon stays visible briefly before the drawer closes.
     */
    public CountDownTimer hideTimer = new CountDownTimer(800, 1) {
        @Override
        public void onTick(long l) {}

        @Override
        public void onFinish() {
            hide();
        }
    };

    protected OnClickListener dictionaryClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // performAction may already hide. The second hide is then a no-op because showing is
            // false.
            performAction("dictionary");
            hide();
        }
    };

    protected OnClickListener calculatorClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            hide();
            // Parses the selected text as a number in the device's locale. The Double goes
            // straight to setScale.
            Double doubleValue = WebPageHelper.parseLocalizedDouble(getSelected().getValue());
            host.browser.setScale(doubleValue);
        }
    };

    protected OnClickListener pinClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Submitted as "customurl", which show excludes from the router auto-launch.
            host.browser.actionRouter.submit(getSelected().getValue(), "customurl", true);
            // Closes the drawer after submitting.
            hide();
        }
    };

    protected OnClickListener telephoneClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Adds "tel:" unless the value already starts with "tel:" or "tel-av:", checked
            // case-insensitively. For example, "555 0100" becomes "tel:555 0100", while "TEL:555"
            // is kept as is.
            String scheme = "tel:";
            String telephoneNumberStr = getSelected().getValue();
            String lower = telephoneNumberStr.toLowerCase();
            if (lower.startsWith("tel:") || lower.startsWith("tel-av:")) {
                scheme = "";
            }

            // ACTION_DIAL opens a dialer with the number filled in rather than placing the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(scheme + telephoneNumberStr));

            try {
                host.browser.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A device without a dialer gets a toast instead of a crash. The drawer closes
                // either way.
                Toast.makeText(host.browser, R.string.no_compatible_app_found, Toast.LENGTH_LONG).show();
            }
            hide();
        }
    };

    protected OnClickListener emailClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            sendEmail();
            hide();
        }
    };

    protected OnClickListener translateClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap while the menu shows after a translate-app launch turns translation off: the
            // marker is cleared and the drawer hides without translating again.
            if (lastAction != null && lastAction.equals("google-translate-app") && isShowing()) {
                lastAction = null;
                hide();
            } else {
                performAction("translate");
            }
        }
    };

    protected OnClickListener searchClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            String url;
            // Three cases. An image's value is turned into a URL and opened. An empty value falls
            // back to the page's web-search action when one exists. Any other text is built into a
            // search-engine URL. Every case opens in another tab and ends with hide.
            if (getSelected().isImage()) {
                url = UrlUtils.toUrl(getSelected().getValue().trim());
                host.browser.openUrl(url, true, "otherTab", true);
            } else if (getSelected().getValue().equals("")) {
                if (host.browser.optionsMenu != null && getSelected().getMenuContext() != null && getSelected().getMenuContext().getWebSearchActionId() > 0) {
                    host.browser.optionsMenu.performIdentifierAction(getSelected().getMenuContext().getWebSearchActionId(), 0);
                }
            } else {
                url = UrlUtils.toSearchUrl(getSelected().getValue(), host.browser, null);
                host.browser.openUrl(url, true, "otherTab", true);
            }
            hide();
        }
    };

    protected OnClickListener faveClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Bookmark content types are 4 for video, 2 for image and 3 for a text snippet, tested
            // in that order. A hit matching none leaves 0, and then only the hide timer runs.
            int faveType = 0;
            String url = null;
            String value = null;
            boolean isFave = false;
            if (getSelected().isVideo()) {
                faveType = 4; // video
                url = getSelected().getValue();
                // For videos this fixed string is passed as the value in place of a title.
                value = "__prompt_for_title__";
            } else if (getSelected().isImage()) {
                faveType = 2; // image
                url = getSelected().getValue();
                value = "";
            } else if (getSelected().isText()) {
                faveType = 3; // snippet
                value = getSelected().getValue();
                // A snippet is stored against the page's online URL, with the selected text as its
                // value.
                url = host.getTabUrl("getOnlineUrl");
            }
            // Started before the bookmark work, so the drawer closes 800 ms after the tap whatever
            // resolveBookmark does.
            startHideTimer();
            if (faveType > 0) {
                ImageView iconImageView = faveItem.findViewWithTag("icon");
                // shownFave, the bookmark updateSelection found, is handed over along with the
                // icon view. The favourite flag of the returned bookmark then decides the caption.
                Bookmark bookmark = host.browser.resolveBookmark(iconImageView, url, value, "contextMenu", faveType, shownFave, null);
                isFave = (bookmark != null) && bookmark.isFavourite();
                TextView captionTextView = faveItem.findViewWithTag("caption");
                ThemeUtils.setFaveCaption(captionTextView, isFave, host.browser);
            }
        }
    };

    protected OnClickListener readLaterClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only web URLs are saved. For anything else the click does nothing and the drawer
            // stays open.
            if (getSelected() != null && UrlUtils.isWebUrl(getSelected().getValue())) {
                String url = getSelected().getValue();

                BrowserDatabaseHelper instance = BrowserDatabaseHelper.getInstance(host.browser);
                SQLiteDatabase readableDatabase = instance.getReadableDatabase();
                // An existing read-later entry for this URL, if any, is passed on so saveBookmark
                // can work from it rather than start fresh.
                Bookmark bookmark = BookmarkDao.findReadLater(url, readableDatabase);

                String value = getSelected().getDescription();
                host.browser.saveBookmark(url, bookmark, readLaterItem, null, value, null);

                // The drawer stays up 800 ms so the updated read-later icon can be seen.
                startHideTimer();
            }
        }
    };

    protected OnClickListener shareClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The page's share action wins when available. Otherwise the hit value is shared:
            // images through DownloadHandler.shareText, and text through a plain-text ACTION_SEND
            // chooser. An empty value shares nothing, and the drawer closes in all cases.
            if (host.browser.optionsMenu != null && getSelected().getMenuContext() != null && getSelected().getMenuContext().getShareActionId() > 0) {
                host.browser.optionsMenu.performIdentifierAction(getSelected().getMenuContext().getShareActionId(), 0);
            } else {
                String shareValue = getSelected().getValue();
                if (shareValue.length() > 0) {
                    if (getSelected() != null && getSelected().isImage()) {
                        DownloadHandler.shareText(host.browser, shareValue);
                    } else {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareValue);
                        try {
                            host.browser.startActivity(Intent.createChooser(shareIntent, host.browser.getString(R.string.share_with)));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(host.browser, R.string.error_opening_app, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            hide();
        }
    };

    protected OnClickListener downloadClick = new OnClickListener() {
        private void download(DownloadRequest req) {
            DownloadHandler.download(req, host.browser);
        }

        @Override
        public void onClick(View view) {
            // Hides first. Only IMAGE and VIDEO hits get past the switch; every other type just
            // closes the drawer.
            hide();
            switch (getSelected().getType()) {
                case IMAGE:
                case VIDEO: {
                    // Videos whose URL can be streamed open in the player instead of being
                    // downloaded.
                    if (getSelected().getType() == HitType.VIDEO && UrlUtils.isStreamableVideoUrl(getSelected().getValue())) {
                        host.browser.openVideo(getSelected().getValue());
                        return;
                    }
                    final String url = getSelected().getValue();
                    final DownloadRequest request = new DownloadRequest();
                    request.url = url;
                    try {
                        // The MIME type is guessed from the URL only for web URLs. If the guess
                        // throws, the error is logged and the request keeps whatever mimeType it
                        // already had.
                        if (UrlUtils.isWebUrl(url)) {
                            request.mimeType = UrlUtils.getMimeType(url);
                        } else {
                            request.mimeType = null;
                        }
                    } catch (Exception e) {
                        Log.e("FPERROR", "Unable to sniff mimetype from URL: " + url);
                    }
                    // The request is stored on the browser before the permission check, so it is
                    // kept even when the check does not pass here.
                    host.browser.pendingDownload = request;
                    if (DownloadHandler.requestStoragePermission(host.browser, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1232399)) {
                        DownloadState.downloadStarted = true;
                        // The download runs on a new thread, off the UI thread, only when the
                        // permission call returns true.
                        new Thread(() -> download(request)).start();
                    }
                    break;
                }
            }
        }
    };

    protected OnClickListener pasteClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Works only through the page's paste action. Without it the click just closes the
            // drawer.
            if (host.browser.optionsMenu != null && getSelected().getMenuContext() != null && getSelected().getMenuContext().getPasteActionId() > 0) {
                host.browser.optionsMenu.performIdentifierAction(getSelected().getMenuContext().getPasteActionId(), 0);
            }
            hide();
        }
    };

    protected OnClickListener autoFillClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Works only through the page's auto-fill action. Without it the click just closes the
            // drawer.
            if (host.browser.optionsMenu != null && getSelected().getMenuContext() != null && getSelected().getMenuContext().getAutoFillActionId() > 0) {
                host.browser.optionsMenu.performIdentifierAction(getSelected().getMenuContext().getAutoFillActionId(), 0);
            }
            hide();
        }
    };

    protected OnClickListener selectAllClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Unlike the other menu-backed commands, a successful select-all leaves the drawer
            // open. It hides only when no action is available.
            if (host.browser.optionsMenu != null && getSelected().getMenuContext() != null && getSelected().getMenuContext().getSelectAllActionId() > 0) {
                host.browser.optionsMenu.performIdentifierAction(getSelected().getMenuContext().getSelectAllActionId(), 0);
            } else {
                hide();
            }
        }
    };

    // constants
    private final String selectionTitle;
    private final String currentUrl;
    private final int iconTint;
    private final int accentColour;

    // constraint layouts
    public ConstraintLayout menuLayout;
    public ConstraintLayout openInTabItem;
    public ConstraintLayout selectAllItem;
    public ConstraintLayout cutItem;
    public ConstraintLayout copyItem;
    public ConstraintLayout pasteItem;
    public ConstraintLayout shareItem;
    public ConstraintLayout faveItem;
    public ConstraintLayout readLaterItem;
    public ConstraintLayout searchItem;
    public ConstraintLayout dictionaryItem;
    public ConstraintLayout calculatorItem;
    public ConstraintLayout translateItem;
    public ConstraintLayout autoFillItem;
    public ConstraintLayout downloadItem;
    private ConstraintLayout pinLinkItem;
    private ConstraintLayout telephoneItem;
    private ConstraintLayout emailItem;
    private TextView linkHint;
    /**
     * Bookmark that the last updateSelection found for the selected item, or null. faveClick
     * passes it to resolveBookmark.
     */
    private Bookmark shownFave;
    /**
     * True from show until hide. It makes hide idempotent and lets translateClick tell whether the
     * drawer is up.
     */
    private boolean showing = false;

    public boolean isShowing() {
        return showing;
    }

    /**
     * Every menu item is expected to contain children tagged "icon" and "caption". This sets the
     * "icon" child from the themed resource for value under "contextMenu".
     */
    private static void setIcon(String value, ConstraintLayout menuItem) {
        int iconResId = ThemeUtils.getIconResId(value, "contextMenu");
        ImageView iconImageView = menuItem.findViewWithTag("icon");
        iconImageView.setImageResource(iconResId);
    }

    /**
     * Showing the drawer also tells the tab how tall the bottom menu is, from the
     * context_menu_height dimension. Hiding it resets that height.
     */
    private void setMenuVisible(boolean visible) {
        if (visible) {
            menuLayout.setVisibility(ConstraintLayout.VISIBLE);
            host.setBottomMenuHeight(DialogUtils.dpToPx(host.browser.getResources().getDimension(R.dimen.context_menu_height), host.browser));
        } else {
            menuLayout.setVisibility(ConstraintLayout.GONE);
            host.resetBottomMenuHeight();
        }
    }

    /**
     * The selected value becomes the recipient. When the item has a current value, its "subject"
     * query parameter, if present, becomes the subject. The message/rfc822 type together with a
     * chooser lets the user pick an email app.
     */
    private void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getSelected().getValue()});
        String onlineUrl = getSelected().getCurrentValue();
        String subjectValue = null;
        if (onlineUrl != null) {
            subjectValue = UrlUtils.getQueryParam(onlineUrl, "subject");
        }
        if (subjectValue != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectValue);
        }

        try {
            host.browser.startActivity(Intent.createChooser(emailIntent, host.browser.getString(R.string.select_preferred_email_client)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(host.browser, R.string.no_compatible_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each non-null item gets activeColour on its icon drawable and caption when action equals its
     * name ("search", "dictionary" or "translate"), and inactiveColour otherwise. Any other
     * string, such as "clear-the-colours", sets all three to inactive.
     */
    public static void tintItems(String action, int activeColour, ConstraintLayout searchItem, ConstraintLayout dictionaryItem, ConstraintLayout translateItem, int inactiveColour) {
        if (searchItem != null) {
            int searchColour = action.equals("search") ? activeColour : inactiveColour;
            Drawable searchImg = ((ImageView) searchItem.findViewWithTag("icon")).getDrawable();
            DrawableCompat.setTint(searchImg, searchColour);
            TextView searchText = searchItem.findViewWithTag("caption");
            searchText.setTextColor(searchColour);
        }
        if (dictionaryItem != null) {
            int lookupColour = action.equals("dictionary") ? activeColour : inactiveColour;
            Drawable lookupImg = ((ImageView) dictionaryItem.findViewWithTag("icon")).getDrawable();
            DrawableCompat.setTint(lookupImg, lookupColour);
            TextView lookupText = dictionaryItem.findViewWithTag("caption");
            lookupText.setTextColor(lookupColour);
        }
        if (translateItem != null) {
            int translateColour = action.equals("translate") ? activeColour : inactiveColour;
            Drawable translateImg = ((ImageView) translateItem.findViewWithTag("icon")).getDrawable();
            DrawableCompat.setTint(translateImg, translateColour);
            TextView translateText = translateItem.findViewWithTag("caption");
            translateText.setTextColor(translateColour);
        }
    }

    /**
     * Must run before any updateSelection, because it assigns every item field. It runs once,
     * right after the layout is inflated, and binds each item's listener.
     */
    private void findViews(ConstraintLayout menuLayout) {
        openInTabItem = menuLayout.findViewById(R.id.context_open_in_new_tab);
        selectAllItem = menuLayout.findViewById(R.id.context_select_all);
        cutItem = menuLayout.findViewById(R.id.context_cut);
        copyItem = menuLayout.findViewById(R.id.context_copy);
        pasteItem = menuLayout.findViewById(R.id.context_paste);
        shareItem = menuLayout.findViewById(R.id.context_share_selection);
        searchItem = menuLayout.findViewById(R.id.context_search);
        dictionaryItem = menuLayout.findViewById(R.id.context_dictionary);
        calculatorItem = menuLayout.findViewById(R.id.context_calculator);
        pinLinkItem = menuLayout.findViewById(R.id.context_pin_link);
        telephoneItem = menuLayout.findViewById(R.id.context_telephone_btn);
        emailItem = menuLayout.findViewById(R.id.context_email_btn);
        translateItem = menuLayout.findViewById(R.id.context_translate);
        autoFillItem = menuLayout.findViewById(R.id.context_auto_fill);
        downloadItem = menuLayout.findViewById(R.id.context_download);
        faveItem = menuLayout.findViewById(R.id.context_fave);
        readLaterItem = menuLayout.findViewById(R.id.context_read_later);
        linkHint = menuLayout.findViewById(R.id.link_hint);
        primaryTab = menuLayout.findViewById(R.id.primary_selection_tab);
        secondaryTab = menuLayout.findViewById(R.id.secondary_selection_tab);
        copyItem.setOnClickListener(copyClick);
        cutItem.setOnClickListener(cutClick);
        shareItem.setOnClickListener(shareClick);
        downloadItem.setOnClickListener(downloadClick);
        faveItem.setOnClickListener(faveClick);
        readLaterItem.setOnClickListener(readLaterClick);
        pasteItem.setOnClickListener(pasteClick);
        selectAllItem.setOnClickListener(selectAllClick);
        dictionaryItem.setOnClickListener(dictionaryClick);
        calculatorItem.setOnClickListener(calculatorClick);
        pinLinkItem.setOnClickListener(pinClick);
        telephoneItem.setOnClickListener(telephoneClick);
        emailItem.setOnClickListener(emailClick);
        translateItem.setOnClickListener(translateClick);
        autoFillItem.setOnClickListener(autoFillClick);
        searchItem.setOnClickListener(searchClick);
        openInTabItem.setOnClickListener(openInNewTabClick);
        primaryTab.setOnClickListener(primarySelectClick);
        secondaryTab.setOnClickListener(secondarySelectClick);
    }

    public void performAction(String action) {
        // The tapped item is tinted active before deciding, so the colour changes at once.
        tintItems(action, accentColour, searchItem, dictionaryItem, translateItem, host.inactiveColour);

        // A tap on the router's current action turns it off: the router is cleared, the drawer
        // hides and all three items go back to inactive. For example, with the router on
        // "dictionary", tapping dictionary clears it, while tapping translate launches
        // translation.
        if (host.browser.actionRouter.enabled && (host.browser.actionRouter.action).equals(action)) {
            host.browser.actionRouter.clear(true);
            hide();
            tintItems("clear-the-colours", accentColour, searchItem, dictionaryItem, translateItem, host.inactiveColour);
        } else {
            launchAction(action);
        }
    }

    public void show(String debugSrc, BrowserTab activatedFrom, HitTestInfo item, HitTestInfo secondaryItem) {
        // Both items are stored before the null check. A null primary updates the fields but
        // leaves the drawer as it was.
        primaryItem = item;
        this.secondaryItem = secondaryItem;
        if (item == null) return;

        // Every show starts on the primary item, whatever tab was picked last time.
        selection = Selection.PRIMARY;
        host.browser.setToolbarVisible(false);

        // The tab's own selection helper is cleared so its selection handles do not stay up
        // alongside the drawer.
        if (activatedFrom.selectionHelper.isActive()) {
            activatedFrom.selectionHelper.clear();
        }
        host.menuState = 0;
        showing = true;
        Log.d("CTXMENU", "Showing " + debugSrc);

        // The layout is inflated only once. The holder is emptied before the menu is added at
        // index 0, filling the holder.
        if (menuLayout == null) {
            LayoutInflater inflater = (LayoutInflater) activatedFrom.browser.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) return;
            menuLayout = (ConstraintLayout) inflater.inflate(R.layout.selection_context_menu, null);
            ViewGroup holder = activatedFrom.tabLayout.findViewById(R.id.selection_context_menu_holder);
            holder.removeAllViewsInLayout();
            holder.addView(menuLayout, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            findViews(menuLayout);
        }

        // Read before updateSelection, which compares link targets against this URL.
        onlineUrl = host.getTabUrl("getOnlineUrl");
        shownFave = updateSelection(primaryItem, primaryTab, secondaryItem, secondaryTab, getSelected(), selectionTitle, currentUrl, linkHint, host.browser, iconTint, accentColour, onlineUrl);
        setMenuVisible(true);

        // When the router has an active action other than "customurl", it is relaunched straight
        // away for plain text that is not a hyperlink. The drawer therefore keeps the chosen
        // lookup running for each new selection.
        if (host.browser.actionRouter.enabled  && host.browser.actionRouter.action != null && !host.browser.actionRouter.action.equals("customurl") && getSelected().isText() && !getSelected().isHyperlink()) {
            launchAction(host.browser.actionRouter.action);
        }
        // After a translate-app launch, new plain-text selections are sent to translation again.
        if (lastAction != null && lastAction.equals("google-translate-app") && getSelected().isText() && !getSelected().isHyperlink()) {
            launchAction("translate");
        }
    }

    /**
     * Parameters shadow the fields of the same names, and callers pass those fields. The colour
     * parameters receive iconTint as inactiveColour and accentColour as activeColour. A null
     * hitItem hides the drawer and returns null. Otherwise the method sets the tabs, icons, popups
     * and visibility of every item from hitItem. It returns the bookmark found for the fave item,
     * or null.
     */
    public Bookmark updateSelection(HitTestInfo primaryItem, TextView primaryTab, HitTestInfo secondaryItem, TextView secondaryTab, HitTestInfo hitItem, String selectionTitle, String currentUrl, TextView linkHint, Browser browser, int inactiveColour, int activeColour, String onlineUrl) {
        if (hitItem == null) {
            hide();
            return null;
        }

        // The tabs show only when there is a second item. The tab whose item is hitItem, compared
        // by reference, is drawn bold and raised above the other.
        if (secondaryItem == null) {
            primaryTab.setVisibility(View.GONE);
            secondaryTab.setVisibility(View.GONE);
        }
        else {
            primaryTab.setText(primaryItem.getAbbreviationResId());
            primaryTab.setVisibility(View.VISIBLE);
            primaryTab.setTypeface(null, primaryItem == hitItem ? Typeface.BOLD : Typeface.NORMAL);
            primaryTab.setElevation(browser.getResources().getDimension(primaryItem == hitItem ? R.dimen.menu_with_tabs_fg_tab : R.dimen.menu_with_tabs_bg_tab));

            secondaryTab.setText(secondaryItem.getAbbreviationResId());
            secondaryTab.setVisibility(View.VISIBLE);
            secondaryTab.setTypeface(null, secondaryItem == hitItem ? Typeface.BOLD : Typeface.NORMAL);
            secondaryTab.setElevation(browser.getResources().getDimension(secondaryItem == hitItem ? R.dimen.menu_with_tabs_fg_tab : R.dimen.menu_with_tabs_bg_tab));
        }

        boolean isText = hitItem.isText();
        Boolean possiblyTextLink = hitItem.isPossiblyTextLink();
        boolean linkOrVideo = hitItem.isHyperlink();
        boolean isImage = hitItem.isImage();

        // Images get the icon for the engine URL, and everything else gets the icon for the engine
        // title.
        setIcon(isImage ? currentUrl : selectionTitle, searchItem);

        final String value = hitItem.getValue();

        // Text with a recognised unit conversion gets a popup. The cup key opens a cups-to-grams
        // calculator; any other key is shown as the message, and its button searches for the
        // conversion.
        String key = isText ? DialogUtils.getConversionKey(value) : null;
        if (key != null) {
            Runnable action;
            String button;
            String msgText;
            if (key.equals("__show_cup_conversion__")) {
                action = new Runnable() { public void run() {
                    // Tries the singular unit first, then the plural "cups".
                    Float cupValue = DialogUtils.getConversionValue(value, "cup");
                    if (cupValue == null) {
                        cupValue = DialogUtils.getConversionValue(value, "cups");
                    }
                    String numericValue = "" + cupValue;
                    String url = "https://www.thecalculatorsite.com/cooking/cups-grams.php?cups=" + UrlUtils.encode(numericValue);
                    browser.openUrl(url, true, "otherTab", true);
                } };
                msgText = browser.getString(R.string.convert_cups_to_grams);
                button = browser.getString(R.string.open);
            } else {
                msgText = key;
                action = new Runnable() { public void run() {
                    // Expects the key in the form "a = b". Only exactly two parts trigger a
                    // search, e.g. "5 km = 3.1 mi" searches "convert 5 km to 3.1 mi". Keys with no
                    // "=" or with several do nothing.
                    String[] parts = key.split("=");
                    if (parts.length == 2) {
                        String text = "convert " + parts[0].trim() + " to " + parts[1].trim();
                        String url = UrlUtils.toSearchUrl(text, browser, null);
                        browser.openUrl(url, true, "otherTab", true);
                    }
                } };
                button = browser.getString(R.string.more);
            }
            ToastUtils.showPopup(browser, msgText, R.drawable.ic_info_mini, 20, 0, button, action, null);
        }

        if (hitItem.isActionable()) copyItem.setVisibility(ConstraintLayout.VISIBLE);
        else copyItem.setVisibility(ConstraintLayout.GONE);

        if (hitItem.isEmailAddress()) emailItem.setVisibility(ConstraintLayout.VISIBLE);
        else emailItem.setVisibility(ConstraintLayout.GONE);

        if (hitItem.isLongPhoneNumber()) telephoneItem.setVisibility(ConstraintLayout.VISIBLE);
        else telephoneItem.setVisibility(ConstraintLayout.GONE);

        if (hitItem.canCut()) cutItem.setVisibility(ConstraintLayout.VISIBLE);
        else cutItem.setVisibility(ConstraintLayout.GONE);

        if (hitItem.isEditable()) pasteItem.setVisibility(ConstraintLayout.VISIBLE);
        else pasteItem.setVisibility(ConstraintLayout.GONE);

        if (hitItem.canSelectAll()) selectAllItem.setVisibility(ConstraintLayout.VISIBLE);
        else selectAllItem.setVisibility(ConstraintLayout.GONE);

        if (hitItem.isTextSelection()) searchItem.setVisibility(ConstraintLayout.VISIBLE);
        else searchItem.setVisibility(ConstraintLayout.GONE);

        TextView captionTextView = copyItem.findViewWithTag("caption");
        int captionResId;
        // Links and media also get open-in-new-tab, and the copy caption switches to its link
        // wording.
        if (hitItem.isMediaOrLink()) {
            openInTabItem.setVisibility(ConstraintLayout.VISIBLE);
            captionResId = R.string.copy_link_ABBR;
        } else {
            openInTabItem.setVisibility(ConstraintLayout.GONE);
            captionResId = R.string.copy_ABBR;
        }
        captionTextView.setText(captionResId);
        // The caption and its item are invalidated so the new text is redrawn.
        captionTextView.invalidate();
        copyItem.invalidate();

        if (hitItem.isSearchableText()) translateItem.setVisibility(ConstraintLayout.VISIBLE);
        else translateItem.setVisibility(ConstraintLayout.GONE);

        if (hitItem.hasAutoFillAction()) autoFillItem.setVisibility(ConstraintLayout.VISIBLE);
        else autoFillItem.setVisibility(ConstraintLayout.GONE);

        if (hitItem.shouldShowSearchMenu()) dictionaryItem.setVisibility(ConstraintLayout.VISIBLE);
        else dictionaryItem.setVisibility(ConstraintLayout.GONE);

        if (hitItem.isNumberNotPhone()) calculatorItem.setVisibility(ConstraintLayout.VISIBLE);
        else calculatorItem.setVisibility(ConstraintLayout.GONE);

        if (hitItem.isLinkOrVideo()) pinLinkItem.setVisibility(ConstraintLayout.VISIBLE);
        else pinLinkItem.setVisibility(ConstraintLayout.GONE);

        if (hitItem.isPlainText()) shareItem.setVisibility(ConstraintLayout.VISIBLE);
        else shareItem.setVisibility(ConstraintLayout.GONE);

        if (hitItem.isImageOrVideo()) downloadItem.setVisibility(ConstraintLayout.VISIBLE);
        else downloadItem.setVisibility(ConstraintLayout.GONE);

        // Hidden by default. It is shown only for links or videos whose normalised target differs
        // from the normalised current page.
        linkHint.setVisibility(ConstraintLayout.GONE);
        if (linkOrVideo) {
            String hint = UrlUtils.normalizeUrl(value, true, true, true);
            String current = UrlUtils.normalizeUrl(onlineUrl, true, true, true);
            // The concatenation means the equals call still runs when current is null.
            boolean sameTarget = ("" + current).equals(hint);
            // The displayed text uses a different last flag from the comparison above.
            linkHint.setText(UrlUtils.normalizeUrl(value, true, true, false));

            if (!sameTarget) {
                int iconRes;
                int tint;
                // The icon follows the scheme. Plain http gets an unlocked lock in the insecure
                // colour, https gets the open-in-new-tab icon, and any other scheme gets the phone
                // icon with the raw value as its text.
                if (value.startsWith("http://")) {
                    iconRes = R.drawable.ic_lock_unlocked_svg;
                    tint = ThemeUtils.getColorFromAttr(R.attr.insecurePageColour, browser);
                } else if (value.startsWith("https://")) {
                    iconRes = R.drawable.ic_open_in_new_tab_mini;
                    tint = ThemeUtils.getColorFromAttr(R.attr.transparentOverlayFg, browser);
                } else {
                    iconRes = R.drawable.ic_phone_mini;
                    linkHint.setText(value);
                    tint = ThemeUtils.getColorFromAttr(R.attr.transparentOverlayFg, browser);
                }
                linkHint.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
                ThemeUtils.setTextColour(linkHint, tint);
                linkHint.setVisibility(ConstraintLayout.VISIBLE);
            }
        }

        Bookmark fave = null;
        // Same content-type codes as faveClick, but a possible text link counts as a snippet here.
        // The value is used both as the URL and as the value in the lookup. With type 0 the item
        // is still shown, but its icon and caption are left as they were.
        if (hitItem.shouldShowCallMenu()) {
            // bookmark content type: 2 image, 3 snippet, 4 video
            int contentType = 0;
            if (isImage) {
                contentType = 2;
            } else if (possiblyTextLink != null && possiblyTextLink) {
                contentType = 3;
            } else if (hitItem.isVideo()) {
                contentType = 4;
            }

            boolean isFave = false;
            if (contentType > 0) {
                fave = BookmarkDao.findBookmark(value, contentType, value, BrowserDatabaseHelper.getInstance(browser).getReadableDatabase(), false);
                isFave = (fave != null) && fave.isFavourite();
                ThemeUtils.setFaveIcon(isFave, (ImageView) faveItem.findViewWithTag("icon"), browser, "contextMenu");
                ThemeUtils.setFaveCaption((TextView) faveItem.findViewWithTag("caption"), isFave, browser);
            }
            faveItem.setVisibility(ConstraintLayout.VISIBLE);
        } else {
            faveItem.setVisibility(ConstraintLayout.GONE);
        }

        // Read later is offered only for playable videos and links.
        readLaterItem.setVisibility(hitItem.isPlayableVideoOrLink() ? ConstraintLayout.VISIBLE : ConstraintLayout.GONE);

        // The router's action takes precedence over the translate-app marker for tinting.
        if (browser.actionRouter.enabled && browser.actionRouter.action != null) {
            tintItems(browser.actionRouter.action, activeColour, searchItem, dictionaryItem, translateItem, inactiveColour);
        } else if (lastAction != null && lastAction.equals("google-translate-app")) {
            tintItems("translate", activeColour, searchItem, dictionaryItem, translateItem, inactiveColour);
        }

        boolean readLater = false;
        if (UrlUtils.isWebUrl(value)) {
            // 4 for videos, 1 for web pages
            Bookmark read = BookmarkDao.findBookmark(value, getSelected().isVideo() ? 4 : 1, null, BrowserDatabaseHelper.getInstance(browser).getReadableDatabase(), false);
            // The entry counts as saved when its savedState is at least 1. The read-later icon and
            // caption are refreshed on every call, even when the item is hidden.
            readLater = (read != null) && read.savedState >= 1;
        }
        ThemeUtils.setReadLaterIcon(readLater, (ImageView) readLaterItem.findViewWithTag("icon"), browser, "contextMenu");
        ThemeUtils.setReadLaterCaption(value, (TextView) readLaterItem.findViewWithTag("caption"), readLater, browser);

        return fave;
    }

    public void launchAction(String action) {
        // A null isBlank counts as blank. In that case the page's copy action runs first, and
        // DelayedRunner finishes the action on the UI thread about 400 ms later, using the tab's
        // current URL. Without an options menu or menu context nothing happens.
        if (getSelected().isBlank() == null || getSelected().isBlank()) {
            if (host.browser.optionsMenu != null && getSelected().getMenuContext() != null) {
                host.browser.optionsMenu.performIdentifierAction(getSelected().getMenuContext().getCopyActionId(), 0);
                new Thread(new DelayedRunner(this, action)).start();
            }
            return;
        }

        // Non-blank items that are not text are ignored.
        if (getSelected().isText()) {
            runAction(getSelected().getValue(), action);
        }
    }

    public HitTestInfo getSelected() {
        // The default branch throws for any selection value not listed above.
        switch (selection) {
            case PRIMARY:
                return primaryItem;
            case SECONDARY:
                return secondaryItem;
            case NONE:
                return null;
            default:
                throw new RuntimeException("Unexpected selection");
        }
    }

    /**
     * Delays hide by the timer's 800 ms instead of closing at once.
     */
    public void startHideTimer() {
        hideTimer.start();
    }

    public void hide() {
        // Returns early when not showing, so later calls from the timer or listeners are harmless.
        // lastAction is left as it was, so the next show can still see it.
        if (!showing) return;
        showing = false;
        host.menuState = 0;
        // The web view's focus highlight and the browser's selection are cleared along with the
        // drawer, so no stale selection remains.
        WebPageHelper.clearFocusHighlight(host.webView);
        host.browser.clearSelection();
        tintItems("clear-the-colours", accentColour, searchItem, dictionaryItem, translateItem, host.inactiveColour);
        setMenuVisible(false);
    }
}
