package com.google.android.gms.cast.framework.media;

/**
 * Stand-in for the Cast framework's CastMediaOptions (see stubs/cast): the expanded controller
 * activity, which the media notification opens.
 */
public class CastMediaOptions {
    private String expandedControllerActivityClassName;

    public String getExpandedControllerActivityClassName() {
        return expandedControllerActivityClassName;
    }

    public static class Builder {
        private final CastMediaOptions options = new CastMediaOptions();

        public Builder setExpandedControllerActivityClassName(String className) {
            options.expandedControllerActivityClassName = className;
            return this;
        }

        public CastMediaOptions build() {
            return options;
        }
    }
}
