/*
 * Shows a video player screen. onCreate finds the player fragment and asks it to initialize, with
 * this activity as listener. On success the player is kept, this activity registers for its
 * playback events, and on a fresh start the video named by the intent's extras is loaded. Once it
 * has loaded, its title replaces the text below the player. A failed initialization puts the error
 * message there instead. The remaining playback callbacks do nothing.
 */
package com.my.onlinevarsity.ralronia;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.my.onlinevarsity.R;
import com.ralronia.aegis.core.error.ErrorMessageProvider;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

/**
 * Plays a protected video of the Videos list: the extras "otp" and "playbackInfo" name it, the
 * player fragment plays it, and its title shows below the player.
 */
public class OnlinePlayerActivity extends AppCompatActivity implements PlayerHost.InitializationListener,
        VdoPlayer.PlaybackEventListener {
    /**
     * Set only in onInitializationSuccess. onLoaded reads it, which relies on load having run on
     * this same player first.
     */
    private VdoPlayer player;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_player);
        titleText = findViewById(R.id.video_title);
        // The cast assumes the fragment with this id in the layout is a VdoPlayerUIFragment, and
        // it can only be found after setContentView. Picture-in-picture is enabled before
        // initialize is called.
        VdoPlayerUIFragment playerFragment = (VdoPlayerUIFragment) getSupportFragmentManager().findFragmentById(R.id.vdo_player_fragment);
        playerFragment.setPictureInPictureSupport(true);
        playerFragment.initialize(this);
    }

    @Override
    public void onInitializationSuccess(PlayerHost playerHost, VdoPlayer player, boolean wasRestored) {
        this.player = player;
        player.addPlaybackEventListener(this);
        // A restored player is not loaded again. Only a fresh one gets the otp and playbackInfo
        // extras as its load parameters.
        if (!wasRestored) {
            player.load(VdoInitParams.createParamsWithOtp(getIntent().getStringExtra("otp"), getIntent().getStringExtra("playbackInfo")));
        }
    }

    @Override
    public void onInitializationFailure(PlayerHost playerHost, ErrorDescription errorDescription) {
        titleText.setText(ErrorMessageProvider.getMessage(errorDescription));
    }

    @Override
    public void onLoaded(VdoInitParams init) {
        titleText.setText(player.getCurrentMedia().title);
    }

    @Override
    public void onError(VdoInitParams init, ErrorDescription errorDescription) {
    }

    @Override
    public void onLoadError(VdoInitParams init, ErrorDescription error) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onLoading(VdoInitParams init) {
    }

    @Override
    public void onMediaEnded(VdoInitParams init) {
    }

    @Override
    public void onSeekTo(long playbackPositionMillis) {
    }

    @Override
    public void onProgress(long playbackPositionMillis) {
    }

    @Override
    public void onBufferUpdate(long bufferedTimeMillis) {
    }

    @Override
    public void onTracksChanged(Track[] oldTracks, Track[] newTracks) {
    }

    @Override
    public void onPlaybackSpeedChanged(float newSpeed) {
    }
}
