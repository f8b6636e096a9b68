/*
 * Shows a dialog over a tab that lists the page's CSS selectors from tab.layerCssRules as layers
 * the user can hide. Toggling a row updates tab.selectedLayers, builds one display:none rule and
 * injects it as a style element with class "fpTestingLayerHiding" to preview it live. Save appends
 * that rule to the custom CSS of the bookmark for the tab's URL, then reloads the page and
 * dismisses. Cancel removes the preview and can reopen site settings. show() inflates a fresh view
 * each time, dismiss() removes it, and a non-null dialogView means the dialog is showing. A
 * title-bar drag moves the window.
 */
package ixnotec.best.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import ixnotec.best.browser.db.BrowserDatabaseHelper;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.util.DialogUtils;
import ixnotec.best.browser.util.ThemeUtils;
import ixnotec.best.browser.util.WebPageHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class HiddenLayersDialog {
    /**
     * Looked up once in the constructor. show() makes it visible but fully transparent, and
     * dismiss() hides it.
     */
    private final View mask;
    public TextView saveButton;
    public TextView cancelButton;
    private TextView advancedModeButton;
    private ConstraintLayout dialogView;
    private TextView titleView;
    private RadioGroup layerListContainer;
    /**
     * Reset by dismiss(), so every show() starts in simple mode.
     */
    private boolean advancedMode = false;
    /**
     * Set by the caller. It decides whether cancel reopens site settings and which warning appears
     * after a save.
     */
    public boolean fromSettings = true;
    private LinearLayout hideLayersWindow;
    private final BrowserTab tab;

    public HiddenLayersDialog(BrowserTab tab) {
        this.tab = tab;
        mask = tab.tabLayout.findViewById(R.id.close_open_dialog_mask);
    }

    /**
     * Sets up one row and returns the running count of visible rows. In simple mode, only hideable
     * selectors are shown and numbered 1, 2, 3 (the counter rises before use); other rows become
     * GONE. For rules [".a", "body", "#b"] the labels are "1", hidden, "2" and the method returns
     * 2. Advanced mode shows every row with its raw selector, up to 10 lines, and returns the
     * counter unchanged.
     */
    private static int updateRowButton(boolean advancedMode, int i, RadioButton layerCheckbox, int layerNum, ArrayList<String> css, Context context) {
        // Layer number starts from 1 for the sake of users
        String layerRuleCSS = css.get(layerNum);
        if (advancedMode) {
            layerCheckbox.setVisibility(View.VISIBLE);
            layerCheckbox.setText(layerRuleCSS);
            layerCheckbox.setMaxLines(10);
        } else {
            layerCheckbox.setMaxLines(1);
            String text;
            if (isHideableSelector(layerRuleCSS)) {
                i++;
                layerCheckbox.setVisibility(View.VISIBLE);
                text = String.valueOf(i);
            } else {
                text = "hidden";
                layerCheckbox.setVisibility(View.GONE);
            }
            layerCheckbox.setText(text);
        }
        return i;
    }

    /**
     * Joins the selected selectors with ", " into one display:none rule, followed by a rule
     * forcing the body to scroll. Selections {0, 2} over ".a" and "#b" give ".a,
     * #b{display:none!important}" plus the body rule. HashSet order may vary, but the selector
     * order does not change what the rule matches. It returns null when nothing is selected.
     */
    private String buildCssRule() {
        if (tab.selectedLayers.size() == 0) {
            return null;
        }
        Iterator<Integer> keys = tab.selectedLayers.iterator();
        StringBuilder sb = new StringBuilder();
        boolean firstClass = true;
        while (keys.hasNext()) {
            if (!firstClass) {
                sb.append(", ");
            }
            int key = keys.next();
            String rule = tab.layerCssRules.get(key);
            sb.append(rule);
            firstClass = false;
        }
        sb.append("{display:none!important}");
        sb.append("\n\nbody{overflow:scroll!important}");
        return sb.toString();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {
        saveButton = dialogView.findViewById(R.id.save_hidden_layers);
        cancelButton = dialogView.findViewById(R.id.cancel_hidden_layers);
        titleView = dialogView.findViewById(R.id.inspect_element_dialog_title);
        hideLayersWindow = dialogView.findViewById(R.id.hide_layers_window);
        advancedModeButton = dialogView.findViewById(R.id.show_advanced_layer_mode);
        advancedModeButton.setPaintFlags(advancedModeButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancelButton.setOnClickListener(cancelListener);
        saveButton.setOnClickListener(saveListener);
        advancedModeButton.setOnClickListener(advancedToggleListener);
        titleView.setOnTouchListener(dragListener);
    }

    private CompoundButton.OnCheckedChangeListener layerToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            Object tag = compoundButton.getTag();
            // Removes the previous preview first, so only one injected style element exists at a
            // time.
            clearLayerHiding();
            // The tag holds the row's index into tab.layerCssRules, set in populateLayerList.
            int layer = Integer.parseInt(tag.toString());
            // The rows sit in a RadioGroup, so checking one row unchecks the previously checked
            // one. That row's listener then fires with false and removes its index.
            if (isChecked) {
                tab.selectedLayers.add(layer);
            } else {
                tab.selectedLayers.remove(layer);
            }
            String css = buildCssRule();
            WebPageHelper.injectStyle(tab.webView, css, "fpTestingLayerHiding");
        }
    };

    @SuppressLint("SetTextI18n")
    private void populateLayerList() {
        // A new empty set, so each time the list is filled nothing starts selected.
        tab.selectedLayers = new HashSet<>();
        // Populate layer checkboxes
        layerListContainer = dialogView.findViewById(R.id.layer_toggle_list_container);
        layerListContainer.removeAllViews();
        int checkboxPadding = DialogUtils.dpToPx(10, tab.browser);
        int i = 0;
        for (int layerNum = 0; layerNum < tab.layerCssRules.size(); layerNum++) {
            RadioButton layerCheckbox = new RadioButton(tab.browser);
            // The row's index into layerCssRules, read back by layerToggleListener to know which
            // selector was toggled.
            layerCheckbox.setTag(layerNum);
            layerCheckbox.setButtonTintList(ColorStateList.valueOf(ThemeUtils.getColorFromAttr(R.attr.contextMenuIconColour, tab.browser)));
            layerCheckbox.setHighlightColor(ThemeUtils.getColorFromAttr(R.attr.colorAccent, tab.browser));
            layerCheckbox.setOnCheckedChangeListener(layerToggleListener);
            layerCheckbox.setPadding(0, checkboxPadding, 0, checkboxPadding);
            layerCheckbox.setTextColor(ThemeUtils.getColorFromAttr(R.attr.contextMenuIconColour, tab.browser));
            // The visible-row counter is passed from row to row, so simple-mode numbering skips
            // the hidden rows.
            i = updateRowButton(advancedMode, i, layerCheckbox, layerNum, tab.layerCssRules, tab.browser);
            layerListContainer.addView(layerCheckbox);
        }
    }

    /**
     * Accepts only selectors that do not start with body or html and that contain a class or id
     * marker. For example, "div.ad" and "#x" pass, while "body.x" and "div" do not.
     */
    private static boolean isHideableSelector(String cssRule) {
        return (!cssRule.startsWith("body") && !cssRule.startsWith("html")) && (cssRule.contains(".") || cssRule.contains("#"));
    }

    private void clearLayerHiding() {
        // Removes every element with the preview class, undoing what injectStyle added.
        WebPageHelper.removeElementsByClass(tab.webView, "fpTestingLayerHiding");
    }

    public void dismiss() {
        // Reset even when nothing is showing, so the next show() always opens in simple mode.
        advancedMode = false;
        if (isShowing()) {
            tab.tabLayout.findViewById(R.id.close_open_dialog_mask).setVisibility(View.GONE);
            ViewGroup dialogHolder = tab.tabLayout.findViewById(R.id.tab_dialog_holder);
            dialogHolder.removeView(dialogView);
            // Clearing dialogView makes isShowing() false and turns any later dismiss() into a
            // no-op.
            dialogView = null;
        }
    }

    public boolean isShowing() {
        return dialogView != null;
    }

    public void show() {

        if (tab.siteSettings.customCssInput != null) {
            // Closes the keyboard if the site settings CSS box exists, because this dialog opens
            // over it.
            tab.browser.forceCloseKeyboard(tab.siteSettings.customCssInput);
        }
        mask.setVisibility(View.VISIBLE);
        mask.setAlpha(0);
        LayoutInflater inflater = (LayoutInflater) tab.browser.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        dialogView = (ConstraintLayout) inflater.inflate(R.layout.inspect_elements_and_hide_layers, null);
        ViewGroup dialogHolder = tab.tabLayout.findViewById(R.id.tab_dialog_holder);
        dialogHolder.addView(dialogView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // bindViews must run before populateLayerList, and both rely on dialogView having just
        // been inflated and attached.
        bindViews();
        populateLayerList();
    }

    private View.OnClickListener advancedToggleListener = new View.OnClickListener() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onClick(View view) {
            // Advanced mode shows every row's raw selector. Simple mode numbers the rows again,
            // passing the visible-row counter along, in the same way as populateLayerList.
            if (advancedMode == false) {
                advancedMode = true;
                for (int i = 0; i < layerListContainer.getChildCount(); i++) {
                    // Advanced mode ignores the counter, so 0 is passed and the result is dropped.
                    updateRowButton(true, 0, (RadioButton) layerListContainer.getChildAt(i), i, tab.layerCssRules, tab.browser);
                    advancedModeButton.setText(R.string.simple_mode);
                }
            } else {
                advancedMode = false;
                int showingLayer = 0;
                for (int i = 0; i < layerListContainer.getChildCount(); i++) {
                    showingLayer = updateRowButton(false, showingLayer, (RadioButton) layerListContainer.getChildAt(i), i, tab.layerCssRules, tab.browser);
                    advancedModeButton.setText(R.string.advanced_mode);
                }
            }
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Removes only the preview. The selected set is replaced when the list is filled again
            // on the next show().
            clearLayerHiding();
            dismiss();
            if (fromSettings) {
                tab.siteSettings.show();
            }
        }
    };

    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String cssRule = buildCssRule();
            // With nothing selected, nothing is saved and no alert appears, but the page still
            // reloads and the dialog closes.
            if (cssRule != null) {
                Bookmark onlineBookmark = BookmarkDao.getForUrl(tab.getTabUrl("getOnlineUrl"), true, tab.browser);

                if (onlineBookmark != null) {
                    String existingCSS = onlineBookmark.customCss;
                    // New rules go after a blank line below existing CSS. Existing CSS that is
                    // empty or only whitespace is replaced outright.
                    if (existingCSS == null || existingCSS.trim().equals("")) {
                        existingCSS = cssRule;
                    } else {
                        existingCSS = existingCSS + "\n\n" + cssRule;
                    }
                    onlineBookmark.customCss = existingCSS;
                    BookmarkDao.save(onlineBookmark, BrowserDatabaseHelper.getInstance(tab.browser).getWritableDatabase());
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(tab.browser);
                    alertBuilder.setTitle(tab.browser.getString(R.string.custom_css_rule_added));
                    int promptMessage;
                    if (fromSettings) {
                        promptMessage = R.string.custom_css_rule_warning_from_settings;
                    } else {
                        promptMessage = R.string.custom_css_rule_warning_from_page_menu;
                    }
                    alertBuilder.setMessage(tab.browser.getString(promptMessage));
                    alertBuilder.setPositiveButton(tab.browser.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is dismissed right after the alert opens, so by the time
                            // OK is pressed this dismiss() is a no-op.
                            dismiss();
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    ThemeUtils.applyDialogTheme(alert, null, tab.browser);
                    alert.show();
                }
            }
            // Reloading the page discards the injected preview element along with the rest of the
            // old page.
            tab.webView.reload();
            dismiss();
        }
    };

    /**
     * Drags the window by its title. Raw screen coordinates are used because the title moves with
     * the window, and coordinates relative to the view would shift during the drag. The move that
     * first passes the threshold returns false without moving. After that, the window follows the
     * offset from where the finger first went down. For example, down at y=100 with the window at
     * y=50, then a move to 120, puts the window at y=70.
     */
    private View.OnTouchListener dragListener = new View.OnTouchListener() {
        private boolean waitingForDrag;
        private float startX = 0;
        private float startY = 0;
        private float viewStartX = 0;
        private float viewStartY = 0;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            float y = motionEvent.getRawY();
            float x = motionEvent.getRawX();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    startY = y;
                    startX = x;
                    waitingForDrag = true;
                    viewStartY = hideLayersWindow.getY();
                    viewStartX = hideLayersWindow.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    // waitingForDrag stays false here. It is set again on the next ACTION_DOWN,
                    // together with fresh start positions.
                    startY = 0;
                    startX = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The window only starts following the finger once it has moved more than 10px vertically
                    if (waitingForDrag && Math.abs(startY - y) > 10) {
                        waitingForDrag = false;
                        return false;
                    }
                    if (!waitingForDrag) {
                        float newX = viewStartX + (x - startX);
                        float newY = viewStartY + (y - startY);
                        hideLayersWindow.setY(newY);
                        hideLayersWindow.setX(newX);
                    }
                    break;
            }
            // Consuming the event keeps the rest of the gesture, including the moves, coming to
            // this listener.
            return true;
        }
    };
}
