package com.google.android.gms.cast.framework;

import android.content.Context;

/**
 * Stand-in for the Cast framework's OptionsProvider (see stubs/cast): the app's class that the
 * manifest names gives CastContext its options.
 */
public interface OptionsProvider {
    CastOptions getCastOptions(Context context);
}
