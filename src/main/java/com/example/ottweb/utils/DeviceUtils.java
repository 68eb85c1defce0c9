/*
 * Device queries: the app's version name, the telephony device ID and whether the model name marks
 * an EOS box. On each failure path the method returns a fallback instead of throwing.
 */
package com.example.ottweb.utils;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceUtils {

    /** 应用的版本名 */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            return "";
        }
    }

    /** 设备号，取不到时为null */
    public static String getDevideId(Context context) {
        // SecurityException, for example when the phone-state permission is missing, is a
        // RuntimeException and so yields null.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** 是否为支持EOS播放器的盒子 */
    public static boolean isSuppotEos() {
        // Case-insensitive substring match, so a model named box-eos2 counts.
        return Build.MODEL != null && Build.MODEL.toUpperCase().contains("EOS");
    }
}
