package com.ralronia.aegis.core.check;

import android.content.Context;

import com.ralronia.aegis.core.sdk.SdkChecker;

/**
 * The library's call guard (see {@link SdkChecker}) as CastVdoPlayer takes it.
 */
public final class CallChecker extends SdkChecker {
    private static final CallChecker INSTANCE = new CallChecker();

    public static CallChecker getInstance(Context context) {
        return INSTANCE;
    }
}
