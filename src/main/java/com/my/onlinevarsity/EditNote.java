package com.my.onlinevarsity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.CustomEditText;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Writes a note: a new one (NID "0") from Fragment_MyNotes' Add, or the one tapped in its list.
 * Save posts it to save_note.php; an empty answer means the server kept it, and the notes list is
 * told to fetch again ("com.my.aptech.refresh.notes") as this screen closes.
 */
public class EditNote extends BaseActivity {
    private CustomEditText etTitle, etBody;
    private MyFunctions mf;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_edit_note);
        mf = new MyFunctions(this);
        etTitle = findViewById(R.id.etTitle);
        etBody = findViewById(R.id.etBody);
        etTitle.setText(getIntent().getStringExtra("TITLE"));
        etBody.setText(getIntent().getStringExtra("BODY"));
        pd = new ProgressDialog(this);
        pd.setMessage("Please wait while saving...");
        pd.setCancelable(false);
        findViewById(R.id.btnSave).setOnClickListener(v -> save());
    }

    private void save() {
        String title = etTitle.getText().toString().trim();
        if (title.isEmpty()) {
            showMessageDialog("Error", "Please enter the title", null);
        } else if (!mf.isConnectingToInternet()) {
            showMessageDialog("Error", "No internet connection!", null);
        } else {
            pd.show();
            new SaveTask().execute(getString(R.string.url1) + "save_note.php", title, etBody.getText().toString());
        }
    }

    public class SaveTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                httpPost.setHeader("uid", mf.getUserId());
                httpPost.setHeader("usertoken", mf.getUserToken());
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("UID", mf.getUserId()));
                nameValuePairs.add(new BasicNameValuePair("NID", getIntent().getStringExtra("NID")));
                nameValuePairs.add(new BasicNameValuePair("VID", getIntent().getStringExtra("VID")));
                nameValuePairs.add(new BasicNameValuePair("TITLE", params[1]));
                nameValuePairs.add(new BasicNameValuePair("BODY", params[2]));
                printApiData(httpPost, nameValuePairs);
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line).append('\n');
                }
                reader.close();
                return result.toString().trim();
            } catch (Exception e) {
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();
            printApiResult(result);
            if (!result.isEmpty()) {
                showMessageDialog("Error", result, null);
                return;
            }
            sendBroadcast(new Intent("com.my.aptech.refresh.notes").setPackage(getPackageName()));
            finish();
        }
    }
}
