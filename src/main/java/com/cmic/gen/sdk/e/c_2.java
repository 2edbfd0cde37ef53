/*
 * Writes log messages to Logcat at error level under a fixed tag prefix, but only after a(true)
 * sets the static flag; b(String, String) discards its arguments.
 */
package com.cmic.gen.sdk.e;

import android.util.Log;

/**
 * 日志工具类
 */
public class c_2 {

    private static final c_2 a = new c_2();

    private static boolean b = false;

    public static void a(boolean enabled) {
        c_2.b = enabled;
    }

    public static void a(String tag, String msg) {
        if (b) {
            Log.e("CMCC-SDK:" + tag, "" + msg);
        }
    }

    public static void b(String tag, String msg) {
    }

}
