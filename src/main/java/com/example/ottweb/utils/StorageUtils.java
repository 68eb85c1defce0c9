/*
 * Returns a cache directory path ending in a separator, external when available and otherwise
 * internal, so a file name can be appended directly.
 */
package com.example.ottweb.utils;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /** 缓存目录，以分隔符结尾；优先外部存储 */
    public static String getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath() + File.separator;
    }
}
