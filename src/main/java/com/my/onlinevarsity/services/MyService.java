/*
 * Sends the stored user id to the server's push-message endpoint each time the service is started,
 * and logs whatever comes back. onStart builds the helpers and opens the database. Then, only when
 * a connection is available, it runs AsyncHttpPost: onPreExecute reads uid from the database on
 * the main thread, doInBackground posts it with the user token off the main thread, and
 * onPostExecute just logs the reply. The task reaches its data through the service's fields, so
 * dba and mf must be assigned before execute is called.
 */
package com.my.onlinevarsity.services;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.MyFunctions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MyService extends Service {
    private static final String TAG = "MyService";
    /**
     * Opened in onStart and read by the task's onPreExecute; each start replaces it with a new
     * adapter.
     */
    private DBAdapter dba;
    private Cursor c;
    private MyFunctions mf;
    /**
     * uid is filled by onPreExecute before doInBackground reads it; error holds the text of the
     * last failed request.
     */
    private String uid = "", error = "";

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.d(TAG, "onBind() called with: intent = [" + intent + "]");
        //  this is only used in bindService()
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.d(TAG, "onCreate() called");
    }

    @Override
    public void onStart(Intent intents, int startId) {
        AppLog.d(TAG, "onStart() called with: intents = [" + intents + "], startId = [" + startId + "]");
        mf = new MyFunctions(this);
        dba = new DBAdapter(this);
        dba.open();

        if (mf.isConnectingToInternet()) {
            AsyncHttpPost asyncHttpPost = new AsyncHttpPost();
            // Perform operation using HTTP
            String url = getResources().getString(R.string.url1) + "push_message_ebooks.php";
            asyncHttpPost.execute(url);
        }


    }

    public class AsyncHttpPost extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLog.d(TAG, "onPreExecute() called");
            // Reads the row with id 1. If the cursor holds several rows the last uid wins, and if
            // it holds none uid keeps its previous value, which is empty on the first run.
            Cursor cursor = dba.selectByID(1);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) { // has value
                uid = cursor.getString(cursor.getColumnIndex("uid"));
                cursor.moveToNext();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            AppLog.d(TAG, "doInBackground() called with: params = [" + params[0] + "]");
            try {
                // Sets a process-wide system property, so the change outlives this single request.
                System.setProperty("http.keepAlive", "false");
                AppLog.d(TAG, "doInBackground: uid: " + uid);
                AppLog.d(TAG, "doInBackground: usertoken: [hidden]");
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                // The uid goes both in a header and in the UID form field; the user token travels
                // only as a header.
                httpPost.setHeader("uid", uid);
                httpPost.setHeader("usertoken", mf.getUserToken());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("UID", uid));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                // responseBody from BufferedReader
                BufferedReader responseBody = new BufferedReader(
                        new InputStreamReader(httpResponse.getEntity()
                                .getContent()));
                // Output
                StringBuffer stringBuffer = new StringBuffer("");
                // Temp
                String tmp = "";
                // Line separator appended after each line
                String lineBreak = System.getProperty("line.separator");
                // Each line is re-joined with the platform separator, so a reply of two lines a
                // and b comes back as a, separator, b, separator.
                while ((tmp = responseBody.readLine()) != null) {
                    stringBuffer.append(tmp + lineBreak);
                }
                // remember to close reader
                responseBody.close();
                // Final
                String results = stringBuffer.toString();
                AppLog.d(TAG, "url: " + params[0] + ", result: " + results);
                return results;
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure the exception text is returned as the result, so onPostExecute
                // receives it just like a server reply.
                error = e.toString();
                return error;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            AppLog.d(TAG, "onPostExecute() called with: result = [" + result + "]");
        }
    }

}
