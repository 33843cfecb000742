package com.obnomex.shot.utils;

import android.text.Html;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class StringUtils {

    // Accented vowels and the base vowel each one stands for, position by position.
    private static final String ACCENTED = "ÃÀÂÁÄÊÉÈËÍÌÏÓÒÔÖÚÙÜãàâáäêéèëíìïóòôöúùü";
    private static final String PLAIN    = "AAAAAEEEEIIIOOOOUUUaaaaaeeeeiiioooouuu";

    private StringUtils() {
    }

    /**
     * True for null, "" and text made only of whitespace.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isNotBlank(String str) {
        return !isEmpty(str);
    }

    /**
     * The elements' text joined with separator, e.g. [1, 2] and "," give "1,2"; no elements give "".
     */
    public static String join(Collection<?> elements, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<?> it = elements.iterator(); it.hasNext();) {
            sb.append(String.valueOf(it.next()));
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static String toCSV(String... values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * The comma-separated entries, trimmed, without empty ones. Null gives an empty list; the list
     * can be added to.
     */
    public static List<String> parseStringCsv(String csv) {
        List<String> values = new ArrayList<String>();
        if (csv != null) {
            for (String value : csv.split(",")) {
                value = value.trim();
                if (value.length() > 0) {
                    values.add(value);
                }
            }
        }
        return values;
    }

    public static String repeat(String str, int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Replaces each accented vowel with its base vowel, keeping case and length: "CAFÉ" gives "CAFE".
     */
    public static String normalizeWord(String word) {
        char[] chars = word.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int pos = ACCENTED.indexOf(chars[i]);
            if (pos >= 0) {
                chars[i] = PLAIN.charAt(pos);
            }
        }
        return new String(chars);
    }

    /**
     * Fills {0}, {1}, ... with the values in argument order, e.g. ("{0} of {1}", 3, 20) gives
     * "3 of 20".
     */
    public static String replaceTextVars(String text, Object... values) {
        // One pass over the template, so a value containing "{1}" is not filled again.
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int close = (c == '{') ? text.indexOf('}', i) : -1;
            if (close > i + 1 && isDigits(text, i + 1, close)) {
                int index = Integer.parseInt(text.substring(i + 1, close));
                if (index < values.length) {
                    sb.append(String.valueOf(values[index]));
                    i = close + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    // True if text[start, end) is a short run of ASCII digits (an index, not any brace text).
    private static boolean isDigits(String text, int start, int end) {
        if (end - start > 3) {
            return false;
        }
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Like replaceTextVars, with the result read as HTML.
     */
    public static CharSequence replaceTextVarsHtml(String text, Object... values) {
        return Html.fromHtml(replaceTextVars(text, values));
    }
}
