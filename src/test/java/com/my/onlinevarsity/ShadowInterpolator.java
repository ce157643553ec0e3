package com.my.onlinevarsity;

import android.graphics.Interpolator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.TreeMap;

/**
 * The Android system's key-frame interpolator (native code), which Robolectric's legacy graphics
 * leave out: a scrollbar's fade, timed by it, would then never end and its screen would redraw for
 * ever. Values go linearly from key frame to key frame (blend curves and repeats are not used here).
 */
@Implements(Interpolator.class)
public class ShadowInterpolator {
    /** Key frames by index: their time and values. */
    private final TreeMap<Integer, Object[]> frames = new TreeMap<>();

    @Implementation
    protected void setKeyFrame(int index, int msec, float[] values, float[] blend) {
        frames.put(index, new Object[]{msec, values.clone()});
    }

    @Implementation
    protected Interpolator.Result timeToValues(int msec, float[] values) {
        Object[] before = null;
        for (Object[] frame : frames.values()) {
            float[] at = (float[]) frame[1];
            if (msec < (int) frame[0]) {
                if (before == null) {
                    System.arraycopy(at, 0, values, 0, values.length);
                    return Interpolator.Result.FREEZE_START;
                }
                float part = (msec - (int) before[0]) / (float) ((int) frame[0] - (int) before[0]);
                for (int i = 0; i < values.length; i++) values[i] = ((float[]) before[1])[i] * (1 - part) + at[i] * part;
                return Interpolator.Result.NORMAL;
            }
            before = frame;
        }
        if (before != null) System.arraycopy((float[]) before[1], 0, values, 0, values.length);
        return Interpolator.Result.FREEZE_END;
    }
}
