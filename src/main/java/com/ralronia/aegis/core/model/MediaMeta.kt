package com.ralronia.aegis.core.model

/**
 * The player options of a video: which controls show and what they offer. They come from the
 * meta's "player" object (see [VideoMeta]) under these keys, each with the default given:
 * seekbar, time, forward, rewind, playPause, chapters, captions, speed, captionSearch, quality,
 * cast, fullscreen, lock, saveOffline, pip, replay (true); hideWhilePaused, scrubbingPreview
 * (false); scrubbingPreviewUrl; skipDuration (ms, 10000); speeds (0.5 to 2); settings, the keys
 * of the controls offered in the settings menu instead of as buttons (none).
 */
open class MediaMeta(private val options: Map<String, Any?> = emptyMap()) {
    private fun on(key: String, default: Boolean = true) = options[key] as? Boolean ?: default

    val isSeekbarEnabled get() = on("seekbar")
    val isTimeEnabled get() = on("time")
    val isForwardEnabled get() = on("forward")
    val isRewindEnabled get() = on("rewind")
    val isPlayPauseEnabled get() = on("playPause")
    val isChaptersEnabled get() = on("chapters")
    val isCaptionsEnabled get() = on("captions")
    val isSpeedEnabled get() = on("speed")
    val isCaptionSearchEnabled get() = on("captionSearch")
    val isQualityEnabled get() = on("quality")
    var isCastEnabled = on("cast")
    val isFullscreenEnabled get() = on("fullscreen")
    val isLockEnabled get() = on("lock")
    val isSaveOfflineEnabled get() = on("saveOffline")
    val isPipEnabled get() = on("pip")
    val isReplayEnabled get() = on("replay")
    val isHideWhilePausedEnabled get() = on("hideWhilePaused", false)
    val isScrubbingPreviewEnabled get() = on("scrubbingPreview", false)
    val scrubbingPreviewUrl get() = options["scrubbingPreviewUrl"] as? String
    val skipDuration: Long get() = (options["skipDuration"] as? Number)?.toLong() ?: 10000L
    val playbackSpeedOptions: Array<Double> = ((options["speeds"] as? List<*>)?.map { (it as Number).toDouble() }
        ?: listOf(0.5, 0.75, 1.0, 1.25, 1.5, 1.75, 2.0)).toTypedArray()
    val settingsMenuItems: MutableList<String> = (options["settings"] as? List<*>)?.map { "$it" }?.toMutableList() ?: ArrayList()
    var chapterList: List<SeekTarget> = emptyList()

    // The same options under the names the expanded Cast controls use.
    fun hasSeekBar() = isSeekbarEnabled
    fun hasStreamTime() = isTimeEnabled
    fun canFastForward() = isForwardEnabled
    fun canRewind() = isRewindEnabled
    fun canPlayPause() = isPlayPauseEnabled
    val skipInterval get() = skipDuration
    fun hasSeekTargets() = isChaptersEnabled
    val seekTargets get() = chapterList
    fun hasCaptions() = isCaptionsEnabled
    fun hasPlaybackRates() = isSpeedEnabled
    fun getPlaybackRates() = playbackSpeedOptions
}
