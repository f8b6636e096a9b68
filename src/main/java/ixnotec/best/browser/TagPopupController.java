/*
 * Shows a popup inside a parent ViewGroup that lists every tag, with one bookmark's tags
 * highlighted. It lets the user toggle or add tags, edit the bookmark or create a shortcut for it.
 * show inflates the popup and fills it through refreshTags, dismiss removes it, and isShowing
 * depends only on whether popupView is set. In editable mode a CountDownTimer hides the popup,
 * each user action restarts it with a longer delay, and the current tab's bars are kept visible.
 * Non-editable popups have no edit buttons and no timer.
 */
package ixnotec.best.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ixnotec.best.browser.db.BookmarkTags;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BrowserDatabaseHelper;
import ixnotec.best.browser.db.Tag;
import ixnotec.best.browser.db.TagManager;
import ixnotec.best.browser.util.ThemeUtils;
import ixnotec.best.browser.util.WebPageHelper;

import java.util.ArrayList;

public class TagPopupController {

    private final Activity activity;
    private final ViewGroup parent;
    private final Browser browser;

    private ConstraintLayout popupView;
    public LinearLayout tagListLayout;
    /**
     * Set once a tag is added to or removed from the item. It makes scrolling restart the timer
     * with 10000 ms instead of the normal delay, and show resets it.
     */
    private boolean tagsChanged;
    private Bookmark item;
    private LayoutInflater inflater;
    private TextView titleView;
    private ArrayList<Tag> tags;
    private ArrayList<Integer> favoriteTagIds;

    private CountDownTimer hideTimer;
    private TextView doneButton;
    private TextView editButton;
    private TextView shortcutButton;

    private boolean editable;

    /**
     * Normal auto-hide delay in milliseconds: 5000 when BrowserDatabaseHelper.created is true,
     * otherwise 3700.
     */
    private int getHideDelay() {
        return BrowserDatabaseHelper.created ? 5000 : 3700;
    }

    public TagPopupController(Activity activity, ViewGroup parent, Browser browser) {
        this.activity = activity;
        this.parent = parent;
        this.browser = browser;
    }

    /**
     * Tag events
     */

    private View.OnClickListener addTagClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Stops the popup from hiding while the dialog is open. Both buttons, and closing the
            // dialog, restart the timer when they finish.
            if (hideTimer != null) {
                hideTimer.cancel();
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(activity.getString(R.string.add_tag));

            // The item is kept for the dialog, as a dismiss while it is open clears item.
            final Bookmark taggedItem = item;
            View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_text_input_layout, null);
            final EditText input = dialogLayout.findViewById(R.id.dialog_text_input);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            alertDialog.setView(dialogLayout);

            alertDialog.setPositiveButton(activity.getString(R.string.dialog_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String tagName = input.getText().toString();
                            // Blank or whitespace-only names add nothing. Otherwise getOrCreateTag
                            // is given the untrimmed text, and the tag it returns is linked to the
                            // kept bookmark.
                            if (!tagName.trim().equals("")) {
                                Tag tag = TagManager.getOrCreateTag(tagName, activity);
                                BookmarkTags.addTag(taggedItem.id, tag.getId(), activity);
                                tagsChanged = true;
                                refreshTags();

                                if(editable) {
                                    doneButton.setVisibility(View.VISIBLE);
                                    // The countdown restarted here is replaced when the dismiss
                                    // listener below restarts it again.
                                    startHideTimer(10000);
                                }
                            }
                        }
                    });

            alertDialog.setNegativeButton(activity.getString(R.string.dialog_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(dialog != null)
                                dialog.cancel();

                            startHideTimer(10000);
                        }
                    });
            // However the dialog closes, with a blank name or without a button too, the timer
            // restarts.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    startHideTimer(10000);
                }
            });
            final AlertDialog createTagAlert = alertDialog.create();
            // The soft keyboard mode is set before show so the keyboard opens with the dialog. The
            // window can be null, so it is checked first.
            if(createTagAlert.getWindow() != null) {
                createTagAlert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            createTagAlert.show();
            input.requestFocus();
        }
    };

    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Restarts the countdown at 10000 ms. For a non-editable popup startHideTimer returns
            // early, so the countdown is only cancelled.
            if (hideTimer != null) {
                hideTimer.cancel();
                startHideTimer(10000);
            }

            ViewGroup layout = (ViewGroup) v.getParent();
            // The wrapper's position in tagListLayout equals the tag's index in tags, because
            // refreshTags adds one view per tag in list order and the add button last. For
            // example, the third wrapper maps to tags.get(2).
            int idx = tagListLayout.indexOfChild(layout);
            Tag tag = tags.get(idx);
            Integer tagId = tag.getId();
            // Toggles the link: a tag already on the bookmark is removed and any other tag is
            // added. The list is then rebuilt so its highlight shows the new state.
            if (favoriteTagIds.contains(tagId)) {
                BookmarkTags.removeTag(item.id, tagId, activity);
            } else {
                BookmarkTags.addTag(item.id, tagId, activity);
            }
            tagsChanged = true;
            refreshTags();

            if(editable) {
                doneButton.setVisibility(View.VISIBLE);
            }
        }
    };

    private final View.OnLongClickListener tagLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            if (hideTimer != null) {
                hideTimer.cancel();
                startHideTimer(10000);
            }

            ViewGroup layout = (ViewGroup) v.getParent();
            int idx = tagListLayout.indexOfChild(layout);
            Tag tag = tags.get(idx);
            Integer tagId = tag.getId();
            // Passed to showTagMenu so the list is rebuilt once the menu calls it.
            Runnable after = new Runnable() {
                @Override
                public void run() {
                    refreshTags();
                }
            };
            TagManager.showTagMenu(activity, tagId, String.format(activity.getString(R.string.edit_tag_xxxx), ((TextView) v).getText()), after, (TextView) v);
            return true;
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener scrollTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (hideTimer != null) {
                hideTimer.cancel();
                startHideTimer(tagsChanged ? 10000 : getHideDelay());
            }
            // Returns false so the scroll view still receives the touch and scrolls.
            return false;
        }
    };

    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, EditItemActivity.class);
            // The editor is given the bookmark id under editId before the popup is dismissed,
            // since dismiss sets item to null.
            intent.putExtra("editId", item.id);
            activity.startActivity(intent);

            dismiss();
        }
    };

    private View.OnClickListener shortcutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (hideTimer != null) {
                hideTimer.cancel();
                startHideTimer(10000);
            }

            // The countdown is restarted before the shortcut dialog opens, so the popup still
            // hides after 10000 ms while that dialog is showing.
            WebPageHelper.showAddShortcutDialog(item, activity);
        }
    };

    /**
     * Methods for handling the tags layout.
     */

    /**
     * Updates the layout to reflect the list of available tags, if it is currently shown
     */
    private void refreshTags() {
        if (this.popupView == null) {
            return;
        }

        // On each call this removes every child and rebuilds from the database, reading all tags
        // and the bookmark's tag ids, so the view matches stored data after any change.
        this.tagListLayout = this.popupView.findViewById(R.id.tag_list_layout);
        this.tagListLayout.removeAllViews();

        this.tags = TagManager.getAllTags(activity);
        this.favoriteTagIds = BookmarkTags.getTagIds(item.id, activity);

        // Tags
        for (Tag tag : this.tags) {
            View view = inflater.inflate(R.layout.fave_tag_item_view, null);
            TextView tv = view.findViewById(R.id.tag_tv);
            tv.setText(tag.getName());
            if (favoriteTagIds.contains(tag.getId())) {
                // Tags already on the bookmark get the theme's favourite colour as background.
                // Others keep the layout default.
                tv.setBackgroundColor(ThemeUtils.getColorFromAttr(R.attr.speedDialListFaveTheme, activity));
            }
            tv.setOnClickListener(this.tagClickListener);
            tv.setOnLongClickListener(this.tagLongClickListener);
            this.tagListLayout.addView(view);
        }

        // Add tag button
        View view = inflater.inflate(R.layout.add_fave_tag_item_view, null);
        view.setOnClickListener(this.addTagClickListener);
        this.tagListLayout.addView(view);
    }

    /**
     * Hides the tag popup.
     */
    public void dismiss() {
        // Calling dismiss when nothing is shown does nothing.
        if (this.isShowing()) {
            // A running countdown would otherwise hide the next popup.
            if (hideTimer != null) {
                hideTimer.cancel();
            }
            this.parent.removeView(this.popupView);
            popupView = null;
            item = null;

            // The current tab's bars are shown again because startHideTimer stopped their own hide
            // timers.
            if (editable && browser != null) {
                BrowserTab tab = browser.getCurrentTab();
                if(tab != null) {
                    tab.topBar.show();
                    tab.bottomBar.show();
                }
            }
        }
    }

    /**
     * Non-editable popups never hide themselves. They stay until dismiss or the next show. A
     * dialog that finishes after dismiss starts no countdown, which would hide the next popup.
     */
    public void startHideTimer(int delay) {

        // Returns without starting a countdown for non-editable popups or when the popup is
        // already gone.
        if(!this.editable || !this.isShowing())
            return;

        if(this.hideTimer != null)
            this.hideTimer.cancel();

        if (browser != null) {
            BrowserTab tab = browser.getCurrentTab();
            if(tab != null) {
                Log.d("TIMERFUN", "fooo");
                // Stops the current tab's top and bottom bar timers so the bars do not hide while
                // the popup is counting down.
                tab.topBar.hideTimer.cancel();
                tab.bottomBar.hideTimer.cancel();
            }
        }

        // Hide the popup after the given delay
        this.hideTimer = new CountDownTimer(delay, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                dismiss();
            }
        };

        this.hideTimer.start();
    }

    /**
     * Indicates if popup is currently showing.
     *
     * @return true if shown, false otherwise
     */
    public boolean isShowing() {
        return this.popupView != null;
    }

    /**
     * Shows the popup on the screen, with the given title.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void show(Bookmark item, String title, int margin, boolean editable) {
        // An open popup is removed first, which also cancels its countdown.
        if (this.isShowing()) {
            dismiss();
        }

        tagsChanged = false;
        this.item = item;
        this.editable = editable;

        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If no inflater is available, the method returns with item and editable already set but
        // nothing shown, so isShowing stays false.
        if (inflater == null) {
            return;
        }

        this.popupView = (ConstraintLayout) inflater.inflate(R.layout.tag_fave_popup, null);
        this.doneButton = popupView.findViewById(R.id.done_and_close_tag_dialog);
        this.editButton = popupView.findViewById(R.id.edit_fave_btn);
        this.shortcutButton = popupView.findViewById(R.id.create_shortcut_btn);

        if(editable) {
            this.doneButton.setOnClickListener(this.doneClickListener);
            this.editButton.setOnClickListener(this.editClickListener);
            this.shortcutButton.setOnClickListener(this.shortcutClickListener);
        }
        else {
            this.editButton.setVisibility(View.GONE);
            this.shortcutButton.setVisibility(View.GONE);
        }
        // Done starts hidden in both modes and appears only after a tag change in an editable
        // popup.
        this.doneButton.setVisibility(View.GONE);

        if(editable) {
            // The bottom margin is set on the parent's own layout params, not on the popup.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) parent.getLayoutParams();
            lp.setMargins(0, 0, 0, margin);
        }

        HorizontalScrollView hsv = popupView.findViewById(R.id.tag_scroll_view);
        hsv.setOnTouchListener(scrollTouchListener);

        // Added at index 0 with full width and wrapped height. popupView must be set before
        // refreshTags, which returns at once while it is null.
        this.parent.addView(popupView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.titleView = popupView.findViewById(R.id.tag_fave_title);
        this.titleView.setText(title);
        this.refreshTags();

        // Starts the normal delay. For a non-editable popup this returns without a countdown.
        startHideTimer(getHideDelay());
    }
}
