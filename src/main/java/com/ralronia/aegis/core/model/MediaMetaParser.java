package com.ralronia.aegis.core.model;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same meta read ({@link VideoMeta}) as the expanded Cast controls take it, from the meta a
 * Cast receiver keeps in its media's custom data.
 */
public class MediaMetaParser extends VideoMeta {

    /**
     * A caption track, under the name the Cast controls use.
     */
    public static class SubtitleTrack extends CaptionTrack {
        public SubtitleTrack(JSONObject track) throws JSONException {
            super(track);
        }
    }

    public MediaMetaParser(@Nullable String meta) throws JSONException {
        super(meta);
    }

    /**
     * The player options, overridden by configMap (may be null); null if the meta does not read.
     */
    @Nullable
    public MediaMeta parse(@Nullable HashMap<String, Object> configMap) {
        try {
            return getPlayerOptions(configMap);
        } catch (JSONException e) {
            return null;
        }
    }

    public void fillTracks(List<SubtitleTrack> tracks) {
        JSONArray list = captions();
        for (int i = 0; list != null && i < list.length(); i++) {
            try {
                tracks.add(new SubtitleTrack(list.getJSONObject(i)));
            } catch (JSONException ignored) {
                // a track without a URL cannot be shown or searched
            }
        }
    }
}
