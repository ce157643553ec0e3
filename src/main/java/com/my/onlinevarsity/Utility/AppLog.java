package com.my.onlinevarsity.Utility;

import android.util.Log;

/**
 * The app's log calls. Messages may be null, which Log itself refuses.
 */
public class AppLog {

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }
}
