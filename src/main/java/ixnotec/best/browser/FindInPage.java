/*
 * Adds an in-page search bar to a browser tab. show() inflates the bar into the tab's holder the
 * first time and reuses it after that, then fades it in. When the fade ends, the search runs again
 * with the current text and the keyboard opens. Each text change searches the WebView again, and
 * the next and previous buttons step through the matches. findListener writes an "n/total" count
 * while the bar is shown. closeFind() fades the bar out, clears the highlights and closes the
 * keyboard.
 */
package ixnotec.best.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ixnotec.best.browser.util.DialogUtils;

public class FindInPage {
    private EditText searchInput;
    public BrowserTab tab;
    private TextView matchCountView;
    private ImageButton closeButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    /**
     * Set at the very start of show() and cleared only by closeFind(). It controls whether
     * closeFind() does anything and whether match counts are written, whatever the bar's
     * visibility is during a fade.
     */
    private boolean shown = false;
    /**
     * Null until the first show(). After that the same bar is kept and faded in and out, so
     * bindViews() runs only once.
     */
    private ConstraintLayout findBar;

    public FindInPage(BrowserTab tab) {
        this.tab = tab;
    }

    /**
     * Fades the bar in or out over 200 ms. The visibility, search, focus, keyboard and menu-height
     * work all happens in the animation callbacks rather than here.
     */
    private void animateBar(boolean show) {
        Animation.AnimationListener toInvoke;
        Animation animation;
        if (show) {
            animation = new AlphaAnimation(0.0f, 1.0f);
            toInvoke = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Made visible as the fade starts, because a previous fade-out left the bar
                    // GONE and a GONE view would not show the animation.
                    findBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findBar.setAlpha(1);
                    findBar.setVisibility(View.VISIBLE);
                    // Runs the search again with the kept text, because closeFind() cleared the
                    // matches. Reopening the bar with old text therefore restores the highlights.
                    tab.webView.findAllAsync(searchInput.getText().toString().trim());
                    searchInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) tab.browser.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.SHOW_IMPLICIT);
                    }
                    // Gives the tab's bottom menu the find bar's height, so the tab layout leaves
                    // room for the bar. The fade-out resets it.
                    tab.setBottomMenuHeight(DialogUtils.dpToPx(tab.browser.getResources().getDimension(R.dimen.find_in_page_menu_height), tab.browser));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    tab.setBottomMenuHeight(DialogUtils.dpToPx(tab.browser.getResources().getDimension(R.dimen.context_menu_height), tab.browser));
                }
            };
        } else {
            animation = new AlphaAnimation(1.0f, 0f);
            toInvoke = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Restores the tab's normal bottom menu height before the bar is removed from
                    // layout.
                    tab.resetBottomMenuHeight();
                    findBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };
        }
        animation.setAnimationListener(toInvoke);
        animation.setDuration(200);
        findBar.startAnimation(animation);
    }

    /**
     * Looks up the bar's controls and wires their listeners. It is called once, right after the
     * first inflation.
     */
    private void bindViews(ConstraintLayout findBar) {
        nextButton = findBar.findViewById(R.id.find_next_in_page);
        prevButton = findBar.findViewById(R.id.find_prev_in_page);
        closeButton = findBar.findViewById(R.id.close_find_in_page);
        matchCountView = findBar.findViewById(R.id.find_in_page_count);
        searchInput = findBar.findViewById(R.id.find_in_page_text_input);
        searchInput.setOnKeyListener(keyListener);
        nextButton.setOnClickListener(nextListener);
        closeButton.setOnClickListener(closeListener);
        prevButton.setOnClickListener(prevListener);
        searchInput.addTextChangedListener(textWatcher);
        // Turns autofill off for the search box. setImportantForAutofill exists only from API 26,
        // hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            searchInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
    }

    /**
     * Receives WebView find results. activeMatchOrdinal counts from zero, so 1 is added for
     * display, and with no matches the view shows "0/0". For example, ordinal 2 of 5 shows "3/5".
     * Results arriving after close are ignored.
     */
    public WebView.FindListener findListener = new WebView.FindListener() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
            if (isShown()) {
                int displayed = 0;
                if (numberOfMatches > 0) {
                    displayed = activeMatchOrdinal + 1;
                }
                matchCountView.setText(displayed + "/" + numberOfMatches);
            }
        }
    };

    protected View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeFind();
        }
    };

    protected View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            findNext();
        }
    };

    protected TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every edit starts a new search. The text is trimmed, so "foo " and "foo" find the
            // same matches.
            String search = s.toString().trim();
            tab.webView.findAllAsync(search);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Closes find mode
     */
    public void closeFind() {
        // Does nothing if the bar is not marked shown, so repeated close calls are harmless.
        if (shown) {
            shown = false;
            animateBar(false);
            tab.webView.clearMatches();
            // An empty search follows clearMatches so that no query stays active in the WebView.
            tab.webView.findAllAsync("");
            tab.browser.forceCloseKeyboard(searchInput);
        }
    }

    protected View.OnClickListener prevListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // false steps backwards to the previous match, wrapping as WebView.findNext does.
            tab.webView.findNext(false);
        }
    };
    /**
     * key listener for FindInPage text searches
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int event, KeyEvent keyEvent) {
            // Returning false leaves every key to the EditText's normal handling.
            return false;
        }
    };

    public void findNext() {
        // true steps forward to the next match.
        tab.webView.findNext(true);
    }

    public boolean isShown() {
        return shown;
    }

    public void show() {
        shown = true;
        if (findBar == null) {
            LayoutInflater inflater = (LayoutInflater) tab.browser.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return;
            }
            // Inflated without a parent, so the layout gets no layout params of its own; addView
            // supplies MATCH_PARENT params instead.
            findBar = (ConstraintLayout) inflater.inflate(R.layout.find_in_page_layout, null);
            ViewGroup findBarHolder = tab.tabLayout.findViewById(R.id.find_in_page_menu_holder);
            // Index 0 puts the bar first among the holder's children.
            findBarHolder.addView(findBar, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            bindViews(findBar);
        }
        animateBar(true);
    }
}
