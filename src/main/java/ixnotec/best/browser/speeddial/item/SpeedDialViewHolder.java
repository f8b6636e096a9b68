/*
 * Base class for speed dial rows, plus the shared tap and long-press logic that the chip holders
 * delegate to. onChipClick can expand a list, act on a download by its DownloadManager status,
 * load a saved copy of a page, or load the item's address in the current tab or a new one. After
 * opening a page it hides the start page and reorders the item on a background thread.
 * onChipLongClick picks a response by item type: an item menu with delete, edit and pin, a history
 * menu, a download menu whose actions depend on status, or the edit screen. Several actions end by
 * reloading the list through the browser's speedDialListsAdapter.
 */
package ixnotec.best.browser.speeddial.item;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.BrowserTab;
import ixnotec.best.browser.EditItemActivity;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.db.BookmarkQueries;
import ixnotec.best.browser.db.BrowserDatabaseHelper;
import ixnotec.best.browser.db.BrowsingHistoryDao;
import ixnotec.best.browser.util.DownloadHandler;
import ixnotec.best.browser.util.StringUtils;
import ixnotec.best.browser.util.ThemeUtils;
import ixnotec.best.browser.util.UrlUtils;
import ixnotec.best.browser.util.WebPageHelper;

import java.util.ArrayList;

public abstract class SpeedDialViewHolder extends RecyclerView.ViewHolder {
    /**
     * The hosting Browser, used by the instance methods here and by subclasses for strings,
     * theming and the list adapter.
     */
    protected final Browser browser;

    SpeedDialViewHolder(Browser browser, View itemView) {
        super(itemView);
        this.browser = browser;
    }

    /**
     * Each implementation here stores the bookmark for its listeners and resets every view it
     * changes, since holders are recycled.
     */
    abstract public void bind(Bookmark item, int position, int dialType);

    /**
     * Pending, running and failed downloads show the download menu with that status already known,
     * and successful ones open the file. Any other status, such as paused, does nothing. A missing
     * cursor counts as failed.
     */
    private static void handleStatus(Bookmark item, Browser b) {
        long itemId = item.downloadId;
        Cursor dbCursor = DownloadHandler.queryDownload(b, item.downloadId);
        int downloadStatus = DownloadManager.STATUS_FAILED;
        if (dbCursor != null) {
            downloadStatus = dbCursor.getInt(dbCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            dbCursor.close();
        }
        if (downloadStatus == DownloadManager.STATUS_PENDING ||
                downloadStatus == DownloadManager.STATUS_RUNNING) {
            SpeedDialViewHolder.showDownloadMenu(item, b, downloadStatus);
        } else if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
            DownloadHandler.openDownload(b, itemId);
        } else if (downloadStatus == DownloadManager.STATUS_FAILED) {
            SpeedDialViewHolder.showDownloadMenu(item, b, downloadStatus);
        }
    }

    /**
     * Returns early on null. hasMore items reload the list with the item's type as category
     * instead of opening anything.
     */
    public static void onChipClick(final Bookmark item, final Browser b, View v) {
        if (item == null) return;
        b.addressBar.clearFocus();
        if (item.hasMore) {
            b.speedDialListsAdapter.reloadCurrentList(item.type, new ArrayList<Integer>(), null);
            return;
        }
        final BrowserTab tab = b.getCurrentTab();
        // Bookkeeping that runs after a page opens: it hides the start page, updates the toolbar,
        // and does the database writes on a separate thread so they stay off the UI thread.
        Runnable openItemValues = new Runnable() {
            @Override
            public void run() {
                b.hideStartPage(false);
                b.updateToolbar(false);

                Thread launchT = new Thread(() -> {
                    Integer p = item.savedState;
                    // Saved pages skip reordering. Otherwise, type 1 items with a positive id move
                    // to the top by id, and type -9 items move by address.
                    if (p == null || p == 0) {
                        if (item.type == 1) {
                            if (item.id > 0) {
                                BookmarkDao.moveToTop(item.id, b);
                            }
                        }
                        if (item.type == -9) {
                            BookmarkQueries.moveBrokenItemToTop(b, item.address);
                        }
                    }
                });
                launchT.start();
            }
        };

        boolean itemIsSavedPage = false;
        Integer p = item.savedState;
        // A savedState of 1 or more marks a saved page; null or 0 opens the live address.
        if (p != null && p >= 1) {
            itemIsSavedPage = true;
        }
        // Suggestions and earlier searches keep the typed words, which open as the address bar opens them.
        String url = item.type == -9 || item.type == -8 ? b.urlBuilder.build(item.address) : item.address;

        Runnable openItemU = new Runnable() {
            @Override
            public void run() {
                // Downloads return before openItemValues runs, so the start page stays visible and
                // nothing is reordered.
                if (item.isDownload()) {
                    handleStatus(item, b);
                    return;
                } else {
                    if (tab != null) {
                        // The scale reset is skipped for a null url and for app:inspect, but
                        // loadUrl still receives the url.
                        if (url != null && !url.equals("app:inspect")) {
                            tab.getWebViewClient().resetScaleState();
                        }
                        tab.loadUrl(url, true);
                        tab.showPage();
                    } else {
                        // With no current tab, the url opens through the browser with "speedDial"
                        // passed along.
                        b.openUrl(url, true, "speedDial", true);
                    }
                }
                openItemValues.run();
            }
        };

        if (itemIsSavedPage) {
            // Built from the url and the item id; used only when the saved file exists.
            String savedPageAddress = UrlUtils.getSavedPageAddress(url, item.id);
            Runnable openItemSaved = new Runnable() {
                @Override
                public void run() {
                    if (tab != null) {
                        tab.getWebViewClient().resetScaleState();
                        tab.loadUrl(savedPageAddress, true);
                        tab.showPage();
                    } else {
                        b.openUrl(savedPageAddress, true, "speedDial", true);
                    }
                    // notify the user that they're viewing a saved page and can refresh to see live
                    b.showSnackbar(b.getString(R.string.viewing_saved_page_refresh_to_see_latest),
                            Gravity.CENTER);
                    openItemValues.run();
                }
            };
            // check if actually downloaded. otherwise, open web version instead
            if (DownloadHandler.savedPageExists(b, DownloadHandler.getSavedPagePath(item.id, b, false))) {
                // exists
                openItemSaved.run();
            } else {
                openItemU.run();
            }
            // Every saved item is marked opened, whether the saved copy or the live page was
            // loaded.
            BookmarkDao.markOpened(BrowserDatabaseHelper.getInstance(b).getWritableDatabase(), item.id);
        } else {
            openItemU.run();
        }
    }

    /**
     * Items with id 0 get no menu. The message is the address truncated to 100 characters with an
     * ellipsis.
     */
    public static void showItemMenu(final Bookmark item, final Browser b) {
        if (item.id == 0) return;
        String title = item.address;
        title = StringUtils.truncate(title, 100, "...");
        AlertDialog.Builder builder = new AlertDialog.Builder(b);
        int pin_string_res = item.isPinned() ? R.string.unpin : R.string.pin;
        builder.setMessage(title);
        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Favourites and other items are deleted through different DAO calls; either way
                // the current category reloads with no tag filter.
                if (item.isFavourite()) {
                    BookmarkDao.deleteFave(b, item.id);
                } else {
                    SQLiteDatabase con = BrowserDatabaseHelper.getInstance(b).getWritableDatabase();
                    BookmarkDao.deleteItem(con, item.id, true);
                }
                b.speedDialListsAdapter.reloadCurrentList(b.currentCategory, new ArrayList<Integer>(), null);
            }
        });
        builder.setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent editI = new Intent(b, EditItemActivity.class);
                editI.putExtra("editId", item.id);
                // Same request code as the edit intents in showHistoryMenu and onChipLongClick.
                b.startActivityForResult(editI, 23324345);
            }
        });
        builder.setNeutralButton(pin_string_res, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Unpinning is immediate, while pinning opens a second dialog. Category 0 is
                // invalidated and reloaded right away in both cases, and the pin dialog's pin
                // button reloads again once chosen.
                if (item.isPinned()) {
                    BookmarkDao.unpin(b, item.id);
                } else {
                    showPinMenu(item, b);
                }
                b.speedDialListsAdapter.invalidateCategory(0, true);
                b.speedDialListsAdapter.reloadCurrentList(0, new ArrayList<Integer>(), null);
            }
        });
        AlertDialog dial = builder.create();
        ThemeUtils.applyDialogTheme(dial, null, b);
        dial.show();
    }

    /**
     * An instance method because it uses the browser field. It offers clearing history for the
     * item's normalized domain, or opening the edit screen with the address passed as faveAddress.
     */
    private void showHistoryMenu(final Bookmark item) {
        String title = UrlUtils.normalizeUrl(item.address, true, true, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(browser);
        builder.setMessage(title);
        builder.setNegativeButton(R.string.clear_browsing_history, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                BrowsingHistoryDao.deleteHistoryForDomain(title, browser, browser.database);
            }
        });
        builder.setPositiveButton(R.string.add_fave_page_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent editFaveI = new Intent(browser, EditItemActivity.class);
                editFaveI.putExtra("faveAddress", item.address);
                browser.startActivityForResult(editFaveI, 23324345);
            }
        });

        AlertDialog dial = builder.create();
        ThemeUtils.applyDialogTheme(dial, null, browser);
        dial.show();
    }

    public static void showDownloadMenu(final Bookmark item, final Browser b, int status) {
        String open_string = b.getString(R.string.open);
        String delete_string = b.getString(R.string.delete);
        String cancel_string = b.getString(R.string.dialog_cancel);
        String retry_string = b.getString(R.string.retry_download);

        // Replaced by the switch; statuses other than pending, running, successful and failed
        // return without a dialog.
        CharSequence[] dialogList = {};
        int downloadStatus = DownloadManager.STATUS_FAILED;
        //use the given status if it exists, otherwise get the status
        if (status != -1) {
            downloadStatus = status;
        } else {
            Cursor c = DownloadHandler.queryDownload(b, item.downloadId);
            if (c == null) {
                //if the cursor doesn't exist anymore, assume failed download.
                downloadStatus = DownloadManager.STATUS_FAILED;
            } else {
                downloadStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }
        switch (downloadStatus) {
            case (DownloadManager.STATUS_PENDING):
            case (DownloadManager.STATUS_RUNNING):
                dialogList = new CharSequence[]{cancel_string};
                break;
            case (DownloadManager.STATUS_SUCCESSFUL):
                dialogList = new CharSequence[]{open_string, delete_string};
                break;
            case (DownloadManager.STATUS_FAILED):
                dialogList = new CharSequence[]{retry_string, delete_string};
                break;
            default:
                // do nothing
                return;
        }
        // Final copy for the click listener, which maps the tapped index back to its label.
        final CharSequence[] finalDialogList = dialogList;

        AlertDialog.Builder builder = new AlertDialog.Builder(b);
        builder.setTitle(item.title);


        builder.setSingleChoiceItems(
                dialogList, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int option) {
                        // Actions are chosen by comparing labels, so the four strings must stay
                        // distinct. Choosing open goes back through handleStatus, which queries
                        // the status again.
                        if (finalDialogList[option].equals(open_string)) {
                            handleStatus(item, b);
                        } else if (finalDialogList[option].equals(retry_string)) {
                            DownloadHandler.retryDownload(item, b);
                        } else if (finalDialogList[option].equals(delete_string) || finalDialogList[option].equals(cancel_string)) {
                            BookmarkDao.deleteDownload(item, b);
                            // refresh list
                            b.speedDialListsAdapter.reloadCurrentList(b.currentCategory, b.currentTagIds, b.currentFilter);
                        }
                        // The dialog closes after any choice.
                        di.dismiss();
                        return;
                    }
                });

        final AlertDialog optionsDialog = builder.create();
        optionsDialog.show();
    }

    /**
     * Second step of pinning. One button hands the item to WebPageHelper's shortcut dialog; the
     * other pins it, shows a toast and reloads category 0. Cancel does nothing.
     */
    private static void showPinMenu(final Bookmark item, final Browser b) {
        AlertDialog.Builder builder = new AlertDialog.Builder(b);
        builder.setMessage(R.string.pin_to_dot_dot_dot);
        builder.setNegativeButton(R.string.phone_home, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                WebPageHelper.showAddShortcutDialog(item, b);
            }
        });
        builder.setPositiveButton(R.string.faves_home, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                BookmarkDao.pin(b, item.id);
                Toast.makeText(b, R.string.pinned, Toast.LENGTH_SHORT).show();
                b.speedDialListsAdapter.invalidateCategory(0, true);
                b.speedDialListsAdapter.reloadCurrentList(0, new ArrayList<Integer>(), null);
            }
        });
        builder.setNeutralButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //do nothing
            }
        });
        AlertDialog dial = builder.create();
        ThemeUtils.applyDialogTheme(dial, null, b);
        dial.show();
    }

    /**
     * Always returns true, so the long press is consumed. Favourites go to the favourite editor
     * whatever their type; other items branch on type.
     */
    public boolean onChipLongClick(final Bookmark item, final Browser b, View v) {
        if (item == null) return true;
        if (item.isFavourite()) {
            b.addressBar.clearFocus();
            BookmarkDao.editFave(b, item);
            return true;
        }
        switch (item.type) {
            case (-8):
                b.addressBar.clearFocus();
                // Type -8 items are removed at once, with no confirmation, and the list reloads
                // without a filter.
                BookmarkQueries.removeBrokenItem(b.database, item.address);
                b.speedDialListsAdapter.reloadCurrentList(b.currentCategory, b.currentTagIds, null);
                break;
            case (-4):
                showHistoryMenu(item);
                break;
            case (-9):
                String address = item.address;
                // A trailing space is appended to text that is not a valid URL; the text is then
                // placed in the address bar with the keyboard shown.
                if (!UrlUtils.isValidUrl(item.address)) {
                    address += " ";
                }
                b.addressBar.setText(address);
                b.addressBar.focusAndShowKeyboard();
                break;
            case (5):
                showDownloadMenu(item, b, -1);
                break;
            case (1):
            case (2):
            case (3):
            case (4):
                showItemMenu(item, b);
                break;
            default:
                b.addressBar.clearFocus();
                // ask to edit
                Intent editI = new Intent(b, EditItemActivity.class);
                // Types not listed above open the edit screen. A positive type and id edit the
                // stored item; otherwise the address is passed as faveAddress.
                if (item.type > 0 && item.id > 0) {
                    editI.putExtra("editId", item.id);
                } else {
                    editI.putExtra("faveAddress", item.address);
                }
                b.startActivityForResult(editI, 23324345);
                break;
        }
        return true;
    }
}
