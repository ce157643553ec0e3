/*
 * Robolectric tests drive the protected-video player, opened through the shared helpers of
 * OnlinePlayerActivityTest, through saving a video offline, playing it back with the server
 * stopped, clearing saved videos and casting to a device. The tests check the save button's icon,
 * dialogs, notifications, the download index and the remote media client. setUp starts
 * ReplacementServer, prepares the host and registers a download listener that appends every event
 * to the shared events list. tearDown empties the downloads, destroys each download service and
 * starts the server again. Every wait is a host.runUntil whose result is asserted, so a condition
 * not met within its timeout fails the test.
 */
package com.my.onlinevarsity.ralronia;

import static com.my.onlinevarsity.ralronia.OnlinePlayerActivityTest.menu;
import static com.my.onlinevarsity.ralronia.OnlinePlayerActivityTest.pick;
import static com.my.onlinevarsity.ralronia.OnlinePlayerActivityTest.play;
import static com.my.onlinevarsity.ralronia.OnlinePlayerActivityTest.player;
import static com.my.onlinevarsity.ralronia.OnlinePlayerActivityTest.tap;
import static com.my.onlinevarsity.ralronia.OnlinePlayerActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.my.onlinevarsity.Host;
import com.my.onlinevarsity.R;
import com.ralronia.aegis.cast.CastVdoPlayer;
import com.ralronia.aegis.cast.internal.CustomExpandedControlsActivity;
import com.ralronia.aegis.core.h.DownloadComponents;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import server.ReplacementServer;
import server.VideoService;

/**
 * Saving videos offline and casting them, from the protected-video player as the Videos list opens
 * it, against the replacement server's video service and the Cast stand-in's device.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveOfflineAndCastTest {
    /**
     * JUnit makes a new instance of this class for each test, so each test gets its own Host and
     * its own empty events list.
     */
    private final Host host = new Host();
    /**
     * Download callbacks in the order they arrive, each written as the callback's name, a space
     * and the media id, so tests can compare whole sequences.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // tearDown also starts the server again, because a test may have stopped it to force
        // offline playback.
        ReplacementServer.start();
        OnlinePlayerActivityTest.device(host);
        // The listener is added to the manager instance for host.app. Each callback records only
        // its name and the media id and ignores the status, so assertions compare plain strings.
        VdoDownloadManager.getInstance(host.app).addEventListener(new VdoDownloadManager.EventListener() {
            public void onQueued(String mediaId, DownloadStatus status) {
                events.add("onQueued " + mediaId);
            }

            public void onChanged(String mediaId, DownloadStatus status) {
                events.add("onChanged " + mediaId);
            }

            public void onFailed(String mediaId, DownloadStatus status) {
                events.add("onFailed " + mediaId);
            }

            public void onCompleted(String mediaId, DownloadStatus status) {
                events.add("onCompleted " + mediaId);
            }

            public void onDeleted(String mediaId) {
                events.add("onDeleted " + mediaId);
            }
        });
    }

    /** As when the app's process ends: its saved videos go, and so does its download service. */
    @After
    public void tearDown() throws Exception {
        // Removes every download and waits until the index is empty, so no saved video carries
        // into the next test.
        DownloadManager downloads = DownloadComponents.getDownloadManager(host.app);
        downloads.removeAllDownloads();
        // Removal finishes later than the call, so the download index is polled for up to 10 s.
        // Each poll opens a new cursor and the try-with-resources closes it. The IOException is
        // rethrown unchecked because the lambda cannot throw a checked exception.
        assertTrue(host.runUntil(() -> {
            try (DownloadCursor left = downloads.getDownloadIndex().getDownloads()) {
                return left.getCount() == 0;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }, Duration.ofSeconds(10)));
        // Reads DownloadService's private static map downloadManagerHelpers. For each helper, its
        // downloadService field, when set, is destroyed, so a service started in one test is not
        // reused by the next.
        Map<?, ?> helpers = ReflectionHelpers.getStaticField(DownloadService.class, "downloadManagerHelpers");
        for (Object helper : helpers.values()) {
            Service service = ReflectionHelpers.getField(helper, "downloadService");
            if (service != null) service.onDestroy();
        }
        ReplacementServer.start();
    }

    /**
     * Gives the resource id the save button's drawable was created from. Tests compare it with
     * ic_outline_save_offline_24 (not saved) and ic_outline_cloud_done_24 (saved).
     */
    private static int icon(Activity activity) {
        return shadowOf(((ImageButton) activity.findViewById(R.id.vdo_save_offline)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Gives each posted notification as "title: text", in the order the shadow NotificationManager
     * returns them. A test splits on ":" to read only a title.
     */
    private List<String> notifications() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            texts.add(notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    /** Opens the save dialog, waits for the video's choices and saves the chosen one. */
    private void save(Activity activity, int choice, Runnable beforeSaving) throws Exception {
        // A tap on a button with no click listener would do nothing, so the helper first waits up
        // to 10 s for one to be set.
        assertTrue(host.runUntil(() -> activity.findViewById(R.id.vdo_save_offline).hasOnClickListeners(), Duration.ofSeconds(10)));
        tap(host, activity, R.id.vdo_save_offline);
        // The latest dialog is the one that the tap on the save button opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list is read only after the positive button becomes enabled.
        assertTrue(host.runUntil(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled(), Duration.ofSeconds(10)));
        // Index 0 is the 320x180 track and index 1 the 160x90 track, so choice picks from this
        // order.
        assertEquals(Arrays.asList("320x180  \u2022  60 kbps  \u2022  90 kB", "160x90  \u2022  30 kbps  \u2022  45 kB"), menuOf(dialog));
        ((ListView) find(dialog.getWindow().getDecorView(), view -> view instanceof ListView)).performItemClick(null, choice, choice);
        // Runs between picking a track and confirming. Some tests revoke the OTP here so that the
        // save fails.
        beforeSaving.run();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The choices of the save dialog's list. */
    private static List<String> menuOf(AlertDialog dialog) {
        // The dialog's ListView is found by searching its decor view, and each label is the
        // toString of that row's item.
        ListView list = (ListView) find(dialog.getWindow().getDecorView(), view -> view instanceof ListView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) labels.add(list.getItemAtPosition(i).toString());
        return labels;
    }

    /**
     * Depth-first search in pre-order: the view itself is tested before its children, and the
     * first match wins. A view that is not a ViewGroup ends the loop at once. Returns null when
     * nothing matches.
     */
    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void savingOfflineDownloadsTheChosenTrackAndTurnsTheButtonToSaved() throws Exception {
        Activity activity = play(host, "v1");
        assertEquals(R.drawable.ic_outline_save_offline_24, icon(activity));
        // Choice 1 is the 160x90 track. The stream key's index checked at the end of this test
        // confirms it.
        save(activity, 1, () -> { });
        assertTrue(host.runUntil(() -> icon(activity) == R.drawable.ic_outline_cloud_done_24, Duration.ofSeconds(30)));
        assertEquals("Saving offline...", ShadowToast.getTextOfLatestToast());
        // Exactly these three events, in this order: no failure and no deletion happened in
        // between.
        assertEquals(Arrays.asList("onQueued v1", "onChanged v1", "onCompleted v1"), events);
        // the service's progress notification, then the one for the completed download
        assertEquals("Saving offline", notifications().get(0).split(":")[0]);
        // contains is used instead of an index because both notifications are present.
        assertTrue(notifications().contains("Saved offline: Inside the cell"));
        Download download = DownloadComponents.getDownloadManager(host.app).getDownloadIndex().getDownload("v1");
        assertEquals(Download.STATE_COMPLETED, download.state);
        assertEquals(1, download.request.streamKeys.get(0).streamIndex); // the 160x90 track
    }

    @Test
    public void aSavedVideoPlaysFromTheDownloadsWithoutNetwork() throws Exception {
        Activity activity = play(host, "v1");
        // Choice 0 is the 320x180 track.
        save(activity, 0, () -> { });
        assertTrue(host.runUntil(() -> icon(activity) == R.drawable.ic_outline_cloud_done_24, Duration.ofSeconds(30)));
        // With the server stopped, the playback below can come only from the downloaded copy.
        ReplacementServer.stop();
        VdoPlayer player = player(activity);
        player.load(VdoInitParams.createParamsForOffline("v1"));
        // A current time above 2000 ms shows that playback advanced, not merely that the player
        // became ready.
        assertTrue(host.runUntil(() -> player.getPlaybackState() == VdoPlayer.STATE_READY && player.getCurrentTime() > 2000, Duration.ofSeconds(30)));
        assertEquals("Inside the cell", player.getCurrentMedia().title);
        // Picks English captions, then waits for the search button to show.
        tap(host, activity, R.id.vdo_captions);
        pick(host, "English");
        assertTrue(host.runUntil(() -> activity.findViewById(R.id.vdo_search).getVisibility() == View.VISIBLE, Duration.ofSeconds(10)));
        SubtitleView captions = activity.findViewById(com.google.android.exoplayer2.ui.R.id.exo_subtitles);
        // Polls the SubtitleView's private cues field until some cue's text equals the expected
        // sentence.
        assertTrue(host.runUntil(() -> ReflectionHelpers.<List<Cue>>getField(captions, "cues").stream()
                .anyMatch(cue -> "The nucleus holds the cell's genes.".equals(String.valueOf(cue.text))), Duration.ofSeconds(10)));
    }

    @Test
    public void clearingOfflineVideosDeletesTheChosenOne() throws Exception {
        Activity activity = play(host, "v1");
        save(activity, 1, () -> { });
        assertTrue(host.runUntil(() -> icon(activity) == R.drawable.ic_outline_cloud_done_24, Duration.ofSeconds(30)));
        // The saved video is played so that the clear dialog lists it as "(playing)".
        player(activity).load(VdoInitParams.createParamsForOffline("v1"));
        assertTrue(host.runUntil(() -> player(activity).getPlaybackState() == VdoPlayer.STATE_READY, Duration.ofSeconds(30)));
        host.runFor(Duration.ofMillis(500));
        tap(host, activity, R.id.settings);
        // After a save, the settings menu has exactly these two items.
        assertEquals(Arrays.asList("About player", "Clear offline videos"), menu());
        pick(host, "Clear offline videos");
        assertTrue(host.texts().containsAll(Arrays.asList("Saved videos", "Inside the cell (playing)", "Delete")));
        // Clicks the first TextView in the latest dialog whose text is "Delete".
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                view -> view instanceof TextView && ((TextView) view).getText().toString().equals("Delete")).performClick();
        // After the deletion, the icon returns to the unsaved drawable.
        assertTrue(host.runUntil(() -> icon(activity) == R.drawable.ic_outline_save_offline_24, Duration.ofSeconds(30)));
        assertTrue(events.contains("onDeleted v1"));
        // getDownload gives null once the download is removed from the index.
        assertNull(DownloadComponents.getDownloadManager(host.app).getDownloadIndex().getDownload("v1"));
    }

    @Test
    public void aVideoSavedInAnEarlierVisitShowsUnsavedOnceDeleted() throws Exception {
        Activity first = play(host, "v1");
        save(first, 1, () -> { });
        // The test waits on the onCompleted event here instead of on the icon.
        assertTrue(host.runUntil(() -> events.contains("onCompleted v1"), Duration.ofSeconds(30)));
        // Back closes the first activity. The second activity must then find the saved video on
        // its own.
        first.onBackPressed();
        Activity again = play(host, "v1");
        assertTrue(host.runUntil(() -> icon(again) == R.drawable.ic_outline_cloud_done_24, Duration.ofSeconds(10)));
        // the settings menu offers clearing once the player's asynchronous check of saved media returns
        assertTrue(host.runUntil(() -> ReflectionHelpers.<Boolean>getField(again.findViewById(R.id.player_control_view), "showClearStorageOption"), Duration.ofSeconds(10)));
        tap(host, again, R.id.settings);
        pick(host, "Clear offline videos");
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                view -> view instanceof TextView && ((TextView) view).getText().toString().equals("Delete")).performClick();
        assertTrue(host.runUntil(() -> icon(again) == R.drawable.ic_outline_save_offline_24, Duration.ofSeconds(30)));
    }

    @Test
    public void aFailedSaveIsListedAsFailedAndCanBeCleared() throws Exception {
        Activity activity = play(host, "v1");
        // The OTP from the launching intent is revoked before confirming, and the test then
        // expects onFailed for v1.
        save(activity, 1, () -> VideoService.revoke(activity.getIntent().getStringExtra("otp")));
        assertTrue(host.runUntil(() -> events.contains("onFailed v1"), Duration.ofSeconds(30)));
        // A different video is opened, which shows that the failed v1 download is still listed
        // from another player.
        Activity other = play(host, "v2");
        host.runFor(Duration.ofMillis(500));
        tap(host, other, R.id.settings);
        pick(host, "Clear offline videos");
        // A failed download carries the "(failed)" suffix in the clear dialog.
        assertTrue(host.texts().contains("Inside the cell (failed)"));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                view -> view instanceof TextView && ((TextView) view).getText().toString().equals("Delete")).performClick();
        assertTrue(host.runUntil(() -> events.contains("onDeleted v1"), Duration.ofSeconds(10)));
    }

    /** Starts casting the playing video, as a user picking the device would; gives the device's client. */
    private RemoteMediaClient cast(Activity activity) throws Exception {
        // Taps the cast button, then waits up to 30 s until a session exists and its remote client
        // has loaded media info.
        tap(host, activity, R.id.cast);
        assertTrue(host.runUntil(() -> session() != null && session().getRemoteMediaClient().getMediaInfo() != null, Duration.ofSeconds(30)));
        return session().getRemoteMediaClient();
    }

    private CastSession session() {
        // Null when no session is current. One test asserts this after casting ends.
        return CastContext.getSharedInstance(host.app).getSessionManager().getCurrentCastSession();
    }

    private static CastVdoPlayer castPlayer(Activity activity) {
        // The cast player is read from the private castPlayer field of the player fragment.
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.vdo_player_fragment);
        return ReflectionHelpers.getField(fragment, "castPlayer");
    }

    @Test
    public void castingPlaysOnTheDeviceFromTheLocalPositionAndEndingComesBack() throws Exception {
        Activity activity = play(host, "v1");
        VdoPlayer local = player(activity);
        // Local playback must reach 2000 ms first, so that the remote position checked below shows
        // casting resumed from it.
        assertTrue(host.runUntil(() -> local.getCurrentTime() >= 2000, Duration.ofSeconds(10)));
        RemoteMediaClient remote = cast(activity);
        MediaInfo media = remote.getMediaInfo();
        // The device loads the HLS master playlist, with the intent's playbackInfo passed as
        // custom data and English and Français as its first two tracks.
        assertTrue(media.getContentId().endsWith("/master.m3u8"));
        assertEquals("application/x-mpegURL", media.getContentType());
        assertEquals(activity.getIntent().getStringExtra("playbackInfo"), media.getCustomData().getString("playbackInfo"));
        assertEquals(Arrays.asList("English", "Fran\u00e7ais"), Arrays.asList(media.getMediaTracks().get(0).getName(), media.getMediaTracks().get(1).getName()));
        assertTrue(remote.getApproximateStreamPosition() >= 2000);
        // While casting, the local player is idle and its control view is hidden.
        assertEquals(VdoPlayer.STATE_IDLE, local.getPlaybackState());
        assertTrue(host.runUntil(() -> host.texts().contains("Playing Inside the cell on Living Room TV"), Duration.ofSeconds(5)));
        assertEquals(View.GONE, activity.findViewById(R.id.player_control_view).getVisibility());

        CastVdoPlayer cast = castPlayer(activity);
        // Pausing through the cast player is checked both on the device and on the cast player's
        // own flag.
        cast.setPlayWhenReady(false);
        assertTrue(host.runUntil(() -> remote.isPaused() && !cast.getPlayWhenReady(), Duration.ofSeconds(5)));
        // The device stays paused, so after 1.5 s its position is still exactly 7000.
        cast.seekTo(7000);
        host.runFor(Duration.ofMillis(1500));
        assertEquals(7000, remote.getApproximateStreamPosition());

        // Passing true to endCurrentSession also stops casting on the device. The local player
        // then resumes at the device's 7000 ms, still paused.
        CastContext.getSharedInstance(host.app).getSessionManager().endCurrentSession(true);
        assertTrue(host.runUntil(() -> local.getPlaybackState() == VdoPlayer.STATE_READY, Duration.ofSeconds(30)));
        assertEquals(7000, local.getCurrentTime());
        assertFalse(local.getPlayWhenReady());
        // Control view shown again and cast view hidden, once the local player is back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_control_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.player_cast_view).getVisibility());
    }

    @Test
    public void theExpandedControlsShowTheMediaAndDriveTheDevice() throws Exception {
        RemoteMediaClient remote = cast(play(host, "v1"));
        // Expanded controls are launched after casting has started.
        Activity controls = host.launch(CustomExpandedControlsActivity.class);
        // Duration text 00:12 shows that the controls have received the media status.
        assertTrue(host.runUntil(() -> text(controls, R.id.duration_text).equals("00:12"), Duration.ofSeconds(10)));
        assertEquals("Inside the cell", text(controls, R.id.title_text));
        assertEquals("Connected with Living Room TV", text(controls, R.id.cast_device_text));
        // The tap toggles the device from playing to paused.
        tap(host, controls, R.id.play_pause_button);
        assertTrue(remote.isPaused());
        // Seeks straight to 1000 ms. Forward then gives 1000 + 5000 = 6000, and rewind brings it
        // back to 1000.
        remote.seek(new com.google.android.gms.cast.MediaSeekOptions.Builder().setPosition(1000).build());
        tap(host, controls, R.id.forward_button);
        assertEquals(6000, remote.getApproximateStreamPosition()); // the video's skip is 5 s
        tap(host, controls, R.id.rewind_button);
        assertEquals(1000, remote.getApproximateStreamPosition());
        // The device is paused, so after 1.1 s the position text still reads 00:01.
        host.runFor(Duration.ofMillis(1100));
        assertEquals("00:01", text(controls, R.id.position_text));

        // The speed menu offers four rates. Picking 1.5x sets the device's playback rate and the
        // button's label.
        tap(host, controls, R.id.speed_text);
        assertEquals(Arrays.asList("0.5x", "1x", "1.5x", "2x"), menu());
        pick(host, "1.5x");
        assertEquals(1.5, remote.getMediaStatus().getPlaybackRate(), 0);
        assertEquals("1.5x", text(controls, R.id.speed_text));

        // The seek target labelled 0:08 moves the device to 8000 ms.
        tap(host, controls, R.id.seek_targets_button);
        pick(host, "0:08  Summary");
        assertEquals(8000, remote.getApproximateStreamPosition());

        // The caption button makes track id 1 the first active track.
        tap(host, controls, R.id.closed_caption_button);
        assertEquals(1, remote.getMediaStatus().getActiveTrackIds()[0]);
        // Searching "nucleus" gives two results. Clicking the first seeks the device to 4000 ms.
        tap(host, controls, R.id.caption_search_button);
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SearchView) search.findViewById(R.id.et_search)).setQuery("nucleus", false);
        RecyclerView results = search.findViewById(R.id.rv_search_result);
        assertTrue(host.runUntil(() -> results.getChildCount() == 2, Duration.ofSeconds(10)));
        results.getChildAt(0).performClick();
        assertEquals(4000, remote.getApproximateStreamPosition());

        // The volume bar opens at 50. One DPAD-right key press is expected to set the session
        // volume to 0.55, that is 55 of 100 on the 0–1 scale.
        tap(host, controls, R.id.volume_button);
        SeekBar volume = ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar_volume);
        assertEquals(50, volume.getProgress());
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0.55, session().getVolume(), 0.001);
    }

    @Test
    public void theCastNotificationOpensTheExpandedControlsAndTheirRouteButtonEndsCasting() throws Exception {
        Activity activity = play(host, "v1");
        RemoteMediaClient remote = cast(activity);
        // Exactly one notification, naming the media and the device.
        assertTrue(host.runUntil(() -> notifications().equals(Arrays.asList("Inside the cell: Casting to Living Room TV")), Duration.ofSeconds(5)));
        // Sends the first notification's content intent, as a tap on it would.
        shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent.send();
        // Waits until the expanded controls are on top and their MediaRouteButton is in the view
        // tree.
        assertTrue(host.runUntil(() -> host.top() instanceof CustomExpandedControlsActivity
                && find(host.top().getWindow().getDecorView(), view -> view instanceof MediaRouteButton) != null, Duration.ofSeconds(5)));
        Activity controls = host.top();
        tap(host, controls, R.id.forward_button); // the device moves on 5 s
        // Clicking the route button is expected to end casting and return to the player activity.
        find(controls.getWindow().getDecorView(), view -> view instanceof MediaRouteButton).performClick();
        assertTrue(host.runUntil(() -> host.top() == activity && player(activity).getPlaybackState() == VdoPlayer.STATE_READY, Duration.ofSeconds(30)));
        assertNull(session());
        assertTrue(notifications().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_control_view).getVisibility());
        // After the 5 s forward the device stopped at 5000 ms or later. Local playback resumes
        // from that point, less than 1 s past it.
        long device = remote.getApproximateStreamPosition(); // where the device stopped
        assertTrue(device >= 5000 && player(activity).getCurrentTime() >= device && player(activity).getCurrentTime() < device + 1000);
    }

    @Test
    public void theCastViewNamesWhatTheDevicePlaysAndOffersThisVideoOnlyWhenItPlaysAnother() throws Exception {
        // The label of the button that moves the device to the video this activity shows.
        String offer = "Play this video on the device";
        cast(play(host, "v1"));
        // While the device plays this activity's own video, the offer is not shown.
        assertTrue(host.runUntil(() -> host.texts().contains("Playing Inside the cell on Living Room TV") && !host.texts().contains(offer), Duration.ofSeconds(5)));
        // A second activity for v2 still names v1 as playing on the device, and it now shows the
        // offer.
        Activity other = play(host, "v2");
        assertTrue(host.runUntil(() -> host.texts().containsAll(Arrays.asList("Playing Inside the cell on Living Room TV", offer)), Duration.ofSeconds(5)));
        // Clicking the offer puts v2 on the device, and the offer disappears.
        find(other.getWindow().getDecorView(), view -> view instanceof TextView && ((TextView) view).getText().toString().equals(offer)).performClick();
        assertTrue(host.runUntil(() -> host.texts().contains("Playing Forces and motion on Living Room TV") && !host.texts().contains(offer), Duration.ofSeconds(10)));
    }

    @Test
    public void aRefusedSaveAnUnsavedVideoAndARefusedCastEndInTheirErrors() throws Exception {
        Activity activity = play(host, "v1");
        // The OTP is revoked before saving, as in the failed-save test.
        save(activity, 1, () -> VideoService.revoke(activity.getIntent().getStringExtra("otp")));
        assertTrue(host.runUntil(() -> events.contains("onFailed v1"), Duration.ofSeconds(30)));
        // A refused save posts the failure notification and leaves the icon unsaved.
        assertTrue(notifications().contains("Could not save offline: Inside the cell"));
        assertEquals(R.drawable.ic_outline_save_offline_24, icon(activity));

        // v2 was never saved, so loading it offline is expected to show error code 4101 in the
        // error text.
        player(activity).load(VdoInitParams.createParamsForOffline("v2"));
        assertTrue(host.runUntil(() -> text(activity, R.id.vdo_error_text).contains("(4101)"), Duration.ofSeconds(10)));

        // Load-error codes reported by the cast player are collected. Code 5122 is expected, and
        // no media must reach the device.
        List<Integer> castErrors = new ArrayList<>();
        castPlayer(activity).addPlaybackEventListener(new Heard() {
            @Override
            public void onLoadError(VdoInitParams init, ErrorDescription error) {
                castErrors.add(error.errorCode);
            }
        });
        tap(host, activity, R.id.cast);
        assertTrue(host.runUntil(() -> castErrors.contains(5122), Duration.ofSeconds(10)));
        assertNull(session().getRemoteMediaClient().getMediaInfo());
    }

    /** A playback listener that hears nothing but what a test overrides. */
    private static class Heard implements VdoPlayer.PlaybackEventListener {
        public void onError(VdoInitParams init, ErrorDescription error) { }
        public void onLoadError(VdoInitParams init, ErrorDescription error) { }
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { }
        public void onLoaded(VdoInitParams init) { }
        public void onLoading(VdoInitParams init) { }
        public void onMediaEnded(VdoInitParams init) { }
        public void onSeekTo(long positionMillis) { }
        public void onProgress(long positionMillis) { }
        public void onBufferUpdate(long bufferedMillis) { }
        public void onTracksChanged(com.ralronia.aegis.media.Track[] available, com.ralronia.aegis.media.Track[] selected) { }
        public void onPlaybackSpeedChanged(float speed) { }
    }
}
