/*
 * Null-tolerant string helpers and voice-name parsing.
 */
package ixnotec.best.browser.util;

import java.util.Locale;

public class StringUtils {

    public static String truncate(String text, int maxLength, String ending) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        // The ending is added beyond maxLength: truncate("abcdef", 3, "…") gives "abc…".
        return text.substring(0, maxLength) + ending;
    }

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Upper-cases the first character using the device's default locale.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Reads voice names such as "eng-USA" (ISO 639-2 and ISO 3166 alpha-3, as the TextToSpeech
     * engine reports them) and "en_US".
     */
    public static Locale toLocale(String name) {
        // "eng-USA" gives the language "eng" and the country "USA". "en" gives an empty country.
        String[] parts = name.split("[-_]");
        String language = parts[0];
        String country = parts.length > 1 ? parts[1] : "";
        // Only a three-letter code needs the search. Two-letter names such as "en_US" go straight
        // to the constructor below.
        if (language.length() == 3 || country.length() == 3) {
            for (Locale locale : Locale.getAvailableLocales()) {
                try {
                    if (locale.getISO3Language().equalsIgnoreCase(language)
                            && (country.isEmpty() ? locale.getCountry().isEmpty() : locale.getISO3Country().equalsIgnoreCase(country))) {
                        return locale;
                    }
                } catch (Exception e) {
                    // a locale without a three-letter code
                }
            }
        }
        // The fallback when nothing matches: the parts are kept as given, for example en_US.
        return new Locale(language, country);
    }

    public static String integerToString(int value) {
        return String.valueOf(value);
    }

    /**
     * Collapses runs of white space, so a page title fits one line.
     */
    public static String cleanTitle(String title) {
        // "  My\n  Page " gives "My Page", and null gives "".
        return title == null ? "" : title.replaceAll("\\s+", " ").trim();
    }
}
