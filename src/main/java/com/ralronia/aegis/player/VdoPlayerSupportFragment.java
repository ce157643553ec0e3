package com.ralronia.aegis.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.internal.LocalVdoPlayer;

/**
 * The fragment that shows the library's local player: initialize() hands the player to its
 * listener, once the fragment has its view. The player lives as long as the fragment, and pauses
 * when the fragment stops.
 */
public class VdoPlayerSupportFragment extends Fragment implements PlayerHost {
    private StyledPlayerView playerView;
    private LocalVdoPlayer player;
    private int videoStretchMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

    public VdoPlayerSupportFragment() {
        // required no-arg constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        playerView = new StyledPlayerView(inflater.getContext());
        playerView.setUseController(false);
        playerView.setResizeMode(videoStretchMode);
        if (player != null) player.restore(playerView);
        return playerView;
    }

    /**
     * Answers on the main thread: with the player (wasRestored when it was made for an earlier
     * listener), or with error 4001 when the fragment has no view yet.
     */
    @Override
    public void initialize(InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getContext() == null || playerView == null) {
                listener.onInitializationFailure(this, new ErrorDescription(4001, "player view not ready", -1));
                return;
            }
            boolean restored = player != null;
            if (player == null) player = new LocalVdoPlayer(requireContext(), playerView);
            listener.onInitializationSuccess(this, player, restored);
        });
    }

    /**
     * Gives the screen back to the local player, before it plays again after another player.
     */
    public void restore() {
        if (player != null) player.restore(playerView);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player != null) player.setPlayWhenReady(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) player.release();
    }

    /**
     * @return one of AspectRatioFrameLayout's RESIZE_MODE_ values
     */
    public int getVideoStretchMode() {
        return videoStretchMode;
    }

    public void setVideoStretchMode(int videoStretchMode) {
        this.videoStretchMode = videoStretchMode;
        if (playerView != null) playerView.setResizeMode(videoStretchMode);
    }

    /**
     * Shows the video at this width to height ratio.
     */
    public void setAspectRatio(float aspectRatio) {
        AspectRatioFrameLayout frame = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_content_frame);
        if (frame != null) frame.setAspectRatio(aspectRatio);
    }
}
