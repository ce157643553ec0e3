package com.my.onlinevarsity.adapters;

/**
 * One blog of the blogs table. The callers pass "" as the 7th argument and the blog's time as the
 * 9th, so btimestamp, which ViewBlog shows, is taken from the 9th.
 */
public class BlogsRecords {
    public String nid, tid, blog_title, blog_body, blog_thumbnail, blog_comments, btimestamp, pdf_path, status;

    public BlogsRecords(String blog_id, String nid, String tid, String blog_title, String blog_body,
                        String blog_thumbnail, String last, String blog_comments, String timestamp,
                        String brand, String category, String pdf_path, String status) {
        this.nid = nid;
        this.tid = tid;
        this.blog_title = blog_title;
        this.blog_body = blog_body;
        this.blog_thumbnail = blog_thumbnail;
        this.blog_comments = blog_comments;
        this.btimestamp = timestamp;
        this.pdf_path = pdf_path;
        this.status = status;
    }
}
