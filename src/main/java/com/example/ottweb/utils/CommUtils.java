/*
 * Helpers for free bytes on the data partition and for turning an MV version into a song type.
 */
package com.example.ottweb.utils;

import android.os.Environment;
import android.os.StatFs;

public class CommUtils {

    /** 内部存储的可用字节数 */
    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // The cast comes before the multiplication: 1,000,000 blocks of 4096 bytes is
        // 4,096,000,000, which is beyond int range.
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /** MV版本号转为歌曲类型，未知的版本为0 */
    public static int tranMvVersion2SongType(String mvVersion) {
        try {
            // " 3 " gives 3; null or non-numeric input is caught and gives 0.
            return Integer.parseInt(mvVersion.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
