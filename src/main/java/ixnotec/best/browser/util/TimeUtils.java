/*
 * Converts between clock readings, the database's whole-second time stamps and text shown to the
 * user. All formatting uses the device's default locale and time zone.
 */
package ixnotec.best.browser.util;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;

import ixnotec.best.browser.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /** Milliseconds since the epoch. */
    public static long now() {
        return System.currentTimeMillis();
    }

    /** Seconds since the epoch, the unit of the database's time stamps. */
    public static int nowSeconds() {
        // Dividing before the cast keeps the value in int range until 2038.
        return (int) (now() / 1000);
    }

    public static String format(int seconds, String pattern) {
        // 1000L makes the product a long. 1,700,000,000 seconds times 1000 is beyond int range,
        // and int arithmetic would wrap it.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /**
     * "today", "yesterday" or the date.
     */
    public static String formatDay(int seconds, Context context) {
        long millis = seconds * 1000L;
        if (DateUtils.isToday(millis)) {
            return context.getString(R.string.today);
        }
        // One day after a time from yesterday falls today, so adding a day and testing isToday
        // detects yesterday.
        if (DateUtils.isToday(millis + DateUtils.DAY_IN_MILLIS)) {
            return context.getString(R.string.yesterday);
        }
        return formatDate(seconds, context);
    }

    public static String formatDate(int seconds, Context context) {
        // A medium-length date in the device's default locale and time zone.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(seconds * 1000L));
    }

    /** The date and the time to the minute. */
    public static String formatDateTime(int seconds, Context context) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(seconds * 1000L));
    }

    /** Milliseconds since boot. */
    public static long getElapsedTime() {
        // elapsedRealtime ignores changes to the wall clock and keeps counting in deep sleep, so
        // it suits measuring intervals.
        return SystemClock.elapsedRealtime();
    }
}
