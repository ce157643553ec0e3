/*
 * Links a seek bar to the Cast volume while its lifecycle owner is started. onStart sets the range
 * and position and installs a listener, and onStop removes it. The instance must be added as an
 * observer of a lifecycle for either to run. The context passed in is not kept.
 */
package com.ralronia.aegis.cast.internal.volume;

import android.content.Context;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;

/**
 * Binds a seek bar to the Cast session's volume while its lifecycle is started: the bar shows the
 * volume (0 to 100) and moving it sets the volume.
 */
public class SeekBarCastAwareVolumizer implements DefaultLifecycleObserver {
    private final SessionManager sessionManager;
    private final SeekBar seekBar;

    public SeekBarCastAwareVolumizer(Context context, SessionManager sessionManager, SeekBar seekBar) {
        this.sessionManager = sessionManager;
        this.seekBar = seekBar;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        CastSession session = sessionManager.getCurrentCastSession();
        seekBar.setMax(100);
        // Volume runs from 0.0 to 1.0 and maps to 0 to 100, so 0.374 gives 37. With no session the
        // bar keeps whatever position it had.
        if (session != null) seekBar.setProgress((int) Math.round(session.getVolume() * 100));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The session is fetched on every change, so one started after onStart is still
                // used. Only moves made by the user set the volume, with 50 giving 0.5.
                CastSession current = sessionManager.getCurrentCastSession();
                if (fromUser && current != null) current.setVolume(progress / 100.0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        seekBar.setOnSeekBarChangeListener(null);
    }
}
