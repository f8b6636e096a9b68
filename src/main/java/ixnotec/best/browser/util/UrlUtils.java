/*
 * Turns typed text into either a loadable address or a search address, pulls hosts out of
 * addresses and trims them, and maps file extensions and MIME types to images, videos or
 * downloads. It also builds the addresses of saved pages and of the translation, suggestion and
 * trending services. Nearly everything rests on two primitives. normalizeUrl(text, https) adds a
 * missing scheme, and normalizeUrl(url, lowerCase, stripWww, stripMobile) parses that result and
 * returns the host. The proxy check, video check, root domain, readable title and locale all go
 * through the second one. The only shared state is three constant lookup tables.
 */
package ixnotec.best.browser.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.SettingsHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class UrlUtils {

    /**
     * Compared with getExtension's result, which is already lower case, so "Photo.PNG" in a path
     * still counts as an image.
     */
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp", "svg");
    /**
     * isDownloadExtension looks up exactly the string its caller passes, so "PDF" in upper case is
     * not found.
     */
    private static final List<String> DOWNLOAD_EXTENSIONS = Arrays.asList("apk", "zip", "rar", "7z", "gz", "tar", "pdf", "epub",
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "mp3", "ogg", "flac", "exe", "dmg", "iso", "torrent");
    /**
     * Country label to language code, scanned in order by getLocaleForAddress. Several countries
     * share one language: "at" and "de" both give "de".
     */
    private static final String[][] DOMAIN_LANGUAGES = {{"de", "de"}, {"at", "de"}, {"fr", "fr"}, {"es", "es"}, {"mx", "es"},
            {"it", "it"}, {"nl", "nl"}, {"pt", "pt"}, {"br", "pt"}, {"ru", "ru"}, {"pl", "pl"}, {"jp", "ja"}, {"cn", "zh"},
            {"uk", "en"}, {"us", "en"}, {"au", "en"}};

    /**
     * The host of the address or of a bare host such as "sea.test", or "" for one without a host
     * (file:, about:, data:). Null only for null. lowerCase lowers it, stripWww drops a leading
     * "www." and stripMobile a leading "m." or "mobile.". For example "https://www.Example.com/a"
     * with (true, true, false) gives "example.com".
     */
    public static String normalizeUrl(String url, boolean lowerCase, boolean stripWww, boolean stripMobile) {
        if (url == null) {
            return null;
        }
        String host = Uri.parse(normalizeUrl(url, false)).getHost();
        if (host == null) {
            return "";
        }
        if (lowerCase) {
            host = host.toLowerCase(Locale.ROOT);
        }
        if (stripWww && host.toLowerCase(Locale.ROOT).startsWith("www.")) {
            host = host.substring(4);
        }
        if (stripMobile) {
            if (host.toLowerCase(Locale.ROOT).startsWith("m.")) {
                host = host.substring(2);
            } else if (host.toLowerCase(Locale.ROOT).startsWith("mobile.")) {
                host = host.substring(7);
            }
        }
        return host;
    }

    /**
     * Typed text made into an address: a scheme is added when it has none.
     */
    public static String normalizeUrl(String text, boolean https) {
        // text must not be null. Trimming drops spaces left around a typed address.
        String address = text.trim();
        if (address.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return address;
        }
        return (https ? "https://" : "http://") + address;
    }

    /**
     * A short readable form: no scheme, "www." or trailing slash. A saved page shows as such when
     * a context is given. full keeps the address as it is.
     */
    public static String formatForDisplay(String url, Context context, boolean full) {
        if (url == null || full) {
            return url;
        }
        // The offline label is used only when a context is given. simplifyUrl passes null, so
        // there a saved-page address only loses a trailing slash.
        if (context != null && isSpecialUrl(url)) {
            return context.getString(R.string.offline_page);
        }
        String display = url.replaceFirst("^(?i)https?://", "").replaceFirst("^(?i)www\\.", "");
        return display.endsWith("/") ? display.substring(0, display.length() - 1) : display;
    }

    public static String toUrl(String text) {
        // Bare addresses always get https. Text that isUrl rejects, such as words with spaces, is
        // returned as it is so the caller can search for it.
        return isUrl(text) ? normalizeUrl(text, true) : text;
    }

    /**
     * The search engine's address for the query; engine overrides the one in settings.
     */
    public static String toSearchUrl(String query, Context context, String engine) {
        // The engine string is a prefix, and the trimmed, form-encoded query is appended to it. It
        // must therefore end where the query belongs, for example in "?q="; "fresh bread" then
        // adds "fresh+bread".
        String searchUrl = engine != null ? engine : new SettingsHelper(context).getSearchEngine();
        return searchUrl + encode(query.trim());
    }

    public static boolean isUrl(String text) {
        if (text == null) {
            return false;
        }
        text = text.trim();
        // A space anywhere after trimming marks search words, never an address.
        if (text.isEmpty() || text.contains(" ")) {
            return false;
        }
        // An explicit scheme from these lists is accepted whatever follows it.
        if (text.matches("^(?i)(https?|ftp|file)://.+") || text.matches("^(?i)(about|data|intent|tel|mailto):.+")) {
            return true;
        }
        return text.matches("^(?i)(localhost|[\\w-]+(\\.[\\w-]+)*\\.[a-z]{2,}|\\d{1,3}(\\.\\d{1,3}){3})(:\\d+)?([/?#].*)?$");
    }

    public static boolean isValidUrl(String url) {
        return isWebUrl(url) && Uri.parse(url).getHost() != null && !Uri.parse(url).getHost().isEmpty();
    }

    public static boolean isWebUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A saved copy of a page, shown offline. */
    public static boolean isSpecialUrl(String url) {
        return url != null && (url.startsWith("offline://") || url.startsWith("file://"));
    }

    /**
     * Like the checks around it, this is a case-sensitive prefix test that gives false for null.
     */
    public static boolean isAboutUrl(String url) {
        return url != null && (url.startsWith("about:") || url.startsWith("data:"));
    }

    public static boolean isSystemUrl(String url) {
        return url != null && (url.startsWith("file:") || url.startsWith("content:"));
    }

    /** A page shown through a translating proxy. */
    public static boolean isProxyUrl(String url) {
        String host = normalizeUrl(url, true, false, false);
        return host != null && (host.endsWith(".translate.goog") || host.endsWith("translate.googleusercontent.com"));
    }

    /** Addresses that a link may hand to another app: none that reach local files or run script. */
    public static boolean isSafeIntentUrl(String url) {
        // url must not be null. The lowered copy makes "JavaScript:" and "FILE:" match as well.
        String lower = url.toLowerCase(Locale.ROOT);
        return !lower.startsWith("file:") && !lower.startsWith("content:") && !lower.startsWith("javascript:");
    }

    public static boolean isImageAddress(String url) {
        return IMAGE_EXTENSIONS.contains(getExtension(url));
    }

    /** A page of a video site, which plays in the player rather than downloading as a file. */
    public static boolean isStreamableVideoUrl(String url) {
        String host = normalizeUrl(url, true, true, true);
        if (host == null) {
            return false;
        }
        // The "watch" and "/video/" tests look at the whole address string, including its query.
        return (host.equals("youtube.com") && url.contains("watch")) || host.equals("youtu.be")
                || host.equals("vimeo.com") || (host.equals("dailymotion.com") && url.contains("/video/"));
    }

    /** The file extension of the address's path in lower case, or "". */
    public static String getExtension(String url) {
        if (url == null) {
            return "";
        }
        // Only the path is used, so a query such as "?f=a.pdf" gives no extension.
        String path = Uri.parse(url).getPath();
        // No dot, or a dot only in a directory name, gives "". For "/a.b/c" the last dot is at 2,
        // before the file name, which starts at 5. A host-only address has an empty path and also
        // gives "".
        if (path == null || path.lastIndexOf('.') < path.lastIndexOf('/') + 1) {
            return "";
        }
        // "/files/Report.PDF" gives "pdf".
        return path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    public static boolean isDownloadExtension(String extension) {
        return DOWNLOAD_EXTENSIONS.contains(extension);
    }

    public static String getMimeType(String url) {
        String extension = getExtension(url);
        // An empty extension skips the platform lookup. An extension the platform map does not
        // know also gives null.
        return extension.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static boolean isDownloadMimeType(String mimeType) {
        // Any application type whose name does not contain html, json or javascript counts, and so
        // does any audio type. "application/pdf" and "audio/mpeg" count; "application/xhtml+xml"
        // and "video/mp4" do not.
        return mimeType != null && ((mimeType.startsWith("application/") && !mimeType.contains("html")
                && !mimeType.contains("json") && !mimeType.contains("javascript")) || mimeType.startsWith("audio/"));
    }

    /** The file address of a saved page ("offline://" and the item id), or null when it is gone. */
    public static String resolveOfflineUrl(String url, Context context) {
        try {
            // The prefix is skipped by its length and not checked. What follows must parse as a
            // decimal int, or the result is null.
            int id = Integer.parseInt(url.substring("offline://".length()));
            File file = new File(DownloadHandler.getSavedPagePath(id, context, false));
            // The saved file must still be on disk, and the result is a file address of its path.
            return file.exists() ? "file://" + file.getPath() : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String getSavedPageAddress(String url, int id) {
        return "offline://" + id;
    }

    /** The last two labels of the host, three for hosts such as "bbc.co.uk". */
    public static String getRootDomain(String url) {
        String host = normalizeUrl(url, true, false, false);
        // A null host gives no labels, so null comes back. An empty host splits into one empty
        // label and comes back as "".
        String[] labels = host == null ? new String[0] : host.split("\\.");
        if (labels.length < 3) {
            return host;
        }
        int count = labels[labels.length - 1].length() == 2 && labels[labels.length - 2].length() <= 3 ? 3 : 2;
        return String.join(".", Arrays.copyOfRange(labels, labels.length - count, labels.length));
    }

    /** The address as it is searched for in the lists: no scheme, "www." or trailing slash. */
    public static String simplifyUrl(String url) {
        return formatForDisplay(url, null, false);
    }

    /** The decoded value of the parameter, or null when the address has none. */
    public static String getQueryParam(String url, String name) {
        // Everything after the first "?" is searched. Both "&" and "#" split pairs, so a fragment
        // is not glued onto the last value.
        int start = url.indexOf('?');
        if (start < 0) {
            return null;
        }
        for (String pair : url.substring(start + 1).split("[&#]")) {
            // The split limit of two keeps any "=" inside a value: "u=a=b" gives "a=b" for u.
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name)) {
                try {
                    // The first matching name wins, and a name without "=" gives "".
                    return parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    // A malformed escape makes URLDecoder throw IllegalArgumentException, and the
                    // raw value is returned instead: "x=%zz" gives "%zz".
                    return parts[1];
                }
            }
        }
        return null;
    }

    public static String encode(String text) {
        try {
            // Form encoding turns spaces into "+". Every Java platform supports UTF-8, so the
            // exception branch is not reached.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The publisher's address of a Google AMP page, or null for any other address. */
    public static String getNonAmpUrl(String url) {
        if (url == null) {
            return null;
        }
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("^https?://(www\\.)?google\\.[a-z.]+/amp/(s/)?(.+)$").matcher(url);
        if (!matcher.matches()) {
            return null;
        }
        return (matcher.group(2) != null ? "https://" : "http://") + matcher.group(3);
    }

    /** A title made from the address: its host without "www.". */
    public static String getReadableTitle(String url) {
        String host = normalizeUrl(url, true, true, false);
        // Falls back to the address itself when it has no host, as for about: addresses, and
        // returns null for null.
        return host == null || host.isEmpty() ? url : host;
    }

    /** 2 for an image, 4 for a video, 1 for any other page. */
    public static Integer detectType(String url, String mimeType) {
        // The image test comes first, so an image extension wins even on a video host.
        if (isImageAddress(url)) {
            return 2;
        }
        // getExtension lowers the extension, so "clip.MP4" also gives 4.
        if (isStreamableVideoUrl(url) || Arrays.asList("mp4", "webm", "m3u8", "mkv", "mov").contains(getExtension(url))) {
            return 4;
        }
        return 1;
    }

    /** The language of the country domain, or the device's language for other domains. */
    public static Locale getLocaleForAddress(String url) {
        String host = normalizeUrl(url, true, false, false);
        if (host != null) {
            // Takes the text after the last dot. A host without a dot is used whole, and the empty
            // host of a host-less address matches nothing.
            String domain = host.substring(host.lastIndexOf('.') + 1);
            for (String[] pair : DOMAIN_LANGUAGES) {
                if (pair[0].equals(domain)) {
                    return new Locale(pair[1]);
                }
            }
        }
        return Locale.getDefault();
    }

    public static String getTranslateUrl(String url, Context context) {
        // The service detects the source language, and the target is the device's language. The
        // page address is form-encoded into the u parameter.
        return "https://translate.google.com/translate?sl=auto&tl=" + Locale.getDefault().getLanguage() + "&u=" + encode(url);
    }

    /** The suggestion service: XML of suggestion elements whose data attribute is a suggestion. */
    public static String getSuggestionUrl(String query, Browser browser) {
        String service = browser.settings.getServiceAddress();
        // An empty service address falls back to the public suggestion endpoint. Otherwise the
        // configured service's /suggest path gets the encoded query.
        if (service.isEmpty()) {
            return "https://suggestqueries.google.com/complete/search?output=toolbar&q=" + encode(query);
        }
        return service + "/suggest?q=" + encode(query);
    }

    /** A page whose textarea lists trending terms, or null when no service is set. */
    public static String getTrendingUrl(Browser browser) {
        String service = browser.settings.getServiceAddress();
        // Reads the same setting as getSuggestionUrl. Callers must handle null.
        return service.isEmpty() ? null : service + "/trending";
    }
}
