package com.ralronia.aegis.core.model;

import com.ralronia.aegis.core.util.ClosestIndexFinder;

/**
 * A chapter of the video: its title and its start, whole seconds as text.
 */
public class SeekTarget {
    private final String title;
    private final String startTime;

    public SeekTarget(String title, String startTime) {
        this.title = title;
        this.startTime = startTime;
    }

    public String getTitle() {
        return title;
    }

    public String getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        return ClosestIndexFinder.Companion.formatTime(Integer.parseInt(startTime) * 1000) + "  " + title;
    }
}
