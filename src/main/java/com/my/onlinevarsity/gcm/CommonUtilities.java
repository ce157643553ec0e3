package com.my.onlinevarsity.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Passes a message that arrived by push on to the app's open screens (SplashActivity listens).
 */
public final class CommonUtilities {
    static final String DISPLAY_MESSAGE_ACTION = "com.my.aptech.gcm.DISPLAY_MESSAGE";
    static final String EXTRA_MESSAGE = "message";

    public static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
