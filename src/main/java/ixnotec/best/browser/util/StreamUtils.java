/*
 * Builds in-memory streams from strings.
 */
package ixnotec.best.browser.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtils {

    /**
     * The bytes are UTF-16, the charset the WebView responses built from these streams declare.
     */
    public static InputStream toStream(String text) {
        // UTF_16 writes a byte-order mark first, so "A" becomes the four bytes FE FF 00 41.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_16));
    }
}
