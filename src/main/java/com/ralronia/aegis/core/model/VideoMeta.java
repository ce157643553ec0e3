package com.ralronia.aegis.core.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video's meta as the video service gives it, a JSON object:
 * <pre>
 * {"title": "..", "posters": ["url"], "formats": ["hlse", "dash"],
 *  "content": {"hlse": "url", "dash": "url"}, "licenseUrl": "encrypted (dash)",
 *  "captions": [{"name": "English", "language": "en", "url": "url", "default": true}],
 *  "chapters": [{"title": "..", "startTime": "seconds"}],
 *  "player": {option: value, ..}}
 * </pre>
 * The player options are those of {@link MediaMeta}.
 */
public class VideoMeta {
    protected final JSONObject json;

    public VideoMeta(String meta) throws JSONException {
        json = new JSONObject(meta);
    }

    /**
     * A caption track of the video.
     */
    public static class CaptionTrack {
        public final String name;
        public final String language;
        public final String url;
        public final boolean isDefault;

        public CaptionTrack(JSONObject track) throws JSONException {
            name = track.optString("name", null);
            language = track.optString("language", null);
            url = track.getString("url");
            isDefault = track.optBoolean("default");
        }
    }

    public String[] getSupportedFormats() {
        return strings(json.optJSONArray("formats"));
    }

    public String getEncryptedLicenseUrl() throws JSONException {
        return json.getString("licenseUrl");
    }

    public String getContentUrl(String format) throws JSONException {
        return json.getJSONObject("content").getString(format);
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String[] getPosters() {
        return strings(json.optJSONArray("posters"));
    }

    /**
     * The meta's value under a key, or null.
     */
    public Object opt(String key) {
        return json.opt(key);
    }

    /**
     * The player options of the meta, each overridden by the same key in configMap, with the
     * video's chapters.
     */
    public PlayerOptions getPlayerOptions(HashMap<String, Object> configMap) throws JSONException {
        Map<String, Object> options = new HashMap<>();
        JSONObject player = json.optJSONObject("player");
        if (player != null) {
            for (Iterator<String> keys = player.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = player.get(key);
                options.put(key, value instanceof JSONArray ? list((JSONArray) value) : value);
            }
        }
        if (configMap != null) options.putAll(configMap);
        PlayerOptions playerOptions = new PlayerOptions(options);
        List<SeekTarget> chapters = new ArrayList<>();
        JSONArray list = json.optJSONArray("chapters");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject chapter = list.getJSONObject(i);
            chapters.add(new SeekTarget(chapter.getString("title"), chapter.getString("startTime")));
        }
        playerOptions.setChapterList(chapters);
        return playerOptions;
    }

    public void collectCaptionTracks(List<CaptionTrack> tracks) throws JSONException {
        JSONArray list = captions();
        for (int i = 0; list != null && i < list.length(); i++) tracks.add(new CaptionTrack(list.getJSONObject(i)));
    }

    protected JSONArray captions() {
        return json.optJSONArray("captions");
    }

    private static String[] strings(JSONArray array) {
        String[] values = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < values.length; i++) values[i] = array.optString(i);
        return values;
    }

    private static List<Object> list(JSONArray array) throws JSONException {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) values.add(array.get(i));
        return values;
    }
}
