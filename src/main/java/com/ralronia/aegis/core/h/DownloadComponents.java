/*
 * Keeps one download database, cache, download manager and notification helper for the process,
 * each created lazily on first request. The manager and the offline reader share the one cache in
 * the app's files directory under vdo_downloads, so offline playback reads what the manager saved.
 * Each lazy creation runs in a method synchronized on the class, so concurrent first calls still
 * create a single object.
 */
package com.ralronia.aegis.core.h;

import android.content.Context;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadNotificationHelper;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * The parts of offline saving, one each for the process: the download database and cache, the
 * download manager that fills them, and the notification helper.
 */
public final class DownloadComponents {
    private static final String CHANNEL_ID = "download_channel";
    private static DatabaseProvider databaseProvider;
    private static Cache cache;
    private static DownloadManager downloadManager;
    private static VdoDownloadNotificationHelper notificationHelper;

    public static synchronized DownloadManager getDownloadManager(Context context) {
        if (downloadManager == null) {
            Context app = context.getApplicationContext();
            // The application context is used so the singleton holds no activity. The manager gets
            // a fixed pool of two threads and fetches through a default HTTP source.
            downloadManager = new DownloadManager(app, getDatabaseProvider(app), getCache(app),
                    new DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2));
            // a refused request is tried once more, not five times
            downloadManager.setMinRetryCount(1);
        }
        return downloadManager;
    }

    public static synchronized VdoDownloadNotificationHelper getNotificationHelper(Context context) {
        // The context argument is not used. The helper depends only on the channel id
        // download_channel.
        if (notificationHelper == null) notificationHelper = new VdoDownloadNotificationHelper(CHANNEL_ID);
        return notificationHelper;
    }

    /**
     * Reads saved media from the download cache only, never from the network, and the saved
     * captions from their data: URLs.
     */
    public static DataSource.Factory getOfflineDataSourceFactory(Context context) {
        // No cache write sink is set, so playing saved media never changes the cache. A new
        // factory is built on each call, but all of them wrap the same cache.
        return new DefaultDataSource.Factory(context, new CacheDataSource.Factory().setCache(getCache(context))
                .setUpstreamDataSourceFactory(null).setCacheWriteDataSinkFactory(null));
    }

    private static synchronized DatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null) databaseProvider = new StandaloneDatabaseProvider(context.getApplicationContext());
        return databaseProvider;
    }

    private static synchronized Cache getCache(Context context) {
        if (cache == null) {
            File directory = new File(context.getApplicationContext().getFilesDir(), "vdo_downloads");
            // NoOpCacheEvictor never removes content, so saved media stays until it is deleted.
            // SimpleCache allows only one instance per directory, which is why this one is kept in
            // a static field.
            cache = new SimpleCache(directory, new NoOpCacheEvictor(), getDatabaseProvider(context));
        }
        return cache;
    }
}
