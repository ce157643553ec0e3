package com.ralronia.aegis.cast;

/**
 * Hears when a Cast session becomes usable for playback and when it stops being so.
 */
public interface CastSessionAvailabilityListener {
    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
