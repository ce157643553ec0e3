package com.ralronia.aegis.core.sdk;

import android.content.Context;
import android.os.Looper;

/**
 * The library's call guard: its players, views and parameters belong to the main thread, and
 * check() stops a call from any other thread with IllegalStateException.
 */
public class SdkChecker {
    private static final SdkChecker INSTANCE = new SdkChecker();

    protected SdkChecker() {
    }

    public static SdkChecker getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * The same guard, as VdoInitParams and Util take it (the context may be null).
     */
    public static SdkChecker injectCoreSdkConsumerDependencies(Context context) {
        return INSTANCE;
    }

    public void check() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("The player library must be called on the main thread");
        }
    }
}
