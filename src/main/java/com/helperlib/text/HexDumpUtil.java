package com.helperlib.text;

/**
 * Hex dump of text for debug logs.
 */
public class HexDumpUtil {

    /**
     * The first maxChars characters of text as space-separated hex codes, e.g. "ab\n" gives
     * "61 62 0a".
     */
    public static String toHex(String text, int maxChars) {
        StringBuilder sb = new StringBuilder();
        int n = Math.min(text.length(), maxChars);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02x", (int) text.charAt(i)));
        }
        return sb.toString();
    }
}
