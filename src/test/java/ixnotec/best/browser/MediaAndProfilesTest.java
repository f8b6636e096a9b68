/*
 * Robolectric tests of fullscreen video controls, downloads from links, the download listener and
 * blob data, text-to-speech listen mode with its media service, and cookie separation between the
 * normal and private profiles. The test environment has no system session service. The listen-mode
 * tests therefore wire the service's media session to its own callback by reflection. They then
 * drive engine callbacks, audio focus changes and media buttons, and read the notification's
 * middle button and the spoken sentences. The profile tests change preferences and pause and
 * resume the activity so Browser applies them.
 */
package ixnotec.best.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.os.Environment;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.db.CookieStoreDao;
import ixnotec.best.browser.services.IncognitoModeNotificationService;
import ixnotec.best.browser.services.TextToSpeechMediaControllerService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

public class MediaAndProfilesTest extends BrowserTestBase {
    /**
     * The paragraphs the page sends for listening, each as tag, element index and text. The tests
     * expect speech split into sentences, so these two elements give three utterances.
     */
    private static final String PAGE = "[[\"h1\",0,\"Bread.\"],[\"p\",1,\"Mix the flour. Bake it well.\"]]";

    private static void wait(int ms) {
        // Advances the paused main looper's clock so delayed tasks due within ms run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void fullscreenVideoLocksRotatesFavesAndDownloads() {
        start();
        open("https://video.example/watch");
        int[] hidden = {0};
        WebChromeClient.CustomViewCallback callback = () -> hidden[0]++;
        // The callback counts how often the app tells the page to leave fullscreen.
        tab().getChromeClient().onShowCustomView(new View(browser), callback);
        // The fullscreen layout changes are delayed, so the clock is moved on first.
        wait(200);
        assertTrue(browser.isVideoFullscreen());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.fullscreen_video_container).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.toolbar).getVisibility());
        View lock = browser.findViewById(R.id.lock_screen_btn);
        // Locking hides the browser layout behind the video.
        lock.performClick();
        assertTrue(browser.videoControls.isScreenLocked());
        assertEquals(View.INVISIBLE, browser.findViewById(R.id.browser_layout).getVisibility());
        // After three seconds of lock, the screen is dimmed to brightness 0.
        wait(3000);
        assertEquals(0f, browser.videoControls.getScreenBrightness(), 0.001);
        // A touch on the lock button's parent is consumed and shows the hold-to-unlock hint.
        // Brightness returns to -1, the window's no-override value.
        assertTrue(((View) lock.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertEquals(View.VISIBLE, browser.findViewById(R.id.hold_to_unlock_text_hint).getVisibility());
        assertEquals(-1f, browser.videoControls.getScreenBrightness(), 0.001);
        // A long press on the lock button unlocks the screen.
        lock.performLongClick();
        assertFalse(browser.videoControls.isScreenLocked());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.browser_layout).getVisibility());
        wait(200);
        browser.findViewById(R.id.rotate_screen_btn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, browser.getRequestedOrientation());
        // The fave button saves the video page as a favourite of type 4, the value detectType
        // gives videos.
        browser.findViewById(R.id.fave_video_btn).performClick();
        assertTrue(BookmarkDao.findBookmark("https://video.example/watch", 4, null, browser.database, false).isFavourite());
        // Storage permission is granted first so the download button enqueues at once. The button
        // also leaves fullscreen, calling the page's callback once.
        shadowOf(browser.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        browser.findViewById(R.id.open_video_download_btn).performClick();
        assertEquals(1, hidden[0]);
        assertFalse(browser.isVideoFullscreen());
        assertEquals(View.GONE, browser.findViewById(R.id.fullscreen_video_container).getVisibility());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.toolbar).getVisibility());
        assertEquals(1, downloadRequests());
    }

    @Test
    public void linksListenerAndBlobsEndInDownloads() throws Exception {
        start();
        open("https://files.example/");
        // A main-frame navigation to a PDF is treated as a download. Without storage permission
        // the app asks for it and holds the download.
        tab().getWebViewClient().shouldOverrideUrlLoading(tab().webView, BrowseTest.request("https://files.example/report.pdf", true, true));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(browser).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, downloadRequests());
        shadowOf(browser.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting through the permission result runs the held download.
        browser.onRequestPermissionsResult(1232399, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals(1, downloadRequests());
        // The filename from Content-Disposition becomes the download's title, found by the address
        // ending in "id=7".
        web().getDownloadListener().onDownloadStart("https://files.example/get?id=7", "agent", "attachment; filename=\"song.mp3\"", "audio/mpeg", 2000);
        assertEquals(2, downloadRequests());
        assertEquals("song.mp3", BookmarkDao.loadDownloads(browser, true, "").stream().filter(d -> d.address.endsWith("id=7")).findFirst().get().title);
        // The download manager cannot fetch a blob: address, so a script asks the page to pass the
        // blob's data to the bridge.
        web().getDownloadListener().onDownloadStart("blob:https://files.example/5e1f", "agent", null, "text/plain", 5);
        assertTrue(web().getLastEvaluatedJavascript().contains("fpandroid.getBase64FromBlobData"));
        tab().pageMeta.getBase64FromBlobData("aGVsbG8=", "text/plain", "notes/todo.txt");
        File saved = new File(browser.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "todo.txt");
        assertEquals("hello", new String(Files.readAllBytes(saved.toPath())));
        assertEquals(2, downloadRequests());
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks up from the object's class until some class declares the field.
        // NoSuchFieldException is passed on only when no superclass is left.
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * Robolectric has no media session service. As the system does, what the session's controller
     * sends (the service's transport controls and media buttons) goes to the session's callback.
     */
    private static void routeSession(TextToSpeechMediaControllerService service) throws Exception {
        MediaSessionCompat session = (MediaSessionCompat) field(service, "session");
        // The framework session's callback stub, which receives what controllers send.
        Object callback = field(session.getMediaSession(), "mCbStub");
        // The framework MediaController wrapped inside the compat controller.
        Object controller = field(field(session.getController(), "mImpl"), "mControllerFwk");
        Class<?> binder = Class.forName("android.media.session.ISessionController", false, MediaController.class.getClassLoader());
        // Stands in for the system side of the session, so every call the controller makes reaches
        // this handler.
        Object system = Proxy.newProxyInstance(binder.getClassLoader(), new Class<?>[]{binder}, (proxy, method, args) -> {
            String name = method.getName();
            // A media button arrives as a key event and is passed on wrapped in a media-button
            // intent, as the system does.
            if (name.equals("sendMediaButton")) {
                Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]);
                callback.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class, int.class, ResultReceiver.class).invoke(callback, args[0], 0, 0, button, 0, null);
                return true;
            }
            // Any other command whose only argument is a package name goes to the callback method
            // of the same name prefixed with "on", so play becomes onPlay.
            if (args != null && args.length == 1 && args[0] instanceof String) {
                String handler = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                callback.getClass().getMethod(handler, String.class, int.class, int.class).invoke(callback, args[0], 0, 0);
            }
            // Every call is answered with false, zero or null, whichever matches its return type.
            Class<?> type = method.getReturnType();
            if (type == boolean.class) {
                return false;
            }
            return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
        });
        // Replacing the controller's binder with the proxy routes all of its calls into the
        // session.
        Field binderField = MediaController.class.getDeclaredField("mSessionBinder");
        binderField.setAccessible(true);
        binderField.set(controller, system);
    }

    /**
     * Listen mode from the page menu; the page hands its paragraphs over and Browser starts the
     * service, as the platform then does.
     */
    private ServiceController<TextToSpeechMediaControllerService> startListening() throws Exception {
        // the device decodes the silent clip that takes the audio focus
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Turns listen mode on from the page menu; the page then answers with its paragraphs.
        tab().pageContextMenu.showMenu();
        tab().pageContextMenu.textToSpeechButton.performClick();
        tab().pageMeta.speakContent(PAGE);
        idle();
        // Browser only asks for the service, so the test checks that intent and starts the service
        // with it by hand.
        Intent start = shadowOf(browser.getApplication()).getNextStartedService();
        assertEquals("serviceStart", start.getAction());
        assertEquals("https://read.example/", start.getStringExtra("pageAddress"));
        ServiceController<TextToSpeechMediaControllerService> service = Robolectric.buildService(TextToSpeechMediaControllerService.class, start).create();
        // Routing has to be in place before startCommand, so the session reaches its callback as
        // soon as the service uses it.
        routeSession(service.get());
        service.startCommand(0, 1);
        idle();
        return service;
    }

    private static TextToSpeech engine() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Speech starts only after the engine reports success from init.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private static Notification.Action middleButton(TextToSpeechMediaControllerService service) {
        // The notification has four actions; the third, index 2, is the play/pause toggle whose
        // title the tests read.
        return shadowOf(service).getLastForegroundNotification().actions[2];
    }

    private static List<String> spokenSince(TextToSpeech tts, int from) {
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        // A view of the spoken list from index from onward, giving what was said after a given
        // point.
        return spoken.subList(from, spoken.size());
    }

    @Test
    public void listenModeSpeaksScrollsAndIsControlled() throws Exception {
        start();
        open("https://read.example/");
        ServiceController<TextToSpeechMediaControllerService> controller = startListening();
        TextToSpeechMediaControllerService service = controller.get();
        TextToSpeech tts = engine();
        // The two elements give three queued sentences.
        assertEquals(List.of("Bread.", "Mix the flour.", "Bake it well."), shadowOf(tts).getSpokenTextList());
        assertEquals(4, shadowOf(service).getLastForegroundNotification().actions.length);
        assertEquals(browser.getString(R.string.label_pause), middleButton(service).title.toString());
        // Starting this utterance scrolls the page to element 1 of PAGE.
        shadowOf(tts).getUtteranceProgressListener().onStart("sent_2_2");
        idle();
        assertEquals("document.fpScrollToViewEl(1, true);", web().getLastEvaluatedJavascript());
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) browser.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss of audio focus pauses speech and the button shows Play; regaining focus
        // resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(browser.getString(R.string.label_play), middleButton(service).title.toString());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(browser.getString(R.string.label_pause), middleButton(service).title.toString());
        // a headset's pause button
        controller.withIntent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))).startCommand(0, 2);
        idle();
        assertEquals(browser.getString(R.string.label_play), middleButton(service).title.toString());
        int spoken = shadowOf(tts).getSpokenTextList().size();
        // Play resumes with the same engine, speaking only from the sentence last started.
        service.transportControls.play();
        idle();
        assertSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(List.of("Bake it well."), spokenSince(tts, spoken));
        // Rewind speaks an empty utterance and then starts again from the sentence before.
        service.transportControls.rewind();
        idle();
        assertEquals(List.of("", "Mix the flour.", "Bake it well."), spokenSince(tts, spoken + 1));
        // Pressing listen again stops the service and clears the playing flag.
        tab().pageContextMenu.showMenu();
        tab().pageContextMenu.textToSpeechButton.performClick();
        assertEquals(TextToSpeechMediaControllerService.class.getName(), shadowOf(browser.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(tab().listenMode.playing);
    }

    @Test
    public void aNewDocumentRestartsAndTheEndStopsTheService() throws Exception {
        start();
        open("https://read.example/");
        ServiceController<TextToSpeechMediaControllerService> controller = startListening();
        TextToSpeech first = engine();
        controller.get().transportControls.pause();
        idle();
        // the page sends its paragraphs again
        tab().pageMeta.speakContent(PAGE);
        idle();
        // The new start intent is delivered to the running service, as the platform would deliver
        // it.
        controller.withIntent(shadowOf(browser.getApplication()).getNextStartedService()).startCommand(0, 2);
        idle();
        TextToSpeech second = engine();
        // A new document gets a new engine, shuts down the old one and speaks the text from the
        // start.
        assertNotSame(first, second);
        assertTrue(shadowOf(first).isShutdown());
        assertEquals(List.of("Bread.", "Mix the flour.", "Bake it well."), shadowOf(second).getSpokenTextList());
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        // When the last utterance finishes, the service stops itself.
        shadowOf(second).getUtteranceProgressListener().onDone("end_null_3");
        idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void refusedAudioFocusSpeaksNothing() throws Exception {
        start();
        open("https://read.example/");
        AudioManager audio = (AudioManager) browser.getSystemService(Context.AUDIO_SERVICE);
        // The next audio focus request is refused.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // Clears the last engine, so the null below proves this test made none.
        ShadowTextToSpeech.reset();
        startListening();
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private void set(String key, boolean value) {
        // Committed at once so the resume that follows reads the new value.
        PreferenceManager.getDefaultSharedPreferences(browser).edit().putBoolean(key, value).commit();
    }

    private void resume(boolean privateMode) {
        set("privateMode", privateMode);
        // Browser applies changed settings when it is paused and resumed.
        controller.pause().resume();
        idle();
    }

    private static int storedCookies(Context context, int profile) {
        // Counts the stored cookie rows for the profile; try-with-resources closes the cursor.
        try (Cursor cursor = CookieStoreDao.queryCookiesForProfile(profile, context)) {
            return cursor.getCount();
        }
    }

    @Test
    public void incognitoKeepsNormalCookiesApartAndClearsOnExit() throws Exception {
        start();
        open("https://shop.example/cart");
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://shop.example", "cart=3");
        // A history update makes the app save the current cookies for profile 1 on a worker
        // thread, so the test waits for the row.
        tab().getWebViewClient().doUpdateVisitedHistory(tab().webView, "https://shop.example/cart", false);
        waitFor(() -> storedCookies(browser, 1) > 0);
        assertEquals(1, storedCookies(browser, 1));
        resume(true);
        // Private mode switches to profile 2, whose cookie jar starts empty, and starts the
        // notification service.
        assertEquals(2, browser.browsingProfile.getProfileId());
        assertNull(cookies.getCookie("https://shop.example"));
        assertEquals(IncognitoModeNotificationService.class.getName(), shadowOf(browser.getApplication()).getNextStartedService().getComponent().getClassName());
        resume(false);
        // Back in normal mode, the saved cookie is restored and the notification service is
        // stopped.
        assertEquals("cart=3", cookies.getCookie("https://shop.example"));
        assertEquals(IncognitoModeNotificationService.class.getName(), shadowOf(browser.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void clearOnExitTurnedOnWhileRunningHoldsAtTheNextExit() throws Exception {
        start();
        open("https://bank.example/");
        CookieManager.getInstance().setCookie("https://bank.example", "session=abc123");
        tab().getWebViewClient().doUpdateVisitedHistory(tab().webView, "https://bank.example/", false);
        waitFor(() -> storedCookies(browser, 1) > 0);
        set("clearOnExit", true);
        set("exitOnLastTabClose", true);
        resume(false);
        // Closing the only tab exits the app, and at exit the stored cookies and the live cookie
        // jar are both cleared.
        browser.closeTab(0, false, false, true);
        assertTrue(browser.isFinishing());
        assertEquals(0, storedCookies(browser, 1));
        assertNull(CookieManager.getInstance().getCookie("https://bank.example"));
    }
}
