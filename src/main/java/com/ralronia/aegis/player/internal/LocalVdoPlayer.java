/*
 * Plays one video at a time on ExoPlayer. load() resets state, then either reads the meta saved
 * with a completed download or sends the playback info to MetaFetcher; both paths meet in play().
 * play() parses the meta, picks a delivery format and builds a MediaItem with DRM, clipping and
 * caption settings, then build() makes a fresh ExoPlayer and track selector over the right data
 * source. The instance listens to its ExoPlayer and turns the callbacks into PlaybackEventListener
 * events, with params and the loaded flag deciding which load a callback belongs to and whether an
 * error fails the load or playback. load() calls release() before any new player is made.
 */
package com.ralronia.aegis.player.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.ralronia.aegis.core.h.DownloadComponents;
import com.ralronia.aegis.core.meta.MetaCrypto;
import com.ralronia.aegis.core.meta.MetaFetcher;
import com.ralronia.aegis.core.model.MediaMeta;
import com.ralronia.aegis.core.model.VideoMeta;
import com.ralronia.aegis.core.util.SubtitleSearcher;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;

/**
 * The library's local player, over ExoPlayer. load() fetches the video's meta from the video
 * service (or, for offline params, takes it from the download), chooses the delivery format, and
 * plays the content with the meta's captions; listeners hear loading, loaded (once the player is
 * ready), state, progress and buffer (twice a second), seeks, tracks, speed, end and errors.
 */
public class LocalVdoPlayer implements VdoPlayer, Player.Listener {
    private static final String TAG = "LocalVdoPlayer";
    /**
     * Progress and buffer are reported every 500 ms while a player exists.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final Context context;
    private StyledPlayerView playerView;
    private final CopyOnWriteArraySet<PlaybackEventListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * The progress loop is posted to the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled from the meta by play() and kept so a caption search can map a selected text track's
     * id back to its caption entry.
     */
    private final List<VideoMeta.CaptionTrack> captionTracks = new ArrayList<>();
    @Nullable private ExoPlayer exoPlayer;
    @Nullable private DefaultTrackSelector trackSelector;
    @Nullable private MetaFetcher metaFetcher;
    /**
     * The params of the latest load; meta callbacks for any older request are dropped by comparing
     * against this.
     */
    @Nullable private VdoInitParams params;
    @Nullable private VideoMeta meta;
    @Nullable private MediaMeta playerOptions;
    @Nullable private MediaInfo mediaInfo;
    @Nullable private AutoResumeCallback autoResumeCallback;
    /**
     * Set once the player first reaches STATE_READY after a load; before that, player errors are
     * reported as load errors.
     */
    private boolean loaded;

    private final Runnable progressReporter = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once release() has cleared the player, even if a run was already
            // queued.
            if (exoPlayer == null) return;
            for (PlaybackEventListener listener : listeners) {
                listener.onProgress(exoPlayer.getCurrentPosition());
                listener.onBufferUpdate(exoPlayer.getBufferedPosition());
            }
            // Reschedules itself, so one post starts a loop that runs until release() removes it.
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    private final MetaFetcher.MetaCallback metaCallback = new MetaFetcher.MetaCallback() {
        @Override
        public void onMetaFetched(Object request, int code, String receivedMetaString) {
            // Identity check: a reply for params that a newer load has replaced is ignored.
            if (request == params) play((VdoInitParams) request, receivedMetaString, null);
        }

        @Override
        public void onMetaFetchFailed(Object request, int code, String errorBody, @Nullable Throwable t) {
            if (request != params) return;
            Log.e(TAG, "meta not received: " + code + " " + errorBody, t);
            // the same codes as the Cast player's
            int errorCode = code >= 400 && code < 500 ? 5122 : code >= 500 && code < 600 ? 5123
                    : t instanceof IOException ? 5124 : 5120;
            loadError(new ErrorDescription(errorCode, "error getting meta data", code));
        }
    };

    public LocalVdoPlayer(Context context, StyledPlayerView playerView) {
        this.context = context.getApplicationContext();
        this.playerView = playerView;
        MetaFetcher.setup(context);
    }

    @Override
    public void load(VdoInitParams videoInit) {
        // Tears down any previous player and pending meta fetch first, so callbacks of the old
        // load cannot reach the new one.
        release();
        params = videoInit;
        loaded = false;
        meta = null;
        mediaInfo = null;
        // Cleared here so a failed load does not leave the last video's captions, meta or media
        // info behind.
        captionTracks.clear();
        for (PlaybackEventListener listener : listeners) listener.onLoading(videoInit);
        // Offline params skip the network: the meta comes from the download's request data.
        if (videoInit.offlinePlayback) {
            Download download = null;
            try {
                download = DownloadComponents.getDownloadManager(context).getDownloadIndex().getDownload(videoInit.mediaId);
            } catch (IOException e) {
                Log.e(TAG, "download index", e);
            }
            // Only a completed download plays; a missing or unfinished one, or an index that could
            // not be read, ends the load with error 4101.
            if (download == null || download.state != Download.STATE_COMPLETED) {
                loadError(new ErrorDescription(4101, "no saved media " + videoInit.mediaId, -1));
            } else {
                play(videoInit, new String(download.request.data, StandardCharsets.UTF_8), download);
            }
            return;
        }
        String encodedInfo;
        try {
            // If the playback info cannot be encoded, the load fails at once, before any fetch.
            encodedInfo = MetaCrypto.encryptPlaybackInfo(videoInit.playbackInfo);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            loadError(new ErrorDescription(4101, "init params invalid", -1));
            return;
        }
        metaFetcher = new MetaFetcher();
        // The fetch answers through metaCallback, with videoInit as the request so stale answers
        // can be recognised.
        metaFetcher.fetch(MetaFetcher.metaUrl(null, encodedInfo, videoInit.otp), videoInit, metaCallback);
    }

    /**
     * Plays the content the meta describes; a saved download plays from the download cache.
     */
    private void play(VdoInitParams params, String serializedMeta, @Nullable Download download) {
        String format, licenseUrl = null;
        try {
            // Meta, format and media info are all parsed before any player exists, so a bad meta
            // fails with 3104 and leaves no player behind.
            meta = new VideoMeta(serializedMeta);
            format = selectFormat(meta, params.techOverride);
            mediaInfo = MetaCrypto.parseMediaInfo(serializedMeta, params);
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            loadError(new ErrorDescription(3104, "meta data in bad format", -1));
            return;
        }
        // Null means the meta offers no format that the params allow and this player plays.
        if (format == null) {
            loadError(new ErrorDescription(1220, "no supported media delivery format available", -1));
            return;
        }
        MediaItem.Builder item;
        try {
            // Only dash gets a licence URL, decrypted with MetaCrypto.keyOf(params); hlse gets no
            // DRM configuration here.
            if ("dash".equals(format)) {
                licenseUrl = MetaCrypto.decrypt(meta.getEncryptedLicenseUrl(), MetaCrypto.keyOf(params));
            }
            // A download rebuilds its saved media item, stream keys included, while online play
            // uses the meta's URL for the chosen format.
            item = download != null ? download.request.toMediaItem().buildUpon()
                    : new MediaItem.Builder().setUri(meta.getContentUrl(format));
            playerOptions = meta.getPlayerOptions(params.configMap);
            meta.collectCaptionTracks(captionTracks);
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            loadError(new ErrorDescription(3105, "meta data in bad format", -1));
            return;
        }
        // Set from the chosen format, so the media source factory picks the DASH or HLS source
        // whatever the URI looks like.
        item.setMimeType("dash".equals(format) ? MimeTypes.APPLICATION_MPD : MimeTypes.APPLICATION_M3U8);
        // Widevine needs the licence server; offline media would carry their saved licence.
        if (licenseUrl != null) {
            item.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri(licenseUrl).build());
        }
        // The first poster, if any, becomes the artwork; an empty list leaves none.
        String[] posters = meta.getPosters();
        item.setMediaMetadata(new MediaMetadata.Builder().setTitle(meta.getTitle())
                .setArtworkUri(posters.length > 0 ? Uri.parse(posters[0]) : null).build());
        // An end time of Integer.MAX_VALUE means no end and maps to end of source; otherwise
        // playback is clipped to startTimeMs through endTimeMs.
        item.setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(params.startTimeMs)
                .setEndPositionMs(params.endTimeMs == Integer.MAX_VALUE ? C.TIME_END_OF_SOURCE : params.endTimeMs)
                .build());
        List<MediaItem.SubtitleConfiguration> subtitles = new ArrayList<>();
        for (VideoMeta.CaptionTrack track : captionTracks) {
            // Each caption becomes a side-loaded WebVTT track whose id is its URL, which is how
            // searchInSelectedSubtitle later finds it. A default caption is flagged so it can be
            // picked without a user choice.
            subtitles.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(track.url))
                    .setId(track.url)
                    .setMimeType(MimeTypes.TEXT_VTT)
                    .setLanguage(track.language)
                    .setLabel(track.name)
                    .setSelectionFlags(track.isDefault ? C.SELECTION_FLAG_DEFAULT : 0)
                    .build());
        }
        item.setSubtitleConfigurations(subtitles);

        // Downloaded media read through the offline cache factory; online media use the default
        // data source.
        DataSource.Factory dataSources = download != null ? DownloadComponents.getOfflineDataSourceFactory(context)
                : new DefaultDataSource.Factory(context);
        build(params, dataSources);
        // resumeTimeMs is the start position within the clipped item.
        exoPlayer.setMediaItem(item.build(), params.resumeTimeMs);
        exoPlayer.setPlayWhenReady(params.autoplay);
        exoPlayer.prepare();
        // Starts the progress loop; release() is what stops it.
        handler.post(progressReporter);
    }

    /**
     * The first of the meta's formats that these params allow and this player plays: dash when
     * the meta has its licence, or hlse (HLS with AES-128).
     */
    @Nullable
    private static String selectFormat(VideoMeta meta, String[] techOverride) {
        for (String format : meta.getSupportedFormats()) {
            // An empty techOverride allows every format; otherwise only the listed ones are
            // considered, in the meta's order.
            if (techOverride.length > 0 && !Arrays.asList(techOverride).contains(format)) continue;
            // Dash counts only when the meta has a licenseUrl: formats [dash, hlse] with no
            // licence and no override return hlse.
            if ("dash".equals(format) && meta.opt("licenseUrl") != null || "hlse".equals(format)) return format;
        }
        return null;
    }

    private void build(VdoInitParams params, DataSource.Factory dataSources) {
        // A new selector for each build, so overrides chosen for the last video do not carry over.
        trackSelector = new DefaultTrackSelector(context);
        DefaultTrackSelector.Parameters.Builder selection = trackSelector.buildUponParameters()
                .setForceLowestBitrate(params.forceLowestBitrate)
                .setForceHighestSupportedBitrate(params.forceHighestSupportedBitrate);
        // The cap is given in kbps and the selector takes bps, so 2500 becomes 2,500,000;
        // MAX_VALUE means no cap.
        if (params.maxVideoBitrateKbps != Integer.MAX_VALUE) selection.setMaxVideoBitrate(params.maxVideoBitrateKbps * 1000);
        if (params.preferredCaptionsLanguage != null) selection.setPreferredTextLanguage(params.preferredCaptionsLanguage);
        trackSelector.setParameters(selection);
        DefaultLoadControl.Builder loadControl = new DefaultLoadControl.Builder();
        if (params.bufferingGoalMs > 0) {
            int goal = params.bufferingGoalMs;
            // A goal sets both the minimum and maximum buffer, and caps both start thresholds: a
            // goal of 1000 ms gives 1000, 1000, then each default clipped to 1000.
            loadControl.setBufferDurationsMs(goal, goal, Math.min(goal, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS),
                    Math.min(goal, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS));
        }
        exoPlayer = new ExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl.build())
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSources))
                .build();
        // This instance hears every player callback until release() removes it.
        exoPlayer.addListener(this);
        playerView.setPlayer(exoPlayer);
    }

    private void loadError(ErrorDescription error) {
        // The params current at the time of the error go to listeners, so they can tell which load
        // failed.
        VdoInitParams failed = params;
        for (PlaybackEventListener listener : listeners) listener.onLoadError(failed, error);
    }

    /**
     * Shows this player's video in the view (again, after another player had the screen, or in a
     * new view of its fragment).
     */
    public void restore(StyledPlayerView view) {
        playerView = view;
        // The player may be null here, for example after release().
        view.setPlayer(exoPlayer);
    }

    // Player.Listener

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // onLoaded fires once per load, on the first ready state; later buffering and ready cycles
        // only report state.
        if (playbackState == Player.STATE_READY && !loaded) {
            loaded = true;
            for (PlaybackEventListener listener : listeners) listener.onLoaded(params);
        }
        for (PlaybackEventListener listener : listeners) listener.onPlayerStateChanged(getPlayWhenReady(), playbackState);
        if (playbackState == Player.STATE_ENDED) {
            for (PlaybackEventListener listener : listeners) listener.onMediaEnded(params);
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // ExoPlayer reports play-when-ready apart from the playback state, so both are sent
        // together as one state change.
        for (PlaybackEventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, getPlaybackState());
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
        // Only seeks are reported; other jumps, such as automatic transitions, are not.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            for (PlaybackEventListener listener : listeners) listener.onSeekTo(newPosition.positionMs);
        }
    }

    @Override
    public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {
        for (PlaybackEventListener listener : listeners) listener.onPlaybackSpeedChanged(playbackParameters.speed);
    }

    /**
     * Listeners hear the available tracks and the selected ones.
     */
    @Override
    public void onTracksChanged(@NonNull Tracks tracks) {
        // Both lists are read from the player's current tracks rather than from the event's
        // argument.
        Track[] available = getAvailableTracks(), selected = getSelectedTracks();
        for (PlaybackEventListener listener : listeners) listener.onTracksChanged(available, selected);
    }

    /**
     * An error before the media is ready fails its load; later ones are playback errors.
     */
    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        Log.e(TAG, "playback error", error);
        // The HTTP status is given only when the cause is a bad response code; otherwise it is -1.
        int status = error.getCause() instanceof HttpDataSource.InvalidResponseCodeException
                ? ((HttpDataSource.InvalidResponseCodeException) error.getCause()).responseCode : -1;
        ErrorDescription description = new ErrorDescription(error.errorCode, error.getErrorCodeName(), status);
        for (PlaybackEventListener listener : listeners) {
            if (loaded) listener.onError(params, description);
            else listener.onLoadError(params, description);
        }
    }

    // VdoPlayer

    @Override
    public void addPlaybackEventListener(PlaybackEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removePlaybackEventListener(PlaybackEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public MediaInfo getCurrentMedia() {
        // Null until play() has parsed the meta of a load.
        return mediaInfo;
    }

    /**
     * Adaptive unless a video track was chosen.
     */
    @Override
    public boolean isAdaptive() {
        if (trackSelector == null) return true;
        // Any video override means setSelectedTracks fixed a track; SET_ADAPTIVE clears these
        // overrides.
        for (TrackSelectionOverride override : trackSelector.getParameters().overrides.values()) {
            if (override.getType() == C.TRACK_TYPE_VIDEO) return false;
        }
        return true;
    }

    @Override
    public long getDuration() {
        long duration = exoPlayer != null ? exoPlayer.getDuration() : C.TIME_UNSET;
        // An unknown duration reads as 0.
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    @Override
    public long getCurrentTime() {
        return exoPlayer != null ? exoPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getBufferedTime() {
        return exoPlayer != null ? exoPlayer.getBufferedPosition() : 0;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (exoPlayer != null) exoPlayer.setPlayWhenReady(playWhenReady);
    }

    @Override
    public boolean getPlayWhenReady() {
        return exoPlayer != null && exoPlayer.getPlayWhenReady();
    }

    @Override
    public int getPlaybackState() {
        return exoPlayer != null ? exoPlayer.getPlaybackState() : STATE_IDLE;
    }

    @Override
    public void seekTo(long positionMillis) {
        // Negative positions are clamped to 0.
        if (exoPlayer != null) exoPlayer.seekTo(Math.max(0, positionMillis));
    }

    @Override
    public float getPlaybackSpeed() {
        return exoPlayer != null ? exoPlayer.getPlaybackParameters().speed : 1f;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        if (exoPlayer != null) exoPlayer.setPlaybackSpeed(speed);
    }

    @Override
    public boolean isSpeedControlSupported() {
        return true;
    }

    /**
     * SET_ADAPTIVE lets the player choose the video track again, DISABLE_CAPTIONS turns captions
     * off, and any other track is played in place of the others of its type.
     */
    @Override
    public void setSelectedTracks(Track[] trackSelection) {
        // Ignored until a player exists.
        if (exoPlayer == null || trackSelector == null) return;
        List<Tracks.Group> groups = exoPlayer.getCurrentTracks().getGroups();
        DefaultTrackSelector.Parameters.Builder selection = trackSelector.buildUponParameters();
        for (Track track : trackSelection) {
            if (track == Track.SET_ADAPTIVE) {
                selection.clearOverridesOfType(C.TRACK_TYPE_VIDEO);
            } else if (track == Track.DISABLE_CAPTIONS) {
                selection.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
            } else if (track != null && track.groupIndex < groups.size()) {
                if (track.type == C.TRACK_TYPE_TEXT) selection.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
                // setOverrideForType replaces any override of the same type, so one track per type
                // is kept: of two audio tracks chosen, the last one wins.
                selection.setOverrideForType(new TrackSelectionOverride(groups.get(track.groupIndex).getMediaTrackGroup(), track.trackIndex));
            }
        }
        // All changes take effect at once, when the built parameters are set.
        trackSelector.setParameters(selection);
    }

    @Override
    public Track[] getSelectedTracks() {
        return tracks(true);
    }

    @Override
    public Track[] getAvailableTracks() {
        return tracks(false);
    }

    private Track[] tracks(boolean selectedOnly) {
        List<Track> tracks = new ArrayList<>();
        if (exoPlayer == null) return new Track[0];
        List<Tracks.Group> groups = exoPlayer.getCurrentTracks().getGroups();
        for (int g = 0; g < groups.size(); g++) {
            Tracks.Group group = groups.get(g);
            for (int i = 0; i < group.length; i++) {
                // For the selected list each group is filtered by isTrackSelected; the indexes g
                // and i are what setSelectedTracks expects.
                if (selectedOnly && !group.isTrackSelected(i)) continue;
                Format format = group.getTrackFormat(i);
                tracks.add(new Track(group.getType(), format.id, format.bitrate, format.label, format.language, g, i));
            }
        }
        return tracks.toArray(new Track[0]);
    }

    @Override
    public void release() {
        // The progress loop is removed and a pending fetch cancelled before the player goes, so
        // neither outlives it.
        handler.removeCallbacks(progressReporter);
        if (metaFetcher != null) metaFetcher.cancel();
        metaFetcher = null;
        if (exoPlayer != null) {
            exoPlayer.removeListener(this);
            exoPlayer.release();
        }
        // With the player null, every getter falls back to its default and every setter does
        // nothing.
        exoPlayer = null;
    }

    @Override
    public void stop() {
        // Unlike release(), this keeps the player, which can be prepared again.
        if (exoPlayer != null) exoPlayer.stop();
    }

    /**
     * The meta's value under the key, for the loaded media.
     */
    @Override
    public Object getPlaybackProperty(String key) {
        // Null before a meta has been parsed, or when the key is absent.
        return meta != null ? meta.opt(key) : null;
    }

    @Override
    public MediaMeta getPlayerOptions() {
        return playerOptions;
    }

    /**
     * Searches the caption track that is on.
     */
    @Override
    public void searchInSelectedSubtitle(String query, SubtitleSearchListener listener) {
        VideoMeta.CaptionTrack selected = null;
        for (Track track : getSelectedTracks()) {
            if (track.type != C.TRACK_TYPE_TEXT) continue;
            for (VideoMeta.CaptionTrack caption : captionTracks) {
                // A text track's id is its caption URL, as play() set it. The last match wins, and
                // with no captions on, null is passed to the searcher.
                if (caption.url.equals(track.id)) selected = caption;
            }
        }
        new SubtitleSearcher().search(selected, query, listener);
    }

    @Override
    public void setAutoResumeCallback(AutoResumeCallback callback) {
        autoResumeCallback = callback;
    }
}
