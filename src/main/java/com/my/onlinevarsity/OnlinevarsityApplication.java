package com.my.onlinevarsity;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * The app's start: Fresco must be ready before the first layout that holds a SimpleDraweeView.
 */
public class OnlinevarsityApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
    }
}
