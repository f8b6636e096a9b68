/*
 * Lets the address field take focus with all its text selected, so the next keystroke replaces the
 * shown address, and then asks the soft keyboard to appear.
 */
package ixnotec.best.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The address field: shows the page's address and takes addresses and searches.
 */
public class AddressBar extends AppCompatEditText {

    /**
     * The two-argument constructor is the one layout inflation calls, so the bar can be declared
     * in a layout file.
     */
    public AddressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void focusAndShowKeyboard() {
        setFocused(true);
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            // SHOW_IMPLICIT is only a hint to the system, which may not open the keyboard. A null
            // manager skips the request.
            keyboard.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void setFocused(boolean focused) {
        if (focused) {
            requestFocus();
            // With everything selected, the first typed character replaces the whole address
            // rather than being added to it.
            selectAll();
        } else {
            clearFocus();
        }
    }
}
