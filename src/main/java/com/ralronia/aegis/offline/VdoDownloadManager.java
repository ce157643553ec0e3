/*
 * Queues, removes and lists offline saves of HLS videos through ExoPlayer's download machinery,
 * and relays its events to registered listeners. One instance per process comes from getInstance.
 * Its constructor hooks a listener on the shared DownloadManager that turns each change into
 * onQueued, onCompleted, onFailed, onChanged or onDeleted. Adds and removes go through
 * VdoDownloadService, while lookups read the download index on a single background thread and
 * answer on the main thread.
 */
package com.ralronia.aegis.offline;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.util.MimeTypes;
import com.ralronia.aegis.core.h.DownloadComponents;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Saves videos offline through ExoPlayer's DownloadManager and VdoDownloadService, lists the
 * saved ones, and tells its listeners (on the main thread) as saving goes on. A download's id is
 * the media id, and its data the video's meta, under which it plays offline.
 */
public class VdoDownloadManager {
    private static final String TAG = "VdoDownloadManager";
    /**
     * Created lazily by the synchronized getInstance and kept for the life of the process.
     */
    private static VdoDownloadManager instance;
    private final Context context;
    private final DownloadManager downloadManager;
    /**
     * A copy-on-write set lets listeners be added or removed while an event is being delivered,
     * and holds a listener added twice only once.
     */
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs lookups one after another, so index reads never overlap; results go back
     * through mainHandler.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface EventListener {
        void onQueued(String mediaId, DownloadStatus status);

        void onChanged(String mediaId, DownloadStatus status);

        void onFailed(String mediaId, DownloadStatus status);

        void onCompleted(String mediaId, DownloadStatus status);

        void onDeleted(String mediaId);
    }

    public interface QueryResultListener {
        void onQueryResult(List<DownloadStatus> statuses);
    }

    /**
     * Which downloads a lookup returns: all, or those of one media id.
     */
    public static class Query {
        /**
         * Null, the default, selects every download.
         */
        private String mediaId;

        public Query setFilterByMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }
    }

    private VdoDownloadManager(Context context) {
        this.context = context.getApplicationContext();
        downloadManager = DownloadComponents.getDownloadManager(context);
        // The listener is added once, when the singleton is made, and stays for its life.
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(@NonNull DownloadManager manager, @NonNull Download download, @Nullable Exception finalException) {
                String id = download.request.id;
                DownloadStatus status = DownloadStatus.getDownloadStatus(download);
                // Each listener gets exactly one callback per change, picked from the raw
                // ExoPlayer state; stopped, downloading, removing and restarting all reach
                // onChanged.
                for (EventListener listener : listeners) {
                    if (download.state == Download.STATE_QUEUED) listener.onQueued(id, status);
                    else if (download.state == Download.STATE_COMPLETED) listener.onCompleted(id, status);
                    else if (download.state == Download.STATE_FAILED) listener.onFailed(id, status);
                    else listener.onChanged(id, status);
                }
            }

            @Override
            public void onDownloadRemoved(@NonNull DownloadManager manager, @NonNull Download download) {
                for (EventListener listener : listeners) listener.onDeleted(download.request.id);
            }
        });
    }

    public static synchronized VdoDownloadManager getInstance(Context context) {
        // The first caller's context decides which application context is used; contexts passed
        // later are ignored.
        if (instance == null) instance = new VdoDownloadManager(context);
        return instance;
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Queues the download of the chosen tracks; a download of the same media is replaced.
     *
     * @throws IllegalArgumentException when no track, or one the options do not have, is chosen
     */
    public void enqueueV2(DownloadRequest request) {
        DownloadOptions options = request.selections.options;
        List<StreamKey> streamKeys = new ArrayList<>();
        // Each chosen index becomes a stream key into the variant group of the HLS multivariant
        // playlist. For example, selectedTracks {0, 2} over three video tracks gives keys
        // (variant, 0) and (variant, 2), while index 3 throws before anything is queued.
        for (int track : request.selections.selectedTracks) {
            if (track < 0 || track >= options.videoTracks.size()) throw new IllegalArgumentException("no track " + track);
            streamKeys.add(new StreamKey(HlsMultivariantPlaylist.GROUP_INDEX_VARIANT, track));
        }
        // An empty selectedTracks array leaves no keys and is refused here.
        if (streamKeys.isEmpty()) throw new IllegalArgumentException("no track chosen");
        // The download's id is the media id, so a later request for the same media replaces this
        // one. Its data carries the meta, so offline playback and DownloadStatus can read it back.
        com.google.android.exoplayer2.offline.DownloadRequest download =
                new com.google.android.exoplayer2.offline.DownloadRequest.Builder(options.mediaId, Uri.parse(options.contentUrl))
                        .setMimeType(MimeTypes.APPLICATION_M3U8)
                        .setStreamKeys(streamKeys)
                        .setData(options.meta.getBytes(StandardCharsets.UTF_8))
                        .build();
        // The last argument, false, starts the service without a foreground start.
        DownloadService.sendAddDownload(context, VdoDownloadService.class, download, false);
    }

    /**
     * Saves the chosen tracks, like enqueueV2, unless the media is saved or saving already.
     *
     * @throws IllegalStateException when the media is saved or saving
     */
    public void saveOffline(DownloadRequest request) {
        Download download = null;
        try {
            // A failed index read is only logged, and the request then goes ahead as if nothing
            // were saved.
            download = downloadManager.getDownloadIndex().getDownload(request.selections.options.mediaId);
        } catch (IOException e) {
            Log.e(TAG, "download index", e);
        }
        // A failed download may be saved again; any other state, from queued through completed or
        // removing, blocks a new one.
        if (download != null && download.state != Download.STATE_FAILED) throw new IllegalStateException("already saved");
        enqueueV2(request);
    }

    /**
     * Deletes the saved copy of the media.
     */
    public void delete(String mediaId) {
        // Removal goes through the service; listeners hear onDeleted once the manager has removed
        // the record.
        DownloadService.sendRemoveDownload(context, VdoDownloadService.class, mediaId, false);
    }

    /**
     * The saved (completed) media the query selects.
     */
    public void getSavedMediaItems(Query query, QueryResultListener listener) {
        lookUp(query, true, listener);
    }

    /**
     * The downloads in any state that the query selects.
     */
    public void query(Query query, QueryResultListener listener) {
        lookUp(query, false, listener);
    }

    private void lookUp(Query query, boolean completedOnly, QueryResultListener listener) {
        executor.execute(() -> {
            List<DownloadStatus> statuses = new ArrayList<>();
            // The completed-only lookup filters by state in the index itself; the media id filter
            // is then applied row by row.
            try (DownloadCursor cursor = completedOnly
                    ? downloadManager.getDownloadIndex().getDownloads(Download.STATE_COMPLETED)
                    : downloadManager.getDownloadIndex().getDownloads()) {
                while (cursor.moveToNext()) {
                    Download download = cursor.getDownload();
                    if (query.mediaId == null || query.mediaId.equals(download.request.id)) {
                        statuses.add(DownloadStatus.getDownloadStatus(download));
                    }
                }
            } catch (IOException e) {
                // An index error is logged, and the listener still gets whatever rows were read
                // before it, possibly none.
                Log.e(TAG, "download index", e);
            }
            // The listener always answers on the main thread, even for an empty result.
            mainHandler.post(() -> listener.onQueryResult(statuses));
        });
    }
}
