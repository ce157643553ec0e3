package com.ralronia.aegis.core.util;

import android.util.Log;

import com.ralronia.aegis.core.meta.MetaCrypto;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import org.json.JSONException;

/**
 * Small helpers around media ids and logging.
 */
public final class TrackUtil {

    /**
     * The media id of a playbackInfo, under which its offline copy is kept: the id of the video
     * it names, URL-escaped.
     */
    public static String encodePlaybackInfo(String playbackInfo) throws UnsupportedEncodingException, JSONException {
        return URLEncoder.encode(MetaCrypto.readPlaybackInfo(playbackInfo).getString("videoId"), "UTF-8");
    }

    /**
     * The same as {@link #encodePlaybackInfo(String)}.
     */
    public static String getMediaId(String playbackInfo) throws UnsupportedEncodingException, JSONException {
        return encodePlaybackInfo(playbackInfo);
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
