/*
 * Wraps a child VdoPlayerSupportFragment and a VdoPlayerControlView into one player screen that
 * can also hand playback to a Cast device. The host calls initialize once the view exists. When
 * the child reports success, the local player is stored, the control view, gesture detector and a
 * media session are wired to it, and the host's listener is notified. When media loads or a Cast
 * session appears or ends, switchPlayer rebuilds initParams with the current position and
 * play-when-ready state, stops the player left behind and loads the other one. Download events and
 * queries keep savedOffline and the save-offline button in step with savedMediaId. Orientation
 * changes drive fullscreen, system UI and back-press handling.
 */
package com.ralronia.aegis.ui.view;

import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralronia.aegis.R;
import com.ralronia.aegis.cast.CastSessionAvailabilityListener;
import com.ralronia.aegis.cast.CastVdoPlayer;
import com.ralronia.aegis.cast.internal.CastConnectView;
import com.ralronia.aegis.core.helper.CastAvailabilityLiveData;
import com.ralronia.aegis.core.util.ClosestIndexFinder;
import com.ralronia.aegis.core.menu.MediaBottomSheet;
import com.ralronia.aegis.core.menu.MenuListener;
import com.ralronia.aegis.core.ui.SpeedSelectionListener;
import com.ralronia.aegis.core.sdk.SdkChecker;
import com.ralronia.aegis.core.model.SeekTarget;
import com.ralronia.aegis.core.storage.PlaybackStore;
import com.ralronia.aegis.core.util.TrackUtil;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;

/**
 * A ready-to-use playback UI that combines {@link VdoPlayerSupportFragment} with
 * {@link VdoPlayerControlView}, and adds Cast, picture-in-picture, offline download
 * and double-tap seek handling.
 *
 * @see VdoPlayerControlView
 * @see VdoPlayerSupportFragment
 */
public class VdoPlayerUIFragment extends Fragment implements CastSessionAvailabilityListener {
    /**
     * Used as the log tag and also as the tag of every MediaSessionCompat created in
     * setupMediaSession.
     */
    private final String tag = "VdoPlayerUIFragment";
    /**
     * Cached copy of the configuration orientation, set in onViewCreated and updated in
     * onConfigurationChanged; isFullScreen, the back-press callback and the controller visibility
     * listener all treat landscape as fullscreen.
     */
    private int orientation;
    /**
     * Read from the layout attribute in onInflate with a default of true; when the fragment is
     * added from code, onInflate never runs, so the field keeps Java's default false and back
     * presses go straight to the activity.
     */
    private boolean handleBackPress;
    /**
     * Off until the host calls setPictureInPictureSupport(true); canEnterPip requires it, so
     * picture-in-picture stays unavailable until then.
     */
    private boolean pipSupported;
    /**
     * Filled in onViewCreated; onPlayerStateChanged and onStop dereference it to request or
     * abandon audio focus.
     */
    private WeakReference<AudioManager> audioManagerRef;
    private MediaSessionCompat mediaSession;
    private VdoPlayerControlView controlView;
    private VdoPlayerSupportFragment playerFragment;
    /**
     * Starts as true, so onViewStateRestored shows the "saved" state until checkOfflineStatus or a
     * download event says otherwise; volatile because the download manager callbacks read and
     * write it.
     */
    private volatile boolean savedOffline = true;
    /**
     * Media id whose download events may change the button; set by checkOfflineStatus and
     * onQueued, and events for any other id are ignored while it is set.
     */
    private String savedMediaId = null;
    /**
     * Together with playbackInfo and playerConfigId, copied from the loaded params in onLoaded,
     * saved in onSaveInstanceState and restored in onViewCreated; they feed the download dialog
     * and the feedback action.
     */
    private volatile String otp;
    private volatile String playbackInfo;
    private volatile String playerConfigId;
    /**
     * Stays null until the first onLoaded, and switchPlayer returns early while it is null, so no
     * player swap happens before media has loaded once.
     */
    private VdoInitParams initParams = null;
    /**
     * Handed to every DownloadOptionsDialog built by showDownloadOptions; null unless the host
     * registered one.
     */
    private OfflineNameProvider savedOfflineListener = null;
    /**
     * Optional listener from the host; onInitializationSuccess attaches it to the local player
     * before the internal listener when it is not null.
     */
    VdoPlayer.PlaybackEventListener playbackListener;
    /**
     * To handle CAST requests
     */
    private CastContext castContext;
    private CastConnectView castConnectView;
    /**
     * {@link VdoPlayer} instance that controls playback of video on Cast device
     */
    private CastVdoPlayer castPlayer;
    /**
     * Local player from the child fragment, assigned only in onInitializationSuccess; many
     * callbacks check it for null because they can run before initialization finishes.
     */
    private VdoPlayer player;
    // Last known play-when-ready state, carried over when switching players
    private boolean playWhenReady = false;
    /**
     * Set when the view is created in landscape; the back-press callback then passes back to the
     * activity instead of rotating to portrait.
     */
    private boolean fullscreenOnStart = false;
    /**
     * Obtained in onCreate; every public method that calls check() therefore needs the fragment to
     * have passed onCreate.
     */
    private SdkChecker threadGuard;

    /**
     * On a TV with visible controls, back only hides them. Otherwise, when back handling is on and
     * the player is not in a fullscreen it entered itself, the press goes on to the activity; in
     * landscape it requests portrait and resets the fullscreen button instead.
     */
    OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (isTelevision() && controlView.controllerVisible()) {
                controlView.hide();
            } else if (handleBackPress) {
                if (isTelevision() || !isFullScreen() || fullscreenOnStart) {
                    // The callback is disabled before re-dispatching, or
                    // requireActivity().onBackPressed() would route the same press back into this
                    // callback again; it stays disabled afterwards.
                    this.setEnabled(false);
                    requireActivity().onBackPressed();
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setFullscreen(false);
                    controlView.setFullscreenState(false);
                }
            } else {
                this.setEnabled(false);
                requireActivity().onBackPressed();
            }
        }
    };

    /**
     * A listener to get android media callbacks related to session and incoming commands.
     * These callbacks will be called when media buttons are pressed on the device like headset
     * or bluetooth device.
     */
    private static class PlayerMediaCallback extends MediaSessionCompat.Callback {
        private final VdoPlayer player;

        /**
         * Captures the player given at construction, so setupMediaSession builds a new callback
         * each time the local player changes; play and pause from headset or Bluetooth buttons
         * become setPlayWhenReady(true/false), while skip commands only call super.
         */
        public PlayerMediaCallback(VdoPlayer player) {
            this.player = player;
        }

        @Override
        public void onPause() {
            super.onPause();
            player.setPlayWhenReady(false);
        }

        @Override
        public void onPlay() {
            super.onPlay();
            player.setPlayWhenReady(true);
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
        }

    }

    /**
     * Listener for save offline button.
     */
    private final View.OnClickListener saveOfflineClickListener = view -> {
        // Opens the download dialog with the ids of the currently loaded media; markSavedOffline
        // removes this listener from the button and markNotSavedOffline puts it back.
        showDownloadOptions(otp, playbackInfo, playerConfigId);
    };

    /**
     * Listener for download options chosen
     */
    private final DownloadOptionsDialog.OptionsSelectedListener downloadOptionsListener = (options, selectedSlots, enqueue) -> {
        // selectedSlots are indexes into the offered options, and enqueue picks between enqueueV2
        // and saveOffline inside startDownload.
        Log.i(tag, selectedSlots.length + " options selected: " + Arrays.toString(selectedSlots));
        startDownload(options, selectedSlots, enqueue);
    };

    /**
     * Init listener for player fragment.
     * Based upon result appropriate action is taken
     */
    PlayerHost.InitializationListener internalInitListener = new PlayerHost.InitializationListener() {
        // Wiring order matters: the player field is stored before setupMediaSession, which reads
        // it to build the media callback and initial state. The host listener is called only after
        // the control view is fully wired.
        @Override
        public void onInitializationSuccess(PlayerHost playerHost, VdoPlayer player, boolean wasRestored) {
            Log.i(tag, "onInitializationSuccess");
            VdoPlayerUIFragment.this.player = player;
            if (playbackListener != null) {
                player.addPlaybackEventListener(playbackListener);
            }
            player.addPlaybackEventListener(internalPlaybackListener);

            controlView.setPlayer(player);
            controlView.setPipRequestListener(pipRequestListener);
            setupMediaSession();
            controlView.setFullscreenActionListener(fullscreenListener);
            controlView.setControllerVisibilityListener(controllerVisibilityListener);
            controlView.setMenuListener(menuListener);
            // Every touch on the control view goes through the gesture detector, and its return
            // value decides whether the view's own touch handling runs.
            controlView.setOnTouchListener((view, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));

            // initListener cannot be null here because initPlayerIfReady only starts
            // initialization after initialize stored it.
            initListener.onInitializationSuccess(playerHost, player, wasRestored);

            // With a Cast player present but no session, playback is moved to the local player;
            // switchPlayer does nothing if media has not loaded yet or the local player is already
            // current.
            if (castPlayer != null && !castPlayer.isCastSessionAvailable()) {
                switchPlayer(player);
            }

        }

        @Override
        public void onInitializationFailure(PlayerHost playerHost, ErrorDescription errorDescription) {
            Log.e(tag, "onInitializationFailure: errorCode = " + errorDescription.errorCode + ": " + errorDescription.errorMsg);
            initListener.onInitializationFailure(playerHost, errorDescription);
        }
    };

    /**
     * Created without an explicit looper, so it posts to the looper of the thread that constructs
     * the fragment; it only schedules hideSeekRunnable.
     */
    Handler handler = new Handler();
    private Animation rightSeekAnimation;
    private Animation leftSeekAnimation;

    private RelativeLayout fastForwardLayout;
    private TextView leftSeekText;
    private TextView rightSeekText;
    /**
     * Bit set of play, pause and play/pause actions; setupMediaSession applies it once, and later
     * state updates copy whatever actions the session already has.
     */
    public final static long MEDIA_ACTIONS_PLAY_PAUSE = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE;

    /**
     * Helps to show updated right and left seek text(10 seconds) & handle multiple taps events
     */
    int seekOffset = 0;
    /**
     * seekOffset adds up the double taps and this runnable applies the total as one seek. Example:
     * three right double taps less than a second apart give 10, 20, then 30, and one second after
     * the last tap seekBy(30) moves 30000 ms forward. The overlay is then hidden and the offset
     * reset to 0.
     */
    Runnable hideSeekRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("Final Time : ", " " + seekOffset);
            seekBy(seekOffset);
            fastForwardLayout.setVisibility(View.GONE);
            leftSeekText.setVisibility(View.GONE);
            rightSeekText.setVisibility(View.GONE);
            seekOffset = 0;
        }
    };

    /**
     * Menu listener implemented by fragment to listen menu items click events
     */
    MenuListener menuListener = new MenuListener() {
        // The listener is attached only after the player field is set in onInitializationSuccess,
        // so the current media is read from the local player even while casting.
        @Override
        public void onMediaMenuRequested() {
            String mediaId = player.getCurrentMedia().mediaId;
            Bundle args = new Bundle();
            args.putString("current_playing_media_id", mediaId);
            BottomSheetDialogFragment fragment = new MediaBottomSheet();
            fragment.setArguments(args);
            fragment.show(getChildFragmentManager(), MediaBottomSheet.class.getName());
        }

        @Override
        public void onOptionsMenuRequested(int type, String selectedIndex, List<?> options) {
            // Options are copied into a new ArrayList for the dialog, and the dialog's choice
            // comes back through optionSelectedListener.
            OptionsDialogFragment fragment = OptionsDialogFragment.Companion.newInstance(type, selectedIndex, new ArrayList<>(options));
            fragment.setOptionSelectedListener(optionSelectedListener);
            fragment.show(getChildFragmentManager(), VdoPlayerUIFragment.class.getName());
        }
    };

    /**
     * Listener to handle actions based on type of menu item clicked
     */
    SpeedSelectionListener optionSelectedListener = new SpeedSelectionListener() {
        // menuItemType selects the action: 1 speed, 2 chapter seek, 3 track, 4 settings entry;
        // selections are ignored until a local player exists.
        @Override
        public void onOptionSelected(Object item, int pos, Integer menuItemType) {
            if (player == null) {
                return;
            }
            // menu item types: 1 speed, 2 seek, 3 track, 4 setting
            if (1 == menuItemType) {
                // The position is mapped back to a speed through the control view's own list, so
                // both must offer the speeds in the same order.
                float speed = controlView.playbackSpeedAt(pos);
                player.setPlaybackSpeed(speed);
            } else if (3 == menuItemType && item instanceof VdoPlayerControlView.TrackMenuItem) {
                Track track = ((VdoPlayerControlView.TrackMenuItem) item).getTrack();
                // Exactly one track is passed per selection; choosing a text track also lets the
                // control view look up the selected subtitle.
                player.setSelectedTracks(new Track[]{track});
                if (track != null && track.type == C.TRACK_TYPE_TEXT) {
                    searchSelectedSubtitle();
                }
            } else if (2 == menuItemType && item instanceof SeekTarget) {
                SeekTarget seekTarget = (SeekTarget) item;
                // The chapter start time is a string of whole seconds turned into milliseconds,
                // for example "75" becomes 75000 ms.
                player.seekTo(Integer.parseInt(seekTarget.getStartTime()) * 1000L);
            } else if (4 == menuItemType && item instanceof String) {
                // Each test asks whether the fixed word contains name, so the exact name matches
                // its branch; the branches are tried in order and only the first match acts.
                String name = item.toString();
                if ("captions".contains(name)) {
                    controlView.showCaptionsMenu();
                } else if ("aboutPlayer".contains(name)) {
                    ClosestIndexFinder.Companion.showAboutPlayer(requireContext());
                } else if ("speed".contains(name)) {
                    controlView.showSpeedMenu();
                } else if ("quality".contains(name)) {
                    controlView.showQualityMenu();
                } else if ("chapters".contains(name)) {
                    controlView.showChaptersMenu();
                } else if ("clearOfflineVideos".contains(name)) {
                    controlView.showSavedMediaMenu();
                } else if ("feedback".contains(name)) {
                    ClosestIndexFinder.Companion.sendFeedback(requireContext(), otp, playbackInfo);
                } else if ("captionSearch".contains(name)) {
                    controlView.openCaptionSearch();
                } else if ("saveOffline".contains(name)) {
                    showDownloadOptions(otp, playbackInfo, playerConfigId);
                }
            }
        }
    };

    /**
     * For handling double tap events
     */
    final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

        // The detector is created during field initialization, before the fragment is attached.
        // onDown returns true so the touch listener accepts ACTION_DOWN; without it Android would
        // send no further events of the gesture and double taps would never be seen.
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // While the controls are locked, double taps do not seek and the event is reported as
            // not handled.
            if (controlView.isControlsLocked()) {
                return false;
            }

            controlView.hide();
            // Only the left and right thirds seek, and only in the middle band between 1/5 and 4/5
            // of the height. Example: at 1080 x 600, x < 360 is left, x > 720 is right, and y must
            // lie between 120 and 480.
            int fragmentWidth = controlView.getWidth();
            int fragmentHeight = controlView.getHeight();

            Log.d("Tap : ", "onDoubleTap W:" + fragmentWidth + " H:" + fragmentHeight + " X:" + event.getX() + " Y:" + event.getY());
            // Left
            if (event.getX() < fragmentWidth / 3.0f
                    && event.getY() > fragmentHeight / 5.0
                    && event.getY() < (fragmentHeight * 4) / 5.0) {
                Log.d("Tap : ", "Left");
                // Left and right taps share one offset, so left then right yields 0 and the right
                // text shows "+0 Seconds"; two left taps show "-20 Seconds" through the plain %d
                // format.
                seekOffset -= 10;
                Log.d("Time : ", " " + seekOffset);
                fastForwardLayout.setVisibility(View.VISIBLE);
                leftSeekText.setVisibility(View.VISIBLE);
                leftSeekText.setText(String.format(Locale.getDefault(), "%d Seconds", seekOffset));
                leftSeekText.startAnimation(leftSeekAnimation);
                // Removing the pending runnable before re-posting restarts the one-second window,
                // so the seek fires one second after the last tap rather than the first.
                handler.removeCallbacks(hideSeekRunnable);
                handler.postDelayed(hideSeekRunnable, 1000);
                return true;
            }
            // Right
            if (event.getX() > (fragmentWidth * 2) / 3.0f
                    && event.getY() > fragmentHeight / 5.0
                    && event.getY() < (fragmentHeight * 4) / 5.0) {
                Log.d("Tap : ", "Right");
                seekOffset += 10;
                Log.d("Time : ", " " + seekOffset);
                fastForwardLayout.setVisibility(View.VISIBLE);
                rightSeekText.setVisibility(View.VISIBLE);
                rightSeekText.setText(String.format(Locale.getDefault(), "+%d Seconds", seekOffset));
                rightSeekText.startAnimation(rightSeekAnimation);
                handler.removeCallbacks(hideSeekRunnable);
                handler.postDelayed(hideSeekRunnable, 1000);
                return true;
            }
            // A double tap in the centre or outside the band is consumed without seeking, but the
            // controls were already hidden above.
            Log.d("Tap : ", "Center");
            return true;

        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Because the touch listener consumes events, the control view's own click handling
            // does not run; a confirmed single tap is therefore forwarded as a click.
            controlView.performClick();
            return super.onSingleTapConfirmed(event);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }
    });

    /**
     * Notifies UI about download status & changes.
     * UI will take update actions based on that(marking save offline etc)
     */
    private final VdoDownloadManager.EventListener downloadListener = new VdoDownloadManager.EventListener() {

        // Registered in onStart and removed in onStop, only above Lollipop, so events are only
        // received while the fragment is started.
        @Override
        public void onQueued(String mediaId, DownloadStatus status) {
            // The offline check and onQueued record which media this fragment shows; events of
            // other media ids are ignored. Without initParams or playbackInfo the id stays null.
            try {
                // Errors while reading the id are printed and ignored, leaving savedMediaId as it
                // was; the toast below is shown for every queued download whatever its media id.
                if (playbackInfo != null) {
                    savedMediaId = TrackUtil.getMediaId(playbackInfo);
                } else {
                    savedMediaId = initParams.mediaId;
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException | NullPointerException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(requireContext(), "Saving offline...", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onChanged(String mediaId, DownloadStatus status) {
            if ((savedMediaId != null) && savedMediaId.equals(mediaId)) {
                // Of all status changes, only a completed status for the watched media updates the
                // button.
                if (status.status == DownloadStatus.STATUS_COMPLETED) {
                    markSavedOffline();
                }
            }
        }

        @Override
        public void onFailed(String mediaId, DownloadStatus status) {
            if ((savedMediaId != null) && savedMediaId.equals(mediaId)) {
                markNotSavedOffline();
            }
        }

        @Override
        public void onCompleted(String mediaId, DownloadStatus status) {
            if ((savedMediaId != null) && savedMediaId.equals(mediaId)) {
                markSavedOffline();
            }
        }

        @Override
        public void onDeleted(String mediaId) {
            if ((savedMediaId != null) && savedMediaId.equals(mediaId)) {
                markNotSavedOffline();
            }
        }
    };


    /**
     * Internal playback listener, caters required events
     */
    private final VdoPlayer.PlaybackEventListener internalPlaybackListener = new VdoPlayer.PlaybackEventListener() {

        // Logs lifecycle and error events, and in onLoaded and onPlayerStateChanged also drives
        // the Cast handover, the offline check, the media session and audio focus.
        @Override
        public void onLoading(VdoInitParams vdoInitParams) {
            Log.i(tag, "onLoading");
        }

        @Override
        public void onLoaded(VdoInitParams params) {
            // The ids are copied before checkOfflineStatus runs, because that method reads the
            // playbackInfo field to work out the media id.
            initParams = params;
            currentPlayer = player; // switchPlayer carries the position from the player that plays
            otp = initParams.otp;
            playbackInfo = initParams.playbackInfo;
            playerConfigId = initParams.playerConfigId;
            checkOfflineStatus(initParams);
            Log.i(tag, "onLoaded");

            // If a Cast session already exists when local media finishes loading, the local player
            // is paused and the cast player joins the session with the same params and becomes
            // current.
            if (castContext != null && castContext.getSessionManager().getCurrentCastSession() != null) {
                player.setPlayWhenReady(false);
                if (castPlayer != null) {
                    castConnectView.showCastInfo(true, playbackInfo, castPlayer.getTitle());
                    currentPlayer = castPlayer;
                    castPlayer.joinSession(params);
                }
            }
        }

        @Override
        public void onLoadError(VdoInitParams params, ErrorDescription errorDescription) {
            Log.e(tag, "onLoadError code: " + errorDescription.errorCode + ": " + errorDescription.errorMsg);
        }

        @Override
        public void onMediaEnded(VdoInitParams vdoInitParams) {
            Log.i(tag, "onMediaEnded");
        }

        @Override
        public void onPlayerStateChanged(boolean shouldPlay, int pState) {
            // states 1 (idle) and 4 (ended) are not playing
            boolean playing = pState != VdoPlayer.STATE_IDLE
                    && pState != VdoPlayer.STATE_ENDED
                    && shouldPlay;
            // The session state reflects the local player's position and speed, and keeps the
            // actions already on the session.
            updatePlaybackStateActions(
                    playing
                            ? PlaybackStateCompat.STATE_PLAYING
                            : PlaybackStateCompat.STATE_PAUSED,
                    player.getCurrentTime(),
                    player.getPlaybackSpeed()
            );

            if (playing) {
                // Focus is requested on each change into playing and abandoned only when playback
                // ends; a plain pause keeps it.
                if (!requestAudioFocus(audioManagerRef.get())) {
                    Log.i(tag, "Audio focus not granted");
                }
            } else if (pState == VdoPlayer.STATE_ENDED) {
                audioManagerRef.get().abandonAudioFocus(audioFocusListener);
            }
            // Stored so a later player switch can carry the same play-when-ready state over.
            playWhenReady = shouldPlay;
        }

        @Override
        public void onTracksChanged(Track[] all, Track[] selected) {
            Log.i(tag, "onTracksChanged");
            {
                StringBuilder sb = new StringBuilder();
                sb.append("available video bitrates: ");
                for (Track track : all) {
                    if (track.type == C.TRACK_TYPE_VIDEO) {
                        // Bitrates are logged in kbps with integer division, for example 1499999
                        // bps is logged as 1499.
                        sb.append(track.bitrate / 1000);
                        sb.append(" kbps, ");
                    }
                }
                Log.i(tag, sb.toString());
            }
            {
                StringBuilder sb = new StringBuilder();
                sb.append("selected video bitrate: ");
                for (Track track : selected) {
                    if (track.type == C.TRACK_TYPE_VIDEO) {
                        sb.append(track.bitrate / 1000);
                        sb.append(" kbps");
                    }
                }
                Log.i(tag, sb.toString());
            }
        }

        @Override
        public void onProgress(long positionMs) {
        }

        @Override
        public void onBufferUpdate(long millis) {

        }

        @Override
        public void onSeekTo(long positionMs) {
            Log.i(tag, "onSeekTo: " + positionMs);
        }

        @Override
        public void onPlaybackSpeedChanged(float speed) {
            Log.i(tag, "onPlaybackSpeedChanged " + speed);
        }

        @Override
        public void onError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
            Log.e(tag, "onError code " + errorDescription.errorCode + ": " + errorDescription.errorMsg);
        }

    };

    /**
     * Called when PIP mode is changed
     */
    Consumer<PictureInPictureModeChangedInfo> pipModeListener = new Consumer<PictureInPictureModeChangedInfo>() {
        @Override
        public void accept(PictureInPictureModeChangedInfo pictureInPictureModeChangedInfo) {
            // The new picture-in-picture flag goes to the control view, the fullscreen button is
            // reset, and the controls end up hidden.
            setControlsVisible(pictureInPictureModeChangedInfo.isInPictureInPictureMode());
            controlView.setPictureInPictureMode(pictureInPictureModeChangedInfo.isInPictureInPictureMode());
            controlView.setFullscreenState(false);
            controlView.hide();
        }
    };

    /**
     * Called when PIP request is made
     * Makes activity to enter PIP mode
     */
    private final VdoPlayerControlView.PipRequestListener pipRequestListener = () -> {
        // Entry is attempted only when canEnterPip passes; any exception is logged instead of
        // crashing the host.
        try {
            if (canEnterPip()) {
                requireActivity().enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
            }
        } catch (Exception e) {
            TrackUtil.logError(tag, Log.getStackTraceString(e));
        }
    };

    /**
     * Called when fullscreen is requested & takes appropriate actions
     */
    private final VdoPlayerControlView.FullscreenActionListener fullscreenListener = fullscreenEnabled -> {
        // Only the requested orientation changes here; layout and system UI follow in
        // onConfigurationChanged when the orientation actually flips.
        setFullscreen(fullscreenEnabled);
        return true;
    };

    /**
     * Called when controller is shown or hidden
     */
    private final VdoPlayerControlView.ControllerVisibilityListener controllerVisibilityListener = new VdoPlayerControlView.ControllerVisibilityListener() {
        @Override
        public void onControllerVisibilityChange(int visibility) {
            Log.i(tag, "controller visibility " + visibility);
            // In landscape, hiding the controller also hides the system bars again.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && visibility != View.VISIBLE) {
                applySystemUi(false);
            }
        }
    };

    /**
     * Listen system window visibility changed
     */
    private final View.OnSystemUiVisibilityChangeListener systemUiListener = visibility -> {
        Log.v(tag, "onSystemUiVisibilityChange");
        // A cleared SYSTEM_UI_FLAG_FULLSCREEN bit means the system bars came back, and the
        // controls are shown along with them.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            Log.v(tag, "system ui visible, making controls visible");
            setControlsVisible(true);
        }
    };

    /**
     * Called when casting session demands play over cast
     */
    CastConnectView.CastVideoPlayerListener castPlayerListener = new CastConnectView.CastVideoPlayerListener() {
        @Override
        public void onCastRequested() {
            // Loading on Cast needs both an available session and media that has already loaded
            // locally; otherwise the request does nothing.
            if (castPlayer.isCastSessionAvailable() && initParams != null) {
                castPlayer.load(initParams);
                castConnectView.showCastInfo(true, initParams.playbackInfo, castPlayer.getTitle());
            }
        }
    };

    /**
     * Currently active player
     */
    private VdoPlayer currentPlayer;

    /**
     * Called when audio focus changed
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            // Only permanent gain and loss act on the local player; transient losses and ducking
            // fall through the switch unchanged.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (player != null) {
                        player.setPlayWhenReady(true);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (player != null) {
                        player.setPlayWhenReady(false);
                    }
                    break;
            }
        }
    };

    /**
     * Android recreates fragments through this constructor, so setup happens in the lifecycle
     * methods instead.
     */
    public VdoPlayerUIFragment() {
        // required no-arg constructor
    }

    /**
     * Adds a listener to get callback with offline name to be saved
     * @param listener name listener
     */
    public void addOnSavedOfflineListener(OfflineNameProvider listener) {
        threadGuard.check();
        // Replaces any earlier provider; only dialogs opened afterwards receive it.
        savedOfflineListener = listener;
    }

    /**
     * @see VdoPlayerSupportFragment#getVideoStretchMode()
     */
    public int getVideoStretchMode() {
        threadGuard.check();
        // Returns 0 when the child player fragment has not been found yet.
        return playerFragment != null ? playerFragment.getVideoStretchMode() : 0;
    }

    /**
     * @see VdoPlayerSupportFragment#initialize(PlayerHost.InitializationListener)
     */
    public void initialize(PlayerHost.InitializationListener listener) {
        threadGuard.check();
        // Must be called after onViewCreated, because initPlayerIfReady calls initialize on the
        // child fragment found there.
        this.initListener = listener;
        initPlayerIfReady();
    }

    /**
     * @return true if player is fullscreen, false otherwise
     */
    public boolean isFullScreen() {
        threadGuard.check();
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Exits fullscreen if the player is in landscape.
     *
     * @deprecated back press is handled by the fragment's own back press callback
     */
    @Deprecated
    public void onBackPressed() {
        threadGuard.check();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullscreen(false);
            controlView.setFullscreenState(false);
        }
    }

    /**
     * Callback called when cast session is available
     */
    @Override
    public void onCastSessionAvailable() {
        // Without a cast player, which exists only between onResume and its release, the callback
        // is ignored. switchPlayer already stops the local player; setPlayWhenReady(false) then
        // records the paused state on it.
        if (castPlayer == null) return;
        switchPlayer(castPlayer);
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        castConnectView.setVisibility(View.VISIBLE);
        castConnectView.showCastInfo(true, playbackInfo, castPlayer.getTitle());
        controlView.setVisibility(View.GONE);
    }

    /**
     * Callback called when cast session is unavailable
     */
    @Override
    public void onCastSessionUnavailable() {
        // With no local player yet, switchPlayer(null) stops whichever player is current.
        switchPlayer(player);
        castConnectView.showCastInfo(false, playbackInfo, null);
        castConnectView.setVisibility(View.GONE);
        controlView.setVisibility(View.VISIBLE);
    }

    /**
     * As to handle orientation changes & fullscreen, because when fragment is on activity
     * it is up to activity to handle orientation or resize the view
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The cached orientation is updated first so isFullScreen reports the new value. Layout
        // and system UI change only when the orientation really differs: landscape fills the
        // parent and hides the bars, portrait wraps the height, clears padding and shows them.
        threadGuard.check();
        int newOrientation = newConfig.orientation;
        int oldOrientation = orientation;
        orientation = newOrientation; //change cached orientation
        Log.i(tag, "new orientation " + (newOrientation == Configuration.ORIENTATION_PORTRAIT
                ? "PORTRAIT" : (newOrientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "UNKNOWN")));
        super.onConfigurationChanged(newConfig);
        if (newOrientation == oldOrientation) {
            Log.i(tag, "orientation unchanged");
        } else {
            if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                controlView.setFitsSystemWindows(false);
                applySystemUi(false);
            } else {
                playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                controlView.setFitsSystemWindows(false);
                controlView.setPadding(0, 0, 0, 0);
                applySystemUi(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any public method calling threadGuard.check() before this point would find the field
        // still null.
        this.threadGuard = SdkChecker.getInstance(requireContext());
    }

    /**
     * Inflates the fragment layout
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Shows or hides the cast button as Cast device availability changes
        CastAvailabilityLiveData castableChecker = new CastAvailabilityLiveData(new WeakReference<>(requireContext().getApplicationContext()));
        // LiveData delivers only once the view lifecycle is started, which is after onViewCreated
        // has assigned controlView.
        castableChecker.observe(getViewLifecycleOwner(), castableFound -> {
            controlView.setCastVisibility(castableFound);
        });
        return inflater.inflate(R.layout.vdo_sample_player, container, false);
    }

    @Override
    public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // The attributes are recycled right after reading, as TypedArray requires.
        TypedArray a = requireActivity().obtainStyledAttributes(attrs, R.styleable.VdoPlayerUIFragment);
        handleBackPress = a.getBoolean(R.styleable.VdoPlayerUIFragment_handleBackPress, true);
        a.recycle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The system UI listener is removed from the activity window, which outlives this
        // fragment.
        if (mediaSession != null) mediaSession.release();
        requireActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Release happens here only up to API 23 and in onStop above it, so each device releases
        // once; the cast player is dropped so onResume builds a fresh one.
        if (Util.SDK_INT <= 23) {
            controlView.releasePlayer();
            if (castPlayer != null) {
                castPlayer.setSessionAvailabilityListener(null);
                castPlayer.release();
            }
            castPlayer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playerFragment.onResume();

        // A new cast player is built on every resume; castContext exists here because
        // onViewCreated sets it under the same Cast-support check.
        if (ClosestIndexFinder.Companion.isCastSupported(requireContext())) {
            castPlayer = new CastVdoPlayer(castContext);
            // Set the media routerListener to be notified of Cast session availability changes.
            castPlayer.setSessionAvailabilityListener(this);

            if (castContext.getSessionManager().getCurrentCastSession() != null) {
                // With a Cast session present, playback goes to the cast player when its session
                // is available and otherwise to the local player.
                switchPlayer(castPlayer.isCastSessionAvailable() ? castPlayer : player);
            } else {
                // A session that ended while the screen was away hands playback back here.
                onCastSessionUnavailable();
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(tag, "onSaveInstanceState called");
        super.onSaveInstanceState(outState);
        // The ids are saved only when both otp and playbackInfo are known; playerConfigId may be
        // saved as null.
        if (otp != null && playbackInfo != null) {
            outState.putString("otp", otp);
            outState.putString("playbackInfo", playbackInfo);
            outState.putString("playerConfigId", playerConfigId);
        }
    }

    /**
     * Listener supplied by the host app through {@link #initialize(PlayerHost.InitializationListener)}
     */
    private PlayerHost.InitializationListener initListener;

    @Override
    public void onStart() {
        // Registers the download and picture-in-picture listeners that onStop removes in the same
        // API ranges.
        threadGuard.check();
        Log.d(tag, "onStart called");
        super.onStart();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            VdoDownloadManager.getInstance(requireContext()).addEventListener(downloadListener);
        }
        if (getActivity() != null) {
            getActivity().addOnPictureInPictureModeChangedListener(pipModeListener);
        }
    }

    /**
     * On stop remove added listeners including internal listeners
     */
    @Override
    public void onStop() {
        threadGuard.check();
        Log.d(tag, "onStop called");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            VdoDownloadManager.getInstance(requireContext()).removeEventListener(downloadListener);
        }
        // Above API 23 the players are released here instead of in onPause.
        if (Util.SDK_INT > 23) {
            controlView.releasePlayer();
            if (castPlayer != null) {
                castPlayer.setSessionAvailabilityListener(null);
                castPlayer.release();
            }
            castPlayer = null;
        }
        if (getActivity() != null) {
            getActivity().removeOnPictureInPictureModeChangedListener(pipModeListener);
        }
        // Abandons focus only when onViewCreated has run and set the reference.
        WeakReference<AudioManager> audioManagerRef = this.audioManagerRef;
        if (audioManagerRef != null) {
            audioManagerRef.get().abandonAudioFocus(audioFocusListener);
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets up Cast, back handling, audio, window flags and the saved ids before looking up
        // child views.
        Log.v(tag, "onCreate called");

        if (ClosestIndexFinder.Companion.isCastSupported(requireContext())) {
            // To handle CAST requests
            castContext = CastContext.getSharedInstance(requireActivity().getApplicationContext());
        }

        // Bound to the view lifecycle, so the callback is removed automatically when the view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backPressedCallback);

        AudioManager audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
        audioManagerRef = new WeakReference<>(audioManager);

        // Keeps the screen on while the host window shows the player.
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requireActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(systemUiListener);

        if (requireActivity() instanceof AppCompatActivity && ((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
            Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).hide();
        }

        // Restores the ids saved in onSaveInstanceState so the download dialog and feedback work
        // before media loads again.
        if (savedInstanceState != null) {
            otp = savedInstanceState.getString("otp");
            playbackInfo = savedInstanceState.getString("playbackInfo");
            playerConfigId = savedInstanceState.getString("playerConfigId");
        }
        fastForwardLayout = view.findViewById(R.id.rlfastForward);
        fastForwardLayout.setVisibility(View.GONE);

        rightSeekText = view.findViewById(R.id.tvRight);
        rightSeekText.setVisibility(View.GONE);

        leftSeekText = view.findViewById(R.id.tvLeft);
        leftSeekText.setVisibility(View.GONE);

        // The player fragment is a child declared in the layout, so it is only found once the view
        // exists.
        playerFragment = (VdoPlayerSupportFragment) getChildFragmentManager().findFragmentById(R.id.online_vdo_player_fragment);
        controlView = view.findViewById(R.id.player_control_view);
        controlView.findViewById(R.id.vdo_save_offline).setOnClickListener(saveOfflineClickListener);
        // The PiP button state is computed once here and refreshed when setPictureInPictureSupport
        // is called.
        controlView.setPipAllowed(canEnterPip());

        castConnectView = view.findViewById(R.id.player_cast_view);
        castConnectView.setCastVideoPlayerListener(castPlayerListener);
        // The Cast view replaces the controls only when a connected Cast session already exists;
        // otherwise the controls are shown.
        if (castContext != null) {
            controlView.setCastContext(castContext);
            castConnectView.setCastContext(castContext);
            if (castContext.getSessionManager().getCurrentCastSession() != null
                    && castContext.getSessionManager().getCurrentCastSession().isConnected()) {
                castConnectView.setVisibility(View.VISIBLE);
                controlView.setVisibility(View.GONE);
            } else {
                castConnectView.setVisibility(View.GONE);
                controlView.setVisibility(View.VISIBLE);
            }
        } else {
            castConnectView.setVisibility(View.GONE);
            controlView.setVisibility(View.VISIBLE);
        }

        // initially hidden
        setControlsVisible(false);

        // Starting in landscape hides the system bars at once and marks the fullscreen as not
        // entered by the user.
        orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.fullscreenOnStart = true;
            applySystemUi(false);
        } else {
            controlView.setFullscreenState(false);
        }

        rightSeekAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.timer_animation_right);
        leftSeekAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.timer_animation_left);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Applies the current savedOffline value to the button, which is true until a check or
        // event changes it.
        if (savedOffline) markSavedOffline();
        else markNotSavedOffline();
    }

    /**
     * Sets the aspect ratio for player
     *
     * @param aspectRatio width/height
     */
    public void setAspectRatio(final float aspectRatio) {
        threadGuard.check();
        // Ignored when the child player fragment is not available.
        if (null != playerFragment) playerFragment.setAspectRatio(aspectRatio);
    }

    /**
     * Sets PIP support for player, if not set true then player won't enter PIP mode at all
     *
     * @param pipSupported flag enabling PIP support
     */
    public void setPictureInPictureSupport(boolean pipSupported) {
        // Both branches store the flag; with an activity and a control view, the PiP button is
        // also re-evaluated at once.
        if (getActivity() == null) {
            this.pipSupported = pipSupported;
        } else {
            this.pipSupported = pipSupported;
            if (this.controlView != null) {
                this.controlView.setPipAllowed(canEnterPip());
            }
        }
    }

    /**
     * @param videoStretchMode the mode to be used to stretch video
     * @see VdoPlayerSupportFragment#setVideoStretchMode(int videoStretchMode)
     */
    public void setVideoStretchMode(int videoStretchMode) {
        threadGuard.check();
        if (playerFragment != null) {
            playerFragment.setVideoStretchMode(videoStretchMode);
        }
    }

    /**
     * API Q and newer use unsafeCheckOpNoThrow, O through P use checkOpNoThrow, and below O
     * picture-in-picture is reported as not allowed.
     */
    private boolean isPipAllowedByAppOps() {
        int sdkInt = Build.VERSION.SDK_INT;
        AppOpsManager appOpsManager = (AppOpsManager) requireContext().getSystemService(Context.APP_OPS_SERVICE);
        if (sdkInt >= Build.VERSION_CODES.O) {
            return sdkInt >= Build.VERSION_CODES.Q ?
                    appOpsManager.unsafeCheckOpNoThrow(
                            AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                            Process.myUid(),
                            requireActivity().getPackageName()) == AppOpsManager.MODE_ALLOWED

                    :
                    appOpsManager.checkOpNoThrow(
                            AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                            Process.myUid(),
                            requireActivity().getPackageName()) == AppOpsManager.MODE_ALLOWED;

        } else return false;
    }

    /**
     * Play state counts as playing only when the player is neither idle nor ended and wants to
     * play, the same rule as onPlayerStateChanged.
     */
    private void setupMediaSession() {
        // A new session is created on every successful initialization, and the last one is
        // released. Media buttons act on the local player only.
        if (mediaSession != null) mediaSession.release();
        mediaSession = new MediaSessionCompat(requireActivity(), tag);
        mediaSession.setActive(true);
        // Registering the controller on the activity lets media keys and volume handling reach
        // this session.
        MediaControllerCompat.setMediaController(requireActivity(), mediaSession.getController());

        // The session gets empty metadata; only playback state and actions are published.
        MediaMetadataCompat metadataCompat = new MediaMetadataCompat.Builder()
                .build();
        mediaSession.setMetadata(metadataCompat);
        PlayerMediaCallback playerMediaCallback = new PlayerMediaCallback(player);
        mediaSession.setCallback(playerMediaCallback);

        boolean playing = null != player
                && player.getPlaybackState() != VdoPlayer.STATE_IDLE
                && player.getPlaybackState() != VdoPlayer.STATE_ENDED
                && player.getPlayWhenReady();
        int playbackState = playing
                ? PlaybackStateCompat.STATE_PLAYING
                : PlaybackStateCompat.STATE_PAUSED;

        // Without a player no state is published, and the session keeps the default one.
        if (null != player) {
            setPlaybackState(playbackState, MEDIA_ACTIONS_PLAY_PAUSE, player.getCurrentTime(), player.getPlaybackSpeed());
        }
    }

    /**
     * Initialization starts only after the host has supplied its listener through initialize.
     */
    private void initPlayerIfReady() {
        if (initListener != null) {
            playerFragment.initialize(internalInitListener);
        }
    }

    private boolean isTelevision() {
        UiModeManager uiModeManager = (UiModeManager) requireContext().getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private boolean canEnterPip() {
        // Every condition must hold: not a TV, the system feature present, the app op allowed,
        // support enabled by the host, and API O or newer.
        return (!isTelevision() && hasPipFeature() && isPipAllowedByAppOps() && pipSupported) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private void searchSelectedSubtitle() {
        controlView.searchSelectedSubtitle();
    }

    /**
     * The picture-in-picture feature constant exists only from API N, so older versions report
     * false.
     */
    private boolean hasPipFeature() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return requireActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        } else {
            return false;
        }
    }

    /**
     * Only requests a sensor-driven orientation. The layout change comes from
     * onConfigurationChanged when the activity handles the rotation itself.
     */
    private void setFullscreen(boolean fullscreenEnabled) {
        Log.v(tag, (fullscreenEnabled ? "enter" : "exit") + " fullscreen");
        if (fullscreenEnabled) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Hiding adds FLAG_FULLSCREEN and marks the control view fullscreen. Showing only clears the
     * flag; the button state is reset by the callers.
     */
    private void applySystemUi(boolean visible) {
        Log.v(tag, (visible ? "show" : "hide") + " system ui");
        if (!visible) {
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            controlView.setFullscreenState(true);
        } else {
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * A new dialog is created for every request and shown in the child fragment manager.
     */
    private void showDownloadOptions(String otp, String playbackInfo, String playerConfigId) {
        DownloadOptionsDialog fragment = new DownloadOptionsDialog(otp, playbackInfo, playerConfigId, downloadOptionsListener, savedOfflineListener);
        fragment.show(getChildFragmentManager(), DownloadOptionsDialog.class.getName());
    }

    /**
     * Checks whether media is saved offline or not
     * The check is performed on initial parameters that were used to initiate player playback
     *
     * @param params Player initial parameter
     */
    private void checkOfflineStatus(VdoInitParams params) {
        // Below Lollipop or when detached nothing is checked, and the button keeps its current
        // state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getContext() == null) return;

            VdoDownloadManager manager = VdoDownloadManager.getInstance(requireContext());

            // The id comes from playbackInfo when present, else from params; a parse failure
            // leaves it null.
            String mediaId = null;
            try {
                if (playbackInfo != null) {
                    mediaId = TrackUtil.getMediaId(playbackInfo);
                } else {
                    mediaId = params.mediaId;
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // savedMediaId is overwritten even with null, which stops download events from
            // touching the button until a new id is set.
            savedMediaId = mediaId;
            if (mediaId != null) {
                VdoDownloadManager.Query query = new VdoDownloadManager.Query();
                query.setFilterByMediaId(mediaId);
                // An existing saved item marks the media saved. With no item, media that has both
                // playbackInfo and otp gets the download button; otherwise it is marked saved.
                manager.getSavedMediaItems(query,
                        items -> {
                            if (!items.isEmpty()) {
                                markSavedOffline();
                            } else {
                                if (params.playbackInfo != null && params.otp != null) {
                                    markNotSavedOffline();
                                } else {
                                    markSavedOffline();
                                }
                            }
                        }
                );

                manager.query(query, downloadItems -> {
                    // The second query changes nothing once the media is already marked saved;
                    // otherwise it applies the same rule to download entries.
                    if (savedOffline) {
                        return;
                    }
                    if (!downloadItems.isEmpty()) {
                        markSavedOffline();
                    } else {
                        if (params.playbackInfo != null && params.otp != null) {
                            markNotSavedOffline();
                        } else {
                            markSavedOffline();
                        }
                    }
                });
            }
        }
    }

    private void setControlsVisible(boolean visible) {
        Log.v(tag, (visible ? "show" : "hide") + " controls");
        // Shows or hides the controller directly.
        if (visible) controlView.show();
        else controlView.hide();
    }

    void seekBy(int offsetSeconds) {
        threadGuard.check();
        if (player != null) {
            // Seconds are converted to milliseconds from the current position, for example 60000
            // ms with offset -20 becomes 40000 ms.
            player.seekTo(player.getCurrentTime() + offsetSeconds * 1000L);
        }
    }

    /**
     * Restores the download icon and click listener and shows the Cast button again;
     * markSavedOffline undoes each of these.
     */
    private void markNotSavedOffline() {
        savedOffline = false;
        ImageButton offlineButton = controlView.findViewById(R.id.vdo_save_offline);
        offlineButton.setImageResource(R.drawable.ic_outline_save_offline_24);
        offlineButton.setOnClickListener(saveOfflineClickListener);
        controlView.setSavedOffline(false);
        controlView.setCastVisibility(true);
    }

    /**
     * Does nothing if the target is already current or no media has loaded. Otherwise the position
     * and play-when-ready state go into a rebuilt initParams, the player left behind is stopped,
     * and the target loads the media.
     */
    private void switchPlayer(VdoPlayer mediaPlayer) {
        if (currentPlayer == mediaPlayer) {
            return;
        }

        if (initParams == null) {
            return;
        }

        long resume = 0;

        if (currentPlayer != null) {
            // Carry the current position and play state over to the next player
            playWhenReady = currentPlayer.getPlayWhenReady();
            resume = currentPlayer.getCurrentTime();
            // When the current position is 0, the stored resume time is used; any failure to read
            // or parse it keeps 0.
            if (resume == 0) {
                // Fall back to the stored resume position
                try {
                    resume = Integer.parseInt(PlaybackStore.getInstance(getContext()).getResumeTime(initParams.mediaId));
                } catch (Exception ex) {
                    // ignored
                }
            }
            // The position is narrowed to int for the builder, which holds up to 2147483647 ms,
            // about 24.8 days.
            initParams = initParams.getBuilder().setResumeTime((int) resume).setAutoplay(playWhenReady).build();
        }

        // A null target stops the current player, a Cast target stops the local player, and a
        // local target stops the cast player if one exists.
        if (mediaPlayer == null) {
            if (currentPlayer != null) {
                currentPlayer.stop();
            }
        } else if (mediaPlayer == castPlayer) {
            if (player != null) {
                player.stop();
            }
        } else if (castPlayer != null) {
            castPlayer.stop();
        }

        // currentPlayer changes before loading, so a repeated call with the same target returns
        // early.
        currentPlayer = mediaPlayer;
        loadMediaOnPlayer(mediaPlayer);
    }

    /**
     * Uses initParams for the SafetyNet key, which is added only when it is non-empty. Argument or
     * state errors from the manager are logged and shown as a toast.
     */
    private void startDownload(DownloadOptions downloadOptions, int[] indexes, boolean enqueue) {
        DownloadSelections selected = new DownloadSelections(downloadOptions, indexes);
        DownloadRequest.Builder builder = new DownloadRequest.Builder(selected);
        if (initParams.safetyNetApiKey != null && !initParams.safetyNetApiKey.isEmpty()) {
            builder.setSafetyNetApiKey(initParams.safetyNetApiKey);
        }
        DownloadRequest request = builder.build();
        VdoDownloadManager manager = VdoDownloadManager.getInstance(requireContext());

        try {
            if (enqueue) {
                manager.enqueueV2(request);
            } else {
                manager.saveOffline(request);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            String message = "enqueue failed: " + e.getMessage();
            Log.e(tag, message);
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the actions already on the session, so only state, position and speed change; this
     * needs setupMediaSession to have run.
     */
    private void updatePlaybackStateActions(int state, long position, float speed) {
        long oldActions = mediaSession.getController().getPlaybackState().getActions();
        setPlaybackState(state, oldActions, position, speed);
    }

    private void setPlaybackState(int state, long actions, long position, float speed) {
        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, position, speed);
        mediaSession.setPlaybackState(playbackStateBuilder.build());

    }

    /**
     * Switches to the done icon, removes the click listener so the button does nothing, and hides
     * the Cast button.
     */
    private void markSavedOffline() {
        savedOffline = true;
        ImageButton offlineButton = controlView.findViewById(R.id.vdo_save_offline);
        offlineButton.setImageResource(R.drawable.ic_outline_cloud_done_24);
        offlineButton.setOnClickListener(null);
        controlView.setSavedOffline(true);
        controlView.setCastVisibility(false);
    }

    private boolean requestAudioFocus(AudioManager audioManager) {
        // Request audio playback focus
        int result = audioManager.requestAudioFocus(audioFocusListener,
                // Use the music stream
                AudioManager.STREAM_MUSIC,
                // Request permanent focus
                AudioManager.AUDIOFOCUS_GAIN);
        // Asks for permanent focus on the music stream; later focus changes arrive at
        // audioFocusListener.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }

    private void loadMediaOnPlayer(VdoPlayer player) {
        // While the cast player reports a playing video, it joins that session with initParams and
        // the given player is not loaded at all.
        if (null != castPlayer && castPlayer.isVideoPlaying()) {
            // joins session instead of load.
            if (initParams != null) {
                castPlayer.joinSession(initParams);
            }
        } else if (player != null && initParams != null) {
            // For the Cast target, joining is tried first and a normal load happens only when the
            // join returns false.
            if (player == castPlayer) {
                if (!castPlayer.joinSession(initParams)) {
                    castPlayer.load(initParams);
                }
            } else {
                // For the local player, the child fragment is restored before loading the rebuilt
                // initParams.
                playerFragment.restore();
                player.load(initParams);
            }


        }
    }

    /**
     * Handed to the download dialog; receives a name and returns the name to save the media under.
     */
    public interface OfflineNameProvider {
        String provideName(String name);
    }
}
