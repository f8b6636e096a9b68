package ixnotec.best.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;

/**
 * Custom BroadcastReceiver to get the battery level and check against the setting
 */
public class BatteryLevelReceiver extends BroadcastReceiver
{
    /**
     * Stays -1 until the first broadcast, and also when the intent has no "level" extra.
     */
    int batteryLevel = -1;
    private final Browser browser;

    public BatteryLevelReceiver(final Browser activityToPass, final Browser browserToPass)
    { browser = browserToPass; }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        /**
         * Check if power saving mode is not already on
         */
        batteryLevel = intent.getIntExtra("level", -1);
        final int testLevel = browser.settings.getPowerSavingBatteryLevel();

        // Only switches while power saving mode is 0. Once it is set to 2 below, later broadcasts
        // at a low level do not repeat the message or the setting changes.
        if (batteryLevel <= testLevel && browser.settings.getPowerSavingMode() == 0 && browser.settings.isAutoPowerSavingEnabled() == true)
        {
            /**
             * Turn wildcard and history off, and enable Power Saving Mode.
             * Show a message confirming the switch to Power Saving Mode
             */
            browser.settings.setWildcardMode(0, true);
            browser.settings.setHistoryMode(0, true);
            browser.showSnackbar(browser.getString(R.string.entering_power_saving_mode), Gravity.CENTER);

            // The mode changes last, after wildcard and history are turned off and the message is
            // shown.
            browser.settings.setPowerSavingMode(2, browser);
        }
    }

}
