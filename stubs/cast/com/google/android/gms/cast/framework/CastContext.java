package com.google.android.gms.cast.framework;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

/**
 * Stand-in for the Cast framework (play-services-cast-framework is not served). Its one Cast
 * device is always within reach: a session starts when the user picks it with a MediaRouteButton
 * (see CastButtonFactory) or through SessionManager#startSession, and its RemoteMediaClient acts
 * as the device's player. There is one for the application.
 */
public class CastContext {
    private static CastContext instance;
    private final Context application;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context application) {
        this.application = application;
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new CastContext(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Makes the context through the executor; the task completes once the executor has run it.
     */
    public static Task<CastContext> getSharedInstance(Context context, Executor executor) {
        TaskCompletionSource<CastContext> result = new TaskCompletionSource<>();
        executor.execute(() -> result.setResult(getSharedInstance(context)));
        return result.getTask();
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public int getCastState() {
        return sessionManager.getCurrentCastSession() != null ? CastState.CONNECTED : CastState.NOT_CONNECTED;
    }
}
