/*
 * Shared setup for the activity tests. Each test starts Browser through Robolectric's activity
 * controller and reaches the current tab, its shadow WebView and the download manager through
 * small helpers. Static state is reset before each test and the database helper closed after it,
 * so no test sees another's data.
 */
package ixnotec.best.browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import ixnotec.best.browser.db.BrowserDatabaseHelper;
import ixnotec.best.browser.speeddial.adapter.FavesAdapter;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Starts Browser as the launcher does, on a database of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BrowserTestBase {
    protected ActivityController<Browser> controller;
    protected Browser browser;

    @Before
    public void resetSharedState() throws Exception {
        // Clears the database helper's singleton by reflection, so the next getInstance builds a
        // new helper instead of reusing one from an earlier test.
        Field instance = BrowserDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Otherwise speed-dial entries cached by an earlier test would be shown.
        FavesAdapter.cachedFaves = null;
        // AsyncTasks run inline on the calling thread, so their results are ready once idle()
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void closeDatabase() {
        if (controller != null) {
            // Runs only when the test started the activity. It closes the helper's database before
            // the next test clears the singleton.
            BrowserDatabaseHelper.getInstance(browser).close();
        }
    }

    protected Browser start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(Browser.class, intent).setup();
        browser = controller.get();
        idle();
        return browser;
    }

    protected Browser start() {
        // The intent the launcher sends, which carries no link to load.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected BrowserTab tab() {
        return browser.getCurrentTab();
    }

    protected ShadowWebView web() {
        return shadowOf(tab().webView);
    }

    protected void open(String url) {
        // idle() lets the posted load run before the caller checks it.
        browser.openUrl(url, true, "addressBar", false);
        idle();
    }

    protected int downloadRequests() {
        return shadowOf((DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    /** Lets the app's worker threads finish and post back. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 30 ms, about three seconds, idling the main looper each round so
        // posted results land. The final assert fails the test if the condition never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    protected static void idle() {
        // Runs every task already due on the main looper.
        ShadowLooper.idleMainLooper();
    }
}
