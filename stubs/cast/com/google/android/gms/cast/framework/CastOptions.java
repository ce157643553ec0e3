/*
 * Unlike the Cast framework's builder, build here returns the one object that later setter calls
 * still change.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

/** Stand-in for the Cast framework's CastOptions (see stubs/cast): the app's Cast options. */
public class CastOptions {
    private CastMediaOptions castMediaOptions = new CastMediaOptions.Builder().build();

    public CastMediaOptions getCastMediaOptions() {
        return castMediaOptions;
    }

    public static class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            options.castMediaOptions = castMediaOptions;
            return this;
        }

        public CastOptions build() {
            return options;
        }
    }
}
