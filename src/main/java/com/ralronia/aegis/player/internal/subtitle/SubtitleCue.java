package com.ralronia.aegis.player.internal.subtitle;

/**
 * One cue of a caption track: its start and end in milliseconds and its text.
 */
public class SubtitleCue {
    public final long startTime;
    public final long endTime;
    public final String text;

    public SubtitleCue(long startTime, long endTime, String text) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
    }
}
