package com.my.onlinevarsity;

import android.content.Context;
import android.widget.VideoView;

/**
 * A VideoView that takes the size it is given (the screen's, in Vedioplay) instead of the video's.
 */
public class MyVideoView extends VideoView {
    private int width, height;

    public MyVideoView(Context context) {
        super(context);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(width, height);
    }
}
