package com.ralronia.aegis.core.storage;

import android.content.Context;

/**
 * Stored resume positions, one per media id, in the library's preferences.
 */
public final class PlaybackStore {
    private static PlaybackStore instance;
    private final Context context;

    private PlaybackStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PlaybackStore getInstance(Context context) {
        if (instance == null) instance = new PlaybackStore(context);
        return instance;
    }

    /**
     * The stored resume position of the media in milliseconds, as text, or null when none is
     * stored.
     */
    public String getResumeTime(String mediaId) {
        return context.getSharedPreferences("vdo_player", Context.MODE_PRIVATE).getString("resume_" + mediaId, null);
    }
}
