/*
 * Shows a fixed set of feedback questions in a list and posts the answers for one e-book to the
 * server. The question list is parsed from a JSON string held in the class and handed to the list
 * adapter; the submit button later reads answers back from those same model objects. On submit,
 * AsyncHttpPost sends the book id, the user id read from the local database and the whole question
 * list as JSON, then parses the reply into a FeedbackModel. initViews must run first, because it
 * sets the book, the user id, the helper that supplies the token and the progress dialog that the
 * task uses.
 */
package com.my.onlinevarsity;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.adapters.EbooksRecords;
import com.my.onlinevarsity.adapters.FeedbackQuestionAdapter;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.model.FeedbackModel;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.CustomButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackActivity extends AppCompatActivity {

    private static final String TAG = "FeedbackActivity";
    private EbooksRecords mEbooksRecords;

    /**
     * The same instance is given to the adapter and read by the submit check and the request, so
     * answers count only if they are stored in these FeedbackModel objects.
     */
    private List<FeedbackModel> mQuestionList = new ArrayList<>();

    /**
     * Its shape, a "data" array of question, answer and id objects, matches what
     * FeedbackModel.getData returns; every answer starts empty, so nothing is sent until the user
     * fills at least one.
     */
    private final String mFeedBackQuestion = "{\"data\":[" +
            "{\"question\":\"What do you feel about the layout of Onlinevarsity?\",\"answer\":\"\",\"id\":\"2\"}," +
            "{\"question\":\"Is Onlinevarsity easy to navigate?\",\"answer\":\"\",\"id\":\"3\"}," +
            "{\"question\":\"Is the design of Onlinevarsity aesthetically appealing and attractive?\",\"answer\":\"\",\"id\":\"4\"}," +
            "{\"question\":\"Does Onlinevarsity help to make the right choice for certification?\",\"answer\":\"\",\"id\":\"6\"}," +
            "{\"question\":\"Do Expert Videos give exclusive information about the subject?\",\"answer\":\"\",\"id\":\"7\"}," +
            "{\"question\":\"Did the content on Onlinevarsity help you in classroom discussions?\",\"answer\":\"\",\"id\":\"8\"}" +
            "]}";
    private MyFunctions mf;
    /**
     * Stays empty if the database cursor has no rows, and the empty string is then sent in both
     * the header and the form field.
     */
    private String user_id = "";
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        AppLog.d(TAG, "onCreate: ");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Utils.setToolbarTextAndIcon(getSupportActionBar(), toolbar, "Feedback");

        initViews();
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
        }
        return super.onOptionsItemSelected(item);
    }

    public void initViews() {
        // Null when the intent has no "BookObject" extra; the background task then fails on nId,
        // the catch-all returns null, and the user sees the failure toast.
        mEbooksRecords = (EbooksRecords) getIntent().getSerializableExtra("BookObject");

        ListView mLvFeedBackQuestionList = findViewById(R.id.mLvFeedBackQuestionList);
        CustomButton mBtnSubmit = findViewById(R.id.mBtnSubmit);

        // Replaces the field's initial empty list before the adapter is built, so the adapter and
        // the submit logic share one list.
        mQuestionList = prepareListData();
        mLvFeedBackQuestionList.setAdapter(new FeedbackQuestionAdapter(this, mQuestionList));

        mf = new MyFunctions(FeedbackActivity.this);

        // Must finish before any submit, since the request reads user_id and mf.
        loadUserId();

        prepareProgressDialog();

        mBtnSubmit.setOnClickListener(v -> {
            // With six questions and only the third answered, the loop stops at index 2 and the
            // request is sent; with all answers null or empty, only the toast appears.
            boolean isAnswerAvaliable = false;

            for (int i = 0; i < mQuestionList.size(); i++) {
                if (mQuestionList.get(i).getAnswer() != null && mQuestionList.get(i).getAnswer().length() > 0) {
                    isAnswerAvaliable = true;
                    break;
                }
            }

            if (isAnswerAvaliable) {
                new AsyncHttpPost().execute(getResources().getString(R.string.submit_feedback_url));
            } else {
                Toast.makeText(FeedbackActivity.this, "Please fill answers to submit your feedback.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void loadUserId() {
        DBAdapter db = new DBAdapter(FeedbackActivity.this);
        db.open();
        // Fetches the row with id 1; the loop keeps overwriting user_id, so if several rows come
        // back, the last row's uid wins.
        Cursor c = db.selectByID(1);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            user_id = c.getString(c.getColumnIndex("uid"));
            c.moveToNext();
        }

        if (!c.isClosed()) {
            c.close();
            db.close();
        }
    }

    public void prepareProgressDialog() {
        mProgressDialog = new ProgressDialog(FeedbackActivity.this);
        mProgressDialog.setMessage("Please wait while loading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
    }

    public List<FeedbackModel> prepareListData() {
        Gson gson = new Gson();
        JsonReader jsonReader = new JsonReader(new StringReader(mFeedBackQuestion));
        // Lenient mode lets Gson accept JSON that strict parsing would reject; the string here is
        // parsed with it in every case.
        jsonReader.setLenient(true);
        FeedbackModel feedbackModel = gson.fromJson(jsonReader, FeedbackModel.class);

        // The list comes from Gson, so its entries are new objects on each call.
        return feedbackModel.getData();
    }

    /**
     * Inner class so the background work can read user_id, mf, mEbooksRecords and mQuestionList,
     * and the UI callbacks can use the progress dialog and finish().
     */
    public class AsyncHttpPost extends AsyncTask<String, String, FeedbackModel> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLog.d(TAG, "onPreExecute() called");

            mProgressDialog.show();
        }

        @Override
        protected FeedbackModel doInBackground(String... params) {
            AppLog.d(TAG, "doInBackground() called with: params = [" + params + "]");

            try {
                // Disable HTTP keep-alive
                System.setProperty("http.keepAlive", "false");
                // Create a new HttpClient and Post Header

                AppLog.d(TAG, "URL: " + params[0]);
                AppLog.d(TAG, "user_id: " + user_id);

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(params[0]);
                // The user id goes in both the uid header and the user_id form field, next to the
                // token header.
                httppost.setHeader("uid", user_id);
                httppost.setHeader("usertoken", mf.getUserToken());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("book_id", mEbooksRecords.nId));
                nameValuePairs.add(new BasicNameValuePair("user_id", user_id));

                Gson mGson = new Gson();
                // Serializes every question, answered or not, so unanswered entries reach the
                // server with empty answers.
                String mData = mGson.toJson(mQuestionList);
                AppLog.d(TAG, "mData: " + mData);

                nameValuePairs.add(new BasicNameValuePair("data", mData));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));
                StringBuffer stringBuffer = new StringBuffer();
                String sResponse;
                // readLine drops line breaks, so a multi-line reply is joined into one string
                // before parsing.
                while ((sResponse = reader.readLine()) != null) {
                    stringBuffer = stringBuffer.append(sResponse);
                }

                reader.close();
                String result = stringBuffer.toString();
                AppLog.d(TAG, "result :" + result);

                Gson gson = new Gson();
                FeedbackModel feedback = null;
                // A reply that is not valid JSON leaves feedback null, so the caller shows the
                // generic failure toast instead of a server message.
                try {
                    feedback = gson.fromJson(result, FeedbackModel.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (feedback != null) {
                    return feedback;
                } else {
                    return null;
                }

            } catch (Exception e) {
                // Any failure, such as a network error, a null book record or an empty response
                // entity, ends here and yields null.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(FeedbackModel result) {
            AppLog.d(TAG, "onPostExecute() called with: result = [" + result + "]");

            // Dismissed before any branch, so the dialog closes whether the submission worked or
            // not.
            mProgressDialog.dismiss();

            // On null, an error is shown and the form stays filled for another try. Code 200
            // closes the screen; any other code shows the server's message.
            if (result != null) {
                if (result.getCode() == 200) {
                    Toast.makeText(FeedbackActivity.this, "Feedback Submitted Successfully", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(FeedbackActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(FeedbackActivity.this, "Feedback could not be submitted. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
