package com.ralronia.aegis.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ralronia.aegis.core.sdk.SdkChecker;
import com.ralronia.aegis.core.util.TrackUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Playback parameters passed to VdoPlayer#load. Instances come from the Builder, the static
 * factories or a Parcel. writeToParcel and the Parcel constructor must keep the same field order.
 */
public final class VdoInitParams implements Parcelable {
    public static final Creator<VdoInitParams> CREATOR = new Creator<VdoInitParams>() {
        @Override
        public VdoInitParams createFromParcel(Parcel source) {
            return new VdoInitParams(source);
        }

        @Override
        public VdoInitParams[] newArray(int size) {
            return new VdoInitParams[size];
        }
    };

    public final String otp;
    public final String signature;
    public final String playbackInfo;

    public final String mediaId;
    // playback time range
    public final int startTimeMs;
    public final int endTimeMs;
    public final int resumeTimeMs;

    public final boolean autoplay;
    public final boolean forceLowestBitrate;
    public final boolean forceHighestSupportedBitrate;
    public final int maxVideoBitrateKbps;
    public final int bufferingGoalMs;
    public final String[] techOverride;
    public final String preferredCaptionsLanguage;
    public final String safetyNetApiKey;
    public final boolean disableAnalytics;
    public final boolean allowAdbDebugging;
    public final boolean isAutoResumeEnabled;
    public final boolean offlinePlayback;

    public final String playerConfigId;
    /**
     * Unlike the other fields this one is not final, and it may be shared with builders made from
     * these params.
     */
    public HashMap<String, Object> configMap;

    /**
     * Builder to create {@link VdoInitParams}.
     */
    @SuppressWarnings("unused")
    public static class Builder {

        private String otp;
        private String signature;
        private String playbackInfo;
        private String preferredCaptionsLanguage;
        private String safetyNetApiKey;

        private boolean offlinePlayback;
        private String mediaId;
        private int startTimeMs;
        private int endTimeMs;
        private int resumeTimeMs;

        private boolean autoplay;
        private boolean forceLowestBitrate;
        private boolean forceHighestSupportedBitrate;
        private int maxVideoBitrateKbps;
        private int bufferingGoalMs;
        private String[] techOverride;
        private boolean disableAnalytics;
        private boolean allowAdbDebugging;
        private boolean isAutoResumeEnabled;
        private String playerConfigId;

        private HashMap<String, Object> configMap;

        private final SdkChecker coreHelper;

        public Builder() {
            startTimeMs = 0;
            // Integer.MAX_VALUE here means no end limit. The same value for maxVideoBitrateKbps
            // means no bitrate cap.
            endTimeMs = Integer.MAX_VALUE;
            resumeTimeMs = 0;

            autoplay = true;
            maxVideoBitrateKbps = Integer.MAX_VALUE;
            techOverride = new String[0];
            allowAdbDebugging = true;

            isAutoResumeEnabled = false;

            configMap = new HashMap<>();

            // The checker is created without a context. Each setter and build() runs check()
            // first.
            coreHelper = SdkChecker.injectCoreSdkConsumerDependencies(null);
        }

        /**
         * Pre-fills the builder from existing params. build() then runs the clip-range check
         * again.
         */
        private Builder(VdoInitParams params) {
            this.otp = params.otp;
            this.signature = params.signature;
            this.playbackInfo = params.playbackInfo;
            this.safetyNetApiKey = params.safetyNetApiKey;
            this.preferredCaptionsLanguage = params.preferredCaptionsLanguage;

            this.offlinePlayback = params.offlinePlayback;
            this.mediaId = params.mediaId;
            this.startTimeMs = params.startTimeMs;
            this.endTimeMs = params.endTimeMs;
            this.resumeTimeMs = params.resumeTimeMs;

            this.autoplay = params.autoplay;
            this.forceLowestBitrate = params.forceLowestBitrate;
            this.forceHighestSupportedBitrate = params.forceHighestSupportedBitrate;
            this.maxVideoBitrateKbps = params.maxVideoBitrateKbps;
            this.bufferingGoalMs = params.bufferingGoalMs;

            this.techOverride = Arrays.copyOf(params.techOverride, params.techOverride.length);

            this.disableAnalytics = params.disableAnalytics;
            this.allowAdbDebugging = params.allowAdbDebugging;
            this.isAutoResumeEnabled = params.isAutoResumeEnabled;

            // configMap is shared by reference, so changes through this builder also reach the
            // source params. techOverride above is copied instead.
            this.configMap = params.configMap;
            this.playerConfigId = params.playerConfigId;
            this.coreHelper = SdkChecker.injectCoreSdkConsumerDependencies(null);
        }

        /**
         * Creates a {@link VdoInitParams} instance with the set parameters.
         *
         * @return initialized {@link VdoInitParams} instance which can be used with
         * {@link VdoPlayer#load(VdoInitParams)}
         */
        public VdoInitParams build() {
            if (coreHelper != null) {
                coreHelper.check();
            }

            // The constructor throws IllegalArgumentException for an invalid clip range. setClips
            // does not validate, so a bad range first fails here.
            return new VdoInitParams(otp, signature, playbackInfo, safetyNetApiKey, preferredCaptionsLanguage, offlinePlayback, mediaId, startTimeMs,endTimeMs, resumeTimeMs, autoplay, forceLowestBitrate, forceHighestSupportedBitrate, maxVideoBitrateKbps, bufferingGoalMs, techOverride, disableAnalytics, allowAdbDebugging, isAutoResumeEnabled, playerConfigId, configMap);
        }

        /**
         * Enables automatic resumption of playback.
         *
         * @return the same {@link Builder} instance
         */
        public Builder enableAutoResume() {
            if (coreHelper != null) {
                coreHelper.check();
            }

            this.isAutoResumeEnabled = true;
            return this;
        }

        /**
         * Instructs the builder to create {@link VdoInitParams} for offline playback. This method should only be called after calling {@link #setOtp(String)} and {@link #setPlaybackInfo(String)}
         *
         * @return the same {@link Builder} instance
         */
        public Builder enableOfflinePlayback() {
            if (coreHelper != null) {
                coreHelper.check();
            }

            // The flag is set before the checks below run. A later setOtp, setSignature or
            // setPlaybackInfo resets it to false, so call this method after those setters.
            offlinePlayback = true;

            if ((otp == null || playbackInfo == null)) {
                throw new IllegalArgumentException("OTP and Playback Info is required to enable offline playback");
            }

            try {
                // mediaId is derived from playbackInfo. Both checked failures are logged and then
                // rethrown as IllegalArgumentException.
                mediaId = TrackUtil.encodePlaybackInfo(playbackInfo);
            } catch (UnsupportedEncodingException e) {
                TrackUtil.logError("VdoInitParams", Log.getStackTraceString(e));
                throw new IllegalArgumentException("Invalid playback info");
            } catch (JSONException e) {
                TrackUtil.logError("VdoInitParams", Log.getStackTraceString(e));
                throw new IllegalArgumentException("Invalid playback info");
            }

            return this;
        }

        /**
         * Determines whether adb tool is allowed to debug playback.
         *
         * @param allow whether to allow adb debugging. defaults to true
         * @return the same {@link Builder} instance
         */
        public Builder setAllowAdbDebugging(boolean allow) {
            if (coreHelper != null) {
                coreHelper.check();
            }

            allowAdbDebugging = allow;
            return this;
        }

        /**
         * Determines whether the player should autoplay or pause after preparation. Autoplay is
         * enabled by default.
         *
         * @param enable whether to enable autoplay
         * @return the same {@link Builder} instance
         */
        public Builder setAutoplay(boolean enable) {
            if (coreHelper != null) {
                coreHelper.check();
            }

            autoplay = enable;
            return this;
        }

        /**
         * Sets buffering goal that the {@link VdoPlayer} tries to fill.
         *
         * @param bufferingGoalMs buffer size in ms
         * @return the same {@link Builder} instance
         */
        public Builder setBufferingGoalMs(int bufferingGoalMs) {
            if (coreHelper != null) {
                coreHelper.check();
            }

            this.bufferingGoalMs = bufferingGoalMs;
            return this;
        }

        /**
         * Configures video clipping parameters to restrict the playable range of a video.
         *
         * @param startTimeMs time from which to start playback in milliseconds.
         *                    Should be set to <b>0</b> to start from beginning. Should be set to a valid value upto (<b>endTimeMs - 1</b>)
         * @param endTimeMs   time at which to end playback in milliseconds.
         *                    <br>Should be set to <b>Integer.MAX_VALUE</b> to keep max time.
         *                    <br>Should be set to a valid value right from (<b>startTime + 1</b>)
         * @return the same {@link Builder} instance
         */
        public Builder setClips(int startTimeMs, int endTimeMs) {
            if (coreHelper != null) {
                coreHelper.check();
            }

            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
            return this;
        }

        /**
         * Disables the analytics data collection by {@link VdoPlayer}.
         *
         * @param disable whether to disable analytics
         * @return the same {@link Builder} instance
         */
        public Builder setDisableAnalytics(boolean disable) {
            if (coreHelper != null) {
                coreHelper.check();
            }

            disableAnalytics = disable;
            return this;
        }

        /**
         * Sets whether to always force the highest supported bitrate for adaptive playback.
         *
         * @param force whether to force highest supported bitrate
         * @return the same {@link Builder} instance
         */
        @SuppressWarnings("unused")
        public Builder setForceHighestSupportedBitrate(boolean force) {
            if (coreHelper != null) {
                coreHelper.check();
            }

            forceHighestSupportedBitrate = force;
            return this;
        }

        /**
         * Sets whether to always force the lowest bitrate for adaptive playback.
         *
         * @param force whether to force lowest bitrate.
         * @return the same {@link Builder} instance
         */
        @SuppressWarnings("unused")
        public Builder setForceLowestBitrate(boolean force) {
            if (coreHelper != null) {
                coreHelper.check();
            }

            forceLowestBitrate = force;
            return this;
        }

        /**
         * Setting a value limits the maximum permitted bitrate for adaptive playback.
         *
         * @param maxVideoBitrateKbps maximum video bitrate in kbps
         * @return the same {@link Builder} instance
         */
        public Builder setMaxVideoBitrateKbps(int maxVideoBitrateKbps) {
            if (coreHelper != null) {
                coreHelper.check();
            }

            this.maxVideoBitrateKbps = maxVideoBitrateKbps;
            return this;
        }

        /**
         * Marks the params for offline playback and sets the mediaId for the current content.
         * Clears any OTP, signature and playbackInfo set earlier.
         *
         * @param mediaId encoded mediaId
         * @return the same {@link Builder} instance
         */
        public Builder setOfflinePlayback(String mediaId) {
            if (coreHelper != null) {
                coreHelper.check();
            }

            this.mediaId = mediaId;
            offlinePlayback = true;

            // Offline playback by mediaId drops the online credentials. Setting any of them
            // afterwards switches the builder back to online playback.
            otp = null;
            playbackInfo = null;
            signature = null;

            return this;
        }

        /**
         * Sets the OTP for video playback.
         *
         * <p>Either the OTP or signature must be set.
         * See also {@link #setSignature(String)}.
         *
         * @param otp otp received from the server for the required content
         * @return the same {@link Builder} instance
         */
        public Builder setOtp(String otp) {
            if (coreHelper != null) {
                coreHelper.check();
            }

            this.otp = otp;
            // Any online credential turns offline playback off again.
            offlinePlayback = false;
            return this;
        }

        /**
         * Set the PlaybackInfo for video playback.
         *
         * @param playbackInfo playback info received from the server
         * @return the same {@link Builder} instance
         */
        public Builder setPlaybackInfo(String playbackInfo) {
            if (coreHelper != null) {
                coreHelper.check();
            }

            this.playbackInfo = playbackInfo;
            offlinePlayback = false;
            return this;
        }

        /**
         * Associates the player with a dashboard player config.
         *
         * @param id the player config id
         * @return the same {@link Builder} instance
         */
        public Builder setPlayerConfig(String id) {
            if (coreHelper != null) {
                coreHelper.check();
            }

            playerConfigId = id;
            return this;
        }

        /**
         * Sets the preferred captions / subtitles language for video playback.
         *
         * @param language preferred language
         * @return the same {@link Builder} instance
         */
        @SuppressWarnings("unused")
        public Builder setPreferredCaptionsLanguage(String language) {
            if (coreHelper != null) {
                coreHelper.check();
            }

            preferredCaptionsLanguage = language;
            return this;
        }

        /**
         * Sets the resume position for current playback.
         *
         * @param resumeTimeMs time (in milliseconds) when player should start. Defaults to <b>0</b>.
         * @return the same {@link Builder} instance
         */
        public Builder setResumeTime(int resumeTimeMs) {
            if (coreHelper != null) {
                coreHelper.check();
            }

            this.resumeTimeMs = resumeTimeMs;
            return this;
        }

        /**
         * Sets an optional SafetyNet api key for playback.
         *
         * @param key SafetyNet api key
         * @return the same {@link Builder} instance
         */
        public Builder setSafetyNetApiKey(String key) {
            if (coreHelper != null) {
                coreHelper.check();
            }

            safetyNetApiKey = key;
            return this;
        }

        /**
         * Sets the signature for content playback.
         *
         * <p>Either signature or otp must be set.
         *
         * @param signature generated on the server
         * @return the same {@link Builder} instance
         */
        public Builder setSignature(String signature) {
            if (coreHelper != null) {
                coreHelper.check();
            }

            this.signature = signature;
            offlinePlayback = false;
            return this;
        }

        /**
         * Sets the playback technologies to request from the server.
         *
         * @param techOverride technologies to use; null is treated as empty
         * @return the same {@link Builder} instance
         */
        public Builder setTechOverride(String[] techOverride) {
            if (coreHelper != null) {
                coreHelper.check();
            }

            // taking precautions as String[] can be null
            if (techOverride == null) {
                // null is stored as an empty array so later reads and parceling never see null. A
                // non-null array is stored by reference.
                techOverride = new String[0];
            }
            this.techOverride = techOverride;
            return this;
        }

        /**
         * Replaces the configuration map with `configMap`, unless it is null.
         *
         * @param configMap the hashmap of supported config key-value settings
         * @return the same {@link Builder} instance
         */
        @SuppressWarnings("UnusedReturnValue")
        public Builder updateConfig(HashMap<String, Object> configMap) {
            if (coreHelper != null) {
                coreHelper.check();
            }

            // A null map is ignored and the previous map stays. A non-null map is kept by
            // reference, not copied.
            if (configMap != null) {
                this.configMap = configMap;
            }
            return this;
        }
    }

    /**
     * Creates a new {@link VdoInitParams} instance for playback with OTP.
     *
     * @param otp received from server
     * @param pli  playback info (PLI) received from server
     * @return new {@link VdoInitParams} instance
     */
    public static VdoInitParams createParamsWithOtp(String otp, String pli) {
        // These defaults match the Builder defaults. Unlike the Builder, the factories do not run
        // the SDK check.
        return new VdoInitParams(otp, null, pli, null, null, false, null, 0, Integer.MAX_VALUE, 0, true, false, false, Integer.MAX_VALUE, 0, new String[0], false, true, false, null, new HashMap<>());
    }

    /**
     * Creates a new {@link VdoInitParams} instance for playback with signature.
     *
     * @param signature received from server
     * @param pli       playback info (PLI) received from server
     * @return new {@link VdoInitParams} instance
     */
    public static VdoInitParams createParamsWithSignature(String signature, String pli) {
        return new VdoInitParams(null, signature, pli, null, null, false, null, 0, Integer.MAX_VALUE, 0, true, false, false, Integer.MAX_VALUE, 0, new String[0], false, true, false, null, new HashMap<>());
    }

    /**
     * Creates a new {@link VdoInitParams} instance for offline playback.
     *
     * @param mediaId     encoded mediaId used for offline playback.
     * @param autoResumed whether auto resume is enabled
     * @return new {@link VdoInitParams} instance
     */
    @SuppressWarnings("SameParameterValue")
    public static VdoInitParams createParamsForOffline(String mediaId, boolean autoResumed) {
        // Offline params carry no otp, signature or playbackInfo. Only mediaId identifies the
        // content.
        return new VdoInitParams(null, null, null, null, null, true, mediaId, 0, Integer.MAX_VALUE, 0, true, false, false, Integer.MAX_VALUE, 0, new String[0], false, true, autoResumed, null, new HashMap<>());
    }

    /**
     * Creates a new {@link VdoInitParams} instance for offline playback.
     *
     * @param mediaId encoded mediaId used for offline playback.
     * @return new {@link VdoInitParams} instance
     */
    public static VdoInitParams createParamsForOffline(String mediaId) {
        return createParamsForOffline(mediaId, false);
    }

    /**
     * Creates a new {@link VdoInitParams} instance.
     *
     * @throws IllegalArgumentException if start-end settings are invalid
     */
    private VdoInitParams(String otp, String signature, String playbackInfo, String safetyNetApiKey, String preferredCaptionsLanguage, boolean offlinePlayback, String mediaId, int startTimeMs, int endTimeMs, int resumeTimeMs, boolean autoplay, boolean forceLowestBitrate, boolean forceHighestSupportedBitrate, int maxVideoBitrateKbps, int bufferingGoalMs, String[] techOverride, boolean disableAnalytics, boolean allowAdbDebugging, boolean isAutoResumeEnabled, String playerConfigId, HashMap<String, Object> configMap) {
        // The clip range must satisfy 0 <= startTimeMs < endTimeMs. For example, (0,
        // Integer.MAX_VALUE) passes, while (5000, 5000) or (-1, 100) throws. resumeTimeMs is not
        // checked against the range.
        if (startTimeMs < 0 || endTimeMs <= 0 || startTimeMs >= endTimeMs) {
            throw new IllegalArgumentException();
        }

        this.otp = otp;
        this.signature = signature;
        this.playbackInfo = playbackInfo;
        this.safetyNetApiKey = safetyNetApiKey;
        this.preferredCaptionsLanguage = preferredCaptionsLanguage;

        this.offlinePlayback = offlinePlayback;
        this.mediaId = mediaId;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.resumeTimeMs = resumeTimeMs;
        this.autoplay = autoplay;
        this.forceLowestBitrate = forceLowestBitrate;
        this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
        this.maxVideoBitrateKbps = maxVideoBitrateKbps;
        this.bufferingGoalMs = bufferingGoalMs;
        this.techOverride = techOverride;
        this.disableAnalytics = disableAnalytics;
        this.allowAdbDebugging = allowAdbDebugging;
        this.isAutoResumeEnabled = isAutoResumeEnabled;
        this.playerConfigId = playerConfigId;

        this.configMap = configMap;
    }

    // for creation from Parcel
    private VdoInitParams(Parcel source) {
        this.otp = source.readString();
        this.signature = source.readString();
        this.playbackInfo = source.readString();
        this.safetyNetApiKey = source.readString();
        this.preferredCaptionsLanguage = source.readString();
        this.offlinePlayback = source.readInt() != 0;

        this.mediaId = source.readString();
        this.startTimeMs = source.readInt();
        this.endTimeMs = source.readInt();
        this.resumeTimeMs = source.readInt();

        this.autoplay = source.readInt() != 0;
        this.forceLowestBitrate = source.readInt() != 0;
        this.forceHighestSupportedBitrate = source.readInt() != 0;
        this.maxVideoBitrateKbps = source.readInt();
        this.bufferingGoalMs = source.readInt();
        String[] values = source.createStringArray();
        // A null array from the parcel becomes empty, so techOverride is never null after reading.
        this.techOverride = (values != null) ? values : new String[0];
        this.disableAnalytics = source.readInt() != 0;
        this.allowAdbDebugging = source.readInt() != 0;

        this.isAutoResumeEnabled = source.readInt() != 0;
        this.playerConfigId = source.readString();

        //noinspection unchecked
        this.configMap = (HashMap<String, Object>) source.readSerializable();
    }

    /**
     * Creates a new {@link Builder} pre-populated with the current instance's values.
     *
     * @return a new {@link Builder} instance
     */
    public Builder getBuilder() {
        return new Builder(this);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.otp);
        dest.writeString(this.signature);
        dest.writeString(this.playbackInfo);
        dest.writeString(this.safetyNetApiKey);
        dest.writeString(this.preferredCaptionsLanguage);
        dest.writeInt(this.offlinePlayback ? 1 : 0);

        dest.writeString(this.mediaId);
        dest.writeInt(this.startTimeMs);
        dest.writeInt(this.endTimeMs);
        dest.writeInt(this.resumeTimeMs);

        dest.writeInt(this.autoplay ? 1 : 0);
        dest.writeInt(this.forceLowestBitrate ? 1 : 0);
        dest.writeInt(this.forceHighestSupportedBitrate ? 1 : 0);
        dest.writeInt(this.maxVideoBitrateKbps);
        dest.writeInt(this.bufferingGoalMs);
        dest.writeStringArray(this.techOverride);

        dest.writeInt(disableAnalytics ? 1 : 0);
        dest.writeInt(allowAdbDebugging ? 1 : 0);

        dest.writeInt(this.isAutoResumeEnabled ? 1 : 0);
        dest.writeString(this.playerConfigId);

        dest.writeSerializable(this.configMap);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VdoInitParams that = (VdoInitParams) o;
        // Every field takes part, including configMap, which is compared by map equality.
        // techOverride is compared element by element.
        return this.offlinePlayback == that.offlinePlayback &&
                TrackUtil.areEqual(this.otp, that.otp) &&
                TrackUtil.areEqual(this.signature, that.signature) &&
                TrackUtil.areEqual(this.playbackInfo, that.playbackInfo) &&
                TrackUtil.areEqual(this.safetyNetApiKey, that.safetyNetApiKey) &&
                TrackUtil.areEqual(this.preferredCaptionsLanguage, that.preferredCaptionsLanguage) &&

                TrackUtil.areEqual(this.mediaId, that.mediaId) &&
                this.startTimeMs == that.startTimeMs &&
                this.endTimeMs == that.endTimeMs &&
                this.resumeTimeMs == that.resumeTimeMs &&

                this.autoplay == that.autoplay &&
                this.forceLowestBitrate == that.forceLowestBitrate &&
                this.forceHighestSupportedBitrate == that.forceHighestSupportedBitrate &&
                this.maxVideoBitrateKbps == that.maxVideoBitrateKbps &&
                this.bufferingGoalMs == that.bufferingGoalMs &&
                Arrays.equals(this.techOverride, that.techOverride) &&
                this.disableAnalytics == that.disableAnalytics &&
                this.allowAdbDebugging == that.allowAdbDebugging &&
                this.isAutoResumeEnabled == that.isAutoResumeEnabled &&

                this.configMap.equals(that.configMap) &&
                TrackUtil.areEqual(this.playerConfigId, that.playerConfigId);
    }

    @Override
    public int hashCode() {
        // Built from fields that equals compares, so equal params hash alike.
        return Arrays.hashCode(new Object[]{otp, signature, playbackInfo, mediaId, playerConfigId});
    }
}
