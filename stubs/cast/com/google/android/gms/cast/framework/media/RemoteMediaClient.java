/*
 * Each request changes the state at once and returns nothing, where the Cast SDK's client sends it
 * to the receiver and returns a PendingResult.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Cast framework's RemoteMediaClient (see stubs/cast), acting as the device's
 * player: it keeps what it is told (the loaded media with its custom data, position, play state,
 * rate and active tracks), plays on by the clock, ends at the media's duration (read from its HLS
 * playlist as a receiver would), and reports through its callbacks on the main thread.
 */
public class RemoteMediaClient {
    private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<ProgressListener, Long> progressListeners = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaInfo mediaInfo;
    private long[] activeTrackIds = new long[0];
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long position, since, duration;
    private double rate = 1;

    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onAdBreakStatusUpdated() {
        }
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (playerState == MediaStatus.PLAYER_STATE_PLAYING && duration > 0 && position() >= duration) {
                position = duration;
                playerState = MediaStatus.PLAYER_STATE_IDLE;
                idleReason = MediaStatus.IDLE_REASON_FINISHED;
                statusChanged();
            }
            for (ProgressListener listener : progressListeners.keySet()) listener.onProgressUpdated(position(), duration);
            // Progress listeners are called once a second whatever period they were added with,
            // where the Cast SDK keeps to that period; the tick stops once stop clears the media.
            if (mediaInfo != null) handler.postDelayed(this, 1000);
        }
    };

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public boolean addProgressListener(ProgressListener listener, long periodMs) {
        progressListeners.put(listener, periodMs);
        return true;
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    public void load(MediaLoadRequestData request) {
        for (Callback callback : callbacks) callback.onSendingRemoteMediaRequest();
        boolean wasLoaded = mediaInfo != null;
        mediaInfo = request.getMediaInfo();
        activeTrackIds = request.getActiveTrackIds() != null ? request.getActiveTrackIds() : new long[0];
        position = request.getCurrentTime();
        since = SystemClock.elapsedRealtime();
        rate = 1;
        duration = 0;
        idleReason = MediaStatus.IDLE_REASON_NONE;
        playerState = Boolean.FALSE.equals(request.getAutoplay()) ? MediaStatus.PLAYER_STATE_PAUSED : MediaStatus.PLAYER_STATE_PLAYING;
        readDuration(mediaInfo);
        statusChanged();
        if (!wasLoaded) handler.postDelayed(ticker, 1000);
    }

    public void play() {
        if (mediaInfo == null) return;
        position = position();
        since = SystemClock.elapsedRealtime();
        if (playerState == MediaStatus.PLAYER_STATE_IDLE && position >= duration) position = 0;
        playerState = MediaStatus.PLAYER_STATE_PLAYING;
        statusChanged();
    }

    public void pause() {
        if (mediaInfo == null) return;
        position = position();
        playerState = MediaStatus.PLAYER_STATE_PAUSED;
        statusChanged();
    }

    /**
     * Ends the media session.
     */
    public void stop() {
        if (mediaInfo == null) return;
        position = position();
        mediaInfo = null;
        playerState = MediaStatus.PLAYER_STATE_IDLE;
        idleReason = MediaStatus.IDLE_REASON_CANCELED;
        handler.removeCallbacks(ticker);
        statusChanged();
    }

    public void seek(MediaSeekOptions options) {
        if (mediaInfo == null) return;
        position = Math.max(0, duration > 0 ? Math.min(duration, options.getPosition()) : options.getPosition());
        since = SystemClock.elapsedRealtime();
        statusChanged();
    }

    /**
     * Any rate is kept, where the Cast SDK's client rejects a rate outside 0.5 to 2.0 with
     * IllegalArgumentException.
     */
    public void setPlaybackRate(double playbackRate) {
        if (mediaInfo == null) return;
        position = position();
        since = SystemClock.elapsedRealtime();
        rate = playbackRate;
        statusChanged();
    }

    public void setActiveMediaTracks(long[] trackIds) {
        activeTrackIds = trackIds;
        statusChanged();
    }

    public void requestStatus() {
        statusChanged();
    }

    public long getApproximateStreamPosition() {
        return position();
    }

    public long getStreamDuration() {
        return duration;
    }

    public boolean hasMediaSession() {
        return mediaInfo != null;
    }

    public MediaStatus getMediaStatus() {
        return mediaInfo == null ? null : new MediaStatus(mediaInfo, playerState, idleReason, position(), rate, activeTrackIds);
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public int getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isPaused() {
        return playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    private long position() {
        if (playerState != MediaStatus.PLAYER_STATE_PLAYING) return position;
        long now = position + (long) ((SystemClock.elapsedRealtime() - since) * rate);
        return duration > 0 ? Math.min(duration, now) : now;
    }

    private void statusChanged() {
        handler.post(() -> {
            for (Callback callback : callbacks) callback.onStatusUpdated();
        });
    }

    /**
     * Reads the duration of HLS media: the sum of its segments, in the first variant of a
     * multivariant playlist.
     */
    private void readDuration(MediaInfo media) {
        // Only HLS playlists yield a duration: other media, or a playlist that cannot be read,
        // leaves it at 0, so playback never finishes and seeks are not capped, while a real
        // receiver reports the duration of any media it plays.
        new Thread(() -> {
            try {
                String url = media.getContentId();
                String playlist = read(url);
                int variant = playlist.indexOf("#EXT-X-STREAM-INF");
                if (variant >= 0) {
                    String next = playlist.substring(playlist.indexOf('\n', variant) + 1).trim().split("\n")[0].trim();
                    playlist = read(new URL(new URL(url), next).toString());
                }
                double seconds = 0;
                for (String line : playlist.split("\n")) {
                    if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",")[0]);
                }
                long millis = (long) (seconds * 1000);
                handler.post(() -> {
                    if (media == mediaInfo) {
                        duration = millis;
                        statusChanged();
                    }
                });
            } catch (Exception ignored) {
                // a device that cannot read the media reports no duration
            }
        }).start();
    }

    private static String read(String url) throws Exception {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) text.append(line).append('\n');
        }
        return text.toString();
    }
}
