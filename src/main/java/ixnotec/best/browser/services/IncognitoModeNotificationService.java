/*
 * Runs as a started service that puts itself in the foreground with an ongoing, low-importance
 * notification, and tapping the notification brings Browser up. onBind returns null, so the
 * service cannot be bound and only start calls drive it. Each start builds the channel and
 * notification again under the same id.
 */
package ixnotec.best.browser.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;

/**
 * Shows, while the incognito profile is on, a notification that opens the browser.
 */
public class IncognitoModeNotificationService extends Service {
    private static final int NOTIFICATION_ID = 2;
    private static final String CHANNEL_ID = "fp_incognito";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist from API 26 on; creating a channel that already exists does
        // not make a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.incognito_mode), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, Browser.class);
        // SINGLE_TOP reuses the Browser activity when it is already on top instead of stacking a
        // new one.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The fixed id means repeated starts replace one notification rather than adding more.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_private_mode_mask)
                .setContentTitle(getString(R.string.incognito_mode))
                .setContentText(getString(R.string.incognito_mode_notification_text))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build());
        // START_NOT_STICKY: the system does not recreate the service after it kills the process.
        return START_NOT_STICKY;
    }
}
