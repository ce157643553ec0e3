package com.ralronia.aegis.ui.view

import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.ralronia.aegis.R
import com.ralronia.aegis.core.data.SdkUtil
import com.ralronia.aegis.core.error.ErrorMessageProvider
import com.ralronia.aegis.core.model.MediaMeta
import com.ralronia.aegis.core.ui.MenuListener
import com.ralronia.aegis.core.ui.SearchResultAdapter
import com.ralronia.aegis.core.util.ClosestIndexFinder
import com.ralronia.aegis.media.ErrorDescription
import com.ralronia.aegis.media.Track
import com.ralronia.aegis.offline.VdoDownloadManager
import com.ralronia.aegis.player.VdoInitParams
import com.ralronia.aegis.player.VdoPlayer
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.min

/**
 * A view for controlling [VdoPlayer] instances. You can attach it to your code using
 * instance of this class and associating an instance of [VdoPlayer].
 *
 * This class implements a standard UI for controlling and viewing a playout. To use
 * this, supply it with an instance of [VdoPlayer] by using [setPlayer].
 *
 * The control view hides itself after a timeout while the media is playing.
 *
 * A menu listener is also needed by the control view which is supplied to this view
 * as an instance of [MenuListener] using [menuListener].
 */

class VdoPlayerControlView : RelativeLayout {

    /**
     * Assigned once in the constructor and handed to every TrackMenuItem, which resolves it only
     * when building its label.
     */
    private lateinit var weakContext: WeakReference<Context>
    /**
     * Set through setSavedOffline; when true, the settings menu drops its "feedback" entry and
     * setCastVisibility keeps the cast layout hidden.
     */
    private var savedOffline = false
    /**
     * Created with its handler in onAttachedToWindow and quit and nulled in onDetachedFromWindow;
     * retryLoad posts loadNewParams here so the params generator runs off the UI thread.
     */
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    private var attachedToWindow = false
    /**
     * Combined with MediaMeta.isPipEnabled; the picture-in-picture button appears only when both
     * are true.
     */
    private var pipAllowed = false
    /**
     * Computed once in the constructor from the UI mode; when true, cast, fullscreen, lock and
     * save-offline controls are kept hidden throughout.
     */
    private var televisionDevice = false
    /**
     * Reflects which fullscreen button is shown; it changes only through setFullscreenState or
     * when the fullscreen listener accepts a toggle.
     */
    private var fullscreen = false
    private var player: VdoPlayer? = null
    /**
     * Holds the params of the last failed load so retryLoad can reuse them, and is null otherwise;
     * while it is non-null, resetHideTimer never schedules auto-hide, so the error stays on
     * screen.
     */
    private var initParams: VdoInitParams? = null
    /**
     * True when the last error's code is in retryErrorCodes; retryLoad then asks
     * vdoParamsGenerator for fresh params instead of reloading initParams.
     */
    private var loadErrorRecoverable = false
    private var pipRequestListener: PipRequestListener? = null
    /**
     * True from onStartTrackingTouch until the drag stops or is cancelled; while set, onProgress
     * and onBufferUpdate leave the seekbar alone so they do not fight the user's thumb.
     */
    private var userSeeking = false
    private var controllerVisibilityListener: ControllerVisibilityListener? = null
    /**
     * Derived in setPlayerOption; it decides whether the preview frame appears during a drag and
     * which width computeScrubOffset centres on.
     */
    private var scrubbingPreviewEnabled = false
    private var vdoParamsGenerator: VdoParamsGenerator? = null
    /**
     * Index into playbackSpeeds matching the player's current speed, recomputed by
     * updaterSpeedText and sent to the speed menu as the selected entry.
     */
    private var speedIndex = 0
    /**
     * Null until the first onLoaded; show() does nothing while it is null, so the panel cannot
     * appear before media options are known.
     */
    private var playerOption: MediaMeta? = null
    /**
     * Toggled by the lock button; while true, controlsLayout is INVISIBLE and only the lock
     * control stays usable.
     */
    private var controlsLocked = false
    /**
     * Written asynchronously by checkClearStorageOption; the settings click adds or removes
     * "clearOfflineVideos" from the menu according to it.
     */
    private var showClearStorageOption = false

    /**
     * Listener that displays and dismisses the menus requested by this view.
     */
    lateinit var menuListener: MenuListener

    // keeps track of last progress in seekbar.
    private var lastProgress = 0

    // whether the seekbar should take focus when the controls are shown next
    private var focusOnSeekbar = false
    /**
     * While true, show() returns at once, so no controls are drawn over the picture-in-picture
     * window.
     */
    private var pictureInPictureMode = false
    private var castContext: CastContext? = null

    // The following lines provide a internal listener for events dispatched by the player
    // instance attached to this control view.
    private val eventHandler: PlayerEventHandler = PlayerEventHandler()


    /**
     * Interface definition for a callback to be notified when the fullscreen button of this player
     * control view is clicked (if the button is present).
     */
    interface FullscreenActionListener {
        // Receives true to enter fullscreen or false to leave it; returning true makes
        // toggleFullscreen flip the local state and swap the two buttons, while returning false
        // leaves them as they were.
        fun onFullscreenAction(enterFullscreen: Boolean): Boolean
    }

    /**
     * Interfaces definition for a callback to be notified when the controller visibility changes
     */
    interface ControllerVisibilityListener {
        /**
         * Called by show and hide with the control panel's new visibility, which is VISIBLE or
         * GONE.
         */
        fun onControllerVisibilityChange(visibility: Int)
    }

    /**
     * Called to get new [VdoInitParams]
     */
    interface VdoParamsGenerator {
        /**
         * Called on the background handler thread by loadNewParams; returning null abandons the
         * retry and leaves the error displayed.
         */
        fun getNewVdoInitParams(): VdoInitParams?
    }

    /**
     * Called to requesting picture-in-picture mode.
     */
    interface PipRequestListener {
        /**
         * Invoked through requestPip when the picture-in-picture button is clicked; with no
         * listener set, the click does nothing.
         */
        fun onPipRequested()
    }

    /**
     * When null, clicks on either fullscreen button leave the fullscreen state unchanged.
     */
    private var fullscreenActionListener: FullscreenActionListener? = null

    /**
     * The runnable to hide controller.
     */
    private val hideRunnable = Runnable { hide() }

    /**
     * All of these views are looked up once in the constructor from the inflated layout, so every
     * listed id must exist in that layout or the lookup fails.
     */
    private val lockLayout: LinearLayout
    private val controlsLayout: ConstraintLayout
    private var playPauseButton: AppCompatImageButton
    private val ffwdView: View
    private val rewindView: View
    private val durationText: AppCompatTextView
    private val positionText: AppCompatTextView
    private val slashView: TextView
    /**
     * Its max is set to the media duration in milliseconds in onLoaded, so progress and secondary
     * progress are both millisecond positions.
     */
    private val seekbar: CustomAppCompatSeekbar
    private val speedText: AppCompatTextView
    private val captionsButton: AppCompatImageButton
    private val qualityButton: AppCompatImageButton
    private val enterFullscreenButton: AppCompatImageButton
    private val exitFullscreenButton: AppCompatImageButton
    private val searchButton: AppCompatImageButton
    private val settingsButton: AppCompatImageButton
    private val chaptersButton: AppCompatImageButton
    private val loaderView: ProgressBar
    private val errorButton: AppCompatImageButton
    private val errorText: AppCompatTextView
    private val controlPanel: RelativeLayout
    private val lockUnlockButton: AppCompatImageButton
    private val replayButton: AppCompatImageButton
    private val replayLayout: RelativeLayout
    private val saveOfflineButton: AppCompatImageButton

    /**
     * The player view used for the scrubbing preview.
     */
    val scrubPlayerView: StyledPlayerView

    private val previewTimeText: AppCompatTextView
    private val scrubbingFrame: FrameLayout
    private val sbView: View
    private val extraOptionLayout: LinearLayout
    private val playPauseLayout: ConstraintLayout
    private val fullscreenLayout: LinearLayout
    private val playbackTimeLayout: LinearLayout
    private var scrubbingChapterText: AppCompatTextView
    private var currentChapterLayout: ConstraintLayout
    private var currentChapterText: AppCompatTextView
    private val pipButton: AppCompatImageButton
    /**
     * Played on fast-forward and settings clicks (the tilt) and on rewind clicks (the reverse
     * tilt).
     */
    private val clickTiltAnimation: Animation
    private val reverseTiltAnimation: Animation
    /**
     * castLayout is toggled by setCastVisibility, while castButton inside it is toggled by
     * updateCastButton from the media options.
     */
    private val castLayout: LinearLayout
    private val castButton: MediaRouteButton

    /**
     * Attached to exoPlayer and removed from it in releasePlayer before that player is released.
     */
    private val playerEventListener: Player.Listener = createPlayerListener()
    private var exoPlayer: ExoPlayer? = null

    /**
     * Both start at ten seconds and are overwritten together by MediaMeta.skipDuration in
     * setPlayerOption, so rewind and forward always skip the same amount after a load.
     */
    private var forwardMs = DEFAULT_FAST_FORWARD_MS
    private var rewindMs = DEFAULT_REWIND_MS

    /**
     * Used by resetHideTimer as the delay before hideRunnable runs; a value of zero or less would
     * disable auto-hide.
     */
    private val showTimeoutMs: Int = DEFAULT_SHOW_TIMEOUT_MS

    /**
     * The shorter constructors delegate to the three-argument one, which does all view binding.
     */
    constructor(context: Context?) : this(context, null)
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * A null context throws here, before any view is created.
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyles: Int) : super(
        context!!,
        attrs,
        defStyles
    ) {

        weakContext = WeakReference<Context>(context)

        // Inflates with this view as the parent, so every findViewById below searches the inflated
        // children.
        LayoutInflater.from(context).inflate(R.layout.vdo_control_view_theme, this)
        lockLayout = findViewById(R.id.ll_lock)
        controlsLayout = findViewById(R.id.cl_controls)

        playPauseButton = findViewById(R.id.vdo_play_pause_btn)
        playPauseButton.setOnClickListener(eventHandler)

        ffwdView = findViewById(R.id.vdo_ffwd)
        ffwdView.setOnClickListener(eventHandler)

        rewindView = findViewById(R.id.vdo_rewind)
        rewindView.setOnClickListener(eventHandler)

        durationText = findViewById(R.id.vdo_duration)

        positionText = findViewById(R.id.vdo_position)

        slashView = findViewById(R.id.slash)
        seekbar = findViewById(R.id.vdo_seekbar)
        seekbar.setSeekBarChangeListener(eventHandler)

        speedText = findViewById(R.id.vdo_speed)
        speedText.setOnClickListener(eventHandler)

        captionsButton = findViewById(R.id.vdo_captions)
        captionsButton.setOnClickListener(eventHandler)
        // Kept hidden until updateCaptionsButton has checked for text tracks after loading.
        captionsButton.visibility = GONE

        qualityButton = findViewById(R.id.vdo_quality)
        qualityButton.setOnClickListener(eventHandler)

        enterFullscreenButton = findViewById(R.id.vdo_enter_fullscreen)
        enterFullscreenButton.setOnClickListener(eventHandler)

        exitFullscreenButton = findViewById(R.id.vdo_exit_fullscreen)
        exitFullscreenButton.setOnClickListener(eventHandler)

        searchButton = findViewById(R.id.vdo_search)
        // Kept hidden until updateCaptionsButton or searchSelectedSubtitle finds a searchable
        // subtitle.
        searchButton.visibility = GONE
        searchButton.setOnClickListener(eventHandler)

        settingsButton = findViewById(R.id.settings)
        settingsButton.setOnClickListener(eventHandler)
        // Stays hidden unless setPlayerOption sees a non-empty settingsMenuItems list.
        settingsButton.visibility = GONE

        chaptersButton = findViewById(R.id.chapters)
        // INVISIBLE rather than GONE keeps its slot in the layout until updateChaptersButton
        // decides.
        chaptersButton.visibility = INVISIBLE
        chaptersButton.setOnClickListener(eventHandler)

        loaderView = findViewById(R.id.vdo_loader)
        loaderView.visibility = GONE

        errorButton = findViewById(R.id.vdo_error)
        errorButton.setOnClickListener(eventHandler)
        errorButton.visibility = GONE

        errorText = findViewById(R.id.vdo_error_text)
        errorText.setOnClickListener(eventHandler)
        errorText.visibility = GONE

        controlPanel = findViewById(R.id.vdo_control_panel)
        // Starting GONE makes controllerVisible() false, so the first show() really displays and
        // initialises the panel.
        controlPanel.visibility = GONE

        lockUnlockButton = findViewById(R.id.vdo_control_lock_unlock)
        lockUnlockButton.setOnClickListener(eventHandler)

        replayButton = findViewById(R.id.btn_replay)
        replayLayout = findViewById(R.id.rl_replay)
        replayButton.setOnClickListener(eventHandler)

        saveOfflineButton = findViewById(R.id.vdo_save_offline)
        saveOfflineButton.setOnClickListener(eventHandler)

        // scrubbing layout views
        scrubPlayerView = findViewById(R.id.scrubbing_player_view)
        scrubPlayerView.visibility = GONE

        previewTimeText = findViewById(R.id.tv_preview_time)

        scrubbingFrame = findViewById(R.id.scrubbing_frame)

        sbView = findViewById(R.id.sb_view)

        extraOptionLayout = findViewById(R.id.ll_extra_option)

        playPauseLayout = findViewById(R.id.ll_play_pause)

        fullscreenLayout = findViewById(R.id.ll_fullscreen)

        playbackTimeLayout = findViewById(R.id.ll_playback_time)

        scrubbingChapterText = findViewById(R.id.tv_scrubbing_chapter)
        currentChapterLayout = findViewById(R.id.cl_current_chapter)
        currentChapterLayout.setOnClickListener(eventHandler)
        currentChapterText = findViewById(R.id.tv_current_chapter)

        pipButton = findViewById(R.id.vdo_enable_pip)
        pipButton.setOnClickListener(eventHandler)

        // Clicks on the empty area of this view arrive in PlayerEventHandler.onClick as
        // this@VdoPlayerControlView and toggle the panel.
        setOnClickListener(eventHandler)
        clickTiltAnimation = AnimationUtils.loadAnimation(context, R.anim.click_tilt_and_reset_anim)
        reverseTiltAnimation = AnimationUtils.loadAnimation(context, R.anim.click_reverse_tilt_and_reset_anim)
        // Any focus move between child views, such as D-pad navigation, restarts the hide timer
        // through onGlobalFocusChanged.
        viewTreeObserver.addOnGlobalFocusChangeListener(eventHandler)

        //Cast
        this.televisionDevice = isTelevision()
        castLayout = findViewById(R.id.llCast)
        castButton = findViewById(R.id.cast)

        // On television the cast button is hidden here, and updateCastButton keeps it hidden
        // later.
        if (televisionDevice) castButton.visibility = View.GONE
        //Configure cast
        CastButtonFactory.setUpMediaRouteButton(context.applicationContext!!, castButton)
    }

    /**
     * Skipped while detached; onAttachedToWindow calls it again, so a state set before attachment
     * still reaches the buttons, subject to the gating in setViewVisibility.
     */
    private fun updateFullscreenButtons() {
        if (!isAttachedToWindow) {
            return
        }
        setViewVisibility(enterFullscreenButton, if (fullscreen) GONE else VISIBLE)
        setViewVisibility(exitFullscreenButton, if (fullscreen) VISIBLE else GONE)
    }

    /**
     * Runs only while the panel is visible, because showControlsFully refreshes the icon each time
     * the panel is shown; the pause icon means isPlaying is true.
     */
    private fun updatePlayPauseIcon() {
        if (!controllerVisible()) {
            return
        }
        if (!isAttachedToWindow) {
            return
        }
        if (isPlaying) {
            playPauseButton.setImageDrawable(
                context.resources.getDrawable(
                    R.drawable.ic_pause,
                    null
                )
            )
        } else {
            playPauseButton.setImageDrawable(
                context.resources.getDrawable(
                    R.drawable.ic_play,
                    null
                )
            )
        }
    }

    /**
     * Requires both player and playerOption to be set, since both are dereferenced without a
     * check; it records the speed index even when the label stays hidden.
     */
    private fun updaterSpeedText() {
        if (!controllerVisible()) {
            return
        }

        if (!isAttachedToWindow) {
            return
        }
        val i = ClosestIndexFinder.find(
            playbackSpeeds.toFloatArray(),
            player!!.playbackSpeed
        )
        speedIndex = i
        // The inline speed label is shown only when the player supports speed control and "speed"
        // is not one of the settings menu items; if it is, speed is reached through the settings
        // menu instead.
        if (player != null && player!!.isSpeedControlSupported
            && !playerOption?.settingsMenuItems!!.contains("speed")
        ) {
            setViewVisibility(speedText, VISIBLE)
            speedText.setText(playbackSpeedLabels.get(i))
            return
        }
        setViewVisibility(speedText, GONE)
    }

    /**
     * Counts text tracks among the player's available tracks; captions and search buttons appear
     * only with at least one, only if their MediaMeta flag is on, and only if the matching entry
     * is not already in the settings menu.
     */
    private fun updateCaptionsButton() {
        //update caption button
        val player = player
        val tracks: Array<Track> = player!!.availableTracks
        Log.i("VdoPlayerControlView", tracks.size.toString() + " tracks available")
        val captionTracks: MutableList<Track> = ArrayList()
        for (track in tracks) {
            if (track.type == C.TRACK_TYPE_TEXT) {
                captionTracks.add(track)
            }
        }
        if (captionTracks.size > 0) {
            if (playerOption?.isCaptionsEnabled == true) {
                if (playerOption?.settingsMenuItems?.contains("captions") == false) {
                    setViewVisibility(captionsButton, VISIBLE)
                } else captionsButton.visibility = GONE
            } else {
                captionsButton.visibility = GONE
            }
            if (playerOption?.isCaptionSearchEnabled == true) {
                if (playerOption?.settingsMenuItems?.contains("captionSearch") == false) {
                    setViewVisibility(searchButton, VISIBLE)
                } else {
                    searchButton.visibility = GONE
                }
            } else {
                searchButton.visibility = GONE
            }
        } else {
            captionsButton.visibility = GONE
            searchButton.visibility = GONE
            // Without any caption track the "captions" entry is removed from the shared settings
            // list, so the settings menu stops offering it.
            val list = playerOption?.settingsMenuItems
            list?.remove("captions")
        }
    }

    /**
     * Requires chapterList to be non-null whenever playerOption is set. With chapters present, the
     * button is shown only if "chapters" is not a settings entry; otherwise it keeps its earlier
     * visibility.
     */
    private fun updateChaptersButton() {
        playerOption?.let { options ->
            if (options.chapterList!!.isNotEmpty()) {
                if (!options.settingsMenuItems!!.contains("chapters")) {
                    setViewVisibility(chaptersButton, VISIBLE)
                }
                return
            }
        }
        // Reached when there are no options or no chapters; the settings list also loses its
        // "chapters" entry.
        setViewVisibility(chaptersButton, GONE)
        playerOption?.settingsMenuItems?.remove("chapters")
    }

    /**
     * The quality button needs more than one video track, since with a single track there is
     * nothing to choose; in that case "quality" is also removed from the settings list.
     */
    private fun updateQualityButton() {
        //update quality button
        val player = player
        val tracks: Array<Track> = player!!.availableTracks
        Log.i("VdoPlayerControlView", tracks.size.toString() + " tracks available")
        val videoTracks: MutableList<Track> = ArrayList()
        for (track in tracks) {
            if (track.type == C.TRACK_TYPE_VIDEO) {
                videoTracks.add(track)
            }
        }
        val videoCount = videoTracks.size
        if (videoCount > 1) {
            if (playerOption?.isQualityEnabled == true) {
                if (playerOption?.settingsMenuItems?.contains("quality") == false) {
                    setViewVisibility(qualityButton, VISIBLE)
                } else {
                    qualityButton.visibility = GONE
                }
            } else {
                qualityButton.visibility = GONE
            }
        } else {
            qualityButton.visibility = GONE
            val list = playerOption?.settingsMenuItems
            list?.remove("quality")
        }
    }

    private fun updateCastButton() {
        // Cast appears only when MediaMeta enables it and the device is not a television;
        // setPlayerOption also forces isCastEnabled off at LOLLIPOP and below.
        val show = playerOption?.isCastEnabled == true && !televisionDevice
        if (show) {
            setViewVisibility(castButton, VISIBLE)
        } else {
            setViewVisibility(castButton, GONE)
        }
    }

    /**
     * The control panel's visibility is the single source of truth for whether the controls are
     * currently shown.
     */
    fun controllerVisible(): Boolean {
        return controlPanel.visibility == VISIBLE
    }

    /**
     * Undoes hideScrubbingLayout after a drag ends or is cancelled. The chapter strip is restored
     * only when chapters are enabled, and the next onProgress hides it again if the position has
     * no chapter title.
     */
    private fun resetScrubbingLayout() {
        scrubPlayerView.visibility = GONE
        scrubbingFrame.visibility = GONE
        previewTimeText.visibility = GONE
        extraOptionLayout.visibility = VISIBLE
        playPauseLayout.visibility = VISIBLE
        lockLayout.visibility = VISIBLE
        fullscreenLayout.visibility = VISIBLE
        playbackTimeLayout.visibility = VISIBLE
        scrubbingChapterText.visibility = GONE
        if (playerOption?.isChaptersEnabled == true) {
            currentChapterLayout.visibility = VISIBLE
        }
    }

    /**
     * True for buffering and ready states, and false with no player, when idle, or once playback
     * has ended.
     */
    private fun isPlayerActive(): Boolean {
        //Doing it this way to avoid unnecessary null checks
        val playbackState = if (player != null) player!!.playbackState else Player.STATE_IDLE
        return !(player == null || playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED)
    }

    /**
     * Gets whether the media is currently playing.
     */
    private val isPlaying: Boolean
        get() {
            //Doing it this way to avoid unnecessary null checks
            val playbackState = if (player != null) player!!.playbackState else Player.STATE_IDLE
            // Buffering with playWhenReady set counts as playing, so a tap still hides the
            // controls during a stall.
            return !(player == null || playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED)
                    && player!!.playWhenReady
        }

    /**
     * Gets whether the player is installed on television device or not.
     */

    private fun isTelevision(): Boolean {
        // Compares the current UI mode type against television, for example on a set-top device
        // running in TV mode.
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * INVISIBLE keeps the controls' space in the layout, so unlocking does not shift anything.
     */
    private fun lockControls() {
        controlsLayout.visibility = INVISIBLE
        controlsLocked = true
        lockUnlockButton.setImageDrawable(
            context.resources.getDrawable(R.drawable.ic_baseline_lock_24, null)
        )
    }

    /**
     * Only seeks to the start and removes the overlay; playWhenReady is left as it is.
     */
    private fun replay() {
        player!!.seekTo(0)
        replayLayout.visibility = GONE
    }

    /**
     * Does nothing without a player or stored params. Otherwise it either reloads the same params
     * directly or, when loadErrorRecoverable is set, fetches new ones on the background handler; a
     * toast appears only when fresh params are needed but no generator or handler is available.
     */
    private fun retryLoad() {
        if (player == null || initParams == null) {
            return
        }
        if (!loadErrorRecoverable) {
            errorButton.visibility = GONE
            errorText.visibility = GONE
            controlPanel.visibility = VISIBLE
            player!!.load(initParams)
            // Clearing initParams re-enables the auto-hide timer and makes a second click on the
            // error a no-op until the next failure.
            initParams = null
            return
        }
        // Posting to the background handler keeps the params generator off the UI thread; the
        // handler is null while detached, which falls through to the toast.
        if (vdoParamsGenerator != null && handler != null) {
            handler!!.post(Runnable { loadNewParams() })
            return
        }
        Log.e("VdoPlayerControlView", "cannot retry loading params")
        Toast.makeText(context, "cannot retry loading params", Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs on the handler thread and touches no views itself; a non-null result is posted back to
     * this view's thread because loading updates views.
     */
    private fun loadNewParams() {
        val newParams = vdoParamsGenerator!!.getNewVdoInitParams()
        if (newParams == null) {
            return
        }
        post(object : Runnable {
            override fun run() {
                loadPendingParams(newParams)
            }
        })
    }

    /**
     * Restores the panel that showError hid, then loads the new params and clears the retry state.
     */
    private fun loadPendingParams(params: VdoInitParams) {
        errorButton.visibility = GONE
        errorText.visibility = GONE
        controlPanel.visibility = VISIBLE
        player!!.load(params)
        initParams = null
    }

    /**
     * Adds a listener to receive callback. The parameter passed to
     * [FullscreenActionListener.onFullscreenAction] is a hint to either enter fullscreen
     * (`true`) or exit from fullscreen (`false`). When the listener returns `true`, the state
     * of the fullscreen buttons is toggled. [setFullscreenState] can be used to set the state
     * of the fullscreen buttons directly.
     *
     * @param fullscreenActionListener callback to be notified for fullscreen button clicks.
     */
    fun setFullscreenActionListener(fullscreenActionListener: FullscreenActionListener?) {
        this.fullscreenActionListener = fullscreenActionListener
    }

    /**
     * Set the PictureInPicure event listener.
     *
     * @param pipRequestListener listener
     */
    fun setPipRequestListener(pipRequestListener: PipRequestListener) {
        this.pipRequestListener = pipRequestListener
    }

    /**
     * Set the [ControllerVisibilityListener].
     *
     * @param visibilityListener The listener to be notified about changes.
     */
    fun setControllerVisibilityListener(visibilityListener: ControllerVisibilityListener?) {
        controllerVisibilityListener = visibilityListener
    }

    /**
     * Sets the generator used to get new [VdoInitParams] when retrying a failed load.
     */
    fun setVdoParamsGenerator(vdoParamsGenerator: VdoParamsGenerator?) {
        this.vdoParamsGenerator = vdoParamsGenerator
    }

    /**
     * Sets the [VdoPlayer] to control.
     *
     * @param vdoPlayer The [VdoPlayer] to control.
     */
    protected fun setPlayer(vdoPlayer: VdoPlayer) {
        // Passing the already-attached instance returns early so the handler is not registered
        // twice; a new player first detaches the handler from the previous one.
        val current = player
        if (current === vdoPlayer) {
            return
        }
        if (current != null) {
            current.removePlaybackEventListener(eventHandler)
        }
        player = vdoPlayer
        if (player != null) {
            player!!.addPlaybackEventListener(eventHandler)
        }
    }

    /**
     * Shows the playback controls.
     */
    fun show() {
        // Without loaded options or while in picture-in-picture, showing is refused.
        if (playerOption == null || pictureInPictureMode) return
        // An ended video with its replay overlay up keeps the overlay instead of the controls.
        if (replayLayout.visibility == VISIBLE && !isPlayerActive()) return
        replayLayout.visibility = GONE
        updateCastButton()
        // The panel is not shown over an error, and the full refresh runs only on a
        // hidden-to-visible transition.
        if (!controllerVisible() && errorButton.visibility == GONE) {
            controlPanel.visibility = VISIBLE
            // showControlsFully calls show() again; by then the panel is visible, so the nested
            // call only restarts the hide timer.
            showControlsFully()
            if (controllerVisibilityListener != null) {
                controllerVisibilityListener!!.onControllerVisibilityChange(controlPanel.visibility)
            }
            // focusOnSeekbar is set by arrow keys in onKeyDown and used for one show only, so
            // later shows focus play/pause again.
            if (!focusOnSeekbar) {
                playPauseButton.requestFocus()
            } else {
                seekbar.requestFocus()
                //set it back to false
                focusOnSeekbar = false
            }
        }
        // Every show restarts the timer, even when the panel was already visible, so a repeated
        // show keeps it up for another timeout.
        resetHideTimer()
    }

    /**
     * Hides the playback controls. Does nothing if playback controls are already hidden.
     */
    fun hide() {
        // Removing hideRunnable here stops a stale scheduled hide from firing after a later show.
        if (controllerVisible()) {
            controlPanel.visibility = GONE
            removeCallbacks(hideRunnable)
            if (controllerVisibilityListener != null) {
                controllerVisibilityListener!!.onControllerVisibilityChange(controlPanel.visibility)
            }
        }
    }

    /**
     * Set the picture in picture mode.
     */
    protected fun setPictureInPictureMode(isInPipMode: Boolean) {
        pictureInPictureMode = isInPipMode
    }

    /**
     * Set the pip mode flag in VdoPlayerControlView.
     */
    protected fun setPipAllowed(allowPipMode: Boolean) {
        // Sets the button's visibility directly, bypassing setViewVisibility; without loaded
        // options the button stays hidden.
        pipAllowed = allowPipMode
        val options: MediaMeta? = playerOption
        if (options != null) {
            if (options.isPipEnabled && allowPipMode) {
                pipButton.visibility = VISIBLE
                return
            }
        }
        pipButton.visibility = GONE
    }

    /**
     * Updates fullscreen button state.
     *
     * @param fullscreen The state to be set.
     */
    fun setFullscreenState(fullscreen: Boolean) {
        this.fullscreen = fullscreen
        updateFullscreenButtons()
    }

    /**
     * Sets if the current program is saved offline.
     *
     * @param isSavedOffline is true is this program is saved offline, false otherwise.
     */
    protected fun setSavedOffline(isSavedOffline: Boolean) {
        this.savedOffline = isSavedOffline
    }

    /**
     * A fresh HandlerThread is started on every attach, pairing with the quit in
     * onDetachedFromWindow.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachedToWindow = true
        handlerThread = HandlerThread("VdoPlayerControlView")
        handlerThread!!.start()
        handler = Handler(handlerThread!!.looper)
        updateFullscreenButtons()
    }

    /**
     * Handled only while the controls are hidden. Center, enter or space toggles playback and
     * shows the controls; arrow keys show them with seekbar focus. The key is always passed on to
     * super as well.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        if (!controllerVisible()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SPACE) {
                playPauseButton.performClick()
                show()
            }
            if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                || (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                || (keyCode == KeyEvent.KEYCODE_DPAD_UP)
                || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            ) {
                //set focus on seekbar.
                focusOnSeekbar = true
                show()
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Assumes a matching onAttachedToWindow created handlerThread; any pending hide is cancelled
     * so it cannot run on a detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attachedToWindow = false
        removeCallbacks(hideRunnable)
        handlerThread!!.quit()
        handlerThread = null
        handler = null
    }

    /**
     * Releases the ExoPlayer instance, if any.
     */
    protected fun releasePlayer() {
        // The listener is removed before release so no callbacks arrive from a released player.
        exoPlayer?.run {
            removeListener(playerEventListener)
            release()
        }
        exoPlayer = null
    }

    /**
     * Receives every callback this view handles, and all of them rely on the outer view's fields.
     */
    private inner class PlayerEventHandler : VdoPlayer.PlaybackEventListener,
        CustomAppCompatSeekbar.SeekBarChangeListener, View.OnClickListener,
        ViewTreeObserver.OnGlobalFocusChangeListener {
        /**
         * A new load discards any stored retry params; showError(null) clears the error and calls
         * show, which does nothing before options exist.
         */
        override fun onLoading(vdoParams: VdoInitParams) {
            setLoadingVisible(true)
            initParams = null
            showError(null)
        }

        override fun onLoaded(vdoParams: VdoInitParams) {
            // Options must be applied first, because the update calls below read playerOption and
            // their visibility gating depends on it.
            setPlayerOption(player!!.playerOptions)
            checkClearStorageOption()
            // The duration in milliseconds becomes the seekbar max, so seekbar progress maps
            // one-to-one to a playback position.
            durationText.text = ClosestIndexFinder.formatTime(player!!.duration.toInt())
            seekbar.max = player!!.duration.toInt()
            updateCaptionsButton()
            updateChaptersButton()
            updateQualityButton()
            updaterSpeedText()
            show()
        }

        override fun onLoadError(
            vdoParams: VdoInitParams,
            errorDescription: ErrorDescription
        ) {
            // The params are kept so a click on the error can retry them, and the error code
            // decides whether a retry needs fresh params.
            initParams = vdoParams
            loadErrorRecoverable = retryErrorCodes.contains(errorDescription.errorCode)
            showError(errorDescription)
        }

        override fun onError(
            vdoParams: VdoInitParams,
            errorDescription: ErrorDescription
        ) {
            // Handled the same way as a load error: the params are stored for retry and the error
            // message replaces the controls.
            initParams = vdoParams
            loadErrorRecoverable = retryErrorCodes.contains(errorDescription.errorCode)
            showError(errorDescription)
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            updatePlayPauseIcon()
            // The spinner follows buffering only; other states hide it, subject to
            // setLoadingVisible.
            setLoadingVisible(playbackState == Player.STATE_BUFFERING)
        }

        override fun onPlaybackSpeedChanged(speed: Float) {
            updaterSpeedText()
        }

        override fun onTracksChanged(availableTracks: Array<Track>, selectedTracks: Array<Track>) {
            // A change of selected tracks may change the subtitle, so search availability is
            // probed again.
            searchSelectedSubtitle()
        }

        /**
         * The position text always updates, but while the user drags, the seekbar and chapter
         * label keep the dragged value.
         */
        override fun onProgress(millis: Long) {
            positionText.text = ClosestIndexFinder.formatTime(millis.toInt())
            if (!userSeeking) {
                seekbar.progress = millis.toInt()
                // lastProgress is what onProgressChangeCancelled restores when a drag is abandoned
                // while paused.
                lastProgress = millis.toInt() // update last progress for future reference
                val chapterTitle = getChapterTitle(millis)
                if (chapterTitle != null && playerOption?.isChaptersEnabled == true) {
                    currentChapterText.text = chapterTitle
                    currentChapterText.visibility = VISIBLE
                    currentChapterLayout.visibility = VISIBLE
                } else {
                    currentChapterLayout.visibility = GONE
                    currentChapterText.visibility = GONE
                }
            }
        }

        override fun onBufferUpdate(bufferTime: Long) {
            if (!userSeeking) {
                seekbar.setSecondaryProgress(bufferTime.toInt())
            }
        }

        override fun onSeekTo(millis: Long) {}
        /**
         * Without replay enabled, nothing happens at the end here; the ExoPlayer listener may
         * still show the panel on its own ended state.
         */
        override fun onMediaEnded(vdoInitParams: VdoInitParams) {
            if (playerOption != null && playerOption!!.isReplayEnabled) {
                replayLayout.visibility = VISIBLE
                hide()
                replayButton.requestFocus()
            }
        }

        override fun onProgressChanged(
            seekBar: CustomAppCompatSeekbar,
            progress: Int,
            fromUser: Boolean
        ) {
            // Only user drags move the preview; the main player is not sought until
            // onProgressChangedStop.
            if (fromUser) {
                seekToProgress(progress)
                val chapterTitle = getChapterTitle(progress.toLong())
                if (chapterTitle != null && playerOption?.isChaptersEnabled == true) {
                    scrubbingChapterText.text = chapterTitle
                    scrubbingChapterText.visibility = VISIBLE
                } else {
                    scrubbingChapterText.visibility = GONE
                }
            }
        }

        /**
         * The actual seek happens once, on release, then the normal layout and the hide timer
         * return.
         */
        override fun onProgressChangedStop(seekBar: CustomAppCompatSeekbar, progress: Int) {
            userSeeking = false
            if (player != null) {
                player!!.seekTo(progress.toLong())
            }
            resetScrubbingLayout()
            resetHideTimer()
        }

        /**
         * When paused, nothing will update the seekbar, so it snaps back to the last reported
         * position; while playing, the next onProgress corrects it.
         */
        override fun onProgressChangeCancelled() {
            userSeeking = false
            if (!isPlaying) {
                seekbar.progress = lastProgress
            }
            resetScrubbingLayout()
            resetHideTimer()
        }

        /**
         * Cancelling hideRunnable keeps the controls up for the whole drag.
         */
        override fun onStartTrackingTouch(seekBar: CustomAppCompatSeekbar, progress: Int) {
            userSeeking = true
            hideScrubbingLayout()
            removeCallbacks(hideRunnable)
        }

        /**
         * resetTimer decides whether the click restarts auto-hide; menu openings and pause leave
         * the timer off so the controls stay up. With no player, no branch runs but the timer is
         * still reset.
         */
        override fun onClick(button: View) {
            var resetTimer = true

            if (player != null) {
                when (button) {
                    rewindView -> {
                        rewindView.startAnimation(reverseTiltAnimation)
                        seekBackward()
                    }
                    playPauseButton -> {
                        // Pressing play after the media has ended with playWhenReady still true
                        // restarts from zero instead of toggling to pause.
                        if (player!!.playWhenReady && player!!.playbackState == Player.STATE_ENDED) {
                            player!!.seekTo(0)
                        } else {
                            player!!.playWhenReady = !player!!.playWhenReady
                        }
                        // After pausing, the controls stay visible until the user hides them.
                        if (!player!!.playWhenReady) {
                            removeCallbacks(hideRunnable)
                            resetTimer = false
                        }
                    }
                    ffwdView -> {
                        ffwdView.startAnimation(clickTiltAnimation)
                        seekForward()
                    }
                    speedText -> {
                        showSpeedMenu()
                        resetTimer = false
                    }
                    captionsButton -> {
                        showCaptionsMenu()
                        resetTimer = false
                    }
                    qualityButton -> {
                        showQualityMenu()
                        resetTimer = false
                    }
                    enterFullscreenButton, exitFullscreenButton -> {
                        resetScrubbingLayout()
                        toggleFullscreen()
                    }
                    errorButton, errorText -> {
                        retryLoad()
                    }
                    this@VdoPlayerControlView -> {
                        // While an error message is displayed, taps on the background are ignored
                        // and the timer is not touched.
                        if (errorText.visibility == VISIBLE) {
                            return
                        }
                        when {
                            controllerVisible() -> {
                                // Visible controls hide on tap only while playing, unless the
                                // options allow hiding while paused.
                                if (playerOption!!.isHideWhilePausedEnabled || isPlaying) {
                                    hide()
                                }
                            }
                            else -> {
                                show()
                            }
                        }
                        resetTimer = false
                    }
                    searchButton -> {
                        showCaptionSearchDialog()
                    }
                    lockUnlockButton -> {
                        when {
                            controlsLocked -> {
                                unlockControls()
                            }
                            else -> {
                                lockControls()
                            }
                        }
                    }
                    replayButton -> {
                        replay()
                    }
                    pipButton -> {
                        requestPip()
                    }
                    settingsButton -> {
                        settingsButton.startAnimation(clickTiltAnimation);
                        // The shared settings list is edited in place before it is sent, so these
                        // removals and additions persist in playerOption across clicks.
                        val list = playerOption?.settingsMenuItems
                        list?.let {
                            if (!showClearStorageOption) {
                                it.remove("clearOfflineVideos")
                            } else if (!it.contains("clearOfflineVideos")) {
                                it.add("clearOfflineVideos")
                            }
                            if (savedOffline) {
                                it.remove("feedback")
                            }
                            if (televisionDevice) {
                                it.remove("saveOffline")
                            }
                            // 4: more options menu
                            menuListener.onDisplay(
                                4,
                                "",
                                list
                            )
                        }
                        resetTimer = false
                    }
                    // The chapters button and the current-chapter strip open the same menu.
                    chaptersButton, currentChapterLayout -> {
                        showChaptersMenu()
                        resetTimer = false
                    }
                    else -> {

                    }
                }
            }

            if (resetTimer) {
                resetHideTimer()
            }
        }

        override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
            // Focus landing on this view itself does not count; focus moving to any child restarts
            // auto-hide.
            if (newFocus != null && newFocus != this@VdoPlayerControlView) {
                resetHideTimer()
            }
        }

        /**
         * Runs only above LOLLIPOP. It queries saved items, then downloads, and collects the media
         * ids not present in the finished-id list from SdkUtil; any such id enables the
         * clear-storage option. The result arrives asynchronously, so the option may update after
         * onLoaded returns.
         */
        private fun checkClearStorageOption() {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                VdoDownloadManager.getInstance(context)
                    .getSavedMediaItems(VdoDownloadManager.Query()) { savedItems ->
                        VdoDownloadManager.getInstance(context)
                            .query(VdoDownloadManager.Query()) { downloads ->
                                val finishedIds = SdkUtil.getInstance(context)
                                    .playerActivityFinishedIDList
                                val ids = ArrayList<String>()
                                for (status in savedItems) {
                                    if (!finishedIds.contains(status!!.mediaInfo.mediaId)) {
                                        ids.add(status.mediaInfo.mediaId)
                                    }
                                }
                                for (status in downloads) {
                                    if (!finishedIds.contains(status!!.mediaInfo.mediaId)) {
                                        ids.add(status.mediaInfo.mediaId)
                                    }
                                }
                                setShowClearStorageOption(ids.isNotEmpty())
                            }
                    }
            } else {
                setShowClearStorageOption(false)
            }
        }

        /**
         * Chapter start times are in seconds and positions in milliseconds. Scanning the list
         * backwards returns the last chapter whose start is not after the position, which is the
         * current chapter only if chapterList is in ascending start order. Example: starts 0, 60
         * and 120 with position 75000 gives the chapter starting at 60, since 120000 > 75000 but
         * 60000 <= 75000.
         */
        private fun getChapterTitle(position: Long): String? {
            if (playerOption?.chapterList != null && playerOption?.chapterList!!.isNotEmpty()) {
                val chapters = playerOption?.chapterList!!
                for (chapter in chapters.reversed()) {
                    if (position >= chapter.startTime.toLong() * 1000) {
                        return chapter.title
                    }
                }
            }
            return null
        }
    }

    /**
     * Used both when the panel first appears and whenever playWhenReady changes, refreshing icon
     * and speed label before show() restarts the timer.
     */
    private fun showControlsFully() {
        updatePlayPauseIcon()
        updaterSpeedText()
        show()
    }

    /**
     * Asks the listener with the target state and flips only if it agrees; with no listener,
     * nothing changes.
     */
    private fun toggleFullscreen() {
        if (fullscreenActionListener == null) {
            return
        }
        if (fullscreenActionListener!!.onFullscreenAction(!fullscreen)) {
            fullscreen = !fullscreen
            updateFullscreenButtons()
        }
    }

    private fun unlockControls() {
        controlsLayout.visibility = VISIBLE
        controlsLocked = false
        lockUnlockButton.setImageDrawable(
            context.resources.getDrawable(R.drawable.ic_baseline_lock_open_24, null)
        )
    }

    /**
     * Any pending hide is cancelled first, so the timer always counts from the latest interaction.
     * A new one is scheduled only when attached, not awaiting a retry and with playWhenReady set;
     * for example, during playback the panel hides 3000 ms after the last reset.
     */
    private fun resetHideTimer() {
        removeCallbacks(hideRunnable)

        val isPlaying = player?.playWhenReady ?: false

        if (showTimeoutMs > 0 && this.isAttachedToWindow && initParams == null && isPlaying) {
            postDelayed(hideRunnable, showTimeoutMs.toLong())
        }
    }

    /**
     * Clamped at zero: at 4000 ms with a 10000 ms step, the seek goes to 0.
     */
    private fun seekBackward() {
        if(player != null && rewindMs > 0) {
            player?.run {
                seekTo(max(0L, player!!.currentTime - rewindMs))
            }
        }
    }

    /**
     * Clamped at the duration: at 55000 ms of a 60000 ms video with a 10000 ms step, the seek goes
     * to 60000.
     */
    private fun seekForward() {
        val player = player ?: return
        if (forwardMs > 0) {
            player.seekTo(min(player.duration, player.currentTime + forwardMs))
        }
    }

    /**
     * The preview player, if any, seeks to the dragged position to render a frame, and the
     * preview, time and chapter labels all follow the same computed horizontal offset.
     */
    private fun seekToProgress(progress: Int) {
        scrubPlayerView.player?.run {
            seekTo(progress.toLong())
        }
        val offset = computeScrubOffset(progress, seekbar.max)
        scrubbingFrame.translationX = offset
        previewTimeText.translationX = offset
        scrubbingChapterText.translationX = offset
        previewTimeText.text = ClosestIndexFinder.formatTime(progress)
    }

    /**
     * The listener used for exoPlayer: an ended state forces the panel visible, playWhenReady
     * changes refresh the controls, and loading changes drive the spinner.
     */
    private fun createPlayerListener() = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            Log.i("VdoPlayerControlView", "onPlaybackStateChanged $state")
            if (state == Player.STATE_ENDED) {
                controlPanel.visibility = VISIBLE
                show();
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.e("VdoPlayerControlView", "exoplayer onError", error)
        }

        override fun onPlayWhenReadyChanged(
            playWhenReady: Boolean,
            reason: Int
        ) {
            showControlsFully();
        }
        override fun onIsLoadingChanged(isLoading: Boolean) {
            setLoadingVisible(isLoading)
        }
    }

    /**
     * A null option is ignored and keeps the previous one. Each MediaMeta flag sets one control's
     * visibility directly; an entry in settingsMenuItems moves that control into the settings menu
     * instead. Rewind, forward and play/pause become INVISIBLE rather than GONE so the row keeps
     * its spacing.
     */
    private fun setPlayerOption(option: MediaMeta?) {
        if (option == null) return
        playerOption = option
        if (playerOption!!.isSpeedEnabled
            && !playerOption!!.settingsMenuItems.contains("speed")
        ) {
            speedText.visibility = VISIBLE
        } else {
            speedText.visibility = GONE
        }
        if (playerOption!!.isSeekbarEnabled) {
            seekbar.visibility = VISIBLE
        } else {
            seekbar.visibility = GONE
        }
        if (playerOption!!.isRewindEnabled) {
            rewindView.visibility = VISIBLE
        } else {
            rewindView.visibility = INVISIBLE
        }
        if (playerOption!!.isForwardEnabled) {
            ffwdView.visibility = VISIBLE
        } else {
            ffwdView.visibility = INVISIBLE
        }
        if (playerOption!!.isForwardEnabled) {
            ffwdView.visibility = VISIBLE
        } else {
            ffwdView.visibility = INVISIBLE
        }
        if (playerOption!!.isPlayPauseEnabled) {
            playPauseButton.visibility = VISIBLE
        } else {
            playPauseButton.visibility = INVISIBLE
        }
        if (!playerOption!!.isQualityEnabled || playerOption!!.settingsMenuItems.contains("quality")) {
            qualityButton.visibility = GONE
        } else {
            qualityButton.visibility = VISIBLE
        }
        if (playerOption!!.isFullscreenEnabled && !televisionDevice) {
            enterFullscreenButton.visibility = VISIBLE
            exitFullscreenButton.visibility = GONE
        } else {
            enterFullscreenButton.visibility = GONE
            exitFullscreenButton.visibility = GONE
        }
        if (playerOption!!.isLockEnabled && !televisionDevice) {
            if (controlsLocked) {
                lockUnlockButton.visibility = VISIBLE
                lockUnlockButton.setImageDrawable(
                    context.resources.getDrawable(R.drawable.ic_baseline_lock_24, null)
                )
            } else {
                lockUnlockButton.setImageDrawable(
                    context.resources.getDrawable(
                        R.drawable.ic_baseline_lock_open_24,
                        null
                    )
                )
            }
        } else {
            lockUnlockButton.visibility = INVISIBLE
        }
        // At LOLLIPOP and below, cast is switched off in the shared MediaMeta itself, so later
        // checks of isCastEnabled see false.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            playerOption!!.isCastEnabled = false
        }
        if (!playerOption!!.isSaveOfflineEnabled || playerOption!!.settingsMenuItems.contains("saveOffline") || televisionDevice) {
            saveOfflineButton.visibility = GONE
        } else {
            saveOfflineButton.visibility = VISIBLE
        }
        if (playerOption!!.isTimeEnabled) {
            durationText.visibility = VISIBLE
            positionText.visibility = VISIBLE
            slashView.visibility = VISIBLE
        } else {
            durationText.visibility = GONE
            positionText.visibility = GONE
            slashView.visibility = GONE
        }
        if (playerOption!!.isPipEnabled && pipAllowed) pipButton.visibility =
            VISIBLE else pipButton.visibility = GONE
        // A single skip duration drives both directions.
        forwardMs = playerOption!!.skipDuration.toInt()
        rewindMs = forwardMs;
        val speeds = playerOption!!.playbackSpeedOptions
        // Requires a player because the markers are placed against its duration; with chapters
        // disabled, null clears them.
        seekbar.setChapterMarkers(if (playerOption!!.isChaptersEnabled) playerOption!!.chapterList else null, player!!.duration)
        // playbackSpeeds and its labels live in the companion object, so a non-empty option list
        // replaces them for every instance of this view; an empty list keeps the current ones.
        if (speeds!!.size != 0) {
            playbackSpeeds = ArrayList()
            playbackSpeedLabels = ArrayList()
            for (speed in speeds) {
                playbackSpeeds.add(speed!!.toFloat())
                // A fractional speed keeps its decimal and a whole one is printed as an integer.
                // Example: 1.5 gives 15 mod 10 = 5, so "1.5x"; 2.0 gives 20 mod 10 = 0, so "2x".
                if ((speed * 10).toInt().mod(10) != 0) playbackSpeedLabels.add(
                    String.format(
                        "%sx",
                        speed.toFloat()
                    )
                ) else playbackSpeedLabels.add(String.format("%sx", speed.toInt()))
            }
        }
        val scrubbingPreviewUrl: CharSequence? = option.scrubbingPreviewUrl
        // The preview needs both a non-empty URL and the enabling flag.
        scrubbingPreviewEnabled =
            scrubbingPreviewUrl != null && scrubbingPreviewUrl.isNotEmpty() && option.isScrubbingPreviewEnabled
        // The settings button is only ever shown here, never hidden, so a later load with an empty
        // list keeps it visible.
        if (option.settingsMenuItems.isNotEmpty()) {
            settingsButton.visibility = VISIBLE
        }
    }

    /**
     * Shows the scrub preview during a drag and blanks the surrounding controls with INVISIBLE, so
     * the layout does not reflow; resetScrubbingLayout reverses it.
     */
    private fun hideScrubbingLayout() {
        if (scrubbingPreviewEnabled) {
            scrubbingFrame.visibility = VISIBLE
            scrubPlayerView.visibility = VISIBLE
        }
        previewTimeText.visibility = VISIBLE
        extraOptionLayout.visibility = INVISIBLE
        playPauseLayout.visibility = INVISIBLE
        lockLayout.visibility = INVISIBLE
        fullscreenLayout.visibility = INVISIBLE
        playbackTimeLayout.visibility = INVISIBLE
        currentChapterLayout.visibility = INVISIBLE
    }

    /**
     * Builds a one-off dialog: typing searches the selected subtitle, a result tap seeks to that
     * cue's start and closes the dialog, and an empty query clears the results. The list runs in
     * reverse order in right-to-left layouts.
     */
    private fun showCaptionSearchDialog() {
        val builder = AlertDialog.Builder(context)
        val dialogRootView: View =
            LayoutInflater.from(context).inflate(R.layout.vdo_caption_search_dialog_view, this, false);
        val searchIcon: SearchView = dialogRootView.findViewById(R.id.et_search)
        val searchResultRecyclerView: RecyclerView =
            dialogRootView.findViewById(R.id.rv_search_result);
        val notFoundErrorMsg: AppCompatTextView = dialogRootView.findViewById(R.id.tv_error_msg);
        builder.setView(dialogRootView)
        val dialog: AlertDialog = builder.create()
        val adapter: SearchResultAdapter =
            SearchResultAdapter(context) { cue: SubtitleCue? ->
                if (cue != null) {
                    player!!.seekTo(cue.startTime)
                    dialog.dismiss()
                }
            }
        searchResultRecyclerView.adapter = adapter
        searchResultRecyclerView.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL,
            layoutDirection == LAYOUT_DIRECTION_RTL
        )
        searchIcon.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit to the default SearchView handling, since results
            // already update on each change.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.isNotEmpty()) {
                    player?.run {
                        searchInSelectedSubtitle(newText, object : SubtitleSearchListener {

                            override fun onError(error: SubtitleSearchListener.Error) {
                                adapter.setSearchResults(
                                    emptyList()
                                )
                                notFoundErrorMsg.visibility = VISIBLE
                            }

                            override fun onResult(searchResults: List<SubtitleCue>) {
                                notFoundErrorMsg.visibility = GONE
                                adapter.setSearchResults(searchResults)
                            }
                        })
                    }
                } else {
                    adapter.reset()
                    notFoundErrorMsg.visibility = GONE
                }
                // Returning true marks every text change as handled, empty text included.
                return true
            }
        })
        // The dialog's window is available only once shown, so the layout direction is copied onto
        // it in the show listener.
        dialog.setOnShowListener {
            dialog.window!!.decorView.layoutDirection = layoutDirection;
            searchIcon.layoutDirection = layoutDirection;
        }
        dialog.show()
    }

    /**
     * The current speedIndex is sent as text so the menu can mark the active speed.
     */
    protected fun showSpeedMenu() {
        // 1: speed menu
        menuListener.onDisplay(
            1,
            "" + speedIndex,
            playbackSpeeds.toList()
        )
    }

    /**
     * Probes the selected subtitle with a fixed query; any result, even an empty list, shows the
     * search button, and an error hides it.
     */
    protected fun searchSelectedSubtitle() {
        player?.run {
            searchInSelectedSubtitle("query", object : SubtitleSearchListener {

                override fun onError(error: SubtitleSearchListener.Error) {
                    setViewVisibility(searchButton, GONE)
                }

                override fun onResult(searchResults: List<SubtitleCue>) {
                    setViewVisibility(searchButton, VISIBLE)
                }
            })
        }
    }

    /**
     * An index beyond the list falls back to normal speed (1f).
     */
    protected fun playbackSpeedAt(index: Int): Float {
        return if (playbackSpeeds.size > index) {
            playbackSpeeds[index]
        } else {
            1f
        }
    }

    /**
     * Returns the bitrate of the first audio track in [tracks], or `0` if there is none.
     */
    private fun getAudioBitrate(tracks: Array<Track>): Int {
        // Video menu items add this to their own bitrate, so their labels reflect audio and video
        // combined.
        for (track in tracks) {
            if (track.type == C.TRACK_TYPE_AUDIO) {
                return track.bitrate
            }
        }
        return 0
    }

    /**
     * Lists available tracks of the given type and finds the selected one. Text menus get a
     * trailing turn-off entry, and video menus a trailing adaptive entry, which becomes the
     * selection when nothing matches or the video is adaptive. Example: three video tracks in
     * adaptive mode give four items with index 3 selected.
     */
    private fun showTrackMenu(trackType: Int) {
        val player = player ?: return
        val tracks: Array<Track> = player.availableTracks
        Log.i("VdoPlayerControlView", tracks.size.toString() + " tracks available")
        val matchingTracks: MutableList<Track> = ArrayList()
        for (track in tracks) {
            if (track.type == trackType) {
                matchingTracks.add(track)
            }
        }
        var selectedTrack: Track? = null
        val selectedTracks: Array<Track> = player.selectedTracks
        for (track in selectedTracks) {
            if (track.type == trackType) {
                selectedTrack = track
                break
            }
        }
        var selectedIndex = -1
        val isAdaptive = player.isAdaptive
        // In adaptive video mode the current track is chosen by the player, so no single quality
        // is marked and the adaptive entry is selected instead.
        if (selectedTrack == null || isAdaptive && trackType == C.TRACK_TYPE_VIDEO) {
            selectedIndex = -1
        } else {
            for (i in matchingTracks.indices) {
                // Matching uses Track equality, so the selected track must compare equal to its
                // entry in availableTracks.
                if (matchingTracks[i] == selectedTrack) {
                    selectedIndex = i
                    break
                }
            }
        }
        val audioBitrate: Int = getAudioBitrate(selectedTracks)
        val trackMenuItems: MutableList<TrackMenuItem> = ArrayList()
        for (track in matchingTracks) {
            val item: TrackMenuItem =
                if (trackType == C.TRACK_TYPE_VIDEO) TrackMenuItem(
                    track,
                    audioBitrate,
                    weakContext,
                    player.duration
                ) else TrackMenuItem(
                    track,
                    0,
                    weakContext,
                    player.duration
                )
            trackMenuItems.add(item)
        }
        if (trackType == C.TRACK_TYPE_TEXT && trackMenuItems.size > 0) {
            trackMenuItems.add(
                TrackMenuItem(
                    Track.DISABLE_CAPTIONS,
                    0,
                    weakContext,
                    player.duration
                )
            )
            if (selectedIndex < 0) {
                selectedIndex = trackMenuItems.size - 1
            }
        } else if (trackType == C.TRACK_TYPE_VIDEO && trackMenuItems.size > 0) {
            trackMenuItems.add(
                TrackMenuItem(
                    Track.SET_ADAPTIVE,
                    0,
                    weakContext,
                    player.duration
                )
            )
            if (selectedIndex < 0) {
                selectedIndex = trackMenuItems.size - 1
            }
        }
        // With no matching tracks nothing is displayed.
        if (trackMenuItems.size != 0) {
            // 3: track menu
            menuListener.onDisplay(
                3,
                "" + selectedIndex,
                trackMenuItems
            )
        }
    }

    /**
     * Returns the x translation that keeps the preview or label under the thumb without
     * overflowing either edge. Example: seekbar 1000 px, max 100000, progress 50000 gives offset
     * 500; a 100 px text label gives 500 - 50 + 50 = 500, while a 200 px preview frame gives 500 -
     * 100 + 0 = 400, its left edge. Near the start the result is just the centre offset; past
     * seekbarWidth - half width it is clamped to seekbarWidth - width + centre offset.
     */
    private fun computeScrubOffset(progress: Int, max: Int): Float {
        if (max == 0) {
            // we are avoiding possibility of divide by 0 here
            return 0f
        }
        val thumbWidth = if (scrubbingPreviewEnabled) {
            scrubbingFrame.width
        } else {
            if (scrubbingChapterText.text != null && scrubbingChapterText.text.trim().isNotEmpty()
            ) {
                scrubbingChapterText.width
            } else {
                previewTimeText.width
            }
        }
        // text labels are shifted by half of their width
        val centerOffset = if (scrubbingPreviewEnabled) 0 else thumbWidth / 2
        val seekbarWidth = seekbar.width
        val offsetReference = thumbWidth / 2
        val maxOffset = seekbarWidth - offsetReference
        val offset = progress * seekbarWidth.toFloat() / max
        return if (offset < offsetReference) {
            centerOffset + 0f
        } else if (offset >= maxOffset) {
            seekbarWidth.toFloat() - thumbWidth + centerOffset
        } else {
            offset - offsetReference + centerOffset
        }
    }

    private fun requestPip() {
        if (pipRequestListener != null) {
            pipRequestListener!!.onPipRequested()
        }
    }

    /**
     * Called from the asynchronous query in checkClearStorageOption; it takes effect at the next
     * settings click.
     */
    fun setShowClearStorageOption(showClearStorageOption: Boolean) {
        this.showClearStorageOption = showClearStorageOption
    }

    /**
     * Opens nothing when options or the chapter list are missing.
     */
    protected fun showChaptersMenu() {
        playerOption?.let { options ->
            options.chapterList?.let {
                // 2: chapters menu
                menuListener.onDisplay(
                    2,
                    "",
                    it
                )
            }
        }
    }

    protected fun showCaptionsMenu() {
        showTrackMenu(C.TRACK_TYPE_TEXT)
    }

    protected fun showQualityMenu() {
        showTrackMenu(C.TRACK_TYPE_VIDEO)
    }

    /**
     * Delegates entirely to the menu listener.
     */
    protected fun showSavedMediaMenu() {
        menuListener.onMediaMenuRequested()
    }

    protected fun openCaptionSearch() {
        showCaptionSearchDialog()
    }

    //Handle error logic.
    private fun showError(errorDescription: ErrorDescription?) {
        // An error hides the spinner and panel and shows a tappable message from
        // ErrorMessageProvider; tapping either the icon or the text calls retryLoad.
        if (errorDescription != null) {
            setLoadingVisible(false)
            errorButton.visibility = VISIBLE
            errorText.visibility = VISIBLE
            val errorMessage: String = ErrorMessageProvider.getMessage(errorDescription)
            errorText.text = errorMessage
            hide()
        } else {
            // Clearing the error calls show, which restores the panel once options exist.
            errorButton.visibility = GONE
            errorText.visibility = GONE
            show()
        }
    }

    /**
     * With options loaded, a control whose MediaMeta flag is off cannot be changed here in either
     * direction, and fullscreen and save-offline are frozen on television. The picture-in-picture
     * button is frozen only while pip is allowed. Without options, only the television rule
     * applies. Views with no matching rule, such as the loader, always change.
     */
    private fun setViewVisibility(view: View, visibility: Int) {
        playerOption?.let { media ->
            if (!media.isSpeedEnabled) {
                if (view.id == speedText.id) return
            }
            if ((!media.isFullscreenEnabled || televisionDevice) && (view.id == enterFullscreenButton.id || view.id == exitFullscreenButton.id)) return
            if (!media.isQualityEnabled) {
                if (view.id == qualityButton.id) return
            }
            if (!media.isPlayPauseEnabled) {
                if (view.id == playPauseButton.id) return
            }
            if (!media.isCaptionsEnabled) {
                if (view.id == captionsButton.id) return
            }
            if (!media.isForwardEnabled) {
                if (view.id == ffwdView.id) return
            }
            if (!media.isRewindEnabled) {
                if (view.id == rewindView.id) return
            }
            if (!media.isSeekbarEnabled) {
                if (view.id == seekbar.id) return
            }
            if (!media.isCaptionSearchEnabled) {
                if (view.id == searchButton.id) return
            }
            if (!media.isSaveOfflineEnabled || televisionDevice) {
                if (view.id == saveOfflineButton.id) return
            }
            if (!media.isLockEnabled) {
                if (view.id == lockUnlockButton.id) return
            }
            if (!media.isChaptersEnabled) {
                if (view.id == chaptersButton.id) return
            }
            if (!media.isPipEnabled) {
                if (view.id == pipButton.id && pipAllowed) return
            }
            view.visibility = visibility
        }?: run {
            if (!(televisionDevice && (view.id == saveOfflineButton.id || view.id == enterFullscreenButton.id || view.id == exitFullscreenButton.id))){
                view.visibility = visibility
            }
        }
    }

    /**
     * When the options disable cast, the call changes nothing; otherwise the cast layout shows
     * only for content that is not saved offline.
     */
    protected fun setCastVisibility(visibility: Boolean) {
        playerOption?.run {
            if (!isCastEnabled) return
        }
        if (visibility && !savedOffline) {
            castLayout.visibility = VISIBLE
        } else {
            castLayout.visibility = GONE
        }
    }

    private fun setLoadingVisible(visible: Boolean) {
        // A request to show an already-visible spinner is ignored.
        if (loaderView.visibility == VISIBLE && visible) return
        setViewVisibility(loaderView, if (visible) VISIBLE else GONE)
    }

    fun isControlsLocked(): Boolean {
        return controlsLocked
    }

    fun setCastContext(castContext: CastContext) {
        this.castContext = castContext
    }

    /**
     * An item of a track selection menu.
     */
    open class TrackMenuItem(
        val track: Track?,
        private val audioBitrate: Int = 0,
        private val context: WeakReference<Context>? = null,
        private val length: Long = 0L
    ) {
        /**
         * The sentinel tracks are matched by identity and labelled from string resources, so the
         * weak context must still be alive. A video label is total kbps and size: 900000 + 124000
         * bits/s gives 1024000 / 1024 = "1000kbps". A text track uses its label, or itself when
         * the label is null; other tracks use their own string form.
         */
        override fun toString(): String {
            return if (track === Track.DISABLE_CAPTIONS) {
                context?.get()!!.getString(R.string.vdo_turn_off_captions)
            } else if (track === Track.SET_ADAPTIVE) {
                context?.get()!!.getString(R.string.vdo_adaptive_playback)
            } else if (track!!.type == C.TRACK_TYPE_VIDEO) {
                String.format(
                    "%s  \u2022  %s",
                    "${(track.bitrate + audioBitrate) / 1024}kbps",
                    ClosestIndexFinder.formatSize(context?.get(), track.bitrate + audioBitrate, length)
                )
            } else {
                (if (track.type == C.TRACK_TYPE_TEXT) track.label ?: track else track).toString()
            }
        }
    }

    /**
     * These lists belong to the companion, so replacing them in setPlayerOption affects every
     * instance of this view in the process.
     */
    companion object {
        const val DEFAULT_FAST_FORWARD_MS = 10000
        const val DEFAULT_REWIND_MS = 10000

        /**
         * The default show timeout in milliseconds.
         */
        const val DEFAULT_SHOW_TIMEOUT_MS = 3000

        // initialize a list of player speeds, to be used in the UI.
        private var playbackSpeeds: MutableList<Float> = mutableListOf(
            0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f
        )

        // initialize a list of string representation of player speeds, to be used in the UI.
        private var playbackSpeedLabels: MutableList<String> =
            mutableListOf("0.5x", "0.75x", "1x", "1.25x", "1.5x", "1.75x", "2x")

        private val retryErrorCodes = listOf(2013, 2018) // error codes for which new params are needed on retry
    }
}
