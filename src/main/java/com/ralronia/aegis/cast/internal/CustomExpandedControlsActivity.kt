/*
 * Runs the expanded Cast controller screen. onCreate parses a meta string from the current item's
 * custom data into media metadata and subtitle tracks, then binds or hides each control through
 * uiMediaController based on that metadata. Picks from the seek-target and speed sheets come back
 * through one shared listener, which seeks or sets the rate on the remote client. onResume stores
 * the session manager that the volume dialog needs and shows the receiver name. Caption search
 * sends typed text to a subtitle searcher and seeks to a chosen cue.
 */
package com.ralronia.aegis.cast.internal

import android.app.AlertDialog
import android.graphics.Insets
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.DisplayCutout
import android.view.Menu
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.ImageHints
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
import com.ralronia.aegis.R
import com.ralronia.aegis.cast.internal.volume.SeekBarCastAwareVolumizer
import com.ralronia.aegis.core.databinding.CastActivityBinding
import com.ralronia.aegis.core.model.MediaMeta
import com.ralronia.aegis.core.model.MediaMetaParser
import com.ralronia.aegis.core.model.MediaMetaParser.SubtitleTrack
import com.ralronia.aegis.core.model.SeekTarget
import com.ralronia.aegis.core.ui.SearchResultAdapter
import com.ralronia.aegis.core.ui.SpeedSelectionListener
import com.ralronia.aegis.core.util.ClosestIndexFinder
import com.ralronia.aegis.core.util.SubtitleSearcher
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.ui.view.OptionsDialogFragment
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment
import java.util.ArrayList

class CustomExpandedControlsActivity : ExpandedControllerActivity() {
    lateinit var binding: CastActivityBinding
    /**
     * This is null when the parser could not be built, and every check below compares with ==
     * false, so a null value leaves the related control shown and bound.
     */
    private var mediaMeta: MediaMeta? = null
    private var mediaMetaParser: MediaMetaParser? = null
    /**
     * onCreate creates this as an empty list before filling it, so it is not null afterwards; the
     * caption buttons test its size and caption search reads only its first entry.
     */
    private var subtitleTracks: MutableList<SubtitleTrack>? = null
    private var playbackSpeeds: MutableList<Float>? = null
    /**
     * This runs in parallel with playbackSpeeds, so the label at index i describes the rate at
     * index i.
     */
    private var speedLabels: MutableList<String>? = null
    /**
     * This is an index into playbackSpeeds; onCreate replaces the starting 1 with the lookup
     * result for 1f, or with null when there are no rates.
     */
    private var selectedSpeedIndex: Int? = 1
    private lateinit var sessionManager: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CastActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val remoteMediaClient = uiMediaController.remoteMediaClient
        val mediaInfo = remoteMediaClient?.mediaInfo
        val customData = mediaInfo?.customData
        try {
            // If construction throws, finish() is requested and the parser stays null, so
            // mediaMeta also ends up null below.
            mediaMetaParser = MediaMetaParser(customData?.getString("meta"))
        } catch (e: Exception) {
            finish()
        }
        mediaMeta = mediaMetaParser?.parse(null)
        subtitleTracks = ArrayList()
        // If the parser is null, nothing fills the list and it stays empty, which hides both
        // caption buttons.
        mediaMetaParser?.fillTracks(subtitleTracks!!)

        uiMediaController.bindTextViewToMetadataOfCurrentItem(binding.titleText, MediaMetadata.KEY_TITLE)
        uiMediaController.bindTextViewToMetadataOfCurrentItem(
            binding.subtitleText,
            MediaMetadata.KEY_SUBTITLE
        )
        val windowManager = getSystemService(WindowManager::class.java)
        val point = getScreenSize(windowManager)
        // The background image is requested at the size returned by getScreenSize, with logo_thumb
        // as the placeholder drawable.
        uiMediaController.bindImageViewToImageOfCurrentItem(
            binding.backgroundImage,
            ImageHints(4, point.x, point.y),
            R.drawable.logo_thumb
        )
        binding.volumeButton.setOnClickListener {
            showVolumeDialog()
        }
        // Only an explicit false hides the seek bar; a null mediaMeta makes the comparison false,
        // so the bar gets bound. The 1000 is the bar's progress update interval in milliseconds.
        if (mediaMeta?.hasSeekBar() == false)
            binding.seekBar.visibility = View.INVISIBLE
        else
            uiMediaController.bindSeekBar(binding.seekBar, 1000)

        if (mediaMeta?.hasStreamTime() == false) {
            binding.durationText.visibility = View.INVISIBLE
            binding.positionText.visibility = View.INVISIBLE
        } else {
            uiMediaController.bindTextViewToStreamPosition(binding.positionText, true)
            uiMediaController.bindTextViewToStreamDuration(binding.durationText)
        }
        if (mediaMeta?.canFastForward() == false) {
            binding.forwardButton.visibility = View.INVISIBLE
        } else {
            // skipInterval is truncated to an Int before it becomes the skip step, and a null
            // interval leaves the button visible but unbound.
            val skipInterval = mediaMeta?.skipInterval
            skipInterval?.toInt()
                ?.let { uiMediaController.bindViewToForward(binding.forwardButton, it.toLong()) };
        }
        if (mediaMeta?.canRewind() == false) {
            binding.rewindButton.visibility = View.INVISIBLE
        } else {
            val skipInterval = mediaMeta?.skipInterval
            skipInterval?.toInt()
                ?.let { uiMediaController.bindViewToRewind(binding.rewindButton, it.toLong()) }
        }
        if (mediaMeta?.canPlayPause() == false) {
            binding.playPauseButton.visibility = View.INVISIBLE
        } else {
            val playDrawable = ContextCompat.getDrawable(this, R.drawable.ic_play)
            val pauseDrawable = ContextCompat.getDrawable(this, R.drawable.ic_pause)
            val stoppedDrawable = ContextCompat.getDrawable(this, R.drawable.ic_pause)
            uiMediaController.bindImageViewToPlayPauseToggle(
                binding.playPauseButton,
                playDrawable!!,
                pauseDrawable!!,
                stoppedDrawable!!,
                null,
                false
            )
        }


        // The button is hidden when seek targets are disabled or the list is empty; with a null
        // mediaMeta both comparisons are false and the button opens the sheet.
        if (mediaMeta?.hasSeekTargets() == false || mediaMeta?.seekTargets?.size == 0)
            binding.seekTargetsButton.visibility = View.GONE
        else
            binding.seekTargetsButton.setOnClickListener {
                // sheet type 2: seek targets
                val fragment: OptionsDialogFragment = OptionsDialogFragment
                    .newInstance(2, "", ArrayList(mediaMeta?.seekTargets))
                // Both option sheets report to speedListener, which tells them apart by the sheet
                // type.
                fragment.setListener(speedListener)
                fragment.show(supportFragmentManager, VdoPlayerUIFragment::class.java.name)
            }

        // Search reads the first subtitle track, so an empty track list hides the button;
        // subtitleTracks is non-null here, so the size check applies.
        if (mediaMeta?.hasCaptions() == false || subtitleTracks?.size == 0)
            binding.captionSearchButton.visibility = View.GONE
        else
            binding.captionSearchButton.setOnClickListener(View.OnClickListener {
                showCaptionSearchDialog()
            })

        if (mediaMeta?.hasCaptions() == false || subtitleTracks?.size == 0)
            binding.closedCaptionButton.visibility = View.GONE
        else
            uiMediaController.bindViewToClosedCaption(binding.closedCaptionButton)


        // playbackSpeeds is read only when the text is clicked, so the handler sees the list
        // assigned a few lines below; with no rates the fragment is null and nothing is shown.
        if (mediaMeta?.hasPlaybackRates() == false)
            binding.speedText.visibility = View.GONE
        else
            binding.speedText.setOnClickListener(View.OnClickListener {
                // sheet type 1: playback speeds
                val fragment: OptionsDialogFragment? = playbackSpeeds?.toMutableList()?.let {
                    // The current index is passed to the sheet as a string, so a null index
                    // becomes "null".
                    OptionsDialogFragment.newInstance(
                        1,
                        selectedSpeedIndex.toString(), ArrayList(it)
                    )
                }
                fragment?.setListener(speedListener)
                fragment?.show(supportFragmentManager, VdoPlayerUIFragment::class.java.name)
            })

        val playbackSpeedOptions: MutableList<Float>? =
            buildSpeedOptions(mediaMeta?.getPlaybackRates())
        playbackSpeeds = playbackSpeedOptions
        selectedSpeedIndex = playbackSpeedOptions?.let {
            ClosestIndexFinder.find(it.toFloatArray(), 1f)
        }
        val controller = uiMediaController.remoteMediaClient
        // The receiver's rate is reset to 1.0 on every creation, matching the index just looked up
        // for 1f.
        controller?.setPlaybackRate(1.toDouble())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        CastButtonFactory
            .setUpMediaRouteButton(this, menu, R.id.media_route_menu_item)
        return true
    }

    /**
     * The inline executor completes the CastContext task; on success it sets sessionManager, which
     * is lateinit and read by showVolumeDialog, and refreshes the device name. Opening the volume
     * dialog before this has run throws UninitializedPropertyAccessException.
     */
    override fun onResume() {
        super.onResume()
        // the executor runs the submitted task at once
        CastContext.getSharedInstance(this, { it.run() }).addOnSuccessListener { castContext ->
            sessionManager = castContext.sessionManager
            val castSession = castContext.sessionManager?.currentCastSession
            updateCastDeviceName(castSession)
        }
    }

    /**
     * Returns null only before onCreate has run.
     */
    fun getSubtitleTracks(): List<SubtitleTrack>? {
        return subtitleTracks
    }

    /**
     * Handles picks from both sheets: type 2 for seek targets and type 1 for speeds. Nothing
     * happens when there is no remote client or when the option is not of the expected class.
     */
    private val speedListener: SpeedSelectionListener = object : SpeedSelectionListener {
        override fun onOptionSelected(option: Any?, which: Int, type: Int?) {
            val controller = uiMediaController.remoteMediaClient
            if (controller == null)
                return
            // sheet type 2: seek targets
            if (type == 2) {
                if (option is SeekTarget) {
                    try {
                        // startTime is truncated to an Int and multiplied by 1000, because
                        // MediaSeekOptions positions are in milliseconds; for example, 12.7
                        // becomes 12 and then 12000. Any exception from building or sending the
                        // seek is caught and dropped.
                        val seekOptions =
                            MediaSeekOptions.Builder()
                                .setPosition(
                                    option.startTime.toInt() * 1000.toLong()
                                )
                                .build()
                        uiMediaController.remoteMediaClient!!.seek(seekOptions)
                    } catch (e: Exception) {

                    }
                }
            }
            // sheet type 1: playback speeds
            if (type == 1) {
                if (option is Float) {
                    try {
                        // The label index comes from the closest-match lookup over playbackSpeeds,
                        // while the rate sent is read at the sheet position which. A null or
                        // out-of-range label index throws before the rate is sent, and the catch
                        // leaves both the label and the rate unchanged.
                        selectedSpeedIndex = playbackSpeeds?.let {
                            ClosestIndexFinder.find(it.toFloatArray(), option)
                        }
                        binding.speedText.text =
                            (speedLabels?.get(selectedSpeedIndex!!)
                                + "")
                        val speed = playbackSpeeds?.get(which)
                        if (speed != null) {
                            uiMediaController.remoteMediaClient!!
                                .setPlaybackRate(speed.toDouble())
                        }
                    } catch (e: Exception) {

                    }
                }
            }
        }
    }

    /**
     * Builds a dialog around a volume seek bar driven by SeekBarCastAwareVolumizer, using the
     * session manager stored in onResume.
     */
    private fun showVolumeDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.vdo_cast_volume, null)
        val volumeBar = dialogView.findViewById<SeekBar>(R.id.seek_bar_volume)
        dialogBuilder.setView(dialogView)
        val volumizer = SeekBarCastAwareVolumizer(this, sessionManager, volumeBar)
        // The volumizer follows the activity lifecycle while its dialog is open.
        lifecycle.addObserver(volumizer)
        dialogBuilder.create()
        dialogBuilder.setCancelable(true)
        // Each opening adds a new volumizer as an observer, and dismissing the dialog removes it,
        // so closed dialogs stop tracking the lifecycle.
        dialogBuilder.setOnDismissListener { lifecycle.removeObserver(volumizer) }
        dialogBuilder.show()
    }

    private fun getScreenSize(windowManager: WindowManager) : Point {
        // On API 30 and above, the size is the full bounds of the current window metrics; below
        // that, it is the default display's width and height in pixels.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = windowManager.currentWindowMetrics
            val insets: Insets = windowMetrics.windowInsets.getInsets(
                WindowInsets.Type.navigationBars()
            )
            val displayCutout: DisplayCutout? = windowMetrics.windowInsets.displayCutout
            if (displayCutout != null) {
                val safeInsets = displayCutout.let {
                    Insets.of(
                        it.safeInsetLeft, it.safeInsetTop, it.safeInsetRight, it.safeInsetBottom
                    )
                }
                Insets.max(insets, safeInsets)
            }
            Point(
                windowManager.currentWindowMetrics.bounds.width(),
                windowManager.currentWindowMetrics.bounds.height()
            )
        } else {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val point = Point()
            point.x = displayMetrics.widthPixels
            point.y = displayMetrics.heightPixels
            point
        }
    }

    /**
     * The search field drives live searching, results fill a RecyclerView, and
     * CaptionSearchListener shows or hides tvErrorMsg.
     */
    private fun showCaptionSearchDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val view: View = layoutInflater.inflate(R.layout.vdo_caption_search_dialog_view, null, false)
        val etSearch: androidx.appcompat.widget.SearchView =
            view.findViewById(R.id.et_search)
        val rvSearch: RecyclerView = view.findViewById(R.id.rv_search_result)
        val tvErrorMsg: AppCompatTextView = view.findViewById(R.id.tv_error_msg)
        builder.setView(view)
        val captionSearchDialog = builder.create()
        // This asks for the soft keyboard to be shown when the dialog's window gets focus.
        captionSearchDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        val searchResultAdapter =
            SearchResultAdapter(this) { subtitleCue: SubtitleCue? ->
                subtitleCue?.let {
                    // Tapping a cue seeks the receiver to the cue's startTime as given, with no
                    // scaling, then closes the dialog; a null cue is ignored.
                    val seekOptions =
                        MediaSeekOptions.Builder()
                            .setPosition(subtitleCue.startTime)
                            .build()
                    uiMediaController.remoteMediaClient!!.seek(seekOptions)
                    captionSearchDialog.dismiss()
                }
            }
        rvSearch.adapter = searchResultAdapter
        rvSearch.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        etSearch.setOnQueryTextListener(object : androidx.appcompat.widget.SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit handling to the SearchView, since searching
                // already runs on each text change.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Each non-empty change starts a new search over the first subtitle track with a
                // new searcher and listener; clearing the text empties the results and hides the
                // error message.
                if (newText.isNotEmpty()) {
                    val subtitleSearcher = SubtitleSearcher()
                    subtitleSearcher.search(
                        getSubtitleTracks()?.get(0),
                        newText,
                        CaptionSearchListener(tvErrorMsg, searchResultAdapter, this@CustomExpandedControlsActivity)
                    )
                } else {
                    searchResultAdapter.clear()
                    tvErrorMsg.visibility = View.GONE
                }
                return true
            }
        })
        // Once shown, the dialog window and the search field take the activity root's layout
        // direction, so right-to-left layouts match the screen behind.
        captionSearchDialog.setOnShowListener {
            captionSearchDialog.window!!
                .decorView.layoutDirection = binding.root.layoutDirection
            etSearch.layoutDirection = binding.root.layoutDirection
        }
        captionSearchDialog.show()
    }

    /**
     * This fills playbackSpeeds and speedLabels in parallel, one entry per rate at the same
     * index. With null or empty rates it leaves both fields untouched and returns the current
     * playbackSpeeds, which is null during onCreate.
     */
    private fun buildSpeedOptions(playbackSpeedOptions: Array<Double>?): MutableList<Float>? {
        // For example, rates [0.75, 1.0, 2.0] give speedInt values 7, 10 and 20, so the labels
        // become 0.75x, 1x and 2x.
        if (playbackSpeedOptions != null && playbackSpeedOptions.isNotEmpty()) {
            playbackSpeeds = ArrayList()
            speedLabels = ArrayList()
            for (speed in playbackSpeedOptions) {
                playbackSpeeds?.add(speed.toFloat())
                val speedInt = (speed * 10).toInt()
                // whole speeds are labelled without a fraction
                if (speedInt.mod(10) != 0) {
                    if (speedLabels != null) {
                        speedLabels!!.add(
                            String.format(
                                "%sx",
                                speed.toFloat()
                            )
                        )
                    }
                } else {
                    if (speedLabels != null) {
                        speedLabels!!.add(
                            String.format(
                                "%sx",
                                speed.toInt()
                            )
                        )
                    }
                }
            }
        }
        return playbackSpeeds
    }

    /**
     * Shows the connect_with text followed by the receiver's friendly name when the session has a
     * device with a non-empty name; in every other case the text is cleared.
     */
    private fun updateCastDeviceName(castSession: CastSession?) {
        if (castSession != null && castSession.castDevice != null) {
            val castDevice = castSession.castDevice
            if (!TextUtils.isEmpty(castDevice?.friendlyName)) {
                binding.castDeviceText.text =
                    (getString(R.string.connect_with) + castSession.castDevice?.friendlyName)
                uiMediaController.onPreloadStatusUpdated()
                return
            }
        }
        binding.castDeviceText.text = ""
    }
}
