/*
 * Holds screen measurements (dp and pixels, bar heights, a view's bottom edge, how much of a page
 * shows) and a unit finder for selected text. getConversionKey tries cups first, then each
 * CONVERSIONS row in order; getConversionValue finds the number before a unit and formatAmount
 * prints it.
 */
package ixnotec.best.browser.util;

import android.content.Context;
import android.view.View;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogUtils {

    /** Units the selection menu converts, each with its counterpart and factor. */
    private static final String[][] CONVERSIONS = {
            {"kg", "lb", "2.20462"}, {"lb", "kg", "0.453592"}, {"lbs", "kg", "0.453592"},
            {"km", "mi", "0.621371"}, {"mi", "km", "1.60934"}, {"miles", "km", "1.60934"},
            {"cm", "in", "0.393701"}, {"in", "cm", "2.54"}, {"inches", "cm", "2.54"},
            {"m", "ft", "3.28084"}, {"ft", "m", "0.3048"}, {"oz", "g", "28.3495"}, {"g", "oz", "0.035274"},
    };

    public static int dpToPx(float dp, Context context) {
        // Rounds to the nearest pixel: 56 dp at density 2.75 gives 154.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float pxToDp(int px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int getBarHeight(View bar, Context context) {
        // An INVISIBLE bar still counts its height; only GONE or null gives 0.
        return bar == null || bar.getVisibility() == View.GONE ? 0 : bar.getHeight();
    }

    /** The bottom edge of the view on the screen, in pixels. */
    public static int getViewBottom(View view, Context context) {
        if (view == null) {
            return 0;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // location[1] is the top edge's y on screen.
        return location[1] + view.getHeight();
    }

    public static int getNavBarHeight(boolean compact, Context context) {
        // Fixed heights of 40 or 56 dp, not measured from a view.
        return dpToPx(compact ? 40 : 56, context);
    }

    /**
     * How much of a page of the horizontal list is on screen, from 0 to 1, when the list has
     * scrolled by scrollOffset and each page is pageWidth wide.
     */
    public static float getPageVisibleFraction(int page, int pageWidth, int scrollOffset) {
        if (pageWidth <= 0) {
            return page == 0 ? 1 : 0;
        }
        int start = page * pageWidth;
        // With pageWidth 100 and scroll 150, page 1 overlaps from 150 to 200, so 50 gives 0.5; a
        // page off screen has a negative overlap and gets 0.
        int overlap = Math.min(start + pageWidth, scrollOffset + pageWidth) - Math.max(start, scrollOffset);
        return Math.max(0, overlap) / (float) pageWidth;
    }

    /**
     * For text that names an amount: "__show_cup_conversion__" for cups, "a = b" for the units in
     * CONVERSIONS (for example "10 kg = 22.05 lb"), or null.
     */
    public static String getConversionKey(String text) {
        if (text == null) {
            return null;
        }
        // "2 cups" fails the "cup" test, as "s" follows, and then matches "cups".
        if (getConversionValue(text, "cup") != null || getConversionValue(text, "cups") != null) {
            return "__show_cup_conversion__";
        }
        for (String[] conversion : CONVERSIONS) {
            Float value = getConversionValue(text, conversion[0]);
            if (value != null) {
                float converted = value * Float.parseFloat(conversion[2]);
                return formatAmount(value) + " " + conversion[0] + " = " + formatAmount(converted) + " " + conversion[1];
            }
        }
        return null;
    }

    /**
     * The number written before the unit, for example 2.5 in "2,5 cups" with "cups", or null.
     */
    public static Float getConversionValue(String text, String unit) {
        // Takes the first number found, with a dot or comma decimal, right before the unit with
        // optional spaces, in any letter case; "10kg" matches too.
        Matcher matcher = Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*" + Pattern.quote(unit) + "(?![\\w])",
                Pattern.CASE_INSENSITIVE).matcher(text);
        if (!matcher.find()) {
            return null;
        }
        return Float.parseFloat(matcher.group(1).replace(',', '.'));
    }

    private static String formatAmount(float value) {
        String text = String.format(Locale.US, "%.2f", value);
        // Rounds to two places, then drops trailing zeros and a bare dot: 22.0462 gives "22.05",
        // 10.00 gives "10", 2.50 gives "2.5".
        return text.replaceAll("\\.?0+$", "");
    }
}
