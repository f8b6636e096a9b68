/*
 * Declares accessors for a tab's web view, client, menu button, progress bar, title, browser, tab
 * state and previous-window flag.
 */
package ixnotec.best.browser;

import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

interface BrowserViews {
	
	CustomWebView getWebView();
	
	ImageButton getMenuButton();
	
	ProgressBar getProgressBar();
	
	BrowserWebViewClient getWebViewClient();
	
	Browser getBrowser();
	
	BrowserTab getTabState();
	
	TextView getTitleView();

	boolean isPreviousWindow();
	
}
