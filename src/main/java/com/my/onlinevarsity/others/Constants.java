package com.my.onlinevarsity.others;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the app's Google Analytics tracking, which cannot be had here: each event the
 * screens report is only written to the log.
 */
public class Constants {

    public static void GA_Trackin(Context context, String category, String action, String label) {
        Log.i("GA", category + " / " + action + " / " + label);
    }
}
