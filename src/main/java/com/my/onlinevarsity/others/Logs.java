package com.my.onlinevarsity.others;

import android.util.Log;

/**
 * Verbose log lines of the list adapters. Messages may be null (e.getMessage()), which Log refuses.
 */
public class Logs {

    public static void v(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }
}
