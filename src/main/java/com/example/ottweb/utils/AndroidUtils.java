/*
 * Formats seconds as mm:ss without wrapping minutes, so 3725 gives 62:05.
 */
package com.example.ottweb.utils;

import java.util.Locale;

public class AndroidUtils {

    /** 秒数格式化为 mm:ss，65 -> 01:05 */
    public static String makeTimeString(long secs) {
        return String.format(Locale.US, "%02d:%02d", secs / 60, secs % 60);
    }
}
