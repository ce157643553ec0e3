/*
 * Holds the views of the cast_activity layout, each found once by id when inflate builds the
 * binding, so callers reach them as fields. inflate creates the layout without attaching it. The
 * caller must hand getRoot to setContentView or add it to a parent.
 */
package com.ralronia.aegis.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralronia.aegis.R;

/**
 * The view binding of layout cast_activity, written as the view binding generator would.
 */
public final class CastActivityBinding {
    private final View rootView;
    /**
     * Each field is whatever findViewById returned. An id missing from the layout leaves that
     * field null, and the constructor does not check for this.
     */
    public final TextView titleText, subtitleText, durationText, positionText, speedText, castDeviceText;
    public final ImageView backgroundImage, playPauseButton;
    public final SeekBar seekBar;
    public final View volumeButton, forwardButton, rewindButton, seekTargetsButton, captionSearchButton, closedCaptionButton;

    private CastActivityBinding(View root) {
        rootView = root;
        titleText = root.findViewById(R.id.title_text);
        subtitleText = root.findViewById(R.id.subtitle_text);
        durationText = root.findViewById(R.id.duration_text);
        positionText = root.findViewById(R.id.position_text);
        speedText = root.findViewById(R.id.speed_text);
        castDeviceText = root.findViewById(R.id.cast_device_text);
        backgroundImage = root.findViewById(R.id.background_image);
        playPauseButton = root.findViewById(R.id.play_pause_button);
        seekBar = root.findViewById(R.id.seek_bar);
        volumeButton = root.findViewById(R.id.volume_button);
        forwardButton = root.findViewById(R.id.forward_button);
        rewindButton = root.findViewById(R.id.rewind_button);
        seekTargetsButton = root.findViewById(R.id.seek_targets_button);
        captionSearchButton = root.findViewById(R.id.caption_search_button);
        closedCaptionButton = root.findViewById(R.id.closed_caption_button);
    }

    public View getRoot() {
        return rootView;
    }

    public static CastActivityBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the root's layout parameters from the XML are ignored at
        // inflation.
        return new CastActivityBinding(inflater.inflate(R.layout.cast_activity, null, false));
    }
}
