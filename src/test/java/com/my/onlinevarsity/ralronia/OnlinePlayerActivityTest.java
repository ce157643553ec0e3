/*
 * Runs OnlinePlayerActivity under Robolectric on a simulated device, with a pass-through H.264
 * decoder and a validated connection, playing videos whose otp and playbackInfo VideoService
 * issues. The helpers open the player, read its private player field by reflection, tap views,
 * pick items from the latest AlertDialog list and send synthetic touch events, each followed by a
 * short looper run so posted work completes. Tests cover the transport controls, menus, captions
 * and caption search, chapters, lock, fullscreen and picture-in-picture, error codes with retry,
 * and the metadata parsing, decryption and subtitle search the player relies on.
 */
package com.my.onlinevarsity.ralronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.C;
import com.my.onlinevarsity.Host;
import com.my.onlinevarsity.R;
import com.ralronia.aegis.core.meta.MetaCrypto;
import com.ralronia.aegis.core.model.MediaMeta;
import com.ralronia.aegis.core.model.MediaMetaParser;
import com.ralronia.aegis.core.model.VideoMeta;
import com.ralronia.aegis.core.util.PlayerUtils;
import com.ralronia.aegis.core.util.SubtitleSearcher;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import server.ReplacementServer;
import server.VideoService;

/**
 * The protected-video player as the Videos list opens it: OnlinePlayerActivity with the otp and
 * playbackInfo the video service issued, against the replacement server's video service.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlayerActivityTest {
    /**
     * JUnit creates a new test instance per method, so each test gets its own Host.
     */
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        // The server is started before the device is set up, and this happens before each test.
        ReplacementServer.start();
        device(host);
    }

    /**
     * The device's H.264 decoder (Robolectric's codec passes the samples through) and its
     * validated internet connection.
     */
    static void device(Host host) {
        // The active network gets both INTERNET and VALIDATED, so the app's connectivity checks
        // see a working connection.
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The codec list advertises an AVC decoder up to 1920x1080 at Baseline level 3.1, so the
        // player can find a decoder for the test streams.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        format.setInteger(MediaFormat.KEY_WIDTH, 1920);
        format.setInteger(MediaFormat.KEY_HEIGHT, 1080);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // The decoder copies each input buffer to its output unchanged, with 64000-byte input and
        // output buffers.
        ShadowMediaCodec.addDecoder("avc.decoder", new ShadowMediaCodec.CodecConfig(64_000, 64_000, (in, out) -> out.put(in)));
    }

    /**
     * Returns without waiting for playback, which suits the error tests where the player never
     * becomes ready.
     */
    static Activity open(Host host, String otp, String playbackInfo) throws Exception {
        return host.launch(new Intent(host.app, OnlinePlayerActivity.class).putExtra("otp", otp).putExtra("playbackInfo", playbackInfo));
    }

    /** Opens the video and waits until it plays. */
    static Activity play(Host host, String videoId) throws Exception {
        // VideoService.issue returns the pair as [otp, playbackInfo].
        String[] pair = VideoService.issue(videoId);
        Activity activity = open(host, pair[0], pair[1]);
        // The player field is null until the activity creates it, so the null check comes before
        // the state check.
        assertTrue(host.runUntil(() -> player(activity) != null && player(activity).getPlaybackState() == VdoPlayer.STATE_READY,
                Duration.ofSeconds(30)));
        return activity;
    }

    static VdoPlayer player(Activity activity) {
        // Reads the activity's private "player" field by reflection; it is null before the
        // activity has created it.
        return ReflectionHelpers.getField(activity, "player");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the view, and waits for the menu or dialog it opens. */
    static void tap(Host host, Activity activity, int id) throws Exception {
        // The 300 ms looper run lets the click's posted work run, so the menu or dialog exists
        // when this returns.
        activity.findViewById(id).performClick();
        host.runFor(Duration.ofMillis(300));
    }

    static List<String> menu() {
        // Works only if the latest dialog is an AlertDialog with a list, which is the case for the
        // menus these tests open.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i).toString());
        return items;
    }

    static int checked() {
        // Gives ListView's invalid position, -1, when nothing is checked.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition();
    }

    static void pick(Host host, String item) throws Exception {
        // The assertion message includes the whole menu, so a wrong label shows what was offered
        // instead.
        int position = menu().indexOf(item);
        assertTrue(item + " in " + menu(), position >= 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        host.runFor(Duration.ofMillis(300));
    }

    private static void touch(View view, long time, int action, float x) {
        // The event goes to the vertical middle of the view with meta state 0; only x varies
        // between callers.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, view.getHeight() / 2f, 0));
    }

    private static void doubleTap(View view, float x) {
        // Two down/up pairs with the second down 100 ms after the first up, close enough together
        // to count as a double tap.
        long time = SystemClock.uptimeMillis();
        touch(view, time, MotionEvent.ACTION_DOWN, x);
        touch(view, time + 50, MotionEvent.ACTION_UP, x);
        touch(view, time + 150, MotionEvent.ACTION_DOWN, x);
        touch(view, time + 200, MotionEvent.ACTION_UP, x);
    }

    private static Track selected(VdoPlayer player, int type) {
        // Returns the first selected track of the given type, or null when none of that type is
        // selected, for example after captions are turned off.
        for (Track track : player.getSelectedTracks()) if (track.type == type) return track;
        return null;
    }

    @Test
    public void theVideoLoadsAndPlays() throws Exception {
        Activity activity = play(host, "v1");
        VdoPlayer player = player(activity);
        // The title comes from the video's metadata, and the position text reaching "0:02" shows
        // that playback advances.
        assertTrue(host.runUntil(() -> text(activity, R.id.video_title).equals("Inside the cell")
                && text(activity, R.id.vdo_position).equals("0:02"), Duration.ofSeconds(30)));
        assertEquals("0:12", text(activity, R.id.vdo_duration));
        // A secondary progress above 2000 ms shows buffering has run ahead of the playhead.
        assertTrue(((android.widget.SeekBar) activity.findViewById(R.id.vdo_seekbar)).getSecondaryProgress() > 2000);

        // Pausing first keeps the position still, so the seek checks below give exact times.
        tap(host, activity, R.id.vdo_play_pause_btn);
        assertFalse(player.getPlayWhenReady());
        player.seekTo(1000);
        host.runFor(Duration.ofMillis(300));
        // The skip buttons move by the video's skip duration: 1000 goes to 6000 and back to 1000.
        tap(host, activity, R.id.vdo_ffwd);
        assertEquals(6000, player.getCurrentTime()); // the video's skip is 5 s
        tap(host, activity, R.id.vdo_rewind);
        assertEquals(1000, player.getCurrentTime());

        View controls = activity.findViewById(R.id.player_control_view);
        // A double tap near the right edge seeks forward and one near the left edge seeks back;
        // from 1000 the forward tap reaches 11000, and the back tap returns to 1000.
        doubleTap(controls, controls.getWidth() * 0.9f);
        host.runFor(Duration.ofMillis(1300));
        assertEquals(11000, player.getCurrentTime());
        doubleTap(controls, controls.getWidth() * 0.1f);
        host.runFor(Duration.ofMillis(1300));
        assertEquals(1000, player.getCurrentTime());

        View seekBar = activity.findViewById(R.id.vdo_seekbar);
        long time = SystemClock.uptimeMillis();
        // The middle of the seek bar's track, between its paddings, maps to half of the 12 s
        // video, so about 6000 ms within 300.
        float middle = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        touch(seekBar, time, MotionEvent.ACTION_DOWN, middle);
        touch(seekBar, time + 100, MotionEvent.ACTION_UP, middle);
        host.runFor(Duration.ofMillis(300));
        assertEquals(6000, player.getCurrentTime(), 300);

        // From 11500 with play pressed, the 12 s video ends within half a second, and the replay
        // overlay must become visible.
        player.seekTo(11_500);
        tap(host, activity, R.id.vdo_play_pause_btn);
        assertTrue(host.runUntil(() -> activity.findViewById(R.id.rl_replay).getVisibility() == View.VISIBLE, Duration.ofSeconds(10)));
        assertEquals(VdoPlayer.STATE_ENDED, player.getPlaybackState());
        tap(host, activity, R.id.btn_replay);
        // A time above 500 together with STATE_READY shows that replay restarted from the start
        // and is playing again.
        assertTrue(host.runUntil(() -> player.getPlaybackState() == VdoPlayer.STATE_READY && player.getCurrentTime() > 500, Duration.ofSeconds(10)));
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void playAfterTheEndWithoutTheReplayOverlayPlaysFromTheStart() throws Exception {
        Activity activity = play(host, "v2"); // v2 shows no replay overlay
        VdoPlayer player = player(activity);
        // Seeking to 5500 reaches the end of v2, so the play tap below happens after the end.
        player.seekTo(5_500);
        assertTrue(host.runUntil(() -> player.getPlaybackState() == VdoPlayer.STATE_ENDED, Duration.ofSeconds(10)));
        tap(host, activity, R.id.vdo_play_pause_btn);
        assertTrue(host.runUntil(() -> player.getPlaybackState() == VdoPlayer.STATE_READY && player.getCurrentTime() > 500, Duration.ofSeconds(10)));
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void anotherInitializationAndClosingReleaseTheMediaSession() throws Exception {
        Activity activity = play(host, "v1");
        // Calling initialize again on the same UI fragment must replace its media session and
        // release the old one; finishing the activity then releases the new one.
        VdoPlayerUIFragment ui = (VdoPlayerUIFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.vdo_player_fragment);
        MediaSessionCompat first = ReflectionHelpers.getField(ui, "mediaSession");
        ui.initialize((PlayerHost.InitializationListener) activity);
        host.runFor(Duration.ofMillis(300));
        MediaSessionCompat second = ReflectionHelpers.getField(ui, "mediaSession");
        assertTrue(second != first && released(first) && !released(second));
        activity.finish();
        host.runFor(Duration.ofMillis(300));
        assertTrue(released(second));
    }

    /** A released session has dropped its callback: media buttons reach no player through it. */
    private static boolean released(MediaSessionCompat session) {
        // Reads the framework MediaSession's private callback field through reflection; null means
        // the session no longer delivers media buttons.
        return ReflectionHelpers.getField(session.getMediaSession(), "mCallback") == null;
    }

    @Test
    public void theSpeedMenuListsTheSpeedsAndTheChosenOneApplies() throws Exception {
        Activity activity = play(host, "v1");
        tap(host, activity, R.id.vdo_speed);
        assertEquals(Arrays.asList("0.5x", "1x", "1.5x", "2x"), menu());
        // The checked item at index 1 is "1x", the starting speed.
        assertEquals(1, checked());
        pick(host, "1.5x");
        assertEquals(1.5f, player(activity).getPlaybackSpeed(), 0);
        assertEquals("1.5x", text(activity, R.id.vdo_speed));
    }

    @Test
    public void theQualityMenuListsTheVideoTracksAndAdaptive() throws Exception {
        Activity activity = play(host, "v1");
        VdoPlayer player = player(activity);
        tap(host, activity, R.id.vdo_quality);
        // The labels list bitrate and size for each video track, with Auto last. The check below
        // ties the 30000 bps track to the "29kbps" label.
        assertEquals(Arrays.asList("58kbps  \u2022  90 kB", "29kbps  \u2022  45 kB", "Auto (adaptive)"), menu());
        // Index 2, Auto, is checked at first because playback starts adaptive.
        assertEquals(2, checked());
        pick(host, menu().get(1));
        assertTrue(host.runUntil(() -> !player.isAdaptive() && selected(player, C.TRACK_TYPE_VIDEO).bitrate == 30000, Duration.ofSeconds(10)));
        tap(host, activity, R.id.vdo_quality);
        // After a manual pick, the menu marks that track (index 1) instead of Auto.
        assertEquals(1, checked());
        pick(host, "Auto (adaptive)");
        assertTrue(player.isAdaptive());
    }

    @Test
    public void captionsTurnOnAndOffAndSearchSeeksToTheCue() throws Exception {
        Activity activity = play(host, "v2"); // English captions on by default; captions and search in its settings
        VdoPlayer player = player(activity);
        assertEquals("English", selected(player, C.TRACK_TYPE_TEXT).label);
        tap(host, activity, R.id.settings);
        pick(host, "Captions");
        assertEquals(Arrays.asList("English", "Turn off captions"), menu());
        pick(host, "Turn off captions");
        assertTrue(host.runUntil(() -> selected(player, C.TRACK_TYPE_TEXT) == null, Duration.ofSeconds(5)));

        tap(host, activity, R.id.settings);
        pick(host, "Caption search");
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SearchView) search.findViewById(R.id.et_search)).setQuery("push", false);
        // With captions off, the caption search shows its error message instead of results.
        assertTrue(host.runUntil(() -> search.findViewById(R.id.tv_error_msg).getVisibility() == View.VISIBLE, Duration.ofSeconds(5)));
        search.dismiss();

        tap(host, activity, R.id.settings);
        pick(host, "Captions");
        pick(host, "English");
        assertTrue(host.runUntil(() -> selected(player, C.TRACK_TYPE_TEXT) != null, Duration.ofSeconds(5)));
        tap(host, activity, R.id.settings);
        pick(host, "Caption search");
        AlertDialog search2 = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SearchView) search2.findViewById(R.id.et_search)).setQuery("push harder", false);
        RecyclerView results = search2.findViewById(R.id.rv_search_result);
        // Both counts are needed: the adapter must hold one result, and the RecyclerView must have
        // laid out its row before it can be clicked.
        assertTrue(host.runUntil(() -> results.getAdapter().getItemCount() == 1 && results.getChildCount() == 1, Duration.ofSeconds(10)));
        assertEquals("0:03  Push harder and it speeds up more.", ((TextView) results.getChildAt(0)).getText().toString());
        results.getChildAt(0).performClick();
        host.runFor(Duration.ofMillis(300));
        assertFalse(search2.isShowing());
        // Clicking a result closes the search dialog and seeks to that cue's start, 0:03.
        assertEquals(3000, player.getCurrentTime(), 300);
    }

    @Test
    public void theChaptersMenuListsTheChaptersAndSeeksToOne() throws Exception {
        Activity activity = play(host, "v1");
        tap(host, activity, R.id.chapters);
        // Each chapter is shown as start time then title; picking one seeks there and updates the
        // current-chapter label.
        assertEquals(Arrays.asList("0:00  Introduction", "0:04  The nucleus", "0:08  Summary"), menu());
        pick(host, "0:08  Summary");
        assertEquals(8000, player(activity).getCurrentTime(), 300);
        assertTrue(host.runUntil(() -> text(activity, R.id.tv_current_chapter).equals("Summary"), Duration.ofSeconds(5)));
    }

    @Test
    public void lockFullscreenAndPictureInPicture() throws Exception {
        // The picture-in-picture button is only offered when the device declares the PiP feature.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        Activity activity = play(host, "v1");
        tap(host, activity, R.id.vdo_control_lock_unlock);
        // Locking hides the control layer, and the double tap below must not seek.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cl_controls).getVisibility());
        View controls = activity.findViewById(R.id.player_control_view);
        doubleTap(controls, controls.getWidth() * 0.9f);
        host.runFor(Duration.ofMillis(1300));
        assertTrue(player(activity).getCurrentTime() < 5000); // locked controls take no double tap
        tap(host, activity, R.id.vdo_control_lock_unlock);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl_controls).getVisibility());

        tap(host, activity, R.id.vdo_enter_fullscreen);
        // Robolectric does not deliver the orientation change by itself, so the test sets the
        // qualifiers and passes the new configuration in, after which the activity shows the exit
        // button.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vdo_exit_fullscreen).getVisibility());
        tap(host, activity, R.id.vdo_exit_fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vdo_enter_fullscreen).getVisibility());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.vdo_enable_pip).getVisibility());
        tap(host, activity, R.id.vdo_enable_pip);
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void theSettingsMenuListsWhatTheOptionsAllow() throws Exception {
        Activity activity = play(host, "v1");
        // the settings drop "feedback" while the video may be saved: wait for the offline check
        assertTrue(host.runUntil(() -> activity.findViewById(R.id.vdo_save_offline).hasOnClickListeners(), Duration.ofSeconds(10)));
        tap(host, activity, R.id.settings);
        // For v1 the settings menu holds only these two entries, as its speed and quality have
        // buttons of their own.
        assertEquals(Arrays.asList("About player", "Feedback"), menu());
        pick(host, "About player");
        assertTrue(host.texts().contains("Aegis video player, on ExoPlayer 2.19.1."));
        ShadowDialog.getLatestDialog().dismiss();
        tap(host, activity, R.id.settings);
        pick(host, "Feedback");
        // host.outside records intents sent outside the app; the last one carries the mail intent
        // in EXTRA_INTENT, and its text must include this video's otp.
        Intent mail = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("otp: " + activity.getIntent().getStringExtra("otp")));

        Activity other = play(host, "v2"); // one video track: no quality; nothing saved: no clearing
        assertTrue(host.runUntil(() -> other.findViewById(R.id.vdo_save_offline).hasOnClickListeners(), Duration.ofSeconds(10)));
        tap(host, other, R.id.settings);
        // For v2, speed and captions are inside settings, and the speed button is hidden.
        assertEquals(Arrays.asList("Speed", "Captions", "Caption search", "About player", "Feedback", "Save offline"), menu());
        assertEquals(View.GONE, other.findViewById(R.id.vdo_speed).getVisibility());
        pick(host, "Speed");
        // v2 offers seven speeds in 0.25 steps, more than the four v1 offers.
        assertEquals(Arrays.asList("0.5x", "0.75x", "1x", "1.25x", "1.5x", "1.75x", "2x"), menu());
    }

    @Test
    public void aWrongOrUnknownOtpEndsInTheErrorViewAndATapTriesAgain() throws Exception {
        String[] pair = VideoService.issue("v1");
        String otherOtp = VideoService.issue("v2")[0];
        // Both an otp issued for another video and an otp never issued get the same refusal, code
        // 5122.
        for (String otp : new String[]{otherOtp, "unknown"}) {
            Activity activity = open(host, otp, pair[1]);
            assertTrue(host.runUntil(() -> activity.findViewById(R.id.vdo_error_text).getVisibility() == View.VISIBLE, Duration.ofSeconds(30)));
            assertEquals("The video service refused this video (wrong or expired OTP) (5122). Tap to try again.", text(activity, R.id.vdo_error_text));
        }
        // With the server stopped the load fails with a different code, 5124; tapping the error
        // text after the restart loads the video and hides the error view.
        ReplacementServer.stop();
        Activity activity = open(host, pair[0], pair[1]);
        assertTrue(host.runUntil(() -> text(activity, R.id.vdo_error_text).contains("(5124)"), Duration.ofSeconds(30)));
        ReplacementServer.start();
        tap(host, activity, R.id.vdo_error_text);
        assertTrue(host.runUntil(() -> text(activity, R.id.video_title).equals("Inside the cell"), Duration.ofSeconds(30)));
        assertEquals(View.GONE, activity.findViewById(R.id.vdo_error_text).getVisibility());
    }

    @Test
    public void loadErrorsByTheirCodesAndTheCaptionLanguageRule() throws Exception {
        Activity activity = play(host, "v1");
        VdoPlayer player = player(activity);
        String otp = activity.getIntent().getStringExtra("otp"), info = activity.getIntent().getStringExtra("playbackInfo");
        // A playbackInfo that cannot be read fails with code 4101.
        player.load(VdoInitParams.createParamsWithOtp(otp, "not a playbackInfo"));
        assertTrue(host.runUntil(() -> text(activity, R.id.vdo_error_text).contains("not valid (4101)"), Duration.ofSeconds(10)));
        // v1 lists dash first, without a licence: only hlse plays, so dash alone plays nothing
        player.load(new VdoInitParams.Builder().setOtp(otp).setPlaybackInfo(info).setTechOverride(new String[]{"dash"}).build());
        // Forcing dash alone must fail with code 1220 instead of falling back to hlse.
        assertTrue(host.runUntil(() -> text(activity, R.id.vdo_error_text).contains("(1220)"), Duration.ofSeconds(10)));
        player.load(new VdoInitParams.Builder().setOtp(otp).setPlaybackInfo(info).setPreferredCaptionsLanguage("fr").build());
        // A preferred language of "fr" selects the French caption track, whose label is
        // "Français", and the successful load hides the error view.
        assertTrue(host.runUntil(() -> selected(player, C.TRACK_TYPE_TEXT) != null, Duration.ofSeconds(10)));
        assertEquals("Fran\u00e7ais", selected(player, C.TRACK_TYPE_TEXT).label);
        assertEquals(View.GONE, activity.findViewById(R.id.vdo_error_text).getVisibility());
    }

    @Test
    public void theMetaGivesFormatsOptionsChaptersAndCaptions() throws Exception {
        String[] pair = VideoService.issue("v1");
        // Builds the meta URL from the encrypted playbackInfo and the otp, and fetches it
        // directly, without the player.
        String url = ReplacementServer.BASE + "vdo/meta/" + MetaCrypto.encryptPlaybackInfo(pair[1]) + "?otp=" + pair[0];
        String json = new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8");
        VideoMeta meta = new VideoMeta(json);
        assertEquals(Arrays.asList("dash", "hlse"), Arrays.asList(meta.getSupportedFormats()));
        HashMap<String, Object> config = new HashMap<>();
        config.put("lock", false);
        MediaMeta options = meta.getPlayerOptions(config);
        assertFalse(options.isLockEnabled());
        assertTrue(options.isPipEnabled());
        assertEquals(5000, options.getSkipDuration());
        // v1's speed options, as doubles, match the four entries of its speed menu.
        assertEquals(Arrays.asList(0.5, 1.0, 1.5, 2.0), Arrays.asList(options.getPlaybackSpeedOptions()));
        assertEquals("4", options.getChapterList().get(1).getStartTime());
        ArrayList<VideoMeta.CaptionTrack> captions = new ArrayList<>();
        meta.collectCaptionTracks(captions);
        assertEquals("fr", captions.get(1).language);
        // No caption track of v1 counts as the default, so captions start off for it.
        assertEquals(null, PlayerUtils.findDefaultCaptionTrack(captions));
        List<MediaMetaParser.SubtitleTrack> tracks = new ArrayList<>();
        new MediaMetaParser(json).fillTracks(tracks);
        // The caption list and the parser must agree on the first caption track's URL.
        assertEquals(captions.get(0).url, tracks.get(0).url);

        // the licensed (dash) path: a licence URL encrypted under the otp opens with that otp only
        VdoInitParams params = VdoInitParams.createParamsWithOtp(pair[0], pair[1]);
        // The licence URL is encrypted with the key derived from these params and a 16-byte zero
        // IV. The ciphertext is placed after 16 zero bytes, the same bytes as the IV, and encoded
        // as URL-safe Base64 without line breaks.
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, MetaCrypto.keyOf(params), new javax.crypto.spec.IvParameterSpec(new byte[16]));
        byte[] sealed = cipher.doFinal("https://licence.example/w".getBytes("UTF-8"));
        byte[] data = new byte[16 + sealed.length];
        System.arraycopy(sealed, 0, data, 16, sealed.length);
        String encrypted = android.util.Base64.encodeToString(data, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
        assertEquals("https://licence.example/w", MetaCrypto.decrypt(encrypted, MetaCrypto.keyOf(params)));
        try {
            // A key derived from another otp must make decrypt throw IllegalArgumentException;
            // returning anything fails the test.
            MetaCrypto.decrypt(encrypted, MetaCrypto.keyOf(VdoInitParams.createParamsWithOtp("other", pair[1])));
            throw new AssertionError("opened with another otp");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void subtitleSearchFindsTheCuesWithEveryWordAndReportsWhyItCannot() throws Exception {
        String media = ReplacementServer.BASE + "vdo/media/" + VideoService.issue("v1")[0] + "/";
        // Matching ignores case: "Nucleus" finds both cues that mention it, at 4000 and 8000.
        assertEquals(Arrays.asList(4000L, 8000L), search(media + "en.vtt", "Nucleus"));
        // Every word of the query must occur in a cue, so "nucleus steers" leaves only the cue at
        // 8000.
        assertEquals(Arrays.asList(8000L), search(media + "en.vtt", "nucleus steers"));
        assertEquals(Arrays.asList(), search(media + "en.vtt", "mitochondria"));
        // Each failure comes back as its error name: no track selected, a file that cannot be
        // fetched, a file that is not captions, and a URL that cannot be used.
        assertEquals(Arrays.asList("CAPTION_NOT_SELECTED"), search(null, "cell"));
        assertEquals(Arrays.asList("NETWORK_ERROR"), search(media + "de.vtt", "cell"));
        assertEquals(Arrays.asList("UNABLE_TO_PARSE_CAPTION_FILE"), search(media + "master.m3u8", "cell"));
        assertEquals(Arrays.asList("INVALID_FILE_URL"), search("no address", "cell"));
    }

    /** The start times of the cues found, or the error. */
    private List<Object> search(String url, String query) throws Exception {
        List<Object> found = new ArrayList<>();
        // A null url stands for no caption track selected.
        VideoMeta.CaptionTrack track = url == null ? null : new VideoMeta.CaptionTrack(new JSONObject().put("url", url));
        // The search answers through a callback, so a one-element array holds the flag the
        // anonymous listener sets and the wait polls.
        boolean[] done = new boolean[1];
        new SubtitleSearcher().search(track, query, new SubtitleSearchListener() {
            @Override
            public void onError(Error error) {
                found.add(error.name());
                done[0] = true;
            }

            @Override
            public void onResult(List<SubtitleCue> searchResults) {
                for (SubtitleCue cue : searchResults) found.add(cue.startTime);
                done[0] = true;
            }
        });
        // Either callback ends the wait; the collected start times or the error name are returned
        // only after one of them has run.
        assertTrue(host.runUntil(() -> done[0], Duration.ofSeconds(10)));
        return found;
    }
}
