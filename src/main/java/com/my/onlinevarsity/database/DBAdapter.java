/*
 * Wraps one SQLiteDatabase reached through DBHelper: construct the adapter, call open(), use the
 * table methods, then close(). Selects return a Cursor over all columns, which the caller reads
 * and should close. Inserts copy their arguments into a ContentValues and return SQLite's new row
 * id, or -1 on failure. Updates report whether at least one row changed, and deleteAll methods
 * clear a whole table. Column names live in this class, and userInfo and category rows are built
 * by shared helpers so that the methods using them write identical columns.
 */
package com.my.onlinevarsity.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.my.onlinevarsity.Utility.AppLog;

/**
 * Reads and writes the thirteen tables that DBHelper creates. Method suffixes follow the table
 * numbers in DBHelper (1 userInfo ... 13 acategory). Every value reaches SQLite as a bound
 * argument, never inside the SQL text. Videos, blogs and articles are listed newest first; the
 * other tables in insertion order.
 */
public class DBAdapter {

    private static final String TAG = "DBAdapter";

    /**
     * The ? is filled from the selection-args array; numeric ids are passed as their decimal
     * string, so id 7 binds as "7".
     */
    private static final String BY_ID = "id = ?";
    /**
     * Passed as query's orderBy argument, it becomes ORDER BY timestamp DESC.
     */
    private static final String NEWEST_FIRST = "timestamp DESC";
    /**
     * Orders by the id column; used for ebooks, events, notes, blog comments and the three
     * category tables.
     */
    private static final String INSERTION_ORDER = "id";

    /**
     * Created once in the constructor; open() and close() both go through it, and the adapter
     * never opens the database on its own.
     */
    private final DBHelper dbHelper;
    /**
     * Null until open() runs; every table method dereferences it, so calling one before open()
     * throws NullPointerException.
     */
    private SQLiteDatabase db;

    public DBAdapter(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * Returns this, so a caller can write new DBAdapter(context).open() and keep the result. The
     * SQLException is Android's unchecked one, so callers are not forced to catch it.
     */
    public DBAdapter open() throws SQLException {
        AppLog.d(TAG, "open() called");
        db = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * db keeps its reference after this, so a table method called later fails on the closed
     * database rather than on null; call open() again before further use.
     */
    public void close() {
        dbHelper.close();
    }

    // 1 userInfo

    public Cursor selectByID(int id) {
        // Yields a Cursor over all columns of the matching userInfo row; when no row has that id,
        // the Cursor is empty rather than null.
        return db.query("userInfo", null, BY_ID, new String[]{String.valueOf(id)}, null, null, null);
    }

    /**
     * The arguments come in the callers' order, not the table's: username and password first,
     * then deviceID and imei.
     *
     * @return the new row id, or -1 on error
     */
    public long insert1(String username, String password, String deviceID, String imei,
                        String fname, String mname, String lname, String mobile, String email,
                        String aemail, String nickname, String gender, String dob, String country,
                        String photoUrl, String logoIndex, String homeIndex, String tutorIndex,
                        String uid, String type, String status, String userToken) {
        // userInfo puts deviceID and imei ahead of username, but only the key names matter to
        // SQLite, so the two orders do not clash.
        return db.insert("userInfo", null, userInfo(username, password, deviceID, imei, fname,
                mname, lname, mobile, email, aemail, nickname, gender, dob, country, photoUrl,
                logoIndex, homeIndex, tutorIndex, uid, type, status, userToken));
    }

    /**
     * Same argument order as insert1.
     *
     * @return true when a row was updated
     */
    public boolean updateByID(int id, String username, String password, String deviceID,
                              String imei, String fname, String mname, String lname, String mobile,
                              String email, String aemail, String nickname, String gender,
                              String dob, String country, String photoUrl, String logoIndex,
                              String homeIndex, String tutorIndex, String uid, String type,
                              String status, String userToken) {
        // Overwrites all 22 userInfo columns of row id, user_token and password included; any null
        // argument stores NULL instead of keeping the old value.
        return updateUserInfo(id, userInfo(username, password, deviceID, imei, fname, mname,
                lname, mobile, email, aemail, nickname, gender, dob, country, photoUrl, logoIndex,
                homeIndex, tutorIndex, uid, type, status, userToken));
    }

    /**
     * A null password leaves the stored one unchanged.
     */
    public boolean updateUserDetail(int id, String mobile, String email, String nickname,
                                    String password) {
        // Only the columns put here appear in the UPDATE, so every other column of the row keeps
        // its value.
        ContentValues values = new ContentValues();
        values.put("mobile", mobile);
        values.put("email", email);
        values.put("nickname", nickname);
        // Only password has this guard; a null mobile, email or nickname is still put and stores
        // NULL.
        if (password != null) values.put("password", password);
        return updateUserInfo(id, values);
    }

    /**
     * Changes password and email and nothing else; a null in either stores NULL.
     */
    public boolean updateByID11(int id, String password, String email) {
        ContentValues values = new ContentValues();
        values.put("password", password);
        values.put("email", email);
        return updateUserInfo(id, values);
    }

    /**
     * Changes only the four profile columns gender, dob, nickname and aemail.
     */
    public boolean updateByID12(int id, String gender, String dob, String nickname, String aemail) {
        ContentValues values = new ContentValues();
        values.put("gender", gender);
        values.put("dob", dob);
        values.put("nickname", nickname);
        values.put("aemail", aemail);
        return updateUserInfo(id, values);
    }

    /**
     * The camelCase argument goes to the photo_url column, the same name userInfo uses.
     */
    public boolean updateByID13(int id, String photoUrl) {
        ContentValues values = new ContentValues();
        values.put("photo_url", photoUrl);
        return updateUserInfo(id, values);
    }

    /**
     * Returns false when no userInfo row has this id, e.g. updateStatus(2, s) on a table holding
     * only row 1.
     */
    public boolean updateStatus(int id, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        return updateUserInfo(id, values);
    }

    /**
     * The single place that maps arguments to userInfo column names, used by both insert1 and
     * updateByID; renaming a column here changes it for both.
     */
    private ContentValues userInfo(String username, String password, String deviceID, String imei,
                                   String fname, String mname, String lname, String mobile,
                                   String email, String aemail, String nickname, String gender,
                                   String dob, String country, String photoUrl, String logoIndex,
                                   String homeIndex, String tutorIndex, String uid, String type,
                                   String status, String userToken) {
        ContentValues values = new ContentValues();
        values.put("deviceID", deviceID);
        values.put("imei", imei);
        values.put("username", username);
        values.put("password", password);
        values.put("fname", fname);
        values.put("mname", mname);
        values.put("lname", lname);
        values.put("mobile", mobile);
        values.put("email", email);
        values.put("aemail", aemail);
        values.put("nickname", nickname);
        values.put("gender", gender);
        values.put("dob", dob);
        values.put("country", country);
        values.put("photo_url", photoUrl);
        values.put("logo_index", logoIndex);
        values.put("home_index", homeIndex);
        values.put("tutor_index", tutorIndex);
        values.put("uid", uid);
        values.put("type", type);
        values.put("status", status);
        values.put("user_token", userToken);
        return values;
    }

    /**
     * update returns how many rows changed; > 0 turns 1 into true and 0, an unmatched id, into
     * false.
     */
    private boolean updateUserInfo(int id, ContentValues values) {
        return db.update("userInfo", values, BY_ID, new String[]{String.valueOf(id)}) > 0;
    }

    // 2 ebooks

    public Cursor selectAll2() {
        // Every ebooks row with all columns, in id order; the Cursor is empty when the table is
        // empty.
        return db.query("ebooks", null, null, null, null, null, INSERTION_ORDER);
    }

    /**
     * Note the order: title comes before nid, unlike the table.
     */
    public long insert2(String bookId, String bookTitle, String nid, String bookUrl,
                        String bookThumbnail, String timestamp, String brand, String status) {
        // Each value is stored as given, timestamp included, as text; nothing here looks for an
        // earlier row with the same book_id.
        ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("nid", nid);
        values.put("book_title", bookTitle);
        values.put("book_url", bookUrl);
        values.put("book_thumbnail", bookThumbnail);
        values.put("timestamp", timestamp);
        values.put("brand", brand);
        values.put("status", status);
        return db.insert("ebooks", null, values);
    }

    /**
     * A null where clause removes every row of ebooks.
     */
    public int deleteAll2() {
        return db.delete("ebooks", null, null);
    }

    // 3 videos

    public Cursor selectAll3() {
        return db.query("videos", null, null, null, null, null, NEWEST_FIRST);
    }

    /**
     * Videos whose tid equals the argument, newest first; tid must be non-null, since a null
     * selection argument cannot be bound.
     */
    public Cursor select33(String tid) {
        return db.query("videos", null, "tid = ?", new String[]{tid}, null, null, NEWEST_FIRST);
    }

    /**
     * The twelve parameters come in the VideosRecords constructor's order, so a change to one
     * calls for the same change to the other.
     */
    public long insert3(String videoId, String nid, String tid, String videoTitle, String videoUrl,
                        String videoThumbnail, String timestamp, String brand, String category,
                        String status, String otp, String playbackinfo) {
        ContentValues values = new ContentValues();
        values.put("video_id", videoId);
        values.put("nid", nid);
        values.put("tid", tid);
        values.put("video_title", videoTitle);
        values.put("video_url", videoUrl);
        values.put("video_thumbnail", videoThumbnail);
        values.put("timestamp", timestamp);
        values.put("brand", brand);
        values.put("category", category);
        values.put("status", status);
        values.put("otp", otp);
        values.put("playbackinfo", playbackinfo);
        return db.insert("videos", null, values);
    }

    /**
     * Same null where clause as deleteAll2; clears the whole videos table.
     */
    public int deleteAll3() {
        return db.delete("videos", null, null);
    }

    // 4 events

    public Cursor selectAll4() {
        return db.query("events", null, null, null, null, null, INSERTION_ORDER);
    }

    /**
     * Events of one brand, oldest insert first; brand must be non-null for the same binding reason
     * as select33.
     */
    public Cursor select4(String brand) {
        return db.query("events", null, "brand = ?", new String[]{brand}, null, null, INSERTION_ORDER);
    }

    /**
     * Puts nine columns, none of them id, which is left to the table to supply.
     */
    public long insert4(String eventId, String eventTitle, String eventDetails,
                        String eventThumbnail, String eventFdate, String eventTdate,
                        String timestamp, String brand, String status) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("event_title", eventTitle);
        values.put("event_details", eventDetails);
        values.put("event_thumbnail", eventThumbnail);
        values.put("event_fdate", eventFdate);
        values.put("event_tdate", eventTdate);
        values.put("timestamp", timestamp);
        values.put("brand", brand);
        values.put("status", status);
        return db.insert("events", null, values);
    }

    public int deleteAll4() {
        return db.delete("events", null, null);
    }

    // 5 notes

    public Cursor selectAll5() {
        // All notes in id order, with the server's id held in the nid column.
        return db.query("notes", null, null, null, null, null, INSERTION_ORDER);
    }

    /**
     * nid, vid and changed are stored as text exactly as passed; no id is put.
     */
    public long insert5(String nid, String vid, String changed, String title, String body,
                        String status) {
        ContentValues values = new ContentValues();
        values.put("nid", nid);
        values.put("vid", vid);
        values.put("changed", changed);
        values.put("title", title);
        values.put("body", body);
        values.put("status", status);
        return db.insert("notes", null, values);
    }

    public int deleteAll5() {
        return db.delete("notes", null, null);
    }

    // 6 blogs

    public Cursor selectAll6() {
        return db.query("blogs", null, null, null, null, null, NEWEST_FIRST);
    }

    /**
     * select61, select62 and select63 filter blogs by brand, category or tid in turn, each newest
     * first; the argument must be non-null.
     */
    public Cursor select61(String brand) {
        return db.query("blogs", null, "brand = ?", new String[]{brand}, null, null, NEWEST_FIRST);
    }

    public Cursor select62(String category) {
        return db.query("blogs", null, "category = ?", new String[]{category}, null, null, NEWEST_FIRST);
    }

    public Cursor select63(String tid) {
        return db.query("blogs", null, "tid = ?", new String[]{tid}, null, null, NEWEST_FIRST);
    }

    /**
     * Parameters follow BlogsRecords' constructor, whose 7th and 9th slots are btimestamp and
     * timestamp here; the two go to separate columns.
     */
    public long insert6(String blogId, String nid, String tid, String blogTitle, String blogBody,
                        String blogThumbnail, String btimestamp, String blogComments,
                        String timestamp, String brand, String category, String blogPdf,
                        String status) {
        ContentValues values = new ContentValues();
        values.put("blog_id", blogId);
        values.put("nid", nid);
        values.put("tid", tid);
        values.put("blog_title", blogTitle);
        values.put("blog_body", blogBody);
        values.put("blog_thumbnail", blogThumbnail);
        values.put("btimestamp", btimestamp);
        values.put("blog_comments", blogComments);
        values.put("timestamp", timestamp);
        values.put("brand", brand);
        values.put("category", category);
        values.put("blog_pdf", blogPdf);
        values.put("status", status);
        return db.insert("blogs", null, values);
    }

    public int deleteAll6() {
        return db.delete("blogs", null, null);
    }

    // 7 articles

    public Cursor selectAll7() {
        return db.query("articles", null, null, null, null, null, NEWEST_FIRST);
    }

    public Cursor select73(String tid) {
        return db.query("articles", null, "tid = ?", new String[]{tid}, null, null, NEWEST_FIRST);
    }

    /**
     * The 7th and 8th parameters, atimestamp and timestamp, line up with ArticlesRecords' last and
     * timestamp parameters.
     */
    public long insert7(String articleId, String nid, String tid, String articleTitle,
                        String articleBody, String articleThumbnail, String atimestamp,
                        String timestamp, String brand, String category, String articlePdf,
                        String status) {
        ContentValues values = new ContentValues();
        values.put("article_id", articleId);
        values.put("nid", nid);
        values.put("tid", tid);
        values.put("article_title", articleTitle);
        values.put("article_body", articleBody);
        values.put("article_thumbnail", articleThumbnail);
        values.put("atimestamp", atimestamp);
        values.put("timestamp", timestamp);
        values.put("brand", brand);
        values.put("category", category);
        values.put("article_pdf", articlePdf);
        values.put("status", status);
        return db.insert("articles", null, values);
    }

    public int deleteAll7() {
        return db.delete("articles", null, null);
    }

    // 8 notifications

    public Cursor selectByID8(int id) {
        // notifications rows are looked up by the id the caller chose at insert time.
        return db.query("notifications", null, BY_ID, new String[]{String.valueOf(id)}, null, null, null);
    }

    /**
     * The caller supplies id itself, as a String, instead of leaving it to the table.
     */
    public long insert8(String id, String status) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("status", status);
        return db.insert("notifications", null, values);
    }

    /**
     * Takes the id as a String while selectByID8 takes an int; updateByID8("5", s) and
     * selectByID8(5) both bind "5" and so address the same row.
     */
    public boolean updateByID8(String id, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        return db.update("notifications", values, BY_ID, new String[]{id}) > 0;
    }

    // 9 remember_password

    public Cursor selectByID9(int id) {
        // Same lookup by id as selectByID8, on remember_password.
        return db.query("remember_password", null, BY_ID, new String[]{String.valueOf(id)}, null, null, null);
    }

    /**
     * As with insert8, the caller picks id, which selectByID9 and updateByID9 then use.
     */
    public long insert9(String id, String username, String password) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("username", username);
        values.put("password", password);
        return db.insert("remember_password", null, values);
    }

    /**
     * Replaces username and password together; returns false when no row has this id.
     */
    public boolean updateByID9(int id, String username, String password) {
        ContentValues values = new ContentValues();
        values.put("username", username);
        values.put("password", password);
        return db.update("remember_password", values, BY_ID, new String[]{String.valueOf(id)}) > 0;
    }

    // 10 blog_comments

    public Cursor selectByNID10(String nid) {
        // Comments with this nid, oldest insert first; nid must be non-null.
        return db.query("blog_comments", null, "nid = ?", new String[]{nid}, null, null, INSERTION_ORDER);
    }

    /**
     * Twelve text columns written as passed; no id is put.
     */
    public long insert10(String blogId, String nid, String cid, String pid, String hid, String uid,
                         String uidThumbnail, String uidName, String commentTitle,
                         String commentBody, String ctimestamp, String status) {
        ContentValues values = new ContentValues();
        values.put("blog_id", blogId);
        values.put("nid", nid);
        values.put("cid", cid);
        values.put("pid", pid);
        values.put("hid", hid);
        values.put("uid", uid);
        values.put("uid_thumbnail", uidThumbnail);
        values.put("uid_name", uidName);
        values.put("comment_title", commentTitle);
        values.put("comment_body", commentBody);
        values.put("ctimestamp", ctimestamp);
        values.put("status", status);
        return db.insert("blog_comments", null, values);
    }

    /**
     * Clears the comments for every nid, not only one.
     */
    public int deleteAll10() {
        return db.delete("blog_comments", null, null);
    }

    // 11 vcategory, 12 bcategory, 13 acategory: one shape, tid and category

    public Cursor selectAll11() {
        return db.query("vcategory", null, null, null, null, null, INSERTION_ORDER);
    }

    /**
     * insert11, insert12 and insert13 share the category helper and differ only in the table name.
     */
    public long insert11(String tid, String category) {
        return db.insert("vcategory", null, category(tid, category));
    }

    public int deleteAll11() {
        return db.delete("vcategory", null, null);
    }

    public Cursor selectAll12() {
        return db.query("bcategory", null, null, null, null, null, INSERTION_ORDER);
    }

    public long insert12(String tid, String category) {
        return db.insert("bcategory", null, category(tid, category));
    }

    public int deleteAll12() {
        return db.delete("bcategory", null, null);
    }

    public Cursor selectAll13() {
        return db.query("acategory", null, null, null, null, null, INSERTION_ORDER);
    }

    public long insert13(String tid, String category) {
        return db.insert("acategory", null, category(tid, category));
    }

    public int deleteAll13() {
        return db.delete("acategory", null, null);
    }

    /**
     * Builds the two-column row used by vcategory, bcategory and acategory, so a column rename for
     * those tables is made here once.
     */
    private ContentValues category(String tid, String category) {
        ContentValues values = new ContentValues();
        values.put("tid", tid);
        values.put("category", category);
        return values;
    }
}
