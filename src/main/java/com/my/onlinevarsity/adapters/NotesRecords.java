package com.my.onlinevarsity.adapters;

/**
 * One of the user's notes as the notes table holds it; nid is the server's note id (sid).
 */
public class NotesRecords {
    public String nid, vid, changed, title, body, status;

    public NotesRecords(String nid, String vid, String changed, String title, String body, String status) {
        this.nid = nid;
        this.vid = vid;
        this.changed = changed;
        this.title = title;
        this.body = body;
        this.status = status;
    }
}
