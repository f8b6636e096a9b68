/*
 * Reads colours from the current theme and applies them to views and dialogs. themeFor chooses the
 * style from the settings, and everything else resolves theme attributes through getColorFromAttr.
 * That is why applyTheme has to run before any colour is read. The button and caption helpers
 * share one rule for on and off: the accent colour, or the context menu icon colour.
 */
package ixnotec.best.browser.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import ixnotec.best.browser.R;
import ixnotec.best.browser.SettingsHelper;

public class ThemeUtils {

    public static int getColorFromAttr(int attr, Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference to another attribute is followed to its end.
        context.getTheme().resolveAttribute(attr, value, true);
        // The attribute names a colour resource, which ContextCompat reads for the current theme.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        // Otherwise the colour is stored directly in data. An attribute the theme lacks leaves
        // data at 0, which is fully transparent.
        return value.data;
    }

    /**
     * Must run before setContentView. In night mode level 2 the night mode theme applies.
     */
    public static void applyTheme(Activity activity, SettingsHelper settings) {
        activity.setTheme(themeFor(settings));
    }

    /** The style the settings choose: the dark one for the dark theme, or night mode's dark theme. */
    public static int themeFor(SettingsHelper settings) {
        // Night mode level 2 takes its theme name from the night mode setting. Any name other than
        // "dark", such as "light", gives AppTheme.
        String name = settings.getNightModeLevel() == 2 ? settings.getNightModeTheme() : settings.getThemeName();
        return name.equals("dark") ? R.style.AppTheme_Dark : R.style.AppTheme;
    }

    public static void applyPreferenceTheme(Activity activity, SettingsHelper settings) {
        // The colour comes from the activity's current theme, so applyTheme must already have run.
        activity.getWindow().getDecorView().setBackgroundColor(getColorFromAttr(android.R.attr.colorBackground, activity));
    }

    public static void stylePreferenceView(Fragment fragment, View view) {
        // Uses the view's own context, so the colour follows whatever theme that context carries.
        view.setBackgroundColor(getColorFromAttr(android.R.attr.colorBackground, view.getContext()));
    }

    /**
     * Sets the icon, when one is given, and colours the buttons in the accent colour once the
     * dialog shows.
     */
    public static void applyDialogTheme(final AlertDialog dialog, Integer iconRes, Context context) {
        if (iconRes != null) {
            dialog.setIcon(iconRes);
        }
        // The accent is read once, when this is called. The buttons exist only after the dialog is
        // shown, so colouring waits for the show listener, which replaces any show listener set
        // before.
        final int accent = getColorFromAttr(R.attr.colorAccent, context);
        dialog.setOnShowListener(d -> {
            for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                // A missing button is skipped.
                if (dialog.getButton(button) != null) {
                    dialog.getButton(button).setTextColor(accent);
                }
            }
        });
    }

    public static boolean isRightToLeft(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static void setTextColour(TextView textView, int colour) {
        textView.setTextColor(colour);
        // Text and compound drawables share the colour, so an icon beside a caption changes with
        // it.
        tintCompoundDrawables(textView, colour);
    }

    public static void tintCompoundDrawables(TextView textView, int colour) {
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                // mutate gives the drawable its own state, so the tint does not spread to other
                // views using the same resource.
                drawable.mutate().setTint(colour);
            }
        }
    }

    /**
     * The text with the icon drawn in place of the first placeholder.
     */
    public static CharSequence replaceWithIcon(int drawableRes, String text, String placeholder, Context context) {
        // Only the first placeholder is replaced. When none is found, the text comes back
        // unchanged as a SpannableString.
        int start = text.indexOf(placeholder);
        SpannableString spannable = new SpannableString(text);
        if (start >= 0) {
            Drawable icon = ContextCompat.getDrawable(context, drawableRes);
            // An 18 dp square icon, about the height of body text.
            int size = DialogUtils.dpToPx(18, context);
            icon.setBounds(0, 0, size, size);
            spannable.setSpan(new ImageSpan(icon), start, start + placeholder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * The icon of a navigation action. The context menu's search item passes the search engine's
     * name or address, which all get the search icon.
     */
    public static int getIconResId(String action, String iconSet) {
        // A null action is treated like an unknown one and gets the search icon.
        switch (action == null ? "" : action) {
            case "back":
                return R.drawable.ic_nav_back;
            case "forward":
                return R.drawable.ic_nav_forward;
            case "refresh":
                return R.drawable.ic_nav_bar_refresh_24dp;
            case "speedDial":
                return R.drawable.ic_nav_speed_dial;
            case "pageMenu":
                return R.drawable.ic_nav_page_menu;
            case "viewTabs":
            case "viewTabsOverview":
                return R.drawable.ic_nav_tabs;
            case "newTab":
                return R.drawable.ic_nav_new_tab;
            case "sharePageUrl":
                return R.drawable.ic_nav_share;
            default:
                return R.drawable.ic_search;
        }
    }

    public static void applyButtonIcon(String action, ImageButton button, String iconSet, String place, boolean active) {
        button.setImageResource(getIconResId(action, iconSet));
        // The accent colour when active, otherwise the navigation bar's icon colour from the
        // theme.
        ImageViewCompat.setImageTintList(button, ColorStateList.valueOf(getColorFromAttr(active ? R.attr.colorAccent : R.attr.mainNavBarIconColour, button.getContext())));
    }

    public static void setFaveIcon(boolean active, ImageView icon, Context context, String iconSet) {
        icon.setImageResource(active ? R.drawable.ic_fave_active : R.drawable.ic_fave_inactive);
    }

    public static void setFaveCaption(TextView caption, boolean active, Context context) {
        caption.setTextColor(stateColour(active, context));
    }

    public static void setReadLaterIcon(boolean active, ImageView icon, Context context, String iconSet) {
        icon.setImageResource(active ? R.drawable.ic_read_later_active : R.drawable.ic_read_later_inactive);
    }

    /**
     * Greyed out when the address cannot be saved for later.
     */
    public static void setReadLaterCaption(String url, TextView caption, boolean active, Context context) {
        caption.setTextColor(stateColour(active, context));
        // A null address keeps full opacity. Any other address that UrlUtils.isWebUrl rejects is
        // drawn at half opacity.
        caption.setAlpha(url == null || UrlUtils.isWebUrl(url) ? 1f : 0.5f);
    }

    public static void setButtonActive(Context context, View icon, View caption) {
        setButtonColour(stateColour(true, context), icon, caption);
    }

    public static void setButtonInactive(Context context, View icon, View caption) {
        setButtonColour(stateColour(false, context), icon, caption);
    }

    private static void setButtonColour(int colour, View icon, View caption) {
        // icon must be an ImageView and caption a TextView; any other view throws
        // ClassCastException.
        ImageViewCompat.setImageTintList((ImageView) icon, ColorStateList.valueOf(colour));
        ((TextView) caption).setTextColor(colour);
    }

    /** The accent colour for something on, the menu icon colour for something off. */
    private static int stateColour(boolean active, Context context) {
        return getColorFromAttr(active ? R.attr.colorAccent : R.attr.contextMenuIconColour, context);
    }
}
