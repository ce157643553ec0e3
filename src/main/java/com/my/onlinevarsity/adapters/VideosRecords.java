/*
 * Keeps only the title, URL, thumbnail, otp and playbackinfo of a videos row.
 */
package com.my.onlinevarsity.adapters;

/**
 * One video of the videos table, as Fragment_Videos hands it to VideosListAdapter.
 */
public class VideosRecords {
    public String video_title, video_url, video_thumbnail, otp, playbackinfo;

    /**
     * Takes the twelve values in DBAdapter.insert3's order; only the five fields above are stored.
     */
    public VideosRecords(String video_id, String nid, String tid, String video_title, String video_url,
                         String video_thumbnail, String timestamp, String brand, String category,
                         String status, String otp, String playbackinfo) {
        this.video_title = video_title;
        this.video_url = video_url;
        this.video_thumbnail = video_thumbnail;
        this.otp = otp;
        this.playbackinfo = playbackinfo;
    }
}
