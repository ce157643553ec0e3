/*
 * Turns an ExoPlayer Download into this library's own snapshot: a status code, the media id and
 * title, and the progress figures. getDownloadStatus maps the download's state to a STATUS_ value.
 * It reads the title from the meta saved as the request's data, and falls back to the id when that
 * meta does not parse.
 */
package com.ralronia.aegis.offline;

import com.google.android.exoplayer2.offline.Download;
import com.ralronia.aegis.core.model.VideoMeta;
import com.ralronia.aegis.media.MediaInfo;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;

/**
 * The state of a saved or saving video: its status (one of the STATUS_ values), its media and its
 * progress.
 */
public class DownloadStatus {
    public static final int STATUS_QUEUED = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_FAILED = 4;
    public static final int STATUS_COMPLETED = 5;
    public static final int STATUS_REMOVING = 6;

    public final int status;
    public final MediaInfo mediaInfo;
    public final float downloadPercent;
    public final long bytesDownloaded;

    private DownloadStatus(int status, MediaInfo mediaInfo, float downloadPercent, long bytesDownloaded) {
        this.status = status;
        this.mediaInfo = mediaInfo;
        this.downloadPercent = downloadPercent;
        this.bytesDownloaded = bytesDownloaded;
    }

    /**
     * The status of a download of the player's, whose data is the video's meta.
     */
    public static DownloadStatus getDownloadStatus(Download download) {
        int status;
        // Queued and restarting both count as queued; every state not listed here, failed
        // included, falls to STATUS_FAILED.
        switch (download.state) {
            case Download.STATE_QUEUED:
            case Download.STATE_RESTARTING:
                status = STATUS_QUEUED;
                break;
            case Download.STATE_DOWNLOADING:
                status = STATUS_DOWNLOADING;
                break;
            case Download.STATE_STOPPED:
                status = STATUS_PAUSED;
                break;
            case Download.STATE_COMPLETED:
                status = STATUS_COMPLETED;
                break;
            case Download.STATE_REMOVING:
                status = STATUS_REMOVING;
                break;
            default:
                status = STATUS_FAILED;
        }
        String title;
        try {
            // The request's data holds the video's meta as UTF-8 JSON, as enqueueV2 stores it, so
            // decoding it back gives the title for listings and notifications.
            title = new VideoMeta(new String(download.request.data, StandardCharsets.UTF_8)).getTitle();
        } catch (JSONException e) {
            // A meta that does not parse still yields a status, titled by the media id.
            title = download.request.id;
        }
        return new DownloadStatus(status, new MediaInfo(download.request.id, title), download.getPercentDownloaded(),
                download.getBytesDownloaded());
    }
}
