/*
 * Converts colours between float channels and Android ints, and writes them as hex text.
 */
package ixnotec.best.browser.util;

import android.graphics.Color;

public class ColourUtils {

    /**
     * Each channel runs from 0 to 1.
     */
    public static int argb(float alpha, float red, float green, float blue) {
        return Color.argb(channel(alpha), channel(red), channel(green), channel(blue));
    }

    private static int channel(float value) {
        // Clamps to 0..1, then scales and rounds: 0.5 gives 128, 1.2 gives 255.
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255);
    }

    public static String toHexString(int colour) {
        // A negative int prints as its eight two's-complement digits, so opaque red 0xFFFF0000
        // gives "#FFFF0000".
        return String.format("#%08X", colour);
    }
}
