package ixnotec.best.browser;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Search bar widget with two tap targets, one for a new search and one for voice search.
 */
public class HomeScreenWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int i=0; i<appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];

            // Create an Intent to launch the browser with a new search
            Intent searchIntent = new Intent(context, Browser.class);
            searchIntent.setAction("ixnotec.best.browser.new_search");
            // Both PendingIntents use request code 0. They stay distinct only because their
            // actions differ.
            PendingIntent searchPendingIntent = PendingIntent.getActivity(context, 0, searchIntent, 0);

            Intent voiceSearchIntent = new Intent(context, Browser.class);
            voiceSearchIntent.setAction("ixnotec.best.browser.new_voice_search");
            PendingIntent voicePendingIntent = PendingIntent.getActivity(context, 0, voiceSearchIntent, 0);

            // Get the layout for the App Widget and attach on-click listeners
            // to the search bar and the mic button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.search_bar_widget);

            // Tapping the bar background starts a text search. The mic button starts a voice
            // search.
            views.setOnClickPendingIntent(R.id.search_bar_bg_layout, searchPendingIntent);
            views.setOnClickPendingIntent(R.id.search_bar_widget_mic_btn, voicePendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
