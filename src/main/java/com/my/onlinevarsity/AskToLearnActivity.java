/*
 * Collects a typed query and an optional file, then posts both as one multipart request on a
 * background task while a progress dialog shows the upload. onCreate reads the user id from the
 * local database and wires the buttons. The file button starts a FilePicker, whose result comes
 * back through onActivityResult and then onFilesChosen. Submit starts AsyncHttpPost, which reads
 * mQueryString, mSelectedFile, user_id, mEbooksRecords and mf from the activity's fields, so all
 * of these must be set before it runs. onPostExecute parses the reply as a ResponseModel and
 * closes the screen when the code is "200".
 */
package com.my.onlinevarsity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.kbeanie.multipicker.api.FilePicker;
import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.utils.PickerUtils;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.adapters.EbooksRecords;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.model.FeedbackModel;
import com.my.onlinevarsity.model.ResponseModel;
import com.my.onlinevarsity.others.MyFunctions;

import java.io.File;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Implements FilePickerCallback so the picker hands chosen files to onFilesChosen and failures to
 * onError.
 */
public class AskToLearnActivity extends AppCompatActivity implements FilePickerCallback {
    private static final String TAG = "AskToLearnActivity";

    private Toolbar mToolbar;
    private EditText mEdtQuery;
    private TextView mSelectedfilePath;
    private Button mBtnSelectFile, mBtnSubmit;

    /**
     * Read from the launching intent's "BookObject" extra; its nId is sent as the book_id part.
     */
    private EbooksRecords mEbooksRecords;
    private MyFunctions mf;

    private static final int PERMISSION_REQUEST = 111;
    /**
     * Stays null until a file is chosen; while it is null, or not a regular file, the request
     * carries no upload_file part.
     */
    private File mSelectedFile = null;
    /**
     * user_id starts empty and keeps that value when the database query returns no rows.
     */
    private String mQueryString, user_id = "";
    private DBAdapter dba;
    private FilePicker filePicker;
    /**
     * Kept in a field so the dialog's Cancel button can reach the running task.
     */
    private AsyncHttpPost asyncHttpPost;

    private ProgressDialog upd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ask_to_learn);

        AppLog.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Utils.setToolbarTextAndIcon(getSupportActionBar(), mToolbar, "Ask to Learn");

        // The user id is loaded before the buttons are wired, so it is already set when a submit
        // can start the upload.
        loadUserId();

        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_logo, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads the row with id 1; the loop walks every returned row and keeps the last uid it sees.
     * The cursor and the database are closed together only inside the isClosed check.
     */
    public void loadUserId() {
        dba = new DBAdapter(this);
        dba.open();
        Cursor c = dba.selectByID(1);
        c.moveToFirst();

        while (!c.isAfterLast()) {
            user_id = c.getString(c.getColumnIndex("uid"));
            c.moveToNext();
        }

        if (!c.isClosed()) {
            c.close();
            dba.close();
        }
    }

    private void pickFilesSingle() {
        AppLog.d(TAG, "pickFilesSingle() called");

        filePicker = getFilePicker();
        filePicker.setMimeType("*/*");
        filePicker.pickFile();
    }

    /**
     * Builds a new picker on each call, stores it in the field, routes its callbacks to this
     * activity and points its cache at the saved cache location.
     */
    private FilePicker getFilePicker() {
        AppLog.d(TAG, "getFilePicker() called");
        filePicker = new FilePicker(this);
        filePicker.setFilePickerCallback(this);
        filePicker.setCacheLocation(PickerUtils.getSavedCacheLocation(this));
        return filePicker;
    }

    public void initView() {

        mEdtQuery = findViewById(R.id.mEdtQuery);
        mSelectedfilePath = findViewById(R.id.mTvSelectedFilePath);
        mBtnSelectFile = findViewById(R.id.mBtnSelectFile);
        mBtnSubmit = findViewById(R.id.mBtnSubmit);

        mEbooksRecords = (EbooksRecords) getIntent().getSerializableExtra("BookObject");

        mf = new MyFunctions(this);

        mBtnSelectFile.setOnClickListener(view -> pickFilesSingle());

        mBtnSubmit.setOnClickListener(view -> {
            // Input made only of whitespace counts as empty. The trimmed text goes into
            // mQueryString because the task reads the query from that field, not from its
            // parameters.
            if (mEdtQuery.getText() != null && mEdtQuery.getText().toString().trim().length() > 0) {
                mQueryString = mEdtQuery.getText().toString().trim();
                asyncHttpPost = new AsyncHttpPost();
                // The URL comes from a string resource and reaches doInBackground as params[0].
                asyncHttpPost.execute(getResources().getString(R.string.submit_ask_to_learn_url));
            } else
                Toast.makeText(this, "Please enter query", Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FilePicker.PICK_FILE && resultCode == Activity.RESULT_OK) {
            // The result goes to the FilePicker kept in a field by pickFilesSingle, or to a new one
            // when the activity was recreated while the chooser was open.
            if (filePicker == null) getFilePicker();
            filePicker.submit(data);
        }
    }

    @Override
    public void onError(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFilesChosen(List<ChosenFile> list) {
        // Only the first chosen file is used, and a new pick replaces any earlier selection.
        mSelectedFile = new File(list.get(0).getOriginalPath());
        mSelectedfilePath.setText(list.get(0).getDisplayName());
    }

    public class AsyncHttpPost extends AsyncTask<String, String, String> {
        /**
         * Size of the multipart body. It is set only when a file is attached and stays 0
         * otherwise.
         */
        long totalSize = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLog.d(TAG, "onPreExecute() called");
            // A horizontal bar from 0 to 100 that cannot be cancelled by touch or back; only its
            // Cancel button, which also cancels the task, closes it early.
            upd = new ProgressDialog(AskToLearnActivity.this);
            upd.setMessage("Uploading file. Please wait...");
            upd.setIndeterminate(false);
            upd.setMax(100);
            upd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            upd.setCancelable(false);
            upd.setButton("Cancel", (dialog, which) -> {
                asyncHttpPost.cancel(true);
                upd.dismiss();
            });
            upd.show();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // Each progress value is a whole-number percent string, so "42" moves the bar to 42.
            upd.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected String doInBackground(String... params) {
            String serverResponse;
            try {
                // Turns off HTTP keep-alive through a system property, which affects the whole
                // process.
                System.setProperty("http.keepAlive", "false");
                HttpClient httpClient = new DefaultHttpClient();
                BasicHttpContext httpContext = new BasicHttpContext();

                AppLog.d(TAG, "params[0]: " + params[0]);
                AppLog.d(TAG, "user_id: " + user_id);

                HttpPost httpPost = new HttpPost(params[0]);

                // The user id and stored token are sent as headers and also, for the id, as a body
                // part below.
                httpPost.setHeader("uid", user_id);
                httpPost.setHeader("usertoken", mf.getUserToken());

                try {
                    // The listener's value is divided by totalSize and scaled to a percent. For
                    // example, 512 against a totalSize of 2048 gives 25.
                    CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(percentage ->
                            publishProgress("" + (int) ((percentage / (float) totalSize) * 100)));

                    if (mSelectedFile != null) {
                        if (mSelectedFile.isFile()) {
                            multipartContent.addPart("upload_file", new FileBody(new File(mSelectedFile.getAbsolutePath())));
                            // The length is read after the file part is added and before the text
                            // parts, so the parts added later are not part of totalSize.
                            totalSize = multipartContent.getContentLength();
                        }
                    }

                    // The query is wrapped in a FeedbackModel with a fixed id of "1" and fixed
                    // question text, then serialized by Gson into the data part.
                    FeedbackModel feedback = new FeedbackModel();
                    feedback.setId("1");
                    feedback.setQuestion("Post a query");
                    feedback.setAnswer(mQueryString);

                    multipartContent.addPart("data", new StringBody(new Gson().toJson(feedback)));

                    multipartContent.addPart("book_id", new StringBody(mEbooksRecords.nId));
                    multipartContent.addPart("user_id", new StringBody(user_id));

                    httpPost.setEntity(multipartContent);
                    // The whole response body is read as a string and handed to onPostExecute.
                    serverResponse = EntityUtils.toString(httpClient.execute(httpPost, httpContext).getEntity());

                    AppLog.d(TAG, "serverResponse: " + serverResponse);
                    return serverResponse;

                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while building or sending the request returns null. The outer
                    // catch instead returns the exception's text. Both results then go through the
                    // same parsing in onPostExecute.
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            AppLog.d(TAG, "onPostExecute() called with: result = [" + result + "]");
            // The dialog is dismissed before parsing, so it closes on every outcome.
            upd.dismiss();

            ResponseModel responseModel = null;

            // Gson returns null for a null string. Text that is not valid JSON is logged here and
            // leaves responseModel null.
            try {
                responseModel = new Gson().fromJson(result, ResponseModel.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            try {
                // Only the code string "200" counts as success; the activity then finishes.
                if (responseModel != null && responseModel.getCode().equals("200")) {
                    Toast.makeText(AskToLearnActivity.this, "Ask to learn submitted successfully", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // When responseModel is null, getMessage throws, and the catch below shows a
                    // generic "Error" toast instead.
                    Toast.makeText(AskToLearnActivity.this, responseModel.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(AskToLearnActivity.this, "Error", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
