package com.my.onlinevarsity.adapters;

/**
 * One article of the articles table. As for blogs, the 7th argument is "" and the 8th the time.
 */
public class ArticlesRecords {
    public String nid, tid, title, body, thumbnail, timestamp, pdf, status;

    public ArticlesRecords(String article_id, String nid, String tid, String title, String body,
                           String thumbnail, String last, String timestamp, String brand,
                           String category, String pdf, String status) {
        this.nid = nid;
        this.tid = tid;
        this.title = title;
        this.body = body;
        this.thumbnail = thumbnail;
        this.timestamp = timestamp;
        this.pdf = pdf;
        this.status = status;
    }
}
