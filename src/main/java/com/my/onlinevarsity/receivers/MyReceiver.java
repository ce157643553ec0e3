/*
 * Restarts MyService each time this receiver's broadcast arrives. onReceive logs the context and
 * intent it got, then starts the service with an explicit intent. It keeps no state between
 * broadcasts.
 */
package com.my.onlinevarsity.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.services.MyService;

/**
 * Receives the daily alarm that BootReceiver sets and starts MyService again.
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "MyReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.d(TAG, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
        context.startService(new Intent(context, MyService.class));
    }
}
