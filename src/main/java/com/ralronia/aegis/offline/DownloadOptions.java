package com.ralronia.aegis.offline;

import com.google.android.exoplayer2.Format;

import java.util.List;

/**
 * What a video offers to save: its media id and name, its meta as saved (with its captions'
 * text inside), its HLS content with the video tracks to choose from (the content's variants, in
 * its order), and its length.
 */
public class DownloadOptions {
    public final String mediaId;
    public final String name;
    public final String meta;
    public final String contentUrl;
    public final List<Format> videoTracks;
    public final long durationMs;

    public DownloadOptions(String mediaId, String name, String meta, String contentUrl, List<Format> videoTracks,
                           long durationMs) {
        this.mediaId = mediaId;
        this.name = name;
        this.meta = meta;
        this.contentUrl = contentUrl;
        this.videoTracks = videoTracks;
        this.durationMs = durationMs;
    }
}
