package com.my.onlinevarsity.others;

import android.content.Context;

import com.my.onlinevarsity.Utility.AppLog;

/**
 * App-wide helpers. The app has no analytics service, so the events it tracks go to the log.
 */
public class Constants {

    public static void GA_Trackin(Context context, String category, String action, String label) {
        AppLog.d("GA", category + " / " + action + " / " + label);
    }
}
