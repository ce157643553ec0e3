package com.ralronia.aegis.core.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's stored lists, kept in its preferences.
 */
public final class SdkUtil {
    private static SdkUtil instance;
    private final Context context;

    private SdkUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SdkUtil getInstance(Context context) {
        if (instance == null) instance = new SdkUtil(context);
        return instance;
    }

    /**
     * Media ids that a host's player activity marked as finished with; they do not count as saved
     * media to clear. Nothing in this library marks any, so the list holds what a host stored.
     */
    public List<String> getPlayerActivityFinishedIDList() {
        return new ArrayList<>(context.getSharedPreferences("vdo_player", Context.MODE_PRIVATE)
                .getStringSet("finished_ids", new java.util.HashSet<>()));
    }
}
