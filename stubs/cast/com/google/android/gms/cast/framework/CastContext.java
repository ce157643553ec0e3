package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

/**
 * Stand-in for the Cast framework (play-services-cast-framework is not served). Its one Cast
 * device is always within reach: a session starts when the user picks it with a MediaRouteButton
 * (see CastButtonFactory) or through SessionManager#startSession, and its RemoteMediaClient acts
 * as the device's player. There is one for the application, made with the options of the
 * OptionsProvider that the manifest names; without one it cannot be made.
 */
public class CastContext {
    private static final String OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext instance;
    private final Context application;
    private final SessionManager sessionManager;

    private CastContext(Context application) {
        this.application = application;
        CastOptions options;
        try {
            Bundle metaData = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String provider = metaData != null ? metaData.getString(OPTIONS_PROVIDER) : null;
            if (provider == null) throw new IllegalStateException("No OptionsProvider named in the manifest's meta-data " + OPTIONS_PROVIDER);
            options = ((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance()).getCastOptions(application);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Cannot make the OptionsProvider named in the manifest", e);
        }
        sessionManager = new SessionManager(new MediaNotification(application, options.getCastMediaOptions()));
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new CastContext(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Makes the context through the executor; the task completes once the executor has run it,
     * or fails as the context cannot be made.
     */
    public static Task<CastContext> getSharedInstance(Context context, Executor executor) {
        TaskCompletionSource<CastContext> result = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                result.setResult(getSharedInstance(context));
            } catch (IllegalStateException e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public int getCastState() {
        return sessionManager.getCurrentCastSession() != null ? CastState.CONNECTED : CastState.NOT_CONNECTED;
    }
}
