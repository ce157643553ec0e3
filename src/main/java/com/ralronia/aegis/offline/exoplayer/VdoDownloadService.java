/*
 * Runs the SDK's offline downloads as an ExoPlayer DownloadService. The base service drives work
 * through the DownloadManager from DownloadComponents. While work runs, it shows a foreground
 * notification built from each download's DownloadStatus. A nested listener, registered when the
 * manager is fetched, posts a separate notice each time a download completes or fails. On API 21
 * and above, a PlatformScheduler is supplied for the platform job scheduler.
 */
package com.ralronia.aegis.offline.exoplayer;

import android.app.Notification;
import android.content.Context;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.h.DownloadComponents;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * A service to download media offline.
 */
public class VdoDownloadService extends DownloadService {
    /**
     * Used both as the foreground notification id and as the scheduler's job id. Per-download
     * notices start one above it, so they never replace the progress notification.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 1;

    public VdoDownloadService() {
        // The trailing 0 gives no channel description resource.
        super(FOREGROUND_NOTIFICATION_ID, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, "download_channel", R.string.exo_download_notification_channel_name, 0);
    }

    @Override
    protected PlatformScheduler getScheduler() {
        // PlatformScheduler relies on JobScheduler, which needs API 21; older devices get null and
        // so no scheduler.
        return Util.SDK_INT >= 21 ? new PlatformScheduler(this, FOREGROUND_NOTIFICATION_ID) : null;
    }

    @Override
    protected DownloadManager getDownloadManager() {
        DownloadManager manager = DownloadComponents.getDownloadManager(this);

        VdoDownloadNotificationHelper notificationHelper = DownloadComponents.getNotificationHelper(this);
        // Each call registers another listener on the manager; its ids start at 1 + 1 = 2.
        manager.addListener(
                new DownloadNotificationListener(this, notificationHelper, FOREGROUND_NOTIFICATION_ID + 1));
        return manager;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int taskCount) {
        // Every active download is mapped to a DownloadStatus, so one progress notification covers
        // them all.
        List<DownloadStatus> downloadStatuses = new ArrayList<>();
        for (Download download : downloads) {
            downloadStatuses.add(DownloadStatus.getDownloadStatus(download));
        }

        VdoDownloadNotificationHelper notificationHelper = DownloadComponents.getNotificationHelper(this);
        return notificationHelper.buildProgressNotification(this, downloadStatuses);
    }

    private static final class DownloadNotificationListener implements DownloadManager.Listener {

        private final Context context;
        private final VdoDownloadNotificationHelper notificationHelper;

        /**
         * Next id to post under. It is advanced after each notice, so ids run 2, 3, 4 and each
         * finished download keeps its own notification.
         */
        private int notificationId;

        public DownloadNotificationListener(
                Context context, VdoDownloadNotificationHelper notificationHelper, int firstNotificationId) {
            this.context = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            notificationId = firstNotificationId;
        }

        @Override
        public void onDownloadChanged(
                DownloadManager downloadManager, Download download, Exception finalException) {
            Notification notification;
            DownloadStatus downloadStatus = DownloadStatus.getDownloadStatus(download);
            if (download.state == Download.STATE_COMPLETED) {
                notification =
                        notificationHelper.buildDownloadCompletedNotification(
                                context,
                                downloadStatus);
            } else if (download.state == Download.STATE_FAILED) {
                notification =
                        notificationHelper.buildDownloadFailedNotification(
                                context,
                                downloadStatus);
            } else {
                // Any other state posts nothing and leaves the id counter unchanged.
                return;
            }
            NotificationUtil.setNotification(context, notificationId++, notification);
        }
    }
}
