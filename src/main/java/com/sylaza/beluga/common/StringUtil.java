package com.sylaza.beluga.common;

import java.io.UnsupportedEncodingException;

/**
 * A class with various static string utility functions.
 */
public class StringUtil {

    public static boolean isEmptyOrNull(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Returns "" for null, otherwise s itself.
     */
    public static String makeSafe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns null for "", otherwise s itself.
     */
    public static String makeNull(String s) {
        return isEmptyOrNull(s) ? null : s;
    }

    /**
     * Compares two strings, treating null and "" as the same value.
     */
    public static boolean areStringsEqualEmptyAndNullEquivalent(String s1, String s2) {
        return makeSafe(s1).equals(makeSafe(s2));
    }

    /**
     * Trims each line of s and joins the lines again with '\n'.
     */
    public static String stripLeadingTrailingWhitespaceOnEachLine(String s) {
        String[] lines = s.split("\n", -1);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(lines[i].trim());
        }
        return sb.toString();
    }

    /**
     * Decodes UTF-8 bytes into a string.
     */
    public static String fromUTf8(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8.
            throw new RuntimeException(e);
        }
    }
}
