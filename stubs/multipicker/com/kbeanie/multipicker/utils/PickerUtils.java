package com.kbeanie.multipicker.utils;

import android.content.Context;

import com.kbeanie.multipicker.api.CacheLocation;

/**
 * Stand-in for the helper of kbeanie multipicker's sample app that the app calls: the cache
 * location, which is the app's own folder on external storage.
 */
public class PickerUtils {

    public static int getSavedCacheLocation(Context context) {
        return CacheLocation.EXTERNAL_STORAGE_APP_DIR;
    }
}
