package com.ralronia.aegis.media;

/**
 * The media a player has loaded or a download holds: its media id (the key of offline copies) and
 * its title.
 */
public class MediaInfo {
    public final String mediaId;
    public final String title;

    public MediaInfo(String mediaId, String title) {
        this.mediaId = mediaId;
        this.title = title;
    }
}
