package com.ralronia.aegis.offline;

/**
 * What to save of a video: its download options and the chosen ones among them (indexes into
 * DownloadOptions#videoTracks).
 */
public class DownloadSelections {
    public final DownloadOptions options;
    public final int[] selectedTracks;

    public DownloadSelections(DownloadOptions options, int[] selectedTracks) {
        this.options = options;
        this.selectedTracks = selectedTracks;
    }
}
