/*
 * Shows one blog post from intent extras, with an optional PDF link and a button that opens the
 * post's comments. init opens the DBAdapter, reads uid and logo_index from the row with id 1,
 * fills the views, and counts stored comments for the post's nid to label the button. The adapter
 * stays open until onDestroy. The PDF opens through a web viewer page, and the comments button
 * forwards the post's extras to ViewBlogComments.
 */
package com.my.onlinevarsity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.CustomButton;
import com.my.onlinevarsity.widgets.CustomTextView;

public class ViewBlog extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG = "ViewBlog";
    private final String error = "";
    private DBAdapter dba;
    private Toolbar mToolbar;
    private CustomTextView tvTitle, tvBody, tvPdf;
    private CustomButton btnComments;
    private CardView mPDFCardView;
    private String uid = "", nid = "", tid = "", timestamp = "", title = "",
            body = "", comments_json = "", status = "", pdf_path = "", logo = "0";
    private MyFunctions mf;
    private MenuItem menuItem;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.d(TAG, "onDestroy() called");
        dba.close();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppLog.d(TAG, "onBackPressed() called");
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_blogs_view);
        AppLog.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        init();
    }

    /**
     * Runs from onCreate after setSupportActionBar, so the action bar it reads is the toolbar just
     * installed.
     */
    private void init() {
        mf = new MyFunctions(ViewBlog.this);
        dba = new DBAdapter(this);
        dba.open();
        // The loop keeps the last row's uid and logo_index. With no rows the defaults "" and "0"
        // stay in place.
        Cursor c = dba.selectByID(1);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            uid = c.getString(c.getColumnIndex("uid"));
            logo = c.getString(c.getColumnIndex("logo_index"));
            c.moveToNext();
        }
        c.close();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Utils.setToolbarTextAndIcon(actionBar, mToolbar, "Blog");

        nid = getIntent().getStringExtra("NID");
        tid = getIntent().getStringExtra("TID");
        timestamp = getIntent().getStringExtra("TIMESTAMP");
        title = getIntent().getStringExtra("TITLE");
        body = getIntent().getStringExtra("BODY");
        pdf_path = getIntent().getStringExtra("PDF");
        comments_json = getIntent().getStringExtra("COMMENTS_JSON");
        status = getIntent().getStringExtra("STATUS");

        tvTitle = findViewById(R.id.ev_tv1);
        tvBody = findViewById(R.id.ev_tv2);
        mPDFCardView = findViewById(R.id.pdfCard);
        btnComments = findViewById(R.id.btnComments);
        btnComments.setOnClickListener(this);

        tvTitle.setText(Html.fromHtml(title));
        tvBody.setText(Html.fromHtml(body));

        tvPdf=findViewById(R.id.ev_tv3);
        // When there is no PDF, both its text and its surrounding card are hidden, so no empty
        // card is left behind.
        if(pdf_path.length()>0){
            tvPdf.setVisibility(View.VISIBLE);

            tvPdf.setText(pdf_path);

            // Opens the PDF through the Google Drive viewer.
            tvPdf.setOnClickListener(view -> {
                AppLog.d(TAG, "onClick() pdf");
                AppLog.d(TAG, "pdf_path: " + pdf_path);
                AppLog.d(TAG, "url: " + Uri.parse(getString(R.string.url1) + "sites/default/files/" + Uri.encode(pdf_path)));
                // "x y.pdf" becomes ".../files/x%20y.pdf". This string is then encoded again as the
                // "url=" value of the viewer address, which the viewer decodes once.
                String url = Uri.parse(getString(R.string.url1) + "sites/default/files/" + Uri.encode(pdf_path)).toString().trim();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The intent has a "text/html" data type, so a browser rather than a PDF app
                // handles the viewer address.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setDataAndType(Uri.parse("http://drive.google.com/viewer?url=" + Uri.encode(url)), "text/html");
                startActivity(intent);
            });

        } else {
            mPDFCardView.setVisibility(View.GONE);
            tvPdf.setVisibility(View.GONE);

        }

        // The number of rows returned for this nid becomes the label, for example five rows give
        // "Comments (5)". The cursor is closed right after counting.
        Cursor cursor1 = dba.selectByNID10(nid);
        btnComments.setText("Comments (" + cursor1.getCount() + ")");
        cursor1.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logo, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menuItem = menu.findItem(R.id.menu_logo);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Only the comments button is handled. Other views reaching this listener are ignored.
        switch (view.getId()) {
            case R.id.btnComments:
                // Passes on the post's id, title, body, timestamp, comments JSON and status. The
                // PDF path is not passed.
                Intent intent = new Intent(ViewBlog.this, ViewBlogComments.class);
                intent.putExtra("NID", nid);
                intent.putExtra("TID", tid);
                intent.putExtra("TITLE", title);
                intent.putExtra("BODY", body);
                intent.putExtra("TIMESTAMP", timestamp);
                intent.putExtra("COMMENTS_JSON", comments_json);
                intent.putExtra("STATUS", status);
                startActivity(intent);
                break;
        }
    }


}
