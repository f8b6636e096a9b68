/*
 * Static helpers that drive a browser WebView, network lookups and home-screen shortcuts. Most
 * methods build CSS or JavaScript strings and run them in a page: night mode, cookie-banner
 * hiding, focus highlights, an element picker, a translation widget, touch tracking,
 * text-to-speech paragraph picking and Open Graph sniffing. Many of these scripts report back
 * through a JavaScript bridge object called fpandroid. Search suggestions and trending terms are
 * fetched over plain URL connections and kept in static, process-wide caches that every caller
 * shares. Shortcut creation loads the page in a hidden WebView, and two cooperating clients share
 * flags so that exactly one shortcut is made, either with the page's touch icon or with a
 * generated letter icon.
 */
package ixnotec.best.browser.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.BrowserTab;
import ixnotec.best.browser.CustomWebView;
import ixnotec.best.browser.HitTestInfo;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BookmarkDao;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WebPageHelper{

  /**
   * Maps a trimmed search text to the suggestions accepted for it, so repeated keystrokes reuse
   * earlier results without a network call. It is cleared completely once it holds more than 300
   * entries, and only on a cache hit.
   */
  private static HashMap<String, ItemList> suggestionCache = new HashMap<String, ItemList>();
  /**
   * Set when a suggestion request throws. The next uncached request is then skipped and the flag
   * is reset, so after a failure exactly one request is dropped.
   */
  private static boolean suggestionFailed=false;
  /**
   * Holds at most one hour-bucket key (see trendingCacheKey) mapped to the raw space-separated
   * trending string. Any lookup with a newer key clears it.
   */
  public static HashMap<String, String> trendingCache = new HashMap<String,String>();

  /**
   * Injects css into the current page as a style element with the given class name
   * @param css
   * @param styleId
   */
  public static void injectStyle(WebView trg, String css, String styleId){
    // A null stylesheet injects nothing, so callers may pass null when there is nothing to hide or
    // restyle.
    if(css==null){
      return;
    }
    // Single quotes are escaped and newlines dropped so the CSS fits inside a one-line
    // single-quoted JS literal. The style node is appended to html first and then, if a head
    // exists, appended again, which moves it into head. Any script error is swallowed inside the
    // page, and the result callback is null because nothing is returned.
    trg.evaluateJavascript("(function() {try{" +
            "var parent = document.getElementsByTagName('html').item(0);" +
            "var parent2 = document.getElementsByTagName('head') ? document.getElementsByTagName('head').item(0) : null;" +
            "var style = document.createElement('style');" +
            "style.type = 'text/css';" +
            "style.className = '"+styleId+"';" +
            "style.innerHTML = '"+css.replace("'","\\'").replace("\n","")+"';" +
            "parent.appendChild(style);" +
            "if(parent2){parent2.appendChild(style);}" +
            "}catch(e){}" +
            "})()"
    , null);
  }

  /**
   * Every listed element gets a 30% black background on top of its own. Nested elements therefore
   * darken step by step while the html and body root turns solid black. Text becomes white and
   * links, including their children, a muted blue. All rules use !important so that page styles
   * with normal priority cannot override them.
   */
  public static void applyNightMode(WebView trg){
    // dark background with light text
    String css = "base," +
            "base," +
            "link," +
            "title," +
            "title," +
            "body," +
            "address," +
            "article," +
            "aside," +
            "footer," +
            "header," +
            "h1," +
            "h2," +
            "h3," +
            "h4," +
            "h5," +
            "h6," +
            "hgroup," +
            "main," +
            "body," +
            "nav," +
            "section," +
            "blockquote," +
            "cite," +
            "dd," +
            "dt," +
            "dl," +
            "dir," +
            "div," +
            "dl," +
            "dt," +
            "dd," +
            "dt," +
            "dl," +
            "figcaption," +
            "figure," +
            "figure," +
            "figcaption," +
            "hr," +
            "li," +
            "main," +
            "ol," +
            "p," +
            "pre," +
            "ul," +
            "a," +
            "abbr," +
            "b," +
            "bdi," +
            "bdo," +
            "br," +
            "cite," +
            "code," +
            "data," +
            "time," +
            "dfn," +
            "em," +
            "i," +
            "kbd," +
            "mark," +
            "q," +
            "rb," +
            "ruby," +
            "rp," +
            "ruby," +
            "rt," +
            "ruby," +
            "rtc," +
            "rb," +
            "ruby," +
            "rb," +
            "rt," +
            "rtc," +
            "ruby," +
            "s," +
            "del," +
            "ins," +
            "samp," +
            "small," +
            "span," +
            "strong," +
            "sub," +
            "sup," +
            "time," +
            "tt," +
            "u," +
            "var," +
            "wbr," +
            "area," +
            "map," +
            "img," +
            "area," +
            "track," +
            "param," +
            "picture," +
            "noscript," +
            "script," +
            "del," +
            "ins," +
            "caption," +
            "table," +
            "table," +
            "tbody," +
            "tr," +
            "table," +
            "td," +
            "tfoot," +
            "th," +
            "thead," +
            "tr," +
            "td," +
            "th," +
            "datalist," +
            "option," +
            "fieldset," +
            "label," +
            "form," +
            "input," +
            "label," +
            "legend," +
            "fieldset," +
            "meter," +
            "optgroup," +
            "select," +
            "option," +
            "select," +
            "datalist," +
            "output," +
            "progress," +
            "textarea," +
            "details," +
            "dialog," +
            "menu," +
            "menuitem," +
            "summary," +
            "details," +
            "content," +
            "element," +
            "slot," +
            "template," +
            "acronym," +
            "abbr," +
            "basefont," +
            "big," +
            "blink," +
            "center," +
            "content," +
            "dir," +
            "element," +
            "font," +
            "frame," +
            "frameset," +
            "frameset," +
            "frame," +
            "isindex," +
            "keygen," +
            "listing," +
            "marquee," +
            "menuitem," +
            "multicol," +
            "nextid," +
            "nobr," +
            "noframes," +
            "frame," +
            "plaintext," +
            "shadow," +
            "spacer," +
            "strike," +
            "tt," +
            "xmp{" +
            "background-color:rgba(0, 0, 0, 0.3)!important;" +
            "color:#fff!important;" +
            "}" +
            "html,body,html body{" +
            "background:none!important;" +
            "background-color:#000!important;" +
            "color:#fff!important" +
            "}" +
            "html body a,html body a *{" +
                "color:#8d92b0!important"+
            "}";
    // The class name marks these style nodes in the page, so a caller can later remove them by
    // class, for example with removeElementsByClass.
    injectStyle(trg, css, "fpNightModeStyles");
  }

  /**
   * Adds up to about ten suggestions for the typed text to results. It serves them from
   * suggestionCache when it can, otherwise it fetches and parses an XML suggestion feed. It
   * returns quietly on empty input, when offline, or on the one request skipped after a failure.
   */
  public static void fetchSuggestions(String searchText, ItemList results, Browser browser, ItemList exclude){

    if(searchText == null || searchText.equals("")){
      return;
    }
    // The cache is keyed on the trimmed text, so "cat" and "cat " share one entry. The empty check
    // above runs before trimming, so whitespace-only input still reaches the lookup.
    searchText = searchText.trim();
    // On a hit, cached entries are only passed through results.addUnique; the exclude list is not
    // checked again on this path.
    if(suggestionCache.containsKey(searchText)){

      ItemList cache = suggestionCache.get(searchText);
      if(cache != null){
        for(int i=0;i< cache.size();i++){
          results.addUnique(cache.get(i));
        }
      }
      // reset cache every so often
      if(suggestionCache.size()>300){
        suggestionCache.clear();
      }
      return;
    }

    // A cache miss while offline adds nothing and leaves the failure flag untouched.
    if(!browser.isOnline()){
      return;
    }
    if(suggestionFailed){

      suggestionFailed=false; // skip only one request after a failure
      return;
    }

    try {
      String data = UrlUtils.getSuggestionUrl(searchText, browser);

      URL url = new URL(data);
      URLConnection yc = url.openConnection();
      // The timeouts are 200 ms to connect and 1000 ms to read, so a slow provider raises an
      // exception quickly. That exception lands in the catch below and sets suggestionFailed.
      yc.setConnectTimeout(200);
      yc.setReadTimeout(1000);
      String contentType = yc.getContentType();

      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      InputStream in = yc.getInputStream();

      // Used only when the response has no Content-Type or it carries no charset parameter.
      String charset = "windows-1251"; // <- default
      if(contentType != null){

        // Everything after the first "charset=" is taken as the charset name. For example
        // "text/xml; charset=UTF-8" gives "UTF-8".
        String[] parts = contentType.split("charset=",2);
        if(parts.length==2){
          charset = parts[1];
        }
      }
      Document doc = db.parse(new InputSource(new InputStreamReader(in, charset)));
      doc.getDocumentElement().normalize();
      NodeList suggestions = doc.getElementsByTagName("suggestion");
      ItemList cacheableResults = new ItemList();
      Node suggestion;
      // At most the first ten suggestion elements are read. The loop stops early once results
      // already holds more than ten items, so results can end with eleven.
      for(int i=0; i<10;i++){
            suggestion=suggestions.item(i);
            if(suggestion==null || results.size()>10){
              break;
            }
            // A suggestion element without a data attribute makes this call throw. That ends the
            // whole parse in the catch block and counts as a failure.
            data = suggestion.getAttributes().getNamedItem("data").getTextContent();
            if(data != null && data.trim().length()>0){
              Bookmark b = new Bookmark();
              // Inputs that look like URLs are normalized and shown as-is. Plain search terms are
              // shown wrapped in double quotes, for example cat videos becomes "cat videos", while
              // address keeps the unquoted text.
              if(UrlUtils.isUrl(data)){
                data = UrlUtils.normalizeUrl(data, false);
                b.title=data;
              }else{
                b.title="\""+data+"\"";
              }
              b.type=-9;
              b.address=data;
              // Only entries that are not excluded and were newly added to results go into the
              // cache. Items rejected as duplicates are therefore never replayed on later hits.
              if(!exclude.containsUrl(data) && results.addUnique(b)){
                cacheableResults.add(b);
              }
            }
      }
      // An empty list is cached as well, so a query with no usable suggestions is not fetched
      // again while the cache lasts.
      suggestionCache.put(searchText, cacheableResults);
      suggestionFailed=false;

    } catch (Exception e) {
      // Any failure (bad URL, timeout, parse error, missing attribute) sets the flag that skips
      // the next uncached request.
      suggestionFailed=true;
      Log.e("WEBSEARCH", "EXCEPTION "+e.toString());
    }
  }


  /**
   * Asks for a shortcut name, then loads the bookmark's page in an off-screen WebView.
   * ShortcutChromeClient and ShortcutViewClient turn that load into one pinned home-screen
   * shortcut.
   */
  public static void showAddShortcutDialog(final Bookmark bookmark, final Context context){
    // The clone gets the edited title, so the caller's bookmark object is never renamed by this
    // dialog.
    final Bookmark lastBookmark = bookmark.clone();  // final because it's used in the listener
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_text_input_layout_with_label,null);
    final EditText inputView = dialogLayout.findViewById(R.id.dialog_text_input);
    inputView.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_CLASS_TEXT);
    // The field is pre-filled with the cleaned page title, which the user can edit before
    // confirming.
    inputView.setText(StringUtils.cleanTitle(lastBookmark.title));

    builder.setView(dialogLayout);
    builder.setTitle(R.string.add_shortcut_on_phone_home_title);

    // Cancel has an empty handler, so the dialog simply closes and nothing is created.
    builder.setNeutralButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {

      }
    });
    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whatButton) {
        String newName = inputView.getText().toString();
        // A blank or whitespace-only name becomes "?", so the shortcut always has a non-empty
        // label.
        if(newName.trim().equals("")){
          newName="?";
        }
        lastBookmark.title=newName;
        // When the launcher cannot pin shortcuts, no WebView is created and only an error toast is
        // shown.
        if(ShortcutManagerCompat.isRequestPinShortcutSupported(context)){
          Toast.makeText(context, R.string.adding_shortcut, Toast.LENGTH_LONG).show();

          // This WebView is never attached to a layout. It exists only so the page's touch-icon
          // link and load-finished events can be observed.
          final WebView downloader = new WebView(context);
          WebSettings trgSettings = downloader.getSettings();
          trgSettings.setDomStorageEnabled(true);
          trgSettings.setAppCacheEnabled(true);
          // Page images are not needed to find the icon URL, so blocking them reduces the load.
          // The icon itself is fetched separately by Glide.
          trgSettings.setBlockNetworkImage(true);
          trgSettings.setSupportMultipleWindows(false);

          trgSettings.setJavaScriptCanOpenWindowsAutomatically(false);
          if(Build.VERSION.SDK_INT >= 26){
            trgSettings.setSafeBrowsingEnabled(true);
          }
          // The chrome client is built first because the view client reads its downloading and
          // iconSaved flags when the page finishes.
          trgSettings.setAllowFileAccess(false);
          ShortcutChromeClient chromeClient = new ShortcutChromeClient( lastBookmark);
          downloader.setWebViewClient(new ShortcutViewClient(downloader, chromeClient, lastBookmark));
          downloader.setWebChromeClient(chromeClient);
          downloader.loadUrl(lastBookmark.address);

        }else{
          Toast.makeText(context, R.string.error_shortcuts_not_supported, Toast.LENGTH_LONG).show();
        }
      }
    });
    AlertDialog dialog = builder.create();
    ThemeUtils.applyDialogTheme(dialog, null, context);
    dialog.show();
  }

  /**
   * Appends a spacer, a "trending" header (type -3) and up to six trending terms (type -11), each
   * linking to a search URL. When more than six terms exist, a "more" item is added, unless
   * showAll is set.
   */
  public static void addTrendingItems(String searchText, ItemList results, Browser browser, boolean showAll){

    // The cache is consulted first. A miss in the current hour bucket clears it, and only then is
    // the provider fetched.
    String trendingTerms = getCachedTrending();

    if(trendingTerms==null || trendingTerms.equals("")) {
      Log.d("trending", "loading from provider");
      trendingTerms = fetchTrendingFromProvider(browser);
    }
    if(trendingTerms == null || trendingTerms.trim().equals("")) {
      Log.d("trending", "hashtags not retrieved");
      return;
    }

    // Terms are separated by single spaces. Doubled spaces produce empty entries, which the length
    // check below drops.
    String[] trendingParts = trendingTerms.split(" ");

    if(!showAll){
      // Arrays.asList wraps the array, so shuffling reorders it in place. The copy back gives a
      // random six of the terms on each call when not showing all.
      List<String> trendingList =  Arrays.asList(trendingParts);
      Collections.shuffle(trendingList);
      trendingParts = trendingList.toArray(new String[trendingList.size()]);
    }

    if(trendingParts.length==0){
      return;
    }

    results.add(BookmarkDao.createSpacer(false));

    Bookmark tmp = new Bookmark();
    tmp.type = -3;
    tmp.title= browser.getString(R.string.trending);
    results.add(tmp);


    String cleanItem;

    for(int i=0;i<trendingParts.length;i++){
      // Terms are trimmed and lowercased. Anything of one character or less is skipped, but its
      // index still counts toward the six-item limit.
      cleanItem = trendingParts[i].trim().toLowerCase();
      if(cleanItem.length()<=1){
        continue;
      }
      tmp = new Bookmark();
      // Hashtags are shown as-is, other terms in double quotes. The address always uses the
      // unquoted, URL-encoded term.
      if(cleanItem.startsWith("#")){
        tmp.title=cleanItem;
      }else{
        tmp.title="\""+cleanItem+"\"";
      }
      tmp.type=-11;
      tmp.address = "https://mobile.twitter.com/search?q="+ UrlUtils.encode(cleanItem)+"&src=typed_query";

      // Only indexes 0 to 5 are added unless showAll. The first usable term at index 6 or later is
      // replaced by a single "more" item and the method returns. For example, ten usable terms
      // give six terms plus "more".
      if(showAll || i<6){
        results.add(tmp);
      }else{
        if(i>=6){
          tmp = BookmarkDao.createMoreItem(-11);
          results.add(tmp);

          return;
        }
      }

    }
  }

  /**
   * Pins a launcher shortcut that opens the bookmark's address in the Browser activity, using the
   * given bitmap as the icon.
   */
  public static void createShortcut(Context context, Bitmap icon, Bookmark bookmark){
    final IconCompat iconCompat = IconCompat.createWithBitmap(icon);

    // Intent that opens the bookmarked page when the shortcut is clicked
    Intent shortcutIntent = new Intent(context, Browser.class);
    // ACTION_VIEW with the bookmark address as data, so the Browser activity receives the page to
    // open when the shortcut is tapped.
    shortcutIntent.setAction(Intent.ACTION_VIEW);
    shortcutIntent.setData(Uri.parse(bookmark.address));

    // The id is a random double turned into a string. Every call therefore creates a new shortcut
    // instead of updating an earlier one for the same page.
    ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, Math.random()+"");
    ShortcutInfoCompat shortcut = builder
            .setIntent(shortcutIntent)
            .setShortLabel(bookmark.title)
            .setIcon(iconCompat)
            .build();
    // requestPinShortcut can throw IllegalStateException, for example when requested while the app
    // is not in the foreground. That case shows the short error toast instead of "done".
    try{
      ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
      Toast.makeText(context, R.string.done, Toast.LENGTH_SHORT).show();
    }catch(IllegalStateException e){
      Toast.makeText(context, "Error #1209", Toast.LENGTH_SHORT).show(); // unable to add
    }
  }

  /**
   * Builds an icon from up to the first three characters of the title, uppercased, and pins it.
   * For example "news site" gives "NEW" and "Go" gives "GO". An empty title gives an empty, blank
   * icon.
   */
  public static void createLetterShortcut(final Context context, final Bookmark bookmark){
    int letterCnt = bookmark.title.length()<3 ? bookmark.title.length() : 3;
    String text = bookmark.title.substring(0, letterCnt).toUpperCase();
    Bitmap icon = createLetterIcon(context, text, 128, 128);
    createShortcut(context, icon, bookmark);
  }

  /**
   * Draws the text in one of 13 fixed colours, centred on a transparent width by height bitmap.
   */
  public static Bitmap createLetterIcon(Context context, String text, int width, int height){
    // Scaling the 20-unit text size by display density keeps the letters a similar physical size
    // across screens.
    final float dScale = context.getResources().getDisplayMetrics().density;
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int[] cols = new int[13];
    cols[0] = Color.rgb(220,20,60);
    cols[1] = Color.rgb(138,43,226);
    cols[2] = Color.rgb(255,127,80);
    cols[3] = Color.rgb(0,255,255);
    cols[4] = Color.rgb(255,20,147);
    cols[5] = Color.rgb(0,191,255);
    cols[6] = Color.rgb(34,139,34);
    cols[7] = Color.rgb(255,215,0);
    cols[8] = Color.rgb(173,255,47);
    cols[9] = Color.rgb(0,255,0);
    cols[10] = Color.rgb(128,128,0);
    cols[11] = Color.rgb(65,105,225);
    cols[12] = Color.rgb(112,128,144);
    // Rounding random*12 gives 0 to 12. The first and last colours are picked about half as often
    // as the others, since each covers only half a rounding interval.
    int colPicker = (int) Math.round(Math.random()*(cols.length-1));
    paint.setColor(cols[colPicker]);
    paint.setTextSize((int) (20 * dScale));
    Rect bounds = new Rect();
    paint.getTextBounds(text, 0, text.length(), bounds);
    // The text is centred from its measured bounds. y is the baseline, pushed down by half the
    // text height. For example, bounds of 60 by 30 in a 128 square give x = 34 and y = 79.
    int x = (bitmap.getWidth() - bounds.width())/2;
    int y = (bitmap.getHeight() + bounds.height())/2;

    canvas.drawText(text, x, y, paint);
    return bitmap;
  }

  // STATIC UTIL METHODS

  /**
   * Retrieve trending items from cache
   * @return
   */
  private static String getCachedTrending(){
    String key = trendingCacheKey();
    if(trendingCache.containsKey(key)){
      Log.d("trending", "loading from cache");
      return trendingCache.get(key);
    }else{
      trendingCache.clear();
    }

    return null;
  }

  /**
   * Downloads the trending terms from the textarea of the provider's page and caches them
   * @param browser
   * @return
   */
  private static String fetchTrendingFromProvider(Browser browser){
    if(!browser.isOnline()){
      return null;
    }
    String data;
    try{

      data = UrlUtils.getTrendingUrl(browser);
      if(data == null){
        return null;
      }

      URL url = new URL(data);
      URLConnection yc = url.openConnection();

      yc.setConnectTimeout(500);
      yc.setReadTimeout(3000);

      InputStream in = yc.getInputStream();
      BufferedReader r = new BufferedReader(new InputStreamReader(in));
      String line;
      String result="";
      int candidateStartPos = -1;
      boolean lineContainerStarted = false;
      candidateSearch:
      while ((line = r.readLine()) != null) {
        if(!lineContainerStarted) {
          candidateStartPos = line.indexOf("<textarea");
        }
        if (candidateStartPos >= 0 && !lineContainerStarted) {
          lineContainerStarted = true;
          line = line.substring(candidateStartPos);
        }
        if (lineContainerStarted) {
          result += line;
          if(lineContainerStarted && line.contains("</")){
            break candidateSearch;
          }
        }
      }
      in.close();
      result = result.substring(result.indexOf(">")+1, result.indexOf("</textarea>"));


      if(result.contains("</")){
        return null;
      }
      String cacheKey = trendingCacheKey();
      trendingCache.put(cacheKey, result);

      return result;

    }catch(Exception e){
      Log.d("Trending", "EXCEPTION "+e.toString());
      return null;
    }

  }

  /**
   * Parses a number with various delimiter conventions
   * @param number
   * @return
   */
  public static Double parseLocalizedDouble(String number){
    if(number==null){
      return null;
    }
    try {
      number = number.trim();

      char[] chars = number.toCharArray();
      StringBuilder formattedString = new StringBuilder();
      String lastDelimiterUsed = "";

      int lastDelPos = -1;

      boolean gotNumbers = false;
      int numberCnt = 0;
      int nonsenseStringCheck = 0; // for removing strings with lots of alphabetical charecters (if len(numbers) < len(string))
      boolean nextSpace = false;
      int decimalCnt=0;
      int commaCnt=0;
      for (int i = 0, len = chars.length; i < len; i++) {

        char aChar = chars[i];

        nextSpace = number.length() > i + 1 && Character.isWhitespace(chars[i + 1]);

        if (Character.isLetter(aChar)){
          nonsenseStringCheck++;
        }
        if (Character.isDigit(aChar)) {
          formattedString.append(aChar);
          numberCnt++;
          gotNumbers = true;
        } else if (!gotNumbers) {

          continue;
        } else if (!(Character.toString(aChar).equals(".") || Character.toString(aChar).equals(","))) {

          if (Character.toString(aChar).equals(" ")) {

            continue;// might be 2 spaces
          } else {

            break; // the number ends here
          }
        }
        if ((Character.toString(aChar).equals(".") || Character.toString(aChar).equals(",")) && nextSpace) {

          break;
        }
        if (Character.toString(aChar).equals(".") || Character.toString(aChar).equals(",")) {
          if(Character.toString(aChar).equals(".")){
            decimalCnt++;
            lastDelimiterUsed = ".";
          }
          if(Character.toString(aChar).equals(",")){
            commaCnt++;
            lastDelimiterUsed = ",";
          }

          lastDelPos=numberCnt;
        }
      }

      if(!gotNumbers || numberCnt<=nonsenseStringCheck){
        return null;
      }

      if(lastDelPos>0 && (lastDelimiterUsed.equals(",") && commaCnt==1 || (lastDelimiterUsed.equals(".") && decimalCnt==1)) ){
        // Double.parseDouble always expects a point as decimal separator
        formattedString.insert(lastDelPos, '.');
      }

      return Double.parseDouble(formattedString.toString());

    }catch(Exception e){

      return null;
    }

  }

  /**
   * Returns a script that lays a translucent, full-viewport overlay over the page. On the next tap
   * it collects a unique CSS selector for every element under the tap point except the overlay. It
   * sends them as a JSON array to fpandroid.notifyTappedElements, or calls
   * notifyTappedElementsFailed when none qualify, then removes the overlay. Each selector is built
   * by walking up from the element and trying, in order, id, classes, common attributes, data
   * attributes, nth-of-type and nth-child until document.querySelectorAll matches exactly one
   * element.
   */
  public static String getElementPickerScript(){
    return "// SCRIPT FOR PICKING ELEMENT ON PAGE AND SEEING HIERARCHY OF SELECTORS!!! \n"+
            "(function(){\n"+
            "\t// Remember to retain support for old js!!!\n"+
            "\tvar clickBlocker = document.createElement('div');\n"+
            "\t// Aggressive styling so it doesn't get caught by CSS rules like *\n"+
            "\tclickBlocker.style.cssText = 'top:0!important;bottom:0!important;left:0!important;right:0!important;z-index:2147483647!important;background-color:#00f3ff!important;'\n"+
            "\t\t+'background-image:none!important;opacity:0.2!important;transform:unset!important;margin:0!important;position:fixed!important'; // largest possible zindex and use cssText because important doesn't work with zIndex\n"+
            "\tclickBlocker.id = 'ixnotecElInspector';\n"+
            "\tclickBlocker.addEventListener('click', function(e){\n"+
            "\t\te = e || window.event;\n"+
            "\t\tvar parts = [];\n"+
            "\t\tvar selector = null;\n"+
            "\t\tvar elementsUnderTap = document.elementsFromPoint(e.clientX, e.clientY);\n"+
            "\t\tfor (var i = 0; i < elementsUnderTap.length; i++) {\n"+
            "\t\t\tselector = fetchCssPath(elementsUnderTap[i]);\n"+
            "\t\t\tif(isSuitableSelector(selector)){\n"+
            "\t\t\t    parts.push(selector);\n"+
            "\t\t\t}\n"+
            "\t\t}\n"+
            "\t\tif(parts.length){\n"+
            "\t\t\t//console.log(parts);\n"+
            "\t\t\tfpandroid.notifyTappedElements(JSON.stringify(parts));\n"+
            "\t\t}else{\n"+
            "\t\t\tfpandroid.notifyTappedElementsFailed();\n"+
            "\t\t}\n"+
            "\t\te.preventDefault();\n"+
            "\t\te.stopPropagation();\n"+
            "\t\te.stopImmediatePropagation();\n"+
            "\t\tdocument.body.removeChild(clickBlocker);\n"+
            "\t});\n"+
            "\tdocument.body.appendChild(clickBlocker);\n"+
            "\t\n"+
            "\tvar isSuitableSelector = function(selector){\n"+
            "\t\treturn (selector!=\"#ixnotecElInspector\");\n"+
            "\t\t//selector = selector.toLowerCase();\n"+
            "\t\t//return (!selector.startsWith(\"body\") && !selector.startsWith(\"html\") && (selector.includes(\".\") || selector.includes(\"#\")));\n"+
            "\t}\n"+
            "\n"+
            "\tvar fetchCssPath = function (elSrc) {\n"+
            "\t  if (!(elSrc instanceof Element)) return;\n"+
            "\t  var sSel,\n"+
            "\t\taAttr = ['name', 'value', 'title', 'placeholder', 'data-*'], // Common attributes\n"+
            "\t\taSel = [],\n"+
            "\t\t// Derive selector from element\n"+
            "\t\tgetSelector = function(el) {\n"+
            "\t\t  // 1. Check ID first\n"+
            "\t\t  // NOTE: ID must be unique amongst all IDs in an HTML5 document.\n"+
            "\t\t  // https://www.w3.org/TR/html5/dom.html#the-id-attribute\n"+
            "\t\t  if (el.id) {\n"+
            "\t\t\taSel.unshift('#' + el.id);\n"+
            "\t\t\treturn true;\n"+
            "\t\t  }\n"+
            "\t\t  aSel.unshift(sSel = el.nodeName.toLowerCase());\n"+
            "\t\t  // 2. Try to select by classes\n"+
            "\t\t  if ((el.className+'').trim()) {\n"+
            "\t\t\taSel[0] = sSel += '.' + (el.className+'').trim().replace(/ +/g, '.');\n"+
            "\t\t\tif (uniqueQuery()) return true;\n"+
            "\t\t  }\n"+
            "\t\t  // 3. Try to select by classes + attributes\n"+
            "\t\t  for (var i=0; i<aAttr.length; ++i) {\n"+
            "\t\t\tif (aAttr[i]==='data-*') {\n"+
            "\t\t\t  // Build array of data attributes\n"+
            "\t\t\t  var aDataAttr = [].filter.call(el.attributes, function(attr) {\n"+
            "\t\t\t\treturn attr.name.indexOf('data-')===0;\n"+
            "\t\t\t  });\n"+
            "\t\t\t  for (var j=0; j<aDataAttr.length; ++j) {\n"+
            "\t\t\t\taSel[0] = sSel += '[' + aDataAttr[j].name + '=\"' + aDataAttr[j].value + '\"]';\n"+
            "\t\t\t\tif (uniqueQuery()) return true;\n"+
            "\t\t\t  }\n"+
            "\t\t\t} else if (el[aAttr[i]]) {\n"+
            "\t\t\t  aSel[0] = sSel += '[' + aAttr[i] + '=\"' + el[aAttr[i]] + '\"]';\n"+
            "\t\t\t  if (uniqueQuery()) return true;\n"+
            "\t\t\t}\n"+
            "\t\t  }\n"+
            "\t\t  // 4. Try to select by nth-of-type() as a fallback for generic elements\n"+
            "\t\t  var elChild = el,\n"+
            "\t\t\tsChild,\n"+
            "\t\t\tn = 1;\n"+
            "\t\t  while (elChild = elChild.previousElementSibling) {\n"+
            "\t\t\tif (elChild.nodeName===el.nodeName) ++n;\n"+
            "\t\t  }\n"+
            "\t\t  aSel[0] = sSel += ':nth-of-type(' + n + ')';\n"+
            "\t\t  if (uniqueQuery()) return true;\n"+
            "\t\t  // 5. Try to select by nth-child() as a last resort\n"+
            "\t\t  elChild = el;\n"+
            "\t\t  n = 1;\n"+
            "\t\t  while (elChild = elChild.previousElementSibling) ++n;\n"+
            "\t\t  aSel[0] = sSel = sSel.replace(/:nth-of-type\\(\\d+\\)/, n>1 ? ':nth-child(' + n + ')' : ':first-child');\n"+
            "\t\t  if (uniqueQuery()) return true;\n"+
            "\t\t  return false;\n"+
            "\t\t},\n"+
            "\t\t// Test query to see if it returns one element\n"+
            "\t\tuniqueQuery = function() {\n"+
            "\t\t  try{\n"+
            "\t\t    return document.querySelectorAll(aSel.join('>')||null).length===1;\n"+
            "\t\t  }catch(e){\n"+
            "\t\t\tconsole.error(\"Ixnotec: Unable to query for selector: \"+e);  \n"+
            "            // certain selectors might fail    \n"+
            "\t\t  }\t\n"+
            "\t\t};\n"+
            "\t  // Walk up the DOM tree to compile a unique selector\n"+
            "\t  while (elSrc.parentNode) {\n"+
            "\t\tif (getSelector(elSrc)) return aSel.join(' > ');\n"+
            "\t\telSrc = elSrc.parentNode;\n"+
            "\t  }\n"+
            "\t}\n"+
            "})(); // scope code ";
  }

  /**
   * Cache key for the trending terms, rounded down to a multiple of 3600 of the current time
   * @return
   */
  private static String trendingCacheKey(){
    // The current time in seconds is stepped to a multiple of 3600. The key changes about once an
    // hour, so cached trending terms are reused for at most about an hour before getCachedTrending
    // clears them.
    return ((Math.round(TimeUtils.nowSeconds()/3600)*3600))+"";
  }

  /**
   * Returns the preview image (thumbnail) for the given URL
   * @param initUrl
   * @param currTab
   * @return
   */
  public static String getPreviewImageUrl(String initUrl, BrowserTab currTab){
    // Returns a thumbnail URL for a video page, or null when none can be found. The page's Open
    // Graph data is only trusted when initUrl is the page currently shown in currTab.
    if(initUrl==null){
      return null;
    }
    String host = UrlUtils.normalizeUrl(initUrl, true, true, true);

    // The host string is compared exactly, so only the listed host forms take the video-id
    // shortcut.
    switch (host){
      case "youtube.com":
      case "m.youtube.com":
        // A URL with a non-empty v parameter maps straight to that video's thumbnail. Without one,
        // the case falls through to the generic metadata check below.
        String imId = UrlUtils.getQueryParam(initUrl, "v");
        if(imId != null && imId.length()>0){
          return "https://img.youtube.com/vi/"+ UrlUtils.encode(imId)+"/hqdefault.jpg";
        }
        // no video id, fall back to the page's own metadata
      default:
        // pageMeta belongs to the page loaded in the tab. For any other URL it would describe a
        // different page, so null is returned.
        if(currTab == null || currTab.getTabUrl(null)==null || !currTab.getTabUrl(null).equals(initUrl)){ // not the page shown in the tab
          return null;
        }
        String property = currTab.pageMeta.getOgMeta("og:type");
        // Either the page declares an og:type containing "video" or the URL itself is recognised
        // as a streamable video. Otherwise no preview is returned.
        if(property != null && property.contains("video")
                || UrlUtils.isStreamableVideoUrl(initUrl)) {
          property = currTab.pageMeta.getOgMeta("og:image");
          if(property != null && property.length()>0){
            if(property.startsWith("//")){
              property = "http:"+property;
            }else if(!property.startsWith("http://") && !property.startsWith("https://")){
              property = "http://"+property;
            }
            return property;
          }else{
            // og:image:secure_url is used only when og:image is missing or empty, and it is
            // returned unchanged.
            property = currTab.pageMeta.getOgMeta("og:image:secure_url");
            if(property != null && property.length()>0){
              return property;
            }
          }
        }
    }
    return null;
  }

  /**
   * Finds images and videos under the last known touch position with javascript, highlights them and passes them to the tab's listener
   * @param trg
   * @param currTab
   * @param helpFindSaveableMedia - whether the found elements are passed to the tab's listener
   */
  public static void fallbackHitTest(final CustomWebView trg, final BrowserTab currTab, final boolean helpFindSaveableMedia){


    // The last touch position is stored as strings. Missing, unparsable or negative values abort
    // before any script runs.
    if(currTab.lastTouchX == null || currTab.lastTouchY == null){
      Log.d("FPSELECTION", "No known last touch position");
      return;
    }
    int x;
    int y;
    try{
      // Parsed as float then rounded, because the stored client coordinates can be fractional
      // while the script inserts plain integers.
      x = Math.round(Float.parseFloat(currTab.lastTouchX));
    }catch(NumberFormatException ex){
      Log.e("FPSELECTION", "Unexpected number: "+ex);
      return;
    }
    try{
      y = Math.round(Float.parseFloat(currTab.lastTouchY));
    }catch(NumberFormatException ex){
      Log.e("FPSELECTION", "Unexpected number: "+ex);
      return;
    }
    if(x<0 || y<0){
      Log.e("FPSELECTION", "Coords less than zero");
      return;
    }
    // The accent colour is masked to its low 24 bits and formatted as #RRGGBB, dropping alpha. For
    // example 0xFF3F51B5 becomes #3F51B5, drawn as a 3px outline on every element the script tags.
    String highlightFocusedItemCss = ".fpBrowserFocusedElement{outline:3px solid "+String.format("#%06X", (0xFFFFFF & ThemeUtils.getColorFromAttr(R.attr.colorAccent, currTab.browser)))+"!important}";
    injectStyle(trg, highlightFocusedItemCss, "fpBrowserFocusedElStyles");

    // The script returns [type, src, width, height] rows for every image larger than 32 by 32
    // pixels and every video at that point, tagging each with the highlight class.
    // evaluateJavascript hands the returned array back as a JSON string.
    String js = (
            "(function(){\n" +
                    "    var elementsUnderTap = document.elementsFromPoint("+x+", "+y+"); // <<<<< TODO UNESCAPE QUOTES TO GET VALUES FROM JAVA !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n" +
                    "    var found = [];\n" +
                    "    for (var i = 0; i < elementsUnderTap.length; i++) {\n" +
                    "        if(elementsUnderTap[i].tagName==\"IMG\" && elementsUnderTap[i].width > 32 && elementsUnderTap[i].height > 32){ // if less than 32 it's probably an icon or an image download blocker\n" +
                    "            elementsUnderTap[i].className += \" fpBrowserFocusedElement\";\n" +
                    "            found.push(['IMG', elementsUnderTap[i].src, elementsUnderTap[i].width, elementsUnderTap[i].height]);\n" +
                    "        }else if(elementsUnderTap[i].tagName==\"VIDEO\"){\n" +
                    "            elementsUnderTap[i].className += \" fpBrowserFocusedElement\";\n" +
                    "            found.push(['VID', elementsUnderTap[i].currentSrc, '', '']);\n" +
                    "        }else{\n" +
                    "           // found.push(['???', elementsUnderTap[i], '', '']);\n" +
                    "        }\n" +
                    "    }\n" +
                    "    return found;\n" +
                    "})();"
    );
    trg.evaluateJavascript(js, new ValueCallback<String>() {
      @Override
      public void onReceiveValue(String value) {

        // Only a JSON array string is parsed. A "null" result or anything else is ignored, and so
        // is everything when helpFindSaveableMedia is false, although the highlights stay in the
        // page either way.
        if(helpFindSaveableMedia && value != null && !value.equals("null") && value.startsWith("[") && value.endsWith("]")){
          HitTestInfo img = null;
          HitTestInfo vid = null;
          try{
            JSONArray jArray = new JSONArray(value);
            String type;
            String src;
            String title;
            // Rows are read in order, so the last image and the last video found win when several
            // overlap.
            for(int i=0;i<jArray.length();i++){

              type = jArray.getJSONArray(i).get(0).toString();
              src =  jArray.getJSONArray(i).get(1).toString();
              if(type.equals("VID")){
                title=null;
                // On pages whose URL contains youtube.com, the page URL and title replace the raw
                // video source. The page link is what gets offered instead of the stream address.
                if(trg.getUrl()!=null && trg.getUrl().contains("youtube.com")){
                  title = trg.getTitle();
                  src = trg.getUrl();
                }
                // blob: sources point to in-page memory that cannot be fetched from outside the
                // page, so that video row is dropped.
                if(src.startsWith("blob:")){
                  continue;
                }
                vid = new HitTestInfo(HitTestInfo.HitType.VIDEO, src, title!=null ? title : "", null, null, TimeUtils.now());

              }

              if(type.equals("IMG")){
                img = new HitTestInfo(HitTestInfo.HitType.IMAGE, src, "", null, null, TimeUtils.now());
              }
            }
          }catch(JSONException ex){
            Browser.logException(ex, currTab.browser);
          }
          // When only an image was found, it is promoted to the primary slot so the context menu
          // still has something to show.
          if(img  != null && vid == null){
            vid = img;
            img = null;
          }
          // A video that can be played or saved makes the image redundant, so only the video is
          // passed on.
          if(vid != null && vid.isPlayableVideoOrLink()){
            // don't send the image along if the video can be saved
            img =  null;
          }
          // The context menu opens only when at least one saveable item survived the checks above.
          if(vid != null){
            currTab.contextMenu.show("fallback js hittest", currTab, vid, img);
          }

        }
      }

    });
  }

  // Adds the Google Translate widget to the page, preset to the system language
  public static void injectLanguagePicker(CustomWebView webView){
    // The system language code is reduced to lowercase letters only, so nothing else can end up
    // inside the quoted JS literal; for example "en" stays "en". The script removes any earlier
    // widget, mounts a fixed box in the bottom-right corner and loads the translate element
    // script. After 750 ms it selects the target language and schedules the box's removal after 4
    // s, or 10 s if no language is known. Focusing the selector cancels that timer, and a change
    // re-arms a 3 s removal.
    String js = "var ixnotecTargetLanguage = '"+Resources.getSystem().getConfiguration().locale.getLanguage().replaceAll("[^a-zA-Z]", "").toLowerCase()+"'; // TODO <------- PUT targetLanguageEscaped HERE !!!!!!!!!!!!! <--------------------------- !!!!!!!!!!!!!!! <------------------------ !!!!!!!!!!!!!!!!!!!\n" +
            "        var ixnotecPageLanguage = 'auto';\n" +
            "        if(document.getElementById('ixnotec_google_translate_element')){\n" +
            "            document.body.removeChild(document.getElementById('ixnotec_google_translate_element'));\n" +
            "        }\n" +
            "        // Initial language selection box is mounted here. The dialog once a language is selected is added to the page separately\n" +
            "        var mountingPoint=document.createElement('div');\n" +
            "        mountingPoint.setAttribute(\"id\",\"ixnotec_google_translate_element\");\n" +
            "        mountingPoint.setAttribute(\"style\", \"position:fixed;right:0;bottom:0;background:#999;z-index:99998;padding:3px;border:1px solid #444;border-right:0;border-bottom:0;\");\n" +
            "        document.body.append(mountingPoint);\n" +
            "\n" +
            "        function ixnotecGoogleTranslateElementInit() {\n" +
            "          new google.translate.TranslateElement({pageLanguage: ixnotecPageLanguage}, 'ixnotec_google_translate_element');\n" +
            "        }\n" +
            "        function ixnotecFireEvent(element,event){\n" +
            "            var evt = document.createEvent(\"HTMLEvents\");\n" +
            "            evt.initEvent(event, true, true ); // event type,bubbling,cancelable\n" +
            "            return !element.dispatchEvent(evt);\n" +
            "        }\n" +
            "\n" +
            "        var fileref=document.createElement('script');\n" +
            "        fileref.setAttribute(\"type\",\"text/javascript\");\n" +
            "        fileref.setAttribute(\"src\", \"https://translate.google.com/translate_a/element.js?cb=ixnotecGoogleTranslateElementInit\");\n" +
            "        document.body.append(fileref);\n" +
            "\n" +
            "        // This will auto set the language so the user doesn't have to pick\n" +
            "        setTimeout(function(){\n" +
            "            var ixnotecTimeoutHandle;\n" +
            "            var fpGoogleLangSel = document.getElementsByClassName('goog-te-combo')[0];\n" +
            "            var ixnotecRemoveLanguagePicker = function(){document.body.removeChild(document.getElementById('ixnotec_google_translate_element'))};\n" +
            "\n" +
            "            if(fpGoogleLangSel){\n" +
            "                if(ixnotecTargetLanguage){\n" +
            "                    fpGoogleLangSel.value = ixnotecTargetLanguage;\n" +
            "                    ixnotecFireEvent(fpGoogleLangSel, 'change');\n" +
            "                    console.log('Auto selected and adding timeout');\n" +
            "                    ixnotecTimeoutHandle = setTimeout(ixnotecRemoveLanguagePicker, 4000);\n" +
            "                }else{\n" +
            "                    ixnotecTimeoutHandle = setTimeout(ixnotecRemoveLanguagePicker, 10000);\n" +
            "                }\n" +
            "                fpGoogleLangSel.addEventListener('focus', function(){\n" +
            "                    console.log('Clearing timeout');\n" +
            "                    clearTimeout(ixnotecTimeoutHandle);\n" +
            "                });\n" +
            "                fpGoogleLangSel.addEventListener('change', function(){\n" +
            "                    console.log('Re-instating timeout after change');\n" +
            "                    setTimeout(ixnotecRemoveLanguagePicker, 3000);\n" +
            "                });\n" +
            "            }\n" +
            "        }\n" +
            "        , 750);";
    webView.evaluateJavascript(js, null);
  }

  /**
   * Reports the coordinates of the user's touches and the scrolling of child elements to the app
   * @param trg
   */
  public static void installTouchTracking(WebView trg) {
    // Both listeners report client coordinates, the same viewport space that
    // document.elementsFromPoint in fallbackHitTest uses. Scroll events do not bubble, so capture
    // is needed to see scrolling of inner elements, and document-level scrolls are filtered out.
    // Running this more than once on a page adds another pair of listeners each time.
    String js = "try{\n" +
            "    document.addEventListener('touchstart', function(e){var touch = e.touches[0] || e.changedTouches[0];\n" +
            "var x = touch.clientX;\n" +
            "var y = touch.clientY;\n" +
            "fpandroid.updateLastClientTouchCoords(x, y);});\n" +
            "    window.addEventListener('scroll', \n" +
            "        function(e){\n" +
            "            if(e.target && e.target!=document){\n" +
            "              fpandroid.updateTimeChildElementLastScrolled();\n" +
            "            }\n" +
            "        }, {capture:true, passive:true}\n" +
            "    );}catch(e){}";
    trg.evaluateJavascript(js,
            null);
  }

  /**
   * Defines a set of document-level helper functions, then immediately starts paragraph picking.
   * Readable paragraphs get tappable masks outside nav, aside, header and footer, and the first
   * one is scrolled into view if none is visible. A tap walks forward from that paragraph through
   * following siblings and their ancestors' siblings, staying inside the starting node's main
   * section. It tags each spoken node with a numeric data attribute, removes the masks and sends
   * [tag, id, text] rows as JSON to fpandroid.speakContent. When no paragraph qualifies,
   * fpandroid.cancelTextToSpeech is called instead.
   */
  public static void installSpeechScripts(BrowserTab currTab){
    // TTS
    String js = "document.fpHideMasks = function(){\n" +
            "\t\t\t\tlet nodes = document.querySelectorAll('.fpSelectableParagraph');\n" +
            "\t\t\t\tfor(let i=0;i<nodes.length;i++){\n" +
            "\t\t\t\t\tnodes[i].classList.remove('fpSelectableParagraph');\n" +
            "\t\t\t\t}\n" +
            "\t\t\t\t// separate query to guarantee we remove everything..\n" +
            "\t\t\t\tnodes = document.querySelectorAll('.fpSelectableBtnMask');\n" +
            "\t\t\t\tfor(let i=0;i<nodes.length;i++){\n" +
            "\t\t\t\t\tnodes[i].parentNode.removeChild(nodes[i]);\n" +
            "\t\t\t\t}\n" +
            "\t\t\t}\n" +
            "\t\t\tdocument.fpIsNodeHidden = function(el) {\n" +
            "\t\t\t\treturn (el.offsetParent === null)\n" +
            "\t\t\t}\n" +
            "\t\t\tdocument.fpInjectStyles = function(escapedCss){\n" +
            "\t\t\t\tlet parent = document.getElementsByTagName('html').item(0);\n" +
            "\t\t\t\tlet parent2 = document.getElementsByTagName('head') ? document.getElementsByTagName('head').item(0) : null;\n" +
            "\t\t\t\tlet style = document.createElement('style');\n" +
            "\t\t\t\tstyle.type = 'text/css';\n" +
            "\t\t\t\tstyle.className = 'fpTempStyles';\n" +
            "\t\t\t\tstyle.innerHTML = escapedCss;\n" +
            "\t\t\t\tparent.appendChild(style);\n" +
            "\t\t\t\tif(parent2){parent2.appendChild(style);}\n" +
            "\t\t\t}\n" +
            "\t\t\tdocument.fpChooseStartingParagraph = function(){\n" +
            "\t\t\t\tdocument.fpInjectStyles(\n" +
            "\t\t\t\t\t'.fpSelectableParagraph{position:relative!important;}'\n" +
            "\t\t\t\t\t+'.fpSelectableBtnMask{position:absolute;top:0;left:0;width:100%;height:100%;background:rgba(0,157,255,0.2);outline:2px solid #00aaff;cursor:crosshair;display:block!important}'\n" +
            "\t\t\t\t\t+'.fpSelectableParagraph .fpSelectableParagraph .fpSelectableBtnMask{opacity:0;}'\n" +
            "\t\t\t\t\t+'nav .fpSelectableBtnMask, aside .fpSelectableBtnMask,header .fpSelectableBtnMask,footer .fpSelectableBtnMask{display:none!important}'\n" +
            "\t\t\t\t);\n" +
            "\t\t\t\tvar nodes = document.querySelectorAll('p,div>br,blockquote,ul,ol'); // div>br for WYSIWYG edited sites\n" +
            "\t\t\t\tvar hasAddedStartingPoint = false;\n" +
            "\t\t\t\tvar hasNodeInsideViewPort = false;\n" +
            "\t\t\t\tvar maskCount = 0;\n" +
            "\t\t\t\tfor(let i=0;i<nodes.length;i++){\n" +
            "\t\t\t\t\tlet textNode = null;\n" +
            "\t\t\t\t\tif(nodes[i].nodeName=='BR'){\n" +
            "\t\t\t\t\t\ttextNode = nodes[i].nodeName=='BR' ? nodes[i].parentElement : nodes[i];\n" +
            "\t\t\t\t\t\tif(textNode.querySelector('p,blockquote,ul,ol,h1,h2,h3,h4,h5,h6')){\n" +
            "\t\t\t\t\t\t\t// The div has child nodes that would be better suited for the selectable bit instead of the parent\n" +
            "\t\t\t\t\t\t\tcontinue;\n" +
            "\t\t\t\t\t\t}\n" +
            "\t\t\t\t\t}else{\n" +
            "\t\t\t\t\t\ttextNode = nodes[i];\n" +
            "\t\t\t\t\t}\t\n" +
            "\t\t\t\t\tif((textNode.innerText+'').trim().length==0){\n" +
            "\t\t\t\t\t\tcontinue;\n" +
            "\t\t\t\t\t}\n" +
            "\t\t\t\t\tif(textNode.classList.contains('fpSelectableParagraph')){\n" +
            "\t\t\t\t\t\tcontinue; // prevent mask being added twice in case of div>br selector\n" +
            "\t\t\t\t\t}\n" +
            "\t\t\t\t\tif(document.fpNodeIsInvisible(textNode)){\n" +
            "\t\t\t\t\t\t// we don't want to pick up hidden elements like cookie warnings. Even though this isn't a problem for css we need to keep it so the jump to start works\n" +
            "\t\t\t\t\t\t//console.log(\"SKIPPING \");\n" +
            "\t\t\t\t\t\t//console.log(textNode);\n" +
            "\t\t\t\t\t\tcontinue;\n" +
            "\t\t\t\t\t}\n" +
            "\t\t\t\t\tif(document.fpNodeHasParent(textNode, ['FOOTER', 'ASIDE', 'HEAD', 'NAV'], true)){\n" +
            "\t\t\t\t\t\t// skip nav, footer and sidebar nodes\n" +
            "\t\t\t\t\t\tcontinue;\n" +
            "\t\t\t\t\t}\n" +
            "\t\t\t\t\ttextNode.classList.add('fpSelectableParagraph');\n" +
            "\t\t\t\t\tvar selectable = document.createElement('i');\n" +
            "\t\t\t\t\tselectable.className = 'fpSelectableBtnMask';\n" +
            "\t\t\t\t\tselectable.id = 'fpSelectableBtnMask_'+maskCount;\n" +
            "\t\t\t\t\tselectable.addEventListener('click', function(e) {\n" +
            "\t\t\t\t\t\tselectable.style.backgroundColor = '#00aaffAA';\n" +
            "\t\t\t\t\t\tdocument.fpSpeakFromNode(textNode);\n" +
            "\t\t\t\t\t});\n" +
            "\t\t\t\t\ttextNode.appendChild(selectable);\n" +
            "\t\t\t\t\thasAddedStartingPoint = true;\n" +
            "\t\t\t\t\tif(!hasNodeInsideViewPort){\n" +
            "\t\t\t\t\t\tvar renderCoordinates = textNode.getBoundingClientRect();\n" +
            "\t\t\t\t\t\tif (\n" +
            "\t\t\t\t\t\t\trenderCoordinates.bottom >= 0 &&\n" +
            "\t\t\t\t\t\t\trenderCoordinates.right >= 0 &&\n" +
            "\t\t\t\t\t\t\trenderCoordinates.left < (window.innerWidth || document.documentElement.clientWidth) &&\n" +
            "\t\t\t\t\t\t\twindow.innerHeight > 0 && renderCoordinates.top <= (window.innerHeight-200)\n" +
            "\t\t\t\t\t\t) {\n" +
            "\tconsole.log('NOT SCROLLING, FOUND EL INSIDE VIEWPORT...');\n" +
            "\tconsole.log(renderCoordinates);\n" +
            "\tconsole.log(textNode);\n" +
            "\tconsole.log(\"Window.innerHeight=\"+window.innerHeight+\" clietHeight=\"+document.documentElement.clientHeight);\n" +
            "\t\t\t\t\t\t\thasNodeInsideViewPort = true;\n" +
            "\t\t\t\t\t\t}else if(maskCount==0){\n" +
            "\tconsole.log(renderCoordinates);\n" +
            "\t\t\t\t\t\t}\n" +
            "\t\t\t\t\t}\n" +
            "\t\t\t\t\tmaskCount++;\n" +
            "\t\t\t\t}\n" +
            "\t\t\t\tif(!hasAddedStartingPoint){\n" +
            "\t\t\t\t\tfpandroid.cancelTextToSpeech();\n" +
            "\t\t\t\t}else if(!hasNodeInsideViewPort){\n" +
            "\t\t\t\t\tdocument.fpScrollToViewEl(0, false);\n" +
            "\t\t\t\t}\n" +
            "\n" +
            "\t\t\t\t// Clean up any tagged paragraphs from previous times TTS was started on this page\n" +
            "\t\t\t\tvar cleanUpNodes = document.querySelectorAll('*[data-fishpoweredspeechid]');\n" +
            "\t\t\t\tif(cleanUpNodes){\n" +
            "\t\t\t\t\tfor(var x=0;x<cleanUpNodes.length;x++){\n" +
            "\t\t\t\t\tconsole.log(cleanUpNodes[x]);\n" +
            "\t\t\t\t\t\tcleanUpNodes[x].removeAttribute(\"data-fishpoweredspeechid\");\n" +
            "\t\t\t\t\t}\n" +
            "\t\t\t\t}\n" +
            "\t\t\t}\n" +
            "\t\t\tdocument.fpScrollToViewEl = function(firstElId, useDataAttribute){\n" +
            "\t\t\t\tvar firstEl = null;\n" +
            "\t\t\t\tif(useDataAttribute){\n" +
            "\t\t\t\t\tfirstEl= document.querySelector('*[data-fishpoweredspeechid=\"'+firstElId+'\"]');\n" +
            "\t\t\t\t}else{\n" +
            "\t\t\t\t\tfirstEl= document.getElementById('fpSelectableBtnMask_'+firstElId);\n" +
            "\t\t\t\t}\n" +
            "\t\t\t\tif(firstEl && firstEl.scrollIntoView){\n" +
            "\t\t\t\t\tconsole.log('scrolling to:');\n" +
            "\t\t\t\t\tconsole.log(firstEl);\n" +
            "\t\t\t\t\tfirstEl.scrollIntoView({behavior:'smooth', block:'center'});\n" +
            "\t\t\t\t}else if(firstEl && !window.location.hash){\n" +
            "\t\t\t\t\t// support for older browsers\n" +
            "\t\t\t\t\twindow.location.hash = firstElId;\n" +
            "\t\t\t\t}else{\n" +
            "\t\t\t\t\tconsole.log('Unable to scroll to '+firstElId);\n" +
            "\t\t\t\t}\n" +
            "\t\t\t}\n" +
            "\n" +
            "\t\t\t// Returns first parent found of parentTypes\n" +
            "\t\t\tdocument.fpNodeHasParent = function(node, parentTypes, includeSelf){\n" +
            "\t\t\t\tif(includeSelf && parentTypes.indexOf(node.nodeName) > -1){\n" +
            "\t\t\t\t\treturn parentTypes[parentTypes.indexOf(node.nodeName)];\n" +
            "\t\t\t\t}\n" +
            "\t\t\t\tif(node.parentElement){\n" +
            "\t\t\t\t\tif(parentTypes.indexOf(node.parentElement.nodeName) > -1){\n" +
            "\t\t\t\t\t\treturn parentTypes[parentTypes.indexOf(node.parentElement.nodeName)];\n" +
            "\t\t\t\t\t}else{\n" +
            "\t\t\t\t\t\treturn document.fpNodeHasParent(node.parentElement, parentTypes, false);\n" +
            "\t\t\t\t\t}\n" +
            "\t\t\t\t}\n" +
            "\t\t\t\treturn false;\n" +
            "\t\t\t}\n" +
            "\t\t\tdocument.fpNodeIsInvisible = function(node){\n" +
            "\t\t\t\tif(window.getComputedStyle(node).visibility === \"hidden\" || window.getComputedStyle(node).display === \"none\"){\n" +
            "\t\t\t\t\treturn true;\n" +
            "\t\t\t\t}\n" +
            "\t\t\t\tif(node.offsetWidth===0 || node.offsetHeight===0){\n" +
            "\t\t\t\t\treturn true;\n" +
            "\t\t\t\t}\n" +
            "\t\t\t\tif(node.parentElement){\n" +
            "                    return document.fpNodeIsInvisible(node.parentElement);\n" +
            "\t\t\t\t}\n" +
            "\t\t\t\treturn false;\n" +
            "\t\t\t}\n" +
            "\t\t\tdocument.fpCheckInsideDivForBetterChild = function(divNode){\n" +
            "\t\t\t\t// If the div is just a container for some block level content element we should jump to that\n" +
            "\t\t\t\tvar childNode = divNode.querySelector('p,ul,ol,blockquote,h1,h2,h3,h4,h5,h6');\n" +
            "\t\t\t\tif(childNode){\n" +
            "\t\t\t\t\treturn childNode;\n" +
            "\t\t\t\t}\n" +
            "\t\t\t\treturn divNode; // otherwise just read out the div content\n" +
            "\t\t\t}\n" +
            "\t\t\tdocument.fpGetNextSibling = function(node){\n" +
            "\t\t\t\tif(!node){\n" +
            "\t\t\t\t\treturn null;\n" +
            "\t\t\t\t}\n" +
            "\t\t\t\tif(node.nextSibling){\n" +
            "\t\t\t\t\treturn node.nextSibling;\n" +
            "\t\t\t\t}else if(node.parentElement){\n" +
            "\t\t\t\t\treturn document.fpGetNextSibling(node.parentElement);\n" +
            "\t\t\t\t}\n" +
            "\t\t\t\treturn null;\t\n" +
            "\t\t\t}\n" +
            "\t\t\tdocument.fpSpeakFromNode = function(node){\n" +
            "\t\t\t\t\n" +
            "\t\t\t// TODO abbreviations..\n" +
            "\t\t\t// TODO improve how list elements are crawled\n" +
            "\t\t\t// TODO skip invisible elements\n" +
            "\t\t\t\tif(!node){\n" +
            "\t\t\t\t\treturn;\n" +
            "\t\t\t\t}\n" +
            "\t\t\t\tvar isStartingNode = true;\n" +
            "\t\t\t\tvar resp = [];\n" +
            "\t\t\t\t// If the starting node is in an aside for example, we don't want to read past the aside\n" +
            "\t\t\t\tvar mainSection = document.fpNodeHasParent(node, ['MAIN', 'ARTICLE', 'BODY', 'FOOTER', 'ASIDE', 'HEAD', 'NAV'], true);\n" +
            "\t\t\t\tconsole.log(\"MAINSECTION: \"+mainSection);\n" +
            "\t\t\t\tvar speechNodeCount = 0;\n" +
            "\t\t\t\tdo{\t\n" +
            "\t\t\t\t\tif(!isStartingNode && !document.fpNodeHasParent(node, [mainSection], true)){ \n" +
            "\t\t\t\t\t\t// Stop speaking if we have reached a different part of the document e.g. the footer\n" +
            "\t\t\t\t\t\tconsole.log(\"BREAKING BECAUSE NO LONGER IN MAINSECTION: \"+mainSection);\n" +
            "\t\t\t\t\t\tbreak;\n" +
            "\t\t\t\t\t}\n" +
            "\t\t\t\t\t\n" +
            "\t\t\t\t\tif(node.children && node.nodeName!='UL' && node.nodeName!='OL' && node.nodeName!='P' && node.nodeName!='H1'\n" +
            "\t\t\t\t\t && node.nodeName!='H2' && node.nodeName!='H3' && node.nodeName!='H4' && node.nodeName!='H6' && node.nodeName!='LI'\n" +
            "\t\t\t\t\t && node.nodeName!='Q'&& node.nodeName!='SPAN'){\n" +
            "\t\t\t\t\t\t// if it's a container, try and look for a child that we know we should read\n" +
            "\t\t\t\t\t\tnode = document.fpCheckInsideDivForBetterChild(node);\n" +
            "\t\t\t\t\t}\n" +
            "\t\t\t\t\t\n" +
            "\t\t\t\t\tvar tag = node.nodeName ? node.nodeName : '?';\n" +
            "\t\t\t\t\tvar txtContent = '';\n" +
            "\t\t\t\t\tvar elementId = '';\n" +
            "\t\t\t\t\tswitch(tag){\n" +
            "\t\t\t\t\t\t\n" +
            "\t\t\t\t\t\tcase 'UL':\n" +
            "\t\t\t\t\t\tcase 'OL':\n" +
            "\t\t\t\t\t\t\t// Add bullets/numbers to lists\n" +
            "\t\t\t\t\t\t\tvar listNodes = node.querySelectorAll(':scope > li'); // get's only direct children of node otherwise sub list items can be read twice\n" +
            "\t\t\t\t\t\t\tif(listNodes){\n" +
            "\t\t\t\t\t\t\t\tfor(var i=0;i<listNodes.length;i++){\n" +
            "\t\t\t\t\t\t\t\t\tif(node.nodeName=='OL'){\n" +
            "\t\t\t\t\t\t\t\t\t\ttxtContent += (i+1)+') '+listNodes[i].innerText+'. ';\n" +
            "\t\t\t\t\t\t\t\t\t}else{\n" +
            "\t\t\t\t\t\t\t\t\t\ttxtContent += '[bullet] '+listNodes[i].innerText+'. ';\n" +
            "\t\t\t\t\t\t\t\t\t}\n" +
            "\t\t\t\t\t\t\t\t}\n" +
            "\t\t\t\t\t\t\t}\n" +
            "\t\t\t\t\t\t\tbreak;\n" +
            "\t\t\t\t\t\t\n" +
            "\t\t\t\t\t\t// WHite listed..\n" +
            "\t\t\t\t\t\tcase 'P':\n" +
            "\t\t\t\t\t\tcase 'H1':\n" +
            "\t\t\t\t\t\tcase 'H2':\n" +
            "\t\t\t\t\t\tcase 'H3':\n" +
            "\t\t\t\t\t\tcase 'H4':\n" +
            "\t\t\t\t\t\tcase 'H5':\n" +
            "\t\t\t\t\t\tcase 'H6':\n" +
            "\t\t\t\t\t\tcase 'OL':\n" +
            "\t\t\t\t\t\tcase 'UL':\n" +
            "\t\t\t\t\t\tcase 'LI':\n" +
            "\t\t\t\t\t\tcase 'BODY':\n" +
            "\t\t\t\t\t\tcase 'DIV':\n" +
            "\t\t\t\t\t\tcase 'BLOCKQUOTE':\n" +
            "\t\t\t\t\t\t\ttxtContent = (node.innerText+'').trim();\n" +
            "\t\t\t\t\t\t\tbreak;\n" +
            "\t\t\t\t\t\tcase 'IMG':\n" +
            "\t\t\t\t\t\t\ttxtContent = (node.getAttribute('alt') || node.getAttribute('title') || '');\n" +
            "\t\t\t\t\t\t\tbreak;\n" +
            "\t\t\t\t\t\tcase 'table':\n" +
            "\t\t\t\t\t\tdefault:\n" +
            "\t\t\t\t\t\t\ttxtContent = '';\n" +
            "\t\t\t\t\t\t\tbreak;\n" +
            "\t\t\t\t\t}\n" +
            "\t\t\t\t\tif(txtContent.length > 0 && !document.fpIsNodeHidden(node)){\n" +
            "\t\t\t\t\t\tvar elementId = speechNodeCount;\n" +
            "\t\t\t\t\t\tnode.setAttribute(\"data-fishpoweredspeechid\", elementId);\n" +
            "\t\t\t\t\t\t//node.style.backgroundColor = \"red\"; <- useful debug\n" +
            "\t\t\t\t\t\tresp.push([tag, elementId, txtContent]);\n" +
            "\t\t\t\t\t}\n" +
            "\t\t\t\t\tnode = document.fpGetNextSibling(node);\n" +
            "\t\t\t\t\tisStartingNode = false;\n" +
            "\t\t\t\t\tspeechNodeCount++;\n" +
            "\t\t\t\t}while(node);\n" +
            "\t\t\t\tdocument.fpHideMasks();\n" +
            "\t\t\t\t//console.log(JSON.stringify(resp));\n" +
            "\t\t\t\tfpandroid.speakContent(JSON.stringify(resp));\n" +
            "\t\t\t}\n" +
            "\t\t\tdocument.fpChooseStartingParagraph();";
    // The script is run on the tab's own webView field, so it only affects that tab's current
    // page.
    currTab.webView.evaluateJavascript(js, null);
  }

  /**
   * Returns whether a string is a whole number only after removing any numberic/currency/format charecters
   * @param str
   * @return
   */
  public static boolean isNumeric(String str){
    // Null and strings that are empty after stripping return false. For example "$1,234.50" strips
    // to "123450" and is numeric, while "--" strips to "" and is not.
    if(str==null){

      return false;
    }
    // Sign, currency, quote and separator characters are removed anywhere in the string, not only
    // at the ends. "1-2-3" therefore counts as numeric.
    str= str.trim().replace("+", "").replace("-", "").replace("#","")
            .replace("£", "").replace("€", "").replace("$","")
            .replace("\"", "").replace("'","")
            .replace(",","").replace(".","");
    // Character.isDigit accepts Unicode digits from any script, not just 0 to 9.
    char[] chars = str.toCharArray();
    if(str.equals("")){
      return false;
    }
    for(char aChar : chars){
      if(!Character.isDigit(aChar)){
        return false;
      }
    }

    return true;
  }

  /**
   * Returns whether a string consists only of letters once hyphens and apostrophes are removed
   * @param str
   * @return
   */
 public static boolean isAlphabetic(String str){
    // Hyphens and apostrophes are removed, then every remaining character must be a letter.
    // "don't" and "rock-n-roll" pass, while "two words" fails on the inner space and "'-" fails
    // because nothing is left.
    if(str == null || str.equals("")){
      return false;
    }
    str = str.trim().replace("-","").replace("'","");
    if(str.equals("")){
      return false;
    }
    char[] chars = str.toCharArray();
    for(char aChar : chars){
      if(!Character.isLetter(aChar)){
        return false;
      }
    }
    return true;
  }

	/**
	 * Clears the tab's stored Open Graph data, then collects every og-prefixed meta property that
	 * has content from the page head. The resulting object is sent as JSON to fpandroid.setOgMeta,
	 * so getPreviewImageUrl reads fresh values once the bridge has stored them.
	 */
	public static void refreshOgMeta(BrowserTab currTab){
		currTab.pageMeta.setOgMeta(null);
		String js = "try{(function(){let fpMetaSniff = document.head.querySelectorAll(\"meta[property^=og][content]\");\n" +
          "let fpSiteMeta = {};\n" +
          "for(let fpn=0; fpn<fpMetaSniff.length; fpn++){\n" +
          "\tfpSiteMeta[fpMetaSniff[fpn].attributes.property.value] = fpMetaSniff[fpn].attributes.content.value;\n" +
          "}\n" +
          "fpandroid.setOgMeta(JSON.stringify(fpSiteMeta));\n" +
          "})();" +
          "}catch(e){}";

    // The result is delivered through the bridge call, not the return value, so the callback does
    // nothing.
    currTab.getWebView().evaluateJavascript(js, new ValueCallback<String>() {
      @Override
      public void onReceiveValue(String value) {
      }
    });
  }

  /**
   * Hides consent and cookie banners on the current page. Known hosts get targeted CSS or a
   * scripted click, and every other host gets one large selector list.
   */
  public static void hideCookieBanners(WebView trg){
    String url = trg.getUrl();
    // Without a loaded URL there is no host to match, so nothing is injected.
    if(url==null){
      return;
    }

    // GDPR cookie banners
    String host = UrlUtils.normalizeUrl(url, true, true, false).toLowerCase();
    // These suffix matches add two rules of their own and then still run through the switch below.
    // Such hosts usually end in the default case and also get the generic list.
    if(host.endsWith("gamepedia.com") || host.endsWith("fandom.com")){
      injectStyle(trg,"div[data-tracking-opt-in-overlay]{display:none!important}","fpGdprStyles");
      injectStyle(trg,"body{overflow:auto!important}","fpGdprStyles");
    }

    String css = null;
    String js = null;
    switch(host){

      case "iloveimg.com":
      case "www.iloveimg.com":
        css = "#toast-container{display:none!important}";
        break;
      // Consent pages are answered by clicking the agree button rather than hidden, and only on
      // URLs containing collectConsent. The early return skips the generic CSS either way.
      case "consent.yahoo.com":
      case "guce.oath.com":
        if(url.contains("collectConsent")){ // AGREE AND CONSENT
          js = "try{document.querySelector(\"button[name=agree]\").click();}catch(e){}";
          trg.evaluateJavascript(js, null);
        }
        return;
      case "ted.com":
        css="div[class^=\"_Notice_\"]{display:none!important}";
        break;
      case "gfycat.com":
        css="#cookiePopupContainer{display:none!important}";
        break;
      case "instagram.com":
        css="div.lOPC8{display:none!important}";
        break;
      case "m.facebook.com":
      case "facebook.com":
        css="body #header-notices{display:none!important}";
        break;
      case "mashable.com":
        css="#_evidon-barrier-wrapper{display:none!important}";
        break;
      case "youtube.com":
      case "m.youtube.com":
        css="body ytm-mealbar{display:none!important}";
        break;
      case "nbcnews.com":
        css="#cx_bottom_banner{display:none!important}";
        break;
      case "reddit.com":
      case "amp.reddit.com":
        css=".EUCookieNotice,.XPromoPill,.XPromoPopup.m-active{display:none!important}body.scroll-disabled{position:static!important;overflow-y:auto!important}";
        break;
      case "nytimes.com":
        css = "div.gdpr{display:none!important}";
        break;
      case "theguardian.com":
        css = "div[id^=sp_message_container]{display:none!important; height:0!important; width:0!important}";
        break;
      // This host gets a scripted click on the first span containing "Close" found by XPath. It
      // also returns before any CSS is injected.
      case "mobile.twitter.com":
        js = "try{document.evaluate(\"//span[contains(., 'Close')]\", document, null, XPathResult.ANY_TYPE, null ).iterateNext().click();}catch(e){}";
        trg.evaluateJavascript(js, null);
        return;
      // This host deliberately gets nothing, not even the generic list.
      case "dailymail.co.uk":
        return;
      case "dle.rae.es":
        css="#cajacookies{display:none!important}";
        break;
      default:
        // The generic list covers common consent-banner ids and classes and restores scrolling on
        // bodies locked while a banner is shown. Each selector is hidden with
        // display:none!important.
        css = "body.qc-cmp-ui-showing{overflow:auto!important} .qc-cmp-ui-container, .qc-cmp-ui-container *,#_evidon_banner,#futureConsent,#cmp-container-id,#CybotCookiebotDialog,.z-navicat-header-cookieBar,.cc-cookies, .lg-cc_visible,.gdpr_hdr,.js-cookies-alert,.hide-cookie-setting-button,.cookie-notification,#cookie-disclosure,.DualPartInterstitialFooter,#cookiescript_injected, .header-cookies,.cookie-footer-bar,.cookieinfo,#sncmp-container,.gdpr_banner,div[aria-label=cookieconsent],.cc-window.cc-banner,#cookie-bar,#catapult-cookie-bar,.cookie-bar,.cookie-gdpr,.cookiealert,#onetrust-consent-sdk,#gdpr-consent-element,#cookie-legitimacy-banners,div[data-gdpr-consent-prompt],.cookie-overlay,body.m-hideHeader announcements.g-z-index-fixed-top.g-z-index-header,.eupopup-container,.optanon-alert-box-wrapper,#optanon-popup-bg,#cookie-law-info-bar,#gdprCookieBanner,#cookieNotificationBannerWrapper,#gdpr-cookie-message,.euBanner,#_evidon_banner,.mol-ads-cmp,.cookieBubble,#cookiePrompt,#js-gdpr-consent-banner,.gdprcookie,#ugc-cookie-bar,.widget_eu_cookie_law_widget,#js-gdpr-consent-banner,#cookie-notice,#cookie_notification_bar,#cookiebanner,#a8c-cookie-banner,#cookie-popup-container,.wpgdprc-consent-bar,#global-cookie-message,.cookies-eu,.eugdpr-banner,.eugdpr-overlay,#cookiefy_bar,.gdpr.shown,#js-message-bar-cookie-notice,.ginger_banner,.outerCookieBar,.CookieGdpr__cookie___luh1f,.qookies,.cookieWarning,#cookieWarning,.herbyCookieConsent,.termly-consent-banner-content-ec96bb,#jQueryCookieDisclaimer,.et_cookie_consent,div.truste_overlay,div.truste_box_overlay,div.cookie-banner,#eu-cookie-notify-wrap,#truste-consent-track,#band-cookies,.CookiePolicy,.cookiePolicy,#cookie-banner,.cookieBanner,#cookies-use-alert,.euCookieModal,.js_cookieTipWrap,.sqs-cookie-banner-v2,#euCookie,.EUCookieNotice,.as-oil,.sovrn-onetag-ad,.gdpr-consent-banner,#gdpr-consent,#uhfCookieAlert,.butterBar--privacy,#gdpr-banner,.gdpr-banner-wrap,#cookieChoiceInfo,#privacy-consent,.m-privacy-consent,.bst-panel-fixed,#site_footer__cookie_consent,#legalbar,#cookie-consent-block,.rcc-panel,.gdpr_infobar_postion_bottom,gdpr_infobar_postion_top,.gdpr-notice,#policy-validation,div[class^=\"app_gdpr\"],ruleThatDoesntExistFp{display:none!important;}";
        break;
    }
    injectStyle(trg,css,"fpGdprStyles");
  }
  /**
   * The class name is placed raw inside a single-quoted JS literal, so it must not contain quotes.
   * getElementsByClassName returns a live collection that shrinks as each first element is
   * removed, which is why the loop keeps removing index 0 until it is empty.
   */
  public static void removeElementsByClass(WebView trg, String className){
    String js ="(function() {"+
        "   var elements = document.getElementsByClassName('"+className+"');\n" +
        "   while(elements.length > 0){\n" +
        "        elements[0].parentNode.removeChild(elements[0]);\n" +
        "   }"+
        "})()"
        ;
    trg.evaluateJavascript(js, null);
  }

  /**
   * Removes the highlight class that fallbackHitTest adds to the found elements
   */
  public static void clearFocusHighlight(WebView trg){
    // The collection is live, so removing the class from item 0 drops it from the list. The loop
    // ends once no highlighted element remains, and errors in the page are swallowed.
    trg.evaluateJavascript("(function() {try{ var hlToRemove = document.getElementsByClassName(\"fpBrowserFocusedElement\");\n" +
        " while (hlToRemove.length){hlToRemove[0].classList.remove(\"fpBrowserFocusedElement\")};}catch(e){}})()", null);

  }

  /**
   * Watches the hidden shortcut WebView for a touch-icon URL and downloads it with Glide. It makes
   * the shortcut with that bitmap, or with a letter icon if the download fails or is cleared. Its
   * public flags are read and set by ShortcutViewClient.
   */
  private static class ShortcutChromeClient extends WebChromeClient {

    /**
     * True once an icon download has started. While it is true, a finished page load leaves the
     * shortcut to this client. A successful download never resets it.
     */
    public boolean downloading = false;
    /**
     * Set by whichever path makes the shortcut first. Every later path checks it, so extra touch
     * icons or a late page-finished event never create a second shortcut.
     */
    public boolean iconSaved = false;
    private final Bookmark shortcut;

    public ShortcutChromeClient(Bookmark shortcut){
      this.shortcut = shortcut;
    }

    /**
     * The ordinary favicon is ignored; only touch icons are used for the shortcut picture.
     */
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {

    }

    @Override
    public void onReceivedTouchIconUrl(final WebView view, String url, boolean precomposed) {
      Log.d("FPICONDL", "Received touch url:"+url);
      // Only a string recognised as a URL starts a download. Other values leave downloading false,
      // so the page-finished fallback still applies.
      if(UrlUtils.isUrl(url)){

        downloading = true;
        // Glide loads the icon as a Bitmap into a custom target, so the callbacks below receive
        // the decoded image or the failure.
        RequestBuilder<Bitmap> request = Glide.with(view.getContext())
                .asBitmap();
        request.load(url);
        request.into(new CustomTarget<Bitmap>()
        {

          @Override
          public void onLoadFailed(Drawable errorDrawable) {
            Log.d("FPICONDL", "Download failed");
            if (!iconSaved) {
              iconSaved = true;
              downloading = false;
              createLetterShortcut(view.getContext(), shortcut);
            }
            super.onLoadFailed(errorDrawable);
          }

          @Override
          public void onLoadCleared(Drawable placeholder) {
            Log.d("FPICONDL", "Download cancelled");
            if (!iconSaved) {
              iconSaved = true;
              downloading = false;
              createLetterShortcut(view.getContext(), shortcut);
            }
          }

          @Override
          public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            Log.d("FPICONDL", "Touch icon downloaded to bitmap");
            if (!iconSaved) {
              iconSaved = true;
              createShortcut(view.getContext(), resource, shortcut);

            }
          }
        });

      }
      super.onReceivedTouchIconUrl(view, url, precomposed);
    }
  }


  /**
   * Completes the shortcut flow when the page finishes loading without any touch-icon download
   * having started.
   */
  private static class ShortcutViewClient extends WebViewClient {

    private final ShortcutChromeClient chromeClient;
    private Bookmark shortcut;

    /**
     * The WebView parameter is not kept; only the shared chrome client and the bookmark are
     * stored.
     */
    public ShortcutViewClient(WebView trg, ShortcutChromeClient chromeClient, Bookmark bookmark){
      this.chromeClient = chromeClient;
      shortcut = bookmark;
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
      super.onPageFinished(view, url);
      // fall back to a letter icon if no touch icon is being downloaded and no shortcut is made
      if(!chromeClient.downloading && !chromeClient.iconSaved){
        chromeClient.iconSaved = true;
        createLetterShortcut(view.getContext(), shortcut);
      }
      Log.d("FPICONDL", "PAGE FINISHED DOWNLOADING");
    }
  }


}
