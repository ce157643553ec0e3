/*
 * Finds the default caption track in a list and wraps error logging, and keeps no state.
 */
package com.ralronia.aegis.core.util;

import android.util.Log;

import com.ralronia.aegis.core.model.VideoMeta;

import java.util.List;

public final class PlayerUtils {

    /**
     * The caption track the meta marks as default, or null.
     */
    public static VideoMeta.CaptionTrack findDefaultCaptionTrack(List<VideoMeta.CaptionTrack> tracks) {
        // The first track marked default wins, and an empty list gives null.
        for (VideoMeta.CaptionTrack track : tracks) {
            if (track.isDefault) return track;
        }
        return null;
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
