/*
 * Shows short messages: a plain toast, or a snackbar with an icon, a chosen duration, a raised
 * position and an optional action button.
 */
package ixnotec.best.browser.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

public class ToastUtils {

    public static void showToast(Activity activity, String message, int gravity) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        // The toast sits at the given gravity with no offset.
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /**
     * A message with an icon and, when buttonText is given, a button that runs action. It stays
     * for the given seconds, raised by marginDp above the bottom of parent (the activity's content
     * when parent is null).
     */
    public static Snackbar showPopup(Activity activity, CharSequence text, int iconRes, int seconds, int marginDp, String buttonText, Runnable action, ViewGroup parent) {
        View anchor = parent != null ? parent : activity.findViewById(android.R.id.content);
        // The duration is in milliseconds. Snackbar's LENGTH_LONG constant is 0, so 0 seconds
        // shows it for the long duration.
        Snackbar snackbar = Snackbar.make(anchor, text, seconds * 1000);
        TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        // The icon sits before the text; an iconRes of 0 shows none.
        textView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        textView.setCompoundDrawablePadding(DialogUtils.dpToPx(8, activity));
        // A negative translation lifts the snackbar, for example by 56 dp to clear a bottom bar.
        snackbar.getView().setTranslationY(-DialogUtils.dpToPx(marginDp, activity));
        // The button is added only when both its text and an action are given.
        if (buttonText != null && action != null) {
            snackbar.setAction(buttonText, v -> action.run());
        }
        snackbar.show();
        return snackbar;
    }
}
