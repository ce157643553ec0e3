/*
 * Builds the notifications shown while saving offline, all on the channel given at construction.
 * The progress notice averages the running downloads' percentages and lists their titles. The
 * completed and failed notices share one builder and differ only in icon and title string.
 */
package com.ralronia.aegis.offline.exoplayer;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.ralronia.aegis.R;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.List;

/**
 * The notifications of offline saving: the progress of the downloads running, and one for each
 * download that completes or fails.
 */
public class VdoDownloadNotificationHelper {
    private final String channelId;

    public VdoDownloadNotificationHelper(String channelId) {
        this.channelId = channelId;
    }

    public Notification buildProgressNotification(Context context, List<DownloadStatus> downloads) {
        float percent = 0;
        StringBuilder titles = new StringBuilder();
        for (DownloadStatus status : downloads) {
            // Each download adds its share of the average, with negative (unknown) percentages
            // counted as zero: two downloads at 40 and 80 give 20 + 40 = 60.
            percent += Math.max(0, status.downloadPercent) / downloads.size();
            titles.append(titles.length() > 0 ? ", " : "").append(status.mediaInfo.title);
        }
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.vdo_saving_offline))
                .setContentText(titles)
                .setProgress(100, (int) percent, downloads.isEmpty())
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    public Notification buildDownloadCompletedNotification(Context context, DownloadStatus status) {
        return finished(context, android.R.drawable.stat_sys_download_done, R.string.vdo_saved_offline, status);
    }

    public Notification buildDownloadFailedNotification(Context context, DownloadStatus status) {
        return finished(context, android.R.drawable.stat_notify_error, R.string.vdo_save_offline_failed, status);
    }

    private Notification finished(Context context, int icon, int title, DownloadStatus status) {
        // No ongoing flag is set here, so these notices can be dismissed.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(context.getString(title))
                .setContentText(status.mediaInfo.title)
                .build();
    }
}
