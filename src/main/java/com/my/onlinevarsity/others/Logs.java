package com.my.onlinevarsity.others;

import android.util.Log;

/**
 * Verbose log calls. Messages may be null (an exception's message), which Log itself refuses.
 */
public class Logs {

    public static void v(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }
}
