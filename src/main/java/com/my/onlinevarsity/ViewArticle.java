/*
 * Shows one article whose title, body and optional PDF file name arrive as intent extras. init
 * opens the DBAdapter, takes uid and logo_index from the row selected by id 1, sets up the toolbar
 * and fills the text views. The adapter stays open until onDestroy closes it. Tapping the PDF name
 * asks any installed app to view the file at the server's files path.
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
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.CustomTextView;

public class ViewArticle extends BaseActivity {
    private static final String TAG = "ViewArticle";
    private final String error = "";
    private DBAdapter dba;
    private Toolbar mToolbar;
    private CustomTextView tvTitle, tvBody, tvPdf;
    private String uid = "", nid = "", tid = "", timestamp = "", title = "", body = "",
            status = "", pdf = "", logo = "0";
    private MyFunctions mf;
    private MenuItem menuItem;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dba.close();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_articles_view);

        AppLog.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        init();
    }

    /**
     * Must run after setSupportActionBar in onCreate, because it configures getSupportActionBar.
     */
    private void init() {
        mf = new MyFunctions(ViewArticle.this);
        dba = new DBAdapter(this);
        dba.open();
        // Every row returned is visited and the last one's values win. With no rows, uid stays ""
        // and logo stays "0".
        Cursor c = dba.selectByID(1);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            uid = c.getString(c.getColumnIndex("uid"));
            logo = c.getString(c.getColumnIndex("logo_index"));
            c.moveToNext();
        }
        c.close();
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Utils.setToolbarTextAndIcon(getSupportActionBar(), mToolbar, "Article");

        nid = getIntent().getStringExtra("NID");
        tid = getIntent().getStringExtra("TID");
        timestamp = getIntent().getStringExtra("TIMESTAMP");
        title = getIntent().getStringExtra("TITLE");
        body = getIntent().getStringExtra("BODY");
        pdf = getIntent().getStringExtra("PDF");
        status = getIntent().getStringExtra("STATUS");

        tvTitle = findViewById(R.id.ev_tv1);
        tvBody = findViewById(R.id.ev_tv2);
        tvPdf = findViewById(R.id.ev_tv3);

        // An empty PDF value hides the link entirely; any other value is shown as clickable text.
        if (pdf.length() > 0) {
            tvPdf.setVisibility(View.VISIBLE);
            tvPdf.setText(pdf);
            tvPdf.setOnClickListener(view -> {
                try {
                    AppLog.d(TAG, "onClick() pdf: " + pdf);
                    AppLog.d(TAG, "onClick() pdf: " + Uri.parse(getString(R.string.url1) + "sites/default/files/" + Uri.encode(pdf)));
                    // Uri.encode escapes the file name before it is appended, so "a b.pdf" becomes
                    // "a%20b.pdf".
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url1) + "sites/default/files/" + Uri.encode(pdf)));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // setFlags replaces the flags set on the line above. Both use the same flag,
                    // so the intent ends up with just that one.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "No application found to open this PDF.", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            tvPdf.setVisibility(View.GONE);
        }

        // Title and body are HTML text, so fromHtml turns their tags into styled spans.
        tvTitle.setText(Html.fromHtml(title));
        tvBody.setText(Html.fromHtml(body));
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logo, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Keeps a reference to the logo menu item each time the menu is prepared.
        menuItem = menu.findItem(R.id.menu_logo);

        return super.onPrepareOptionsMenu(menu);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
