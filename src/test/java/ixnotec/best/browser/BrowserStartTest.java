package ixnotec.best.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserStartTest {
    @Test
    public void starts() {
        Browser browser = Robolectric.buildActivity(Browser.class).setup().get();
        assertNotNull(browser.getCurrentTab());
        assertEquals(1, browser.tabManager.getTabCount());
    }
}
