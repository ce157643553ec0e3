package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Cast framework's SessionManager (see stubs/cast): keeps the session with the
 * device and tells its listeners, on the main thread, as sessions start and end.
 */
public class SessionManager {
    /** The name of the stand-in's Cast device. */
    public static final String DEVICE_NAME = "Living Room TV";
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaNotification notification;
    private CastSession current;
    private int sessions;

    SessionManager(MediaNotification notification) {
        this.notification = notification;
    }

    /**
     * sessionClass is ignored; the Cast SDK calls a listener only for sessions of that class.
     */
    @SuppressWarnings("unchecked")
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    /**
     * The user picked the device: a session starts with it.
     */
    public void startSession() {
        // No listener is ever told of a failed start, a resume or a suspension, as the Cast SDK
        // can.
        handler.post(() -> {
            if (current != null) return;
            CastSession session = new CastSession("session-" + ++sessions, new CastDevice(DEVICE_NAME));
            for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarting(session);
            current = session;
            notification.follow(session);
            for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarted(session, session.getSessionId());
        });
    }

    public void endCurrentSession(boolean stopCasting) {
        handler.post(() -> {
            CastSession session = current;
            if (session == null) return;
            for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnding(session);
            if (stopCasting) session.getRemoteMediaClient().stop();
            current = null;
            session.end();
            notification.end();
            for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnded(session, 0);
        });
    }
}
