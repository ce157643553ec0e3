/*
 * Builds the Cast options anew on each call. Only the media options are set, and they name the
 * expanded controller activity by class name, so the Cast framework can open it.
 */
package com.ralronia.aegis.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.ralronia.aegis.cast.internal.CustomExpandedControlsActivity;

/**
 * The Cast options, named in the manifest: the media notification opens
 * {@link CustomExpandedControlsActivity}, the expanded controls.
 */
public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        // The name comes from getName rather than a literal string, so renaming or moving the
        // activity needs no change here.
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setExpandedControllerActivityClassName(CustomExpandedControlsActivity.class.getName())
                .build();
        return new CastOptions.Builder().setCastMediaOptions(mediaOptions).build();
    }
}
