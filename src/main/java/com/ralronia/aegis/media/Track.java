package com.ralronia.aegis.media;

import com.google.android.exoplayer2.C;

import java.util.Objects;

/**
 * A video, audio or text track of the loaded media. type is one of C.TRACK_TYPE_VIDEO, _AUDIO and
 * _TEXT; groupIndex and trackIndex place the track in the player's current track groups. The two
 * sentinels stand for the menu entries "turn off captions" and "adaptive quality" and are compared
 * by identity.
 */
public class Track {
    public static final Track DISABLE_CAPTIONS = new Track(C.TRACK_TYPE_TEXT, null, 0, null, null, -1, -1);
    public static final Track SET_ADAPTIVE = new Track(C.TRACK_TYPE_VIDEO, null, 0, null, null, -1, -1);

    public final int type;
    public final String id;
    public final int bitrate;
    public final String label;
    public final String language;
    public final int groupIndex;
    public final int trackIndex;

    public Track(int type, String id, int bitrate, String label, String language, int groupIndex, int trackIndex) {
        this.type = type;
        this.id = id;
        this.bitrate = bitrate;
        this.label = label;
        this.language = language;
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Track)) return false;
        Track that = (Track) o;
        return type == that.type && groupIndex == that.groupIndex && trackIndex == that.trackIndex
                && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id, groupIndex, trackIndex);
    }

    @Override
    public String toString() {
        return label != null ? label : language != null ? language : String.valueOf(id);
    }
}
