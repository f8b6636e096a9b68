/*
 * Starts a suggestion service and points the app's preferences at it. It then builds the browser
 * activity from a launcher or view intent and draws the decor view into a bitmap saved as PNG.
 * Finally it prints the visible texts and stops the service.
 */
package ixnotec.best.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import suggestions.SuggestionService;

import java.io.FileOutputStream;

/**
 * Runs the browser in Robolectric, its host here: with the launcher intent, or with a link when
 * -Daddress=... is given. It writes a picture of the window (-Dpng=..., target/browser.png) and
 * prints the address bar and the texts shown. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBrowser {

    @Test
    public void run() throws Exception {
        // The service address is committed synchronously before the activity is built, so the
        // browser already sees it when it starts.
        SuggestionService service = new SuggestionService(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serviceAddress", service.address()).commit();
        String address = System.getProperty("address");
        // An empty -Daddress counts as absent and falls back to the launcher intent.
        Intent intent = address == null || address.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        Browser browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        View window = browser.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode lets
        // draw() put real pixels into it.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        String png = System.getProperty("png", "target/browser.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Address bar: " + browser.addressBar.getText());
        printTexts(window);
        System.out.println("Picture of the window: " + png);
        service.stop();
    }

    /**
     * Walks the view tree depth first. It skips any subtree that is not VISIBLE and prints the
     * text of every non-empty TextView, EditText included since it extends TextView.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
