package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/** Stand-in for the Cast framework's CastSession (see stubs/cast): a session with the device. */
public class CastSession {
    private final String sessionId;
    private final CastDevice castDevice;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    private boolean connected = true;
    /**
     * A fixed starting volume, where the Cast SDK's session reports the receiver's volume.
     */
    private double volume = 0.5;

    CastSession(String sessionId, CastDevice castDevice) {
        this.sessionId = sessionId;
        this.castDevice = castDevice;
    }

    public String getSessionId() {
        return sessionId;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return connected ? remoteMediaClient : null;
    }

    public boolean isConnected() {
        return connected;
    }

    void end() {
        connected = false;
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = Math.max(0, Math.min(1, volume));
    }
}
