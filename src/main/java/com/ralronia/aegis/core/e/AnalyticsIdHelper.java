package com.ralronia.aegis.core.e;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The id under which this installation's playback analytics would be reported: made once, then
 * kept in the library's preferences.
 */
public final class AnalyticsIdHelper {
    private static final String PREFS = "vdo_player", KEY = "analytics_id";

    public static synchronized String getAnalyticsId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
