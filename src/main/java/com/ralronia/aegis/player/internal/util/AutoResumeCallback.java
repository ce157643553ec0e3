package com.ralronia.aegis.player.internal.util;

/**
 * Receiver of auto-resume events (VdoInitParams.Builder#enableAutoResume). The players here keep
 * it but raise no such events.
 */
public interface AutoResumeCallback {
}
