package com.ralronia.aegis.player;

import com.ralronia.aegis.core.model.MediaMeta;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

/**
 * Player for protected media. Content is supplied through load(VdoInitParams) and reported back
 * through PlaybackEventListener.
 */
public interface VdoPlayer {
    /**
     * Idle state.
     */
    int STATE_IDLE = 1;

    /**
     * Buffering state.
     */
    int STATE_BUFFERING = 2;

    /**
     * Ready state.
     * <p>
     * {@link #setPlayWhenReady(boolean)} can be used to start or resume playback of the media.
     */
    int STATE_READY = 3;

    /**
     * Ended state.
     */
    int STATE_ENDED = 4;

    /**
     * Listener for playback events.
     */
    interface PlaybackEventListener {
        /**
         * Called to report various error conditions.
         *
         * @param init the same {@link VdoInitParams} object that was used with {@link VdoPlayer#load} to initialize the player
         * @param errorDescription the exception that occurred
         */
        void onError(VdoInitParams init, ErrorDescription errorDescription);

        /**
         * Called when the media for the given params could not be loaded. init is the object
         * passed to load, and error describes the failure.
         */
        void onLoadError(VdoInitParams init, ErrorDescription error);

        /**
         * Indicates that one or more playback parameters has changed.
         *
         * @param playWhenReady whether playback will proceed when {@link #getPlaybackState()} == {@link #STATE_READY}
         * @param playbackState one of the {@code STATE} constants such as {@link #STATE_BUFFERING} etc defined in {@link VdoPlayer}
         */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        /**
         * Indicates that media has been loaded.
         * All the tracks can be obtained in this callback using the {@link VdoPlayer#getAvailableTracks()}, {@link VdoPlayer#getSelectedTracks()}.
         *
         * @param init the {@link VdoInitParams}
         */
        void onLoaded(VdoInitParams init);

        /**
         * Called when a source has been set.
         *
         * @param init see {@link VdoInitParams}
         */
        void onLoading(VdoInitParams init);

        /**
         * Called when playback completed.
         *
         * @param init the same {@link VdoInitParams} object that was used with {@link VdoPlayer#load} to initialize the player
         */
        void onMediaEnded(VdoInitParams init);

        /**
         * Called when a seek operation completed.
         *
         * @param playbackPositionMillis target seek position in milliseconds
         */
        void onSeekTo(long playbackPositionMillis);

        /**
         * Called periodically to report the current playback position.
         *
         * @param playbackPositionMillis current playback position in milliseconds
         */
        void onProgress(long playbackPositionMillis);

        /**
         * Used to report playback buffer level periodically.
         *
         * @param bufferedTimeMillis buffer level in milliseconds
         */
        void onBufferUpdate(long bufferedTimeMillis);

        /**
         * Called once active audio / video tracks change.
         *
         * @param oldTracks old selected tracks
         * @param newTracks selected tracks
         */
        void onTracksChanged(Track[] oldTracks, Track[] newTracks);

        /**
         * Called when playback speed changes.
         *
         * @param newSpeed new playback speed
         */
        void onPlaybackSpeedChanged(float newSpeed);
    }

    /**
     * Add listener to player events.
     *
     * @param listener listener to be added
     */
    void addPlaybackEventListener(PlaybackEventListener listener);

    /**
     * Returns the {@link MediaInfo} for the player.
     *
     * @return non-null {@link MediaInfo} if media is loaded.
     */
    MediaInfo getCurrentMedia();

    /**
     * @return indicates whether video played will be adaptive
     */
    boolean isAdaptive();

    /**
     * @return the playback duration in milliseconds
     */
    long getDuration();

    /**
     * @return the current playback position in ms
     */
    long getCurrentTime();

    /**
     * @return estimated buffer level in milliseconds
     */
    long getBufferedTime();

    /**
     * Set to whether playback should proceed when {@link #getPlaybackState()} == {@link #STATE_READY}
     */
    void setPlayWhenReady(boolean playWhenReady);

    /**
     * Returns whether playback should proceed when {@link #getPlaybackState()} == {@link #STATE_READY}.
     */
    boolean getPlayWhenReady();

    /**
     * @return the playback state of the player
     */
    int getPlaybackState();

    /**
     * Used to seek to any position in player's duration.
     *
     * @param positionMillis position in milliseconds to seek to
     */
    void seekTo(long positionMillis);

    /**
     * Returns the currently applied playback speed as set using {@link #setPlaybackSpeed}.
     */
    float getPlaybackSpeed();

    /**
     * Sets the playback speed for this player that is used to play the content.
     * See also {@link #isSpeedControlSupported()}
     *
     * @param speed the speed to be applied
     */
    void setPlaybackSpeed(float speed);

    /**
     * Indicates whether playback speed (rate) control is supported by the player.
     */
    boolean isSpeedControlSupported();

    /**
     * @param trackSelection the tracks to be applied for adaptive video playback.
     *                       They must be a subset of tracks returned by {@link #getAvailableTracks()}.
     */
    void setSelectedTracks(Track[] trackSelection);

    /**
     * @return Returns the player's currently applied tracks
     */
    Track[] getSelectedTracks();

    /**
     * @return Returns the player's available tracks
     */
    Track[] getAvailableTracks();

    /**
     * Removes a {@link PlaybackEventListener} instance that was previously added
     * using {@link #addPlaybackEventListener(PlaybackEventListener)}
     *
     * @param listener listener to be removed
     */
    void removePlaybackEventListener(PlaybackEventListener listener);

    /**
     * Prepares player for video playback.
     *
     * @param videoInit encapsulates the required parameters
     * @see VdoInitParams#createParamsWithOtp(String, String)
     * @see VdoInitParams#createParamsWithSignature(String, String)
     */
    void load(VdoInitParams videoInit);

    /**
     * Releases the player and what it holds. Call this when the player is no longer needed.
     */
    void release();


    /**
     * Stops playback of the current media.
     */
    void stop();

    /**
     * Returns the value of a given property that was associated with the current media.
     *
     * @param key the key that was associated with a property
     * @return the corresponding property in Object form. Must be cast to an apt type before use.
     */
    Object getPlaybackProperty(String key);

    /**
     * @return the player options
     */
    MediaMeta getPlayerOptions();

    /**
     * Searches the text of the currently selected subtitle track for query and reports the results
     * to listener.
     */
    void searchInSelectedSubtitle(String query, SubtitleSearchListener listener);

    /**
     * Sets the callback that receives auto-resume events. This relates to
     * VdoInitParams.isAutoResumeEnabled, which is set through Builder#enableAutoResume.
     */
    void setAutoResumeCallback(AutoResumeCallback callback);
}
