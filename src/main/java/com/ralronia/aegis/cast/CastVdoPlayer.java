/*
 * Plays videos on a Cast receiver through the player interface, driving the RemoteMediaClient of
 * whichever Cast session is current. load() encrypts the playback info, fetches metadata over
 * HTTP, picks a delivery format, resolves content and license URLs, and sends the receiver a media
 * item whose custom data carries the playback info and the raw metadata. joinSession() reads that
 * custom data back to adopt media already on the receiver without a new fetch. Receiver status and
 * progress callbacks reach updateInternalState and onProgressUpdated, which turn them into
 * listener events and LiveData values. currentRequest is shared by all of these paths, and its
 * identity is compared to drop responses for requests that have since been replaced.
 */
package com.ralronia.aegis.cast;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.ralronia.aegis.core.check.CallChecker;
import com.ralronia.aegis.core.meta.MetaCrypto;
import com.ralronia.aegis.core.meta.MetaFetcher;
import com.ralronia.aegis.core.model.PlayerOptions;
import com.ralronia.aegis.core.model.VideoMeta;
import com.ralronia.aegis.core.util.PlayerUtils;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cast implementation of VdoPlayer
 */
public class CastVdoPlayer implements VdoPlayer {

    private static final String TAG = "CastVdoPlayer";
    /**
     * Base address passed to MetaFetcher.metaUrl together with the encrypted playback info and the
     * OTP.
     */
    private static final String METADATA_BASE_URL = "https://meta.example/api/meta/";
    /**
     * buildMediaInfo stores values in the receiver media's custom data under these keys, and
     * joinSession and updateSessionMatch read them back, so renaming a key stops matching of media
     * loaded under the old name.
     */
    private static final String CUSTOM_KEY_PARAM_META = "meta";
    private static final String CUSTOM_KEY_PARAM_PLAYBACK_INFO = "playbackInfo";
    private static final String CUSTOM_KEY_LICENSE = "licenseUrl";
    /**
     * Used both to write the title in buildMediaInfo and to read it in updateSessionMatch, so the
     * two must agree.
     */
    private static final String BUNDLE_KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    /**
     * Copy-on-write iteration lets a listener add or remove listeners from inside a callback
     * without a ConcurrentModificationException; adding the same listener twice has no effect.
     */
    @NonNull private final CopyOnWriteArraySet<PlaybackEventListener> listeners;
    /**
     * Error callbacks are posted through this handler so they reach listeners on the main looper.
     */
    @NonNull private final Handler mainHandler;
    /**
     * May be null; every method that calls check() skips it in that case.
     */
    @Nullable private final CallChecker callChecker;
    private final CastContext castContext;
    private final SessionListener sessionListener;
    /**
     * Only notified from attachClient, so a listener set after construction isn't told about a
     * session already attached in the constructor.
     */
    private CastSessionAvailabilityListener sessionAvailabilityListener;
    /**
     * Null while no Cast session is attached; most commands then do nothing and getters fall back
     * to cached values.
     */
    @Nullable private RemoteMediaClient remoteMediaClient;
    /**
     * Replaced by load and joinSessionWithMeta; meta callbacks compare against it by identity, so
     * a response for an older request is ignored.
     */
    @Nullable private LoadRequest currentRequest;
    /**
     * At most one fetcher is kept; fetchMetaData cancels the previous one before starting another.
     */
    @Nullable private MetaFetcher metaFetcher;
    /**
     * Both values are cached so updateInternalState can notify listeners only when one of them
     * changes.
     */
    private boolean playWhenReady;
    private int playbackState;
    /**
     * Replaced from the metadata in onMetaReceived, and reset to defaults if track preparation
     * fails.
     */
    private PlayerOptions playerOptions = new PlayerOptions();
    /**
     * Both are written with setValue, which LiveData only allows on the main thread, so
     * updateInternalState and updateSessionMatch must run there.
     */
    MutableLiveData<String> title = new MutableLiveData<>();
    MutableLiveData<Boolean> sessionMatched = new MutableLiveData<>();

    @Override
    public void setAutoResumeCallback(@NonNull AutoResumeCallback autoResumeCallback) {
        // 不可用
    }

    /**
     * 监听请求成功还是失败
     */
    private MetaFetcher.MetaCallback metaCallback = new MetaFetcher.MetaCallback() {
        // Requires an attached client as well as a current request, because onMetaReceived ends by
        // calling load on that client.
        @Override
        public void onMetaFetched(Object request, int code, String receivedMetaString) {
            if (currentRequest == request && remoteMediaClient != null) onMetaReceived(receivedMetaString);
        }

        @Override
        public void onMetaFetchFailed(Object request, int code, String errorBody, @Nullable Throwable t) {
            // The HTTP status is tested before the throwable, so a 503 that also carries an
            // IOException maps to 5123, while code 0 with an IOException maps to 5124.
            if (currentRequest == request) {
                Log.e(TAG, "not received " + (t != null ? t.toString() : ""));
                // The only fetch call in this class passes a LoadRequest, so the cast holds for
                // requests started here.
                final LoadRequest r = (LoadRequest) request;
                final VdoInitParams params = r.params;
                final int errorCode;
                if (code >= 400 && code < 500)  errorCode = 5122; // http client error
                else if (code >= 500 && code < 600) errorCode = 5123; // http server error
                else if (t instanceof IOException) errorCode = 5124; // network error
                else errorCode = 5120;
                // Unlike the other error paths, which pass -1, this one carries the HTTP status
                // code as the third argument.
                final ErrorDescription errorDescription = new ErrorDescription(errorCode, "error getting meta data", code);
                // params is captured before posting, so listeners get the failed request's params
                // even if currentRequest changes before the runnable runs.
                mainHandler.post(() -> {
                    for (PlaybackEventListener listener : listeners) {
                        listener.onLoadError(params, errorDescription);
                    }
                });
            }
        }
    };

    /**
     * 表示一个要加载的请求
     */
    private static final class LoadRequest {
        @NonNull
        final VdoInitParams params;
        /**
         * Parsed from the metadata by onMetaReceived or joinSessionWithMeta; stays null until
         * parsing succeeds.
         */
        MediaInfo mediaInfo;
        /**
         * position and duration are filled by onProgressUpdated and serve as fallbacks for the
         * getters once no client is attached.
         */
        long position;
        long duration;
        /**
         * Set once the receiver first reports playing or paused, so onLoaded fires at most once
         * per request.
         */
        boolean loaded;

        LoadRequest(@NonNull VdoInitParams params) {
            this.params = params;
        }
    }

    /**
     * The session listener is registered before the current session is read, so a session that
     * starts afterwards still reaches attachClient through onSessionStarted.
     */
    public CastVdoPlayer(@NonNull CastContext castContext) {
        this.castContext = castContext;
        sessionListener = new SessionListener();

        listeners = new CopyOnWriteArraySet<>();
        mainHandler = new Handler(Looper.getMainLooper());
        callChecker = CallChecker.getInstance(null);

        SessionManager sessionManager = castContext.getSessionManager();
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
        final CastSession cs = sessionManager.getCurrentCastSession();
        final RemoteMediaClient rmc = cs != null ? cs.getRemoteMediaClient() : null;
        attachClient(rmc);
        playbackState = STATE_IDLE;
        updateInternalState();
    }

    @Override
    public void addPlaybackEventListener(@NonNull PlaybackEventListener listener) {
        if (callChecker != null) callChecker.check();
        listeners.add(listener);
    }

    @Override
    public boolean getPlayWhenReady() {
        if (callChecker != null) callChecker.check();
        return playWhenReady;
    }

    @Override
    public long getCurrentTime() {
        if (callChecker != null) callChecker.check();
        // Prefers the receiver's interpolated position; without a client it returns the last
        // progress value of the current request, or 0 if there is no request.
        return remoteMediaClient != null
                ? remoteMediaClient.getApproximateStreamPosition()
                : currentRequest != null ? currentRequest.position : 0;
    }

    @Override
    public long getDuration() {
        if (callChecker != null) callChecker.check();
        return remoteMediaClient != null
                ? remoteMediaClient.getStreamDuration()
                : currentRequest != null ? currentRequest.duration : 0;
    }

    @Override
    public int getPlaybackState() {
        if (callChecker != null) callChecker.check();
        return playbackState;
    }

    public boolean isCastSessionAvailable() {
        if (callChecker != null) callChecker.check();
        return remoteMediaClient != null;
    }

    /**
     * Paused and buffering also count as playing, and so does an idle state with any reason other
     * than finished; for example, idle with reason finished gives false.
     */
    public boolean isVideoPlaying() {
        // a session counts as playing unless it went idle because the media finished
        return remoteMediaClient != null && remoteMediaClient.hasMediaSession()
                && (remoteMediaClient.getMediaStatus().getPlayerState() != MediaStatus.PLAYER_STATE_IDLE
                || remoteMediaClient.getMediaStatus().getIdleReason() != MediaStatus.IDLE_REASON_FINISHED);
    }

    /**
     * Adopts media already on the receiver when its stored playback info equals the one in
     * vdoInitParams, reusing the stored metadata instead of fetching it again. Returns false with
     * no client, no media session, no media info or a different playback info.
     */
    public boolean joinSession(@NonNull VdoInitParams vdoInitParams) {
        if (callChecker != null) callChecker.check();
        if (remoteMediaClient != null) {
            String serializedMeta = null;
            boolean matched;
            com.google.android.gms.cast.MediaInfo mediaInfo;
            if (remoteMediaClient.hasMediaSession() && (mediaInfo = remoteMediaClient.getMediaInfo()) != null) {
                JSONObject customData = mediaInfo.getCustomData();
                String encodedInfoOnSession = customData != null ? customData.optString(CUSTOM_KEY_PARAM_PLAYBACK_INFO) : null;
                if (customData != null) serializedMeta = customData.optString(CUSTOM_KEY_PARAM_META);
                // encodedInfoOnSession is null when the receiver media has no custom data, and
                // equals then returns false.
                matched = vdoInitParams.playbackInfo.equals(encodedInfoOnSession);
            } else {
                matched = false;
            }
            if (matched) {
                // matched can only be true when customData was non-null, so serializedMeta has
                // been read from it by now.
                joinSessionWithMeta(vdoInitParams, serializedMeta);
                return true;
            }
        }
        return false;
    }

    @Override
    public void load(@NonNull VdoInitParams vdoInitParams) {
        if (callChecker != null) callChecker.check();
        // currentRequest is assigned before the fetch starts so the meta callback's identity check
        // matches this request; without a client only a warning is logged and listeners get no
        // error.
        if (remoteMediaClient != null) fetchMetaData(currentRequest = new LoadRequest(vdoInitParams));
        else Log.w(TAG, "Cannot load, cast session not available");
    }


    @Override
    public void release() {
        if (callChecker != null) callChecker.check();
        // Unregisters this instance from the session manager and the client, so later session and
        // status changes no longer reach it.
        castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        if (remoteMediaClient != null) {
            remoteMediaClient.unregisterCallback(sessionListener);
            remoteMediaClient.removeProgressListener(sessionListener);
        }
    }

    @Override
    public void removePlaybackEventListener(@NonNull PlaybackEventListener listener) {
        if (callChecker != null) callChecker.check();
        listeners.remove(listener);
    }

    @Override
    public void seekTo(long position) {
        if (callChecker != null) callChecker.check();
        // A non-null status implies a non-null client; the position goes straight into
        // MediaSeekOptions, which takes milliseconds.
        if (getMediaStatus() != null) {
            remoteMediaClient.seek(new MediaSeekOptions.Builder().setPosition(position).build());
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (callChecker != null) callChecker.check();
        // playWhenReady is not changed here; the next status update recomputes it from isPaused().
        if (remoteMediaClient != null) {
            if (playWhenReady) remoteMediaClient.play();
            else remoteMediaClient.pause();
        }
    }

    /**
     * Cast does not support this feature currently
     */
    @Override
    public void setPlaybackSpeed(float speed) {
        if (callChecker != null) callChecker.check();
    }

    @Override
    public float getPlaybackSpeed() {
        if (callChecker != null) callChecker.check();
        // Always reports normal speed, since setPlaybackSpeed ignores its argument.
        return 1;
    }

    @Override
    public boolean isSpeedControlSupported() {
        if (callChecker != null) callChecker.check();
        // Cast does not support this feature currently
        return false;
    }

    public void setSessionAvailabilityListener(CastSessionAvailabilityListener sessionAvailabilityListener) {
        if (callChecker != null) callChecker.check();
        this.sessionAvailabilityListener = sessionAvailabilityListener;
    }

    @Override
    public void stop() {
        if (callChecker != null) callChecker.check();
        // Setting idle before stopping means the idle status the receiver sends back is not turned
        // into ended by updateInternalState, so onMediaEnded does not fire for a stop.
        playbackState = STATE_IDLE;
        if (remoteMediaClient != null) remoteMediaClient.stop();
    }

    @Nullable
    public MutableLiveData<String> getTitle() {
        return title;
    }

    @Nullable
    @Override
    public MediaInfo getCurrentMedia() {
        if (callChecker != null) callChecker.check();
        // Null until the metadata for the current request has been parsed.
        return (currentRequest != null) ? currentRequest.mediaInfo : null;
    }

    @NonNull
    @Override
    public PlayerOptions getPlayerOptions() {
        return playerOptions;
    }

    @Nullable
    @Override
    public Track[] getAvailableTracks() {
        if (callChecker != null) callChecker.check();
        // An empty array rather than null, so callers can iterate without a null check.
        return new Track[0];
    }

    @Override
    public boolean isAdaptive() {
        if (callChecker != null) callChecker.check();
        return false;
    }

    @Nullable
    @Override
    public Track[] getSelectedTracks() {
        if (callChecker != null) callChecker.check();
        return new Track[0];
    }

    /**
     * Cast does not support audio tracks yet
     */
    @Override
    public void setSelectedTracks(@Nullable Track[] tracks) {
        if (callChecker != null) callChecker.check();
    }

    @Override
    public long getBufferedTime() {
        if (callChecker != null) callChecker.check();
        // No buffer size is reported from the receiver, so the playback position stands in for it.
        return getCurrentTime();
    }

    @Nullable private MediaStatus getMediaStatus() {
        return remoteMediaClient != null ? remoteMediaClient.getMediaStatus() : null;
    }

    @Nullable
    @Override
    public Object getPlaybackProperty(String playbackProperty) {
        if (callChecker != null) callChecker.check();
        return null;
    }

    @Override
    public void searchInSelectedSubtitle(String query, SubtitleSearchListener listener) {
        // no-op
    }

    /**
     * Called from the constructor, attachClient and every receiver status update. It fires
     * onLoaded once per request, infers the end of media, and notifies state changes. For example,
     * when a READY player reports idle, onMediaEnded fires and then onPlayerStateChanged with
     * ENDED; on the next idle status the previous state is ENDED, so the state becomes IDLE and
     * only a state change is sent.
     */
    public void updateInternalState() {
        if (remoteMediaClient == null) return;
        int l_playerState = remoteMediaClient.getPlayerState();
        // Playing or paused both show the media reached the receiver, which is the first point at
        // which the load counts as done.
        if (currentRequest != null && !currentRequest.loaded && (l_playerState == MediaStatus.PLAYER_STATE_PLAYING || l_playerState == MediaStatus.PLAYER_STATE_PAUSED)) {
            for (PlaybackEventListener listener : listeners) {
                listener.onLoaded(currentRequest.params);
            }
            currentRequest.loaded = true;
        }
        int l_state = toPlaybackState(remoteMediaClient);
        // idle after buffering or ready means the media ended
        if (l_state == STATE_IDLE && (playbackState == STATE_BUFFERING || playbackState == STATE_READY)) {
            // The idle reason is not checked, so an idle that follows buffering or ready is
            // reported as ended whatever caused it.
            l_state = STATE_ENDED;
        }
        if (currentRequest != null && l_state == STATE_ENDED) {
            for (PlaybackEventListener listener : listeners) {
                listener.onMediaEnded(currentRequest.params);
            }
        }
        // Derived from isPaused(), so buffering or idle both yield true.
        boolean l_playWhenReady = !remoteMediaClient.isPaused();
        // Listeners hear only real changes of state or playWhenReady, not every status message.
        if (playbackState != l_state || playWhenReady != l_playWhenReady) {
            playbackState = l_state;
            playWhenReady = l_playWhenReady;
            for (PlaybackEventListener listener : listeners) {
                listener.onPlayerStateChanged(l_playWhenReady, l_state);
            }
        }
        updateSessionMatch();
    }

    /**
     * Publishes the title of the receiver's media, and whether that media belongs to
     * currentRequest. With no media session, no media info or no current request, the previous
     * value is kept.
     */
    void updateSessionMatch() {
        if (remoteMediaClient != null && remoteMediaClient.hasMediaSession()) {
            com.google.android.gms.cast.MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
            if (mediaInfo != null) {
                title.setValue(mediaInfo.getMetadata() != null ? mediaInfo.getMetadata().getString(BUNDLE_KEY_TITLE) : null);
                JSONObject jsonObject = mediaInfo.getCustomData();
                @Nullable String encodedInfoOnSession = jsonObject != null ? jsonObject.optString(CUSTOM_KEY_PARAM_PLAYBACK_INFO) : null;
                if (currentRequest != null) {
                    @NonNull String encodedInfoOfCurrentRequest = currentRequest.params.playbackInfo;
                    // A missing playback info on the receiver gives null, which compares as not
                    // matched.
                    sessionMatched.setValue(encodedInfoOfCurrentRequest.equals(encodedInfoOnSession));
                }
            }
        }
    }

    /**
     * Returns early for the same client so callbacks are not registered twice and availability
     * listeners are not told twice. The old client is unregistered before the swap, and state is
     * refreshed before the availability callback so that callback sees current values.
     */
    private void attachClient(@Nullable RemoteMediaClient remoteMediaClient) {
        if (this.remoteMediaClient == remoteMediaClient) return;
        if (this.remoteMediaClient != null) {
            this.remoteMediaClient.unregisterCallback(sessionListener);
            this.remoteMediaClient.removeProgressListener(sessionListener);
        }

        this.remoteMediaClient = remoteMediaClient;
        if (remoteMediaClient != null) {
            remoteMediaClient.registerCallback(sessionListener);
            // The receiver's progress is polled every 1000 milliseconds and delivered to
            // onProgressUpdated.
            remoteMediaClient.addProgressListener(sessionListener, 1_000);
            updateInternalState();
            if (sessionAvailabilityListener != null) sessionAvailabilityListener.onCastSessionAvailable();
        } else {
            if (sessionAvailabilityListener != null) sessionAvailabilityListener.onCastSessionUnavailable();
        }
    }

    /**
     * 获取meta信息
     */
    private void fetchMetaData(@NonNull LoadRequest request) {
        // fetch meta response
        String encryptedQueryParam;
        try {
            // Encryption failure means the init params can't be used, so error 4101 is posted and
            // no request is sent.
            encryptedQueryParam = MetaCrypto.encryptPlaybackInfo(request.params.playbackInfo);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            mainHandler.post(() -> {
                for (PlaybackEventListener listener : listeners) {
                    listener.onLoadError(request.params, new ErrorDescription(4101, "init params invalid", -1));
                }
            });
            return;
        }
        // Cancelling the previous fetcher stops an older request; the identity check in
        // metaCallback still guards against any late response.
        if (metaFetcher != null) metaFetcher.cancel();
        metaFetcher = new MetaFetcher();
        // 进行请求
        final String url = MetaFetcher.metaUrl(METADATA_BASE_URL, encryptedQueryParam, request.params.otp);
        metaFetcher.fetch(url, request, metaCallback);
    }

    /**
     * Replaces currentRequest without a network fetch. On success requestStatus asks the receiver
     * for a fresh status, whose callback runs updateInternalState and fires onLoaded for the new
     * request if media is playing or paused.
     */
    private void joinSessionWithMeta(@NonNull VdoInitParams vdoInitParams, @NonNull String serializedMeta) {
        currentRequest = new LoadRequest(vdoInitParams);
        try {
            currentRequest.mediaInfo = MetaCrypto.parseMediaInfo(serializedMeta, currentRequest.params);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            int errorCode = 3103;
            final ErrorDescription errorDescription = toErrorDescription(e, errorCode);
            // The runnable reads currentRequest when it runs, so it reports against whatever
            // request is current then.
            mainHandler.post(() -> {
                if (currentRequest != null) {
                    for (PlaybackEventListener listener : listeners) {
                        listener.onLoadError(currentRequest.params, errorDescription);
                    }
                }
            });
            return;
        }
        remoteMediaClient.requestStatus();
    }

    @Nullable
    private static String selectDeliveryFormat(@NonNull String serializedMeta) throws JSONException {
        final VideoMeta meta = new VideoMeta(serializedMeta);
        final String[] supportedFormats = meta.getSupportedFormats();
        Log.d(TAG, Arrays.toString(supportedFormats));
        String deliveryFormat = null;
        for (String format : supportedFormats) {
            if ("dash".equals(format) && isDashMediaAvailable(meta)) {
                deliveryFormat = "dash";
                break;
            } else if ("hlse".equals(format)) {
                deliveryFormat = "hlse";
                break;
            }
        }
        return deliveryFormat;
    }

    /**
     * A JSONException while reading the license URL counts as dash being unavailable instead of
     * failing the whole selection.
     */
    private static boolean isDashMediaAvailable(@NonNull VideoMeta meta) {
        boolean dashAvailable = true;
        try {
            dashAvailable = dashAvailable && meta.getEncryptedLicenseUrl() != null; // license url
        } catch (JSONException e) {
            dashAvailable = false;
        }
        return dashAvailable;
    }

    /**
     * called when meta data is received from backend
     * @param serializedMeta serialized meta string received from server
     */
    private void onMetaReceived(@NonNull String serializedMeta) {
        if (currentRequest == null) return;
        // step. select delivery format
        String deliveryFormat;
        try {
            deliveryFormat = selectDeliveryFormat(serializedMeta);
            currentRequest.mediaInfo = MetaCrypto.parseMediaInfo(serializedMeta, currentRequest.params);
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            int errorCode = 3104;
            final ErrorDescription errorDescription = toErrorDescription(e, errorCode);
            mainHandler.post(() -> {
                if (currentRequest != null) {
                    for (PlaybackEventListener listener : listeners) {
                        listener.onLoadError(currentRequest.params, errorDescription);
                    }
                }
            });
            return;
        }
        if (deliveryFormat == null) {
            Log.e(TAG, "not supported");
            mainHandler.post(() -> {
                if (currentRequest != null) {
                    for (PlaybackEventListener listener : listeners) {
                        listener.onLoadError(currentRequest.params, new ErrorDescription(1220, "no supported media delivery format available", -1));
                    }
                }
            });
            return;
        }
        // step. resolve play params
        final String contentUrl, licenseUrl;
        final String title;
        final String[] thumbnails;
        final Pair<String, String> playUrls;
        try {
            playUrls = resolveDeliveryUrls(serializedMeta, deliveryFormat, currentRequest.params);
            contentUrl = playUrls.first;
            licenseUrl = playUrls.second;
            title = new VideoMeta(serializedMeta).getTitle();
            thumbnails = new VideoMeta(serializedMeta).getPosters();
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            int errorCode = 3105;
            final ErrorDescription errorDescription = toErrorDescription(e, errorCode);
            mainHandler.post(() -> {
                if (currentRequest != null) {
                    for (PlaybackEventListener listener : listeners) {
                        listener.onLoadError(currentRequest.params, errorDescription);
                    }
                }
            });
            return;
        }
        // step. prepare tracks
        final ArrayList<MediaTrack> mediaTracks = new ArrayList<>();
        // Slot value 0 means no active caption; because ids start at 1, a real track id is never
        // 0.
        long[] activeTrackIds = new long[1]; // 0 or 1 elements only
        try {
            VideoMeta playMeta = new VideoMeta(serializedMeta);
            playerOptions = playMeta.getPlayerOptions(currentRequest.params.configMap);
            // subtitle tracks
            final ArrayList<VideoMeta.CaptionTrack> subtitleTracks = new ArrayList<>();
            playMeta.collectCaptionTracks(subtitleTracks);
            String preferredLanguage = currentRequest.params.preferredCaptionsLanguage;
            VideoMeta.CaptionTrack defCapTrack = null;
            // The default track is looked up only when no language is preferred; if a preferred
            // language matches nothing, no caption starts active.
            if (preferredLanguage == null) defCapTrack = PlayerUtils.findDefaultCaptionTrack(subtitleTracks);
            int contentId = 1;
            // Tracks get ids 1, 3, 5 and so on. With captions en, fr, hi and "fr" preferred, the
            // active ids become {3}. There is no break, so with duplicate languages the last match
            // wins.
            for (VideoMeta.CaptionTrack track : subtitleTracks) {
                String language = track.language;
                if (preferredLanguage != null && preferredLanguage.equals(language)) {
                    activeTrackIds[0] = contentId;
                } else if (track.equals(defCapTrack)) {
                    activeTrackIds[0] = contentId;
                }
                mediaTracks.add(new MediaTrack.Builder(contentId, MediaTrack.TYPE_TEXT)
                        .setName(track.name)
                        .setSubtype(MediaTrack.SUBTYPE_CAPTIONS)
                        .setContentId(track.url)
                        .setLanguage(language)
                        .build());
                // track ids advance in steps of two
                contentId += 2;
            }
            // A null array tells the load request to activate no track.
            if (activeTrackIds[0] == 0) activeTrackIds = null;
        } catch (Exception ex) {
            PlayerUtils.logError(TAG, Log.getStackTraceString(ex));
            playerOptions = new PlayerOptions();
            activeTrackIds = null;
        }
        // step. build mediaInfo
        final com.google.android.gms.cast.MediaInfo mediaInfo = buildMediaInfo(
                contentUrl, licenseUrl, deliveryFormat, title, thumbnails,
                currentRequest.params.playbackInfo, serializedMeta, mediaTracks);
        // step. build media load request
        MediaLoadRequestData loadRequestData = new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setActiveTrackIds(activeTrackIds)
                .setCurrentTime(currentRequest.params.resumeTimeMs)
                .setAutoplay(currentRequest.params.autoplay)
                .build();
        // step. load play params
        remoteMediaClient.load(loadRequestData);
    }

    // helper

    /**
     * @return state from {@link VdoPlayer} for the corresponding player state from chromecast
     */
    private static int toPlaybackState(@NonNull RemoteMediaClient remoteMediaClient) {
        // Paused and playing both map to READY; pause is instead reflected in playWhenReady.
        int playerState = remoteMediaClient.getPlayerState();
        int vdoState;
        switch (playerState) {
            case MediaStatus.PLAYER_STATE_PLAYING:
            case MediaStatus.PLAYER_STATE_PAUSED:
                vdoState = STATE_READY;
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                vdoState = STATE_BUFFERING;
                break;
            default:
                vdoState = STATE_IDLE;
        }
        return vdoState;
    }

    /**
     * get media delivery details for the passed format from the given meta data
     *
     * @param serializedMeta string representing media delivery details
     * @param format identifies the media delivery format to be used
     * @param vdoParams input params for player, used for license url resolution
     * @throws JSONException exception while reading meta json
     * @throws UnsupportedEncodingException exception while decrypting dash media parameters
     */
    @NonNull private static Pair<String, String> resolveDeliveryUrls(
            @NonNull String serializedMeta,
            @NonNull String format,
            @NonNull VdoInitParams vdoParams) throws JSONException, UnsupportedEncodingException, IllegalArgumentException {
        // Only dash carries a license URL, decrypted with a key derived from the init params; hlse
        // returns null in its place, and any other format throws IllegalArgumentException, which
        // onMetaReceived reports as 3105.
        VideoMeta meta = new VideoMeta(serializedMeta);
        String contentUrl, licenseUrl;
        if ("dash".equals(format)) {
            String encryptedDrmParams = meta.getEncryptedLicenseUrl();
            String drmParams = MetaCrypto.decrypt(encryptedDrmParams, MetaCrypto.keyOf(vdoParams));
            contentUrl = meta.getContentUrl(format);
            licenseUrl = drmParams;
        } else if ("hlse".equals(format)) {
            contentUrl = meta.getContentUrl(format);
            licenseUrl = null;
        } else {
            throw new IllegalArgumentException();
        }
        return Pair.create(contentUrl, licenseUrl);
    }

    @NonNull private static com.google.android.gms.cast.MediaInfo buildMediaInfo(
            @NonNull String contentUrl, @Nullable String licenseUrl,
            @NonNull String deliveryFormat, @Nullable String mediaTitle, @Nullable String[] posters,
            @NonNull String playbackInfo, @NonNull String meta,
            @NonNull ArrayList<MediaTrack> mediaTracks) {
        // Playback info and the whole metadata are stored on the receiver so joinSession can adopt
        // the media later; the license URL is added only for dash.
        JSONObject customData = new JSONObject();
        try {
            // add playbackInfo and meta param, read back when joining the session
            customData.put(CUSTOM_KEY_PARAM_PLAYBACK_INFO, playbackInfo);
            customData.put(CUSTOM_KEY_PARAM_META, meta);
            if (licenseUrl != null) customData.put(CUSTOM_KEY_LICENSE, licenseUrl);
        } catch (JSONException ignored) {
            // sink this error
        }
        String contentType;
        if ("dash".equals(deliveryFormat)) {
            contentType = "application/dash+xml";
        } else if ("hlse".equals(deliveryFormat)) {
            contentType = "application/x-mpegURL";
        } else {
            throw new IllegalArgumentException();
        }
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        // Only the first poster is sent as the image.
        if (posters != null && posters.length > 0) metadata.addImage(new WebImage(Uri.parse(posters[0])));
        metadata.putString(BUNDLE_KEY_TITLE, mediaTitle);
        return new com.google.android.gms.cast.MediaInfo.Builder(contentUrl)
                .setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(contentType)
                .setMediaTracks(mediaTracks)
                .setMetadata(metadata)
                .setCustomData(customData)
                .build();
    }

    /**
     * Keeps the exception's message when present, otherwise a generic one, and never carries an
     * HTTP code (-1).
     */
    @NonNull private static ErrorDescription toErrorDescription(@NonNull Exception e, int errorCode) {
        String errorMessage = e.getMessage();
        if (errorMessage == null || errorMessage.length() == 0) errorMessage = "meta data in bad format";
        return new ErrorDescription(errorCode, errorMessage, -1);
    }

    /**
     * A single object serves as session-manager listener, media-client callback and progress
     * listener; the constructor and attachClient register it, and release and attachClient remove
     * it.
     */
    private final class SessionListener extends RemoteMediaClient.Callback implements SessionManagerListener<CastSession>, RemoteMediaClient.ProgressListener {

        @Override
        public void onSessionEnded(@NonNull CastSession session, int error) {
            Log.e(TAG, "Session Ended " + session.getSessionId());
            // Detaching sets the client to null and notifies the availability listener that
            // casting is unavailable.
            attachClient(null);
        }

        @Override
        public void onSessionEnding(@NonNull CastSession session) {
            // Only logs; the client stays attached until onSessionEnded.
            Log.e(TAG, "Session Ended " + session.getSessionId());
        }

        @Override
        public void onSessionResumed(@NonNull CastSession session, boolean wasSuspended) {
            // Resumed and started sessions both attach the session's client, and attachClient
            // ignores one that is already attached.
            attachClient(session.getRemoteMediaClient());
        }

        @Override
        public void onSessionResuming(@NonNull CastSession session, @NonNull String sessionId) {

        }

        @Override
        public void onSessionStarted(@NonNull CastSession session, @NonNull String sessionId) {
            attachClient(session.getRemoteMediaClient());
        }

        @Override
        public void onSessionStarting(@NonNull CastSession session) {

        }

        @Override
        public void onSessionStartFailed(@NonNull CastSession session, int error) {
            Log.e(TAG, "Session start failed. Error code " + error);
        }

        @Override
        public void onSessionResumeFailed(@NonNull CastSession session, int error) {
            Log.e(TAG, "Session resume failed. Error code " + error);
        }

        @Override
        public void onSessionSuspended(@NonNull CastSession session, int error) {
            // A suspended session is handled like an ended one; a later resume attaches the client
            // again.
            attachClient(null);
        }

        @Override
        public void onAdBreakStatusUpdated() {

        }

        @Override
        public void onMetadataUpdated() {

        }

        @Override
        public void onPreloadStatusUpdated() {

        }

        /**
         * Without a current request nothing is recorded or sent, so progress for media from other
         * senders reaches no listener.
         */
        @Override
        public void onProgressUpdated(long progress, long duration) {
            if (currentRequest != null) {
                currentRequest.position = progress;
                currentRequest.duration = duration;
                for (PlaybackEventListener listener : listeners) {
                    listener.onProgress(progress);
                }
            }
        }

        @Override
        public void onQueueStatusUpdated() {

        }

        @Override
        public void onSendingRemoteMediaRequest() {

        }

        @Override
        public void onStatusUpdated() {
            // Every receiver status message goes through updateInternalState, which is where
            // loaded, ended and state change events come from.
            updateInternalState();
        }
    }
}
