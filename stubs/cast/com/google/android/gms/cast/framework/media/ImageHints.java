package com.google.android.gms.cast.framework.media;

/** Stand-in for the Cast framework's ImageHints (see stubs/cast): the image wanted. */
public class ImageHints {
    private final int type, widthInPixels, heightInPixels;

    public ImageHints(int type, int widthInPixels, int heightInPixels) {
        this.type = type;
        this.widthInPixels = widthInPixels;
        this.heightInPixels = heightInPixels;
    }

    public int getType() {
        return type;
    }

    public int getWidthInPixels() {
        return widthInPixels;
    }

    public int getHeightInPixels() {
        return heightInPixels;
    }
}
