/*
 * Screen for changing the account email and password. When the host activity is created, init
 * binds the form views through that activity, prepares a progress dialog and reads email, uid and
 * the stored password hash from the local database row with id 1. A button click validates the
 * input, compares the MD5 of the entered old password with the stored hash and, when online,
 * starts AsyncHttpPost to post uid, email and the new password. An empty server reply counts as
 * success, after which the new hash and email are written back to the database. The fields uid,
 * email and pass1 are shared by the click handler and the background task.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.CustomButton;
import com.my.onlinevarsity.widgets.CustomEditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Fragment1 extends Fragment implements OnClickListener {
    DBAdapter dbAdapter;
    CustomEditText etEmail, etPass, etPass1, etPass2;
    CustomButton btnUpdate;
    /**
     * uid, email and pass come from the database, pass being a 32-character MD5 hex string; pass1
     * and pass2 hold the two new-password entries.
     */
    String uid, email, pass, pass1,pass2;
    MyFunctions myFunctions;
    Activity activity;
    AsyncHttpPost asyncHttpPost = null;
    /**
     * Holds the text of the last request exception; it is returned as the task result and so shown
     * in the Error dialog.
     */
    String error = "";
    // Progress Dialog
    ProgressDialog progressDialog;
    private static final String TAG = "Fragment1";

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_fragment1, container, false);
        AppLog.d(TAG, "onCreateView() called with: inflater = [" + inflater + "], container = [" + container + "], savedInstanceState = [" + savedInstanceState + "]");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Uses Android's Patterns.EMAIL_ADDRESS; an empty string does not match.
     */
    public final static boolean isEmailValid(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity is captured here because init looks views up through it, which needs the
        // fragment's view already attached.
        activity = getActivity();
        init();
    }

    private void init() {
        myFunctions = new MyFunctions(activity);
        dbAdapter = new DBAdapter(activity);
        dbAdapter.open();
        etEmail = activity.findViewById(R.id.etEmail);
        etPass = activity.findViewById(R.id.etPass);
        etPass1 = activity.findViewById(R.id.etPass1);
        etPass2 = activity.findViewById(R.id.etPass2);

        btnUpdate = activity.findViewById(R.id.btnUpdate1);
        btnUpdate.setOnClickListener(this);

        // Progress dialog
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait while loading...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // Cancelling the AsyncTask with interruption means onPostExecute is not called for it, so
        // the dialog is dismissed here instead.
        progressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                asyncHttpPost.cancel(true);
                progressDialog.dismiss();
            }
        });

        // The loop keeps the values of the last row returned; with one row it simply reads that
        // row.
        final Cursor cursor1 = dbAdapter.selectByID(1);
        cursor1.moveToFirst();
        while (!cursor1.isAfterLast()) {
            email = cursor1.getString(cursor1.getColumnIndex("email"));
            uid = cursor1.getString(cursor1.getColumnIndex("uid"));
            pass = cursor1.getString(cursor1.getColumnIndex("password"));
            cursor1.moveToNext();
        }
        // A literal "null" string from the database leaves the email field empty.
        if (!email.equals("null")) {
            etEmail.setText(email);
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnUpdate1) {
            // The field value replaces the stored email before validation, so the request sends
            // the edited address.
            email = etEmail.getText().toString();
            if (!isEmailValid(email)) {
                showDialog2("Alert Message", "Invalid Email ID!");
            } else if (email.length() == 0) {
                showDialog2("Alert Message", "Please insert Email ID");
            } else {
                String oldPas = etPass.getText().toString();
                pass1 = etPass1.getText().toString();
                pass2 = etPass2.getText().toString();
                // Checks run in order: empty new passwords, mismatch, then the old password, which
                // is hashed with MD5 and compared with the stored 32-character hex hash.
                if (pass1.length() == 0 || pass2.length() == 0) {
                    showDialog2("Alert Message", "Please insert Password");
                } else if (!pass1.equals(pass2)) {
                    showDialog2("Alert Message", "Password not matched ");
                } else if (!MD5(oldPas).equals(pass)) {
                    showDialog2("Alert Message", "Incorrect or invalid old password!");

                } else {
                    // Connectivity is checked before the dialog is shown, so no dialog appears
                    // when offline.
                    if (myFunctions.isConnectingToInternet()) {
                        // Starting Async Task
                        progressDialog.show();
                        asyncHttpPost = new AsyncHttpPost();

                        // The endpoint is appended to the base URL held in the url1 string
                        // resource.
                        asyncHttpPost.execute(getResources()
                                .getString(R.string.url1) + "update_email_password.php");
                    } else {
                        showDialog2("Alert Message", "Network Error");
                    }

                }
            }
        }
    }

    /**
     * Builds a one-button dialog on the host activity; OK only dismisses it.
     */
    private void showDialog2(String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog alert1 = alert.create();
        alert1.show();

    }

    /**
     * doInBackground runs off the main thread; onPostExecute runs on the main thread and may touch
     * dialogs and the database.
     */
    public class AsyncHttpPost extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            AppLog.d(TAG, "doInBackground() called with: params = [" + params + "]");
            try {
                // Turns off HTTP keep-alive for the process before the request.
                System.setProperty("http.keepAlive", "false");
                HttpClient httpclient = new DefaultHttpClient();
                String url = params[0];
                HttpPost httppost = new HttpPost(url);
                // request method is POST
                httppost.setHeader("uid", uid);
                httppost.setHeader("usertoken", myFunctions.getUserToken());
                // define parameters
                ArrayList<NameValuePair> params1 = new ArrayList<NameValuePair>();
                params1.add(new BasicNameValuePair("UID", uid));
                params1.add(new BasicNameValuePair("EMAIL", email));
                // The new password is sent as entered, while the local database keeps only its MD5
                // hash.
                params1.add(new BasicNameValuePair("PASSWORD", pass1));

                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(params1);
                httppost.setEntity(urlEncodedFormEntity);
                // The following code is used to get HttpResponse .
                HttpResponse response = httpclient.execute(httppost);
                BufferedReader bis = new BufferedReader(new InputStreamReader(response
                        .getEntity().getContent()));
                String inputLine = "";
                StringBuffer responseStringBuffer = new StringBuffer("");
                String NL = System.getProperty("line.separator");
                // Each line gets a separator appended, so even an empty-looking body ends with
                // whitespace; onPostExecute trims it.
                while ((inputLine = bis.readLine()) != null) {
                    responseStringBuffer.append(inputLine + NL);
                }
                bis.close();
                String result = responseStringBuffer.toString();
                AppLog.d(TAG, "result: " + result);

                return result;

            } catch (Exception e) {
                error = e.toString();
                e.printStackTrace();

            }

            // Reached only on an exception; the non-empty error text is then shown as an error,
            // not a success.
            return error;

        }

        @Override
        protected void onPostExecute(String result) {

            AppLog.d(TAG, "onPostExecute() called with: result = [" + result + "]");
            progressDialog.dismiss();
            // After trimming, a zero-length reply means success; any other text is shown as the
            // error message.
            String result1 = result.trim();
            if (result1.length() == 0) {
                // The local hash and email change only after the server accepted the update, so a
                // failed request leaves the old password valid locally.
                pass = MD5(pass1);
                dbAdapter.updateByID11(1, pass, email);
                showDialog2("Information", "Details updated successfully!");

            } else {
                showDialog2("Error", result1);
            }

        }

    }

    /**
     * Hashes the string's bytes in the platform default charset and returns lowercase hex, or null
     * if MD5 is unavailable. OR-ing with 0x100 forces three hex digits, and substring(1, 3) keeps
     * the low two, e.g. byte 0x0A becomes 0x10A, "10a", then "0a"; 16 digest bytes give 32
     * characters.
     */
    public static String MD5(String md5) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest
                    .getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100)
                        .substring(1, 3));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

}
