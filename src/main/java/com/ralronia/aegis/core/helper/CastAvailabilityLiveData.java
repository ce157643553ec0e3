package com.ralronia.aegis.core.helper;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.ralronia.aegis.core.util.ClosestIndexFinder;

import java.lang.ref.WeakReference;

/**
 * Whether a Cast device can be reached: Cast is supported here and the Cast context sees a
 * device. Checked each time an observer becomes active.
 */
public class CastAvailabilityLiveData extends LiveData<Boolean> {
    private final WeakReference<Context> context;

    public CastAvailabilityLiveData(WeakReference<Context> context) {
        this.context = context;
    }

    @Override
    protected void onActive() {
        Context context = this.context.get();
        setValue(context != null && ClosestIndexFinder.Companion.isCastSupported(context)
                && CastContext.getSharedInstance(context).getCastState() != CastState.NO_DEVICES_AVAILABLE);
    }
}
