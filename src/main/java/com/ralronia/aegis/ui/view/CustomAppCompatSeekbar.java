/*
 * Turns the platform seek bar's callbacks into the four events of SeekBarChangeListener and draws
 * a tick for each chapter start. The constructor installs one internal OnSeekBarChangeListener
 * that forwards to whatever listener is set later. The tracking flag is shared between that
 * listener and onTouchEvent, so a drag ends in exactly one stop or one cancel. setChapterMarkers
 * stores starts and duration in milliseconds, and onDraw places each tick in proportion along the
 * padded width.
 */
package com.ralronia.aegis.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.ralronia.aegis.core.model.SeekTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's seek bar: reports a drag as it starts, moves, ends or is cancelled, and marks the
 * chapters' starts on the bar.
 */
public class CustomAppCompatSeekbar extends AppCompatSeekBar {
    private final Paint markerPaint = new Paint();
    /**
     * Chapter starts in milliseconds, the same unit as duration, so onDraw can divide one by the
     * other directly.
     */
    private final List<Long> markers = new ArrayList<>();
    /**
     * Zero (the initial value) or less means no ticks are drawn.
     */
    private long duration;
    private SeekBarChangeListener listener;
    /**
     * True from onStartTrackingTouch until the stop or cancel that ends that drag.
     */
    private boolean tracking;

    public interface SeekBarChangeListener {
        void onProgressChanged(CustomAppCompatSeekbar seekBar, int progress, boolean fromUser);

        /**
         * The user let go at progress.
         */
        void onProgressChangedStop(CustomAppCompatSeekbar seekBar, int progress);

        /**
         * The drag was cancelled.
         */
        void onProgressChangeCancelled();

        void onStartTrackingTouch(CustomAppCompatSeekbar seekBar, int progress);
    }

    public CustomAppCompatSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setColor(Color.WHITE);
        // The platform listener is set once, here; later callers change only the field it forwards
        // to.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener == null) return;
                listener.onProgressChanged(CustomAppCompatSeekbar.this, progress, fromUser);
                // A change by key, without a drag, ends at once.
                if (fromUser && !tracking) listener.onProgressChangedStop(CustomAppCompatSeekbar.this, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
                if (listener != null) listener.onStartTrackingTouch(CustomAppCompatSeekbar.this, getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // After a cancel, onTouchEvent has already cleared the flag, so the stop call that
                // follows is dropped and the drag does not also report a stop.
                if (!tracking) return;
                tracking = false;
                if (listener != null) listener.onProgressChangedStop(CustomAppCompatSeekbar.this, getProgress());
            }
        });
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The flag is cleared before super.onTouchEvent, whose own cancel handling may call
        // onStopTrackingTouch; that call then returns early.
        if (event.getAction() == MotionEvent.ACTION_CANCEL && tracking) {
            tracking = false;
            if (listener != null) listener.onProgressChangeCancelled();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Marks the chapters' starts (seconds) on a bar for a video of the given duration (ms); null
     * clears the marks.
     */
    public void setChapterMarkers(@Nullable List<SeekTarget> chapters, long duration) {
        this.duration = duration;
        markers.clear();
        if (chapters != null) {
            // Each start is a string of whole seconds, for example "90" becomes 90000 ms; a
            // non-numeric start makes Long.parseLong throw NumberFormatException and leaves the
            // list partly filled.
            for (SeekTarget chapter : chapters) markers.add(Long.parseLong(chapter.getStartTime()) * 1000);
        }
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Also keeps the division below from dividing by zero before setChapterMarkers has given a
        // duration.
        if (duration <= 0) return;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float half = getHeight() / 2f;
        for (long start : markers) {
            // A start at 0 would sit on the bar's left edge, so it gets no tick.
            if (start <= 0) continue;
            // Example: left padding 20, padded width 1000, start 30000, duration 120000 gives x =
            // 20 + 1000 * 0.25 = 270; the tick is 4 px wide and 12 px tall around the vertical
            // middle.
            float x = getPaddingLeft() + width * (float) start / duration;
            canvas.drawRect(x - 2, half - 6, x + 2, half + 6, markerPaint);
        }
    }
}
