package com.google.android.gms.cast.framework.media.uicontroller;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cast framework's UIMediaController (see stubs/cast): binds views to the
 * current session's remote client, showing its state and sending it the views' actions.
 */
public class UIMediaController extends RemoteMediaClient.Callback implements RemoteMediaClient.ProgressListener {
    private final RemoteMediaClient client;
    private final List<Runnable> bindings = new ArrayList<>();
    private boolean seeking;

    public UIMediaController(Activity activity) {
        // Unlike the Cast framework's controller, which follows session changes, this stub uses
        // only the session current at construction, so it does not pick up a session started
        // later.
        CastSession session = CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession();
        client = session != null ? session.getRemoteMediaClient() : null;
        if (client != null) {
            client.registerCallback(this);
            client.addProgressListener(this, 1000);
        }
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return client;
    }

    public void dispose() {
        if (client == null) return;
        client.unregisterCallback(this);
        client.removeProgressListener(this);
    }

    private void bind(Runnable binding) {
        bindings.add(binding);
        if (client != null) binding.run();
    }

    private MediaInfo media() {
        return client != null ? client.getMediaInfo() : null;
    }

    private void seekTo(long position) {
        if (client != null) client.seek(new MediaSeekOptions.Builder().setPosition(position).build());
    }

    public void bindTextViewToMetadataOfCurrentItem(TextView view, String key) {
        bind(() -> view.setText(media() != null && media().getMetadata() != null ? media().getMetadata().getString(key) : null));
    }

    /**
     * Shows the placeholder: the stand-in loads no images.
     */
    public void bindImageViewToImageOfCurrentItem(ImageView view, ImageHints hints, int placeholderResId) {
        view.setImageResource(placeholderResId);
    }

    /**
     * This stub ignores updateIntervalMs: refreshes come from the one 1000 ms progress listener
     * and from status callbacks, whereas the Cast framework uses the given interval.
     */
    public void bindSeekBar(SeekBar seekBar, long updateIntervalMs) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seeking = false;
                seekTo(bar.getProgress());
            }
        });
        bind(() -> {
            seekBar.setMax((int) client.getStreamDuration());
            if (!seeking) seekBar.setProgress((int) client.getApproximateStreamPosition());
        });
    }

    /**
     * This stub ignores showSeekPosition, unlike the Cast framework, which can show the position
     * being dragged to on the seek bar.
     */
    public void bindTextViewToStreamPosition(TextView view, boolean showSeekPosition) {
        bind(() -> view.setText(DateUtils.formatElapsedTime(client.getApproximateStreamPosition() / 1000)));
    }

    public void bindTextViewToStreamDuration(TextView view) {
        bind(() -> view.setText(DateUtils.formatElapsedTime(client.getStreamDuration() / 1000)));
    }

    public void bindViewToForward(View view, long skipStepMs) {
        view.setOnClickListener(v -> {
            if (client != null) seekTo(client.getApproximateStreamPosition() + skipStepMs);
        });
    }

    public void bindViewToRewind(View view, long skipStepMs) {
        view.setOnClickListener(v -> {
            if (client != null) seekTo(Math.max(0, client.getApproximateStreamPosition() - skipStepMs));
        });
    }

    /**
     * This stub ignores loadingIndicator and hideWhenStopped, whereas the Cast framework shows the
     * indicator while buffering and can hide the view when playback stops.
     */
    public void bindImageViewToPlayPauseToggle(ImageView view, Drawable playDrawable, Drawable pauseDrawable,
                                               Drawable stopDrawable, View loadingIndicator, boolean hideWhenStopped) {
        view.setOnClickListener(v -> {
            if (client == null) return;
            if (client.isPlaying()) client.pause();
            else client.play();
        });
        bind(() -> view.setImageDrawable(client.isPlaying() ? pauseDrawable : client.isPaused() ? playDrawable : stopDrawable));
    }

    /**
     * A tap turns the media's first text track on, or the active one off.
     */
    public void bindViewToClosedCaption(View view) {
        view.setOnClickListener(v -> {
            MediaStatus status = client != null ? client.getMediaStatus() : null;
            if (status == null) return;
            if (status.getActiveTrackIds().length > 0) {
                client.setActiveMediaTracks(new long[0]);
                return;
            }
            for (MediaTrack track : status.getMediaInfo().getMediaTracks()) {
                if (track.getType() == MediaTrack.TYPE_TEXT) {
                    client.setActiveMediaTracks(new long[]{track.getId()});
                    return;
                }
            }
        });
    }

    private void update() {
        if (client == null) return;
        for (Runnable binding : bindings) binding.run();
    }

    @Override
    public void onStatusUpdated() {
        update();
    }

    @Override
    public void onPreloadStatusUpdated() {
        update();
    }

    @Override
    public void onProgressUpdated(long progressMs, long durationMs) {
        update();
    }
}
