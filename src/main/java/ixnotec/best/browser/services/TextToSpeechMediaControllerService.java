/*
 * Reads a web page aloud through TextToSpeechPlayer and exposes playback as a media session with a
 * media-style foreground notification. onStartCommand takes the page's nodes as a JSON string,
 * plus a title and an address, and builds a SpeechDocument in a language taken from settings or
 * from the address. It then publishes session metadata, and a "serviceStart" action starts
 * playback through the session's own transport controls. Play, pause, stop, skip and rewind
 * requests, whether from notification buttons, headset buttons or this code, all reach the session
 * callback. The callback drives the player, updates the playback state and rebuilds the
 * notification. Audio focus is requested before any start, and focus changes or headphones being
 * unplugged pause speech.
 */
package ixnotec.best.browser.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.util.SpeechDocument;
import ixnotec.best.browser.util.TextToSpeechPlayer;
import ixnotec.best.browser.util.UrlUtils;
import ixnotec.best.browser.SettingsHelper;

import java.util.Locale;

import org.json.JSONException;

public class TextToSpeechMediaControllerService extends Service {

    /**
     * Page address; it is shown as the session's artist field and is the source of the
     * notification summary.
     */
    private String address;
    private String title;
    private String summary;
    private TextToSpeechPlayer player;


    /**
     * Current document to read; replaced only when a start intent carries new nodes, and compared
     * by reference in onPlay to decide between resume and a fresh play.
     */
    private SpeechDocument speechData;
    /**
     * Controls of this service's own session; calling them loops back into the callback below,
     * which lets the noisy receiver and fastForward reuse the normal pause and stop paths.
     */
    public MediaControllerCompat.TransportControls transportControls;
    private MediaSessionCompat session;
    private MediaMetadataCompat metadata;
    /**
     * A single builder is reused, so each updatePlaybackState call overwrites the previous state
     * and action set before publishing.
     */
    private PlaybackStateCompat.Builder stateBuilder;
    /**
     * Created lazily on the first successful play and unregistered in onDestroy.
     */
    private NoisyReceiver noisyReceiver;
    /**
     * Created in onCreate, so it is bound to the service's main thread, where the O+ focus request
     * delivers focus changes.
     */
    private Handler handler;

    /**
     * Set when a transient focus loss paused active speech, and cleared on loss or regain; only
     * while it is set does regaining focus resume playback.
     */
    private boolean resumeAfterFocusLoss = false;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private AudioAttributes audioAttributes;
    private AudioFocusListener focusListener;
    /**
     * One fixed id means each showNotification call replaces the same notification rather than
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_DEFAULT_CHANNEL_ID = "fp_tts_media_controls";

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started with intents, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("TTSMEDIAPLAYER", "---------- STARTING SERVICE ----------");

        this.player = new TextToSpeechPlayer(this);

        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        focusListener = new AudioFocusListener();


        this.session = new MediaSessionCompat(this, "fpt2s");


        stateBuilder = new PlaybackStateCompat.Builder();
        // Initial action set before any playback; updatePlaybackState replaces it with per-state
        // sets later.
        stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_FAST_FORWARD
                | PlaybackStateCompat.ACTION_REWIND
        );

        this.session.setPlaybackState(stateBuilder.build());
        this.session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // The callback field is initialized when the instance is constructed, so it is already set
        // by the time onCreate runs.
        this.session.setCallback(callback);

        session.setActive(true);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        // Lets media buttons be delivered to MediaButtonReceiver and on to this session.
        PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        session.setMediaButtonReceiver(mbrIntent);

        handler = new Handler();

        // Must come after setCallback, because these controls dispatch into that callback.
        this.transportControls = this.session.getController().getTransportControls();

        // Notification channels exist only from Android O on; the channel is silent,
        // vibration-free and visible on the lock screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID, getString(R.string.media_controls_notification_channel_title), NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mChannel.setSound(null, null);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mChannel.setAllowBubbles(false);
            }
            if (getSystemService(Context.NOTIFICATION_SERVICE) != null) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);
            }
        }


        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d("TTSMEDIAPLAYER", "onDestroy()");
        // The receiver field is set only in onPlay; unregistering a receiver that is not
        // registered throws IllegalArgumentException, which is swallowed.
        if (noisyReceiver != null) {
            try {
                unregisterReceiver(noisyReceiver);
            }
            catch (IllegalArgumentException e){
                // receiver was not registered
            }
        }
        if (focusListener != null) {
            focusListener.abandonFocus();
        }
        // Player, then session, are released last, after the noisy receiver and audio focus are
        // let go.
        player.release();
        session.setActive(false);
        session.release();
        Log.d("TTSMEDIAPLAYER", "removeNotificationAndKillService()");
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("TTSMEDIAPLAYER", "---------- onStartCOmmand ("+intent.getAction()+", startId) ----------");

        if (intent != null && intent.getExtras() != null) {


            // Set by the notification's cancel-button intent; the service stops without requesting
            // focus or touching the player.
            if (intent.getExtras().getInt("swipeToClose", 0) == 1) {
                Log.d("TTSMEDIAPLAYER", "Close service intent received.");
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }



            // When focus is refused, the intent is not handled at all: no media button, new nodes
            // or start action take effect.
            if (focusListener.requestFocus() == false) {
                return START_NOT_STICKY;
            }
            // Passes media-button intents, such as those from the notification actions, to the
            // session callback; intents with other actions are not dispatched.
            MediaButtonReceiver.handleIntent(this.session, intent);


            Log.d("TTSMEDIAPLAYER", "Focused. Starting...");

            // "[]" is both the default and the marker for "no new nodes", so such intents keep the
            // current document, title and summary.
            String nodesAsJsonString = intent.getExtras().getString("nodesAsJsonString", "[]");
            if(nodesAsJsonString != null && !nodesAsJsonString.equals("[]")) {
                // only replace the speech data, title and summary when new nodes were sent

                title = intent.getExtras().getString("pageTitle", "");

                address = intent.getExtras().getString("pageAddress", "");
                // The notification's content text is the address run through normalizeUrl.
                summary = UrlUtils.normalizeUrl(address, true, true, true);

                SettingsHelper settingsHelper = new SettingsHelper(this);
                // The "" + prefix turns a null setting into the string "null", so equals cannot
                // throw. When the setting equals the automatic option, the locale comes from the
                // address; otherwise the configured speech locale is used.
                Locale choiceLang = ("" + settingsHelper.getListenModeLanguage()).equals(getString(R.string.automatic_option)) ? UrlUtils.getLocaleForAddress(address) : settingsHelper.getSpeechLocale();

                try {
                    // Bad JSON stops the service, leaving the earlier speechData and metadata
                    // unchanged.
                    this.speechData = new SpeechDocument(nodesAsJsonString, choiceLang);
                } catch (JSONException e) {
                    Log.d("TTSMEDIAPLAYER", "Json error, stopSelf!");
                    this.stopSelf();
                    return super.onStartCommand(intent, flags, startId);
                }

                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

                builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, address);
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);

                metadata = builder.build();

                session.setMetadata(metadata);
            }

            // The state is set to playing and the player stopped before play is routed through the
            // session to onPlay, which asks for focus again and then resumes or plays speechData.
            if (intent.getAction() != null && intent.getAction().equals("serviceStart")) {
                Log.d("TTSMEDIAPLAYER", "START_PLAYING_NEW_JSON detected, triggering transportcontrols.play");
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING, "playing");
                player.stop();
                this.transportControls.play();
            }
        }


        // START_NOT_STICKY tells the system not to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Drops the foreground notification and stops the service, which then leads to onDestroy.
     */
    public void stopAndRemoveNotification() {
        stopForeground(true);
        stopSelf();
    }

    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(this, Browser.class);
        // SINGLE_TOP reuses the browser activity if it is already on top instead of stacking a new
        // one.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 234982311,
                openUI, 0);
    }
    private PendingIntent createSwipeCloseIntent() {
        // Delivered back to onStartCommand, where swipeToClose == 1 stops the service.
        Intent serviceIntent = new Intent(this, TextToSpeechMediaControllerService.class);
        serviceIntent.putExtra("swipeToClose", 1);
        return PendingIntent.getService(this, 23482734, serviceIntent, 0);
    }

    /**
     * When skipForward returns true, playback ends through the stop control, which removes the
     * notification and stops the service; otherwise the state is re-published as playing with the
     * new sentence as position.
     */
    private void fastForward() {
        if(player.skipForward()) {
            this.transportControls.stop();
        }
        else {
            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING , "playing");
            showNotification(true); // recreates notification
        }
    }

    /**
     * Publishes the state with the current sentence id as position, speed 1 and the current
     * uptime. Each state exposes its opposite toggle: PLAYING offers PAUSE, PAUSED offers PLAY,
     * STOPPED offers PLAY but not STOP. Any other state re-publishes the builder's previous state
     * unchanged.
     */
    private void updatePlaybackState(int state, String reason) {

        if (state == PlaybackStateCompat.STATE_PLAYING) {
            Log.d("TTSMEDIAPLAYER", "Setting state to PLAYING " + reason);
            stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                    player.getCurrentSentenceId(), 1, SystemClock.elapsedRealtime());

            stateBuilder.setActions(
                    PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_STOP |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_FAST_FORWARD |
                            PlaybackStateCompat.ACTION_REWIND
            );
        } else if (state == PlaybackStateCompat.STATE_PAUSED) {
            Log.d("TTSMEDIAPLAYER", "Setting state to PAUSED " + reason);
            stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,
                    player.getCurrentSentenceId(), 1, SystemClock.elapsedRealtime());

            stateBuilder.setActions(
                    PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_STOP |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_FAST_FORWARD |
                            PlaybackStateCompat.ACTION_REWIND
            );
        } else if (state == PlaybackStateCompat.STATE_STOPPED) {
            Log.d("TTSMEDIAPLAYER", "Setting state to STOPPED " + reason);
            stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED,
                    player.getCurrentSentenceId(), 1, SystemClock.elapsedRealtime());

            stateBuilder.setActions(
                            PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_FAST_FORWARD |
                            PlaybackStateCompat.ACTION_REWIND
            );
        }

        session.setPlaybackState(stateBuilder.build());
    }

    /**
     * Receives every transport request for the session.
     */
    private MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d("TTSMEDIAPLAYER", "onPlayFromMediaId!");
            super.onPlayFromMediaId(mediaId, extras);
        }

        @Override
        public void onPause() {
            Log.d("TTSMEDIAPLAYER", "onPAUSE!");
            player.pause();
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED, "paused");
            // Rebuilding with false shows the play button in place of pause.
            showNotification(false);
            super.onPause();
        }

        @Override
        public void onPlay() {
            Log.d("TTSMEDIAPLAYER", "onPLAY!");
            // If focus is refused nothing plays, but the superclass method still runs.
            if (focusListener.requestFocus() == true) {
                if(noisyReceiver == null) {
                    noisyReceiver = new NoisyReceiver();
                }
                // Pauses when audio becomes noisy, such as when headphones are unplugged.
                registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

                // Resume only when the player is paused on the very same SpeechDocument instance (a
                // reference comparison). New nodes create a new SpeechDocument, so a paused old page
                // restarts with playNew instead of resuming.
                if (player.isPaused() == true && player.getDocument() == speechData) {
                    Log.d("TTSMEDIAPLAYER", "(resuming)");
                    player.resume();
                } else {
                    Log.d("TTSMEDIAPLAYER", "(not started? playNew)");
                    player.play(speechData);
                }
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING, "playing");
                showNotification(true);
            }
            super.onPlay();
        }

        @Override
        public void onSkipToPrevious() {
            Log.d("TTSMEDIAPLAYER", "onSKIP TRACK PREV!");
            // Only moves the player back; the playback state and notification are left unchanged,
            // unlike onRewind.
            player.skipBackward();
            super.onSkipToPrevious();
        }

        @Override
        public void onRewind() {
            Log.d("TTSMEDIAPLAYER", "REWIND!");
            player.skipBackward();
            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING, "rewind");
            showNotification(true);
            super.onRewind();
        }

        @Override
        public void onStop() {
            Log.d("TTSMEDIAPLAYER", "onSTOP!");
            player.stop();
            updatePlaybackState(PlaybackStateCompat.STATE_STOPPED, "stop");
            // The stopped state is published just before the service stops and is destroyed.
            stopAndRemoveNotification();
        }

        @Override
        public void onSkipToNext() {
            Log.d("TTSMEDIAPLAYER", "SKIP TO NEXT");
            // Skip-to-next and fast-forward share fastForward, so both may end playback when
            // skipForward returns true.
            super.onSkipToNext();
            fastForward();
        }

        @Override
        public void onFastForward() {// FAST FORWARD
            Log.d("TTSMEDIAPLAYER", "onFAST FORWARD!");
            super.onFastForward();
            fastForward();
        }
    };
    /**
     * Builds and shows the foreground media notification; isPlay picks a pause button while
     * speaking or a play button otherwise.
     */
    private void showNotification(boolean isPlay){

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_DEFAULT_CHANNEL_ID);

        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setSound(null);
        builder.setSmallIcon(R.drawable.ic_ixnotec_notification_icon);
        // An empty or null title leaves the notification without a content title.
        if (title != null && !title.equals("")) {
            builder.setContentTitle(title);
        }
        builder.setContentText(summary);

        // Open the browser when the notification is clicked
        builder.setContentIntent(createContentIntent());

        // Actions are added as rewind, stop, play/pause, fast forward, which are indices 0 to 3
        // for the compact view below.
        builder.addAction(R.drawable.ic_media_rewind, getString(R.string.rewind),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                        PlaybackStateCompat.ACTION_REWIND));

        builder.addAction(R.drawable.ic_media_stop, getString(R.string.stop),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                        PlaybackStateCompat.ACTION_STOP));

        if (isPlay == true) {
            builder.addAction(R.drawable.ic_media_pause, getString(R.string.label_pause),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                            PlaybackStateCompat.ACTION_PAUSE));
        } else {
            builder.addAction(R.drawable.ic_media_play, getString(R.string.label_play),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                            PlaybackStateCompat.ACTION_PLAY));
        }

        builder.addAction(R.drawable.ic_media_fast_forward, getString(R.string.fast_forward),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                        PlaybackStateCompat.ACTION_FAST_FORWARD));


        // Take advantage of MediaStyle features
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();


        // Swiping or cancelling the notification sends the swipe-close service intent.
        mediaStyle.setShowCancelButton(true);
        // Stop the service when the notification is swiped away
        mediaStyle.setCancelButtonIntent(createSwipeCloseIntent());

        // All four actions stay visible when the notification is collapsed.
        mediaStyle.setShowActionsInCompactView(0, 1, 2, 3);

        // Links the notification to the session so system media controls share its state.
        mediaStyle.setMediaSession(session.getSessionToken());


        builder.setStyle(mediaStyle);

        builder.setColorized(true);

        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.mediastyle_icon));

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Each call repeats startForeground under the same id, replacing the notification and
        // keeping the service in the foreground.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {

                // Goes through the transport controls, so it takes the same path as the pause
                // button, including the state update and notification rebuild.
                TextToSpeechMediaControllerService.this.transportControls.pause();
            }
        }
    }



    // AUDIO FOCUS MANAGEMENT
    private final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d("TTSMEDIAPLAYER", "Audio focus changed...");
            // Resumes only on regaining focus after a transient loss that paused active speech.
            // Any loss case pauses active speech and falls through to the notification rebuild.
            // Gain and unknown codes return early.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d("TTSMEDIAPLAYER", "Audio focus gained!");
                    // Both conditions matter: the flag marks a pause caused by focus loss, and
                    // isPaused rules out a later stop.
                    if (resumeAfterFocusLoss && player.isPaused()) {
                        player.resume();
                        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING, "focus gained");
                        showNotification(true);

                    }
                    resumeAfterFocusLoss = false;
                    return;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d("TTSMEDIAPLAYER", "Something about ducks!?");
                    if (player.isActive()) {
                        resumeAfterFocusLoss = true;
                        player.pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d("TTSMEDIAPLAYER", "AUDIOFOCUS_LOSS_TRANSIENT!");
                    if (player.isActive()) {
                        resumeAfterFocusLoss = true;
                        player.pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d("TTSMEDIAPLAYER", "AUDIOFOCUS_LOSS! abandoning focus, pausing speech");
                    // Lost focus for an unbounded amount of time: pause playback
                    audioManager.abandonAudioFocus(this);
                    if (player.isActive()) {
                        player.pause();
                        resumeAfterFocusLoss = false;
                    }
                    break;
                default:
                    Log.d("TTSMEDIAPLAYER","AUDIOFOCUS_???");
                    return;
            }
            // Only the notification is redrawn after a loss; the session playback state is left as
            // it was.
            showNotification(false);
        }

        /**
         * Asks for permanent media focus for speech. It returns true only for GRANTED; a failed or
         * any other result counts as refused.
         */
        private boolean requestFocus() {
            int result;
            Log.d("TTSMEDIAPLAYER", "requestAudioFocus()...");
            // Request audio focus for playback
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Delayed gain is not accepted, and focus changes are delivered on the handler's
                // thread.
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(focusListener, handler)
                        .build();

                result = audioManager.requestAudioFocus(focusRequest);

                if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    Log.d("TTSMEDIAPLAYER","audio focus failed...");
                } else if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.d("TTSMEDIAPLAYER","audio focus granted...");
                } else if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                    Log.d("TTSMEDIAPLAYER","audio focus DELAYED...");
                }
                else {
                    Log.d("TTSMEDIAPLAYER","audio focus returning default!?");
                }
            }
            else {
                // Before O, the legacy call on the music stream is used, with this listener.
                result = audioManager.requestAudioFocus(this,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);
            }

            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        private void abandonFocus() {
            Log.d("TTSMEDIAPLAYER", "abandonAudioFocus()");
            audioManager.abandonAudioFocus(this);
        }
    }



    /**
     * Stops IncognitoModeNotificationService; any Throwable is swallowed, so callers never see a
     * failure.
     */
    public static void stopIncognitoNotificationService(Context context) {
        Intent notificationServiceIntent = new Intent(context, IncognitoModeNotificationService.class);
        try {
            context.stopService(notificationServiceIntent);
        } catch(Throwable t) {
            // ignored
        }
    }

}
