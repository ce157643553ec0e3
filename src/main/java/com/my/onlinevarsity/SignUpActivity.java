/*
 * Collects a user's mobile number, email and nickname, sends them to a server to request a
 * one-time code, then sends that code back to finish registration. onCreate prefills the fields
 * from local database row 1, which also supplies the uid and user token sent as headers on both
 * requests; if that row is missing the screen closes. The submit button runs one of two background
 * tasks depending on whether the verification field is visible. RegisterUserTask reveals that
 * field when the server reports result 1, and VerifyOtpTask saves the details, sets a registered
 * flag in shared preferences and returns RESULT_OK.
 */
package com.my.onlinevarsity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.my.onlinevarsity.Utility.SharedPrefUtils;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.entities.response.RegisterUserResponse;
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

public class SignUpActivity extends BaseActivity {

    private static final String TAG = "SignUpActivity";

    @BindView(R.id.etMobileNumber)
    CustomEditText etMobileNumber;
    @BindView(R.id.etEmail)
    CustomEditText etEmail;
    @BindView(R.id.etNickName)
    CustomEditText etNickName;
    @BindView(R.id.input_layout_VerificationCode)
    TextInputLayout inputLayoutVerificationCode;
    @BindView(R.id.etVerificationCode)
    CustomEditText etVerificationCode;
    @BindView(R.id.btnSubmit)
    CustomButton btnSubmit;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    /**
     * Opened in onCreate and closed in onDestroy; VerifyOtpTask writes through it when a code is
     * accepted, which relies on it still being open then.
     */
    private DBAdapter dba;

    /**
     * Filled on the UI thread (onCreate for uid and token, onClick for the rest) before a task
     * starts, then read by that task's background thread.
     */
    private String mMobileNumber, mEmail, mNickName, mOtp, mUid, mUserToken;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.layout_signup);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utils.setToolbarTextAndIcon(getSupportActionBar(), mToolbar, "Sign up");

        // The verification code field has no watcher, so typing the code itself never hides the
        // field.
        etMobileNumber.addTextChangedListener(mWatcher);
        etEmail.addTextChangedListener(mWatcher);
        etNickName.addTextChangedListener(mWatcher);

        dba = new DBAdapter(this);
        dba.open();

        // Row 1 holds the single stored user; a count other than exactly one is treated as a
        // database error.
        Cursor c = dba.selectByID(1);

        if (c.getCount() == 1) {

            c.moveToFirst();
            // The loop runs once for the single row and reads columns by name, so the table must
            // contain all five of these columns.
            while (!c.isAfterLast()) {

                mMobileNumber = c.getString(c.getColumnIndex("mobile"));
                mEmail = c.getString(c.getColumnIndex("email"));
                mNickName = c.getString(c.getColumnIndex("nickname"));
                mUid = c.getString(c.getColumnIndex("uid"));
                mUserToken = c.getString(c.getColumnIndex("user_token"));
                c.moveToNext();
            }

            // Setting text also fires mWatcher, which only acts when the code field is visible.
            etMobileNumber.setText(mMobileNumber);
            etEmail.setText(mEmail);
            etNickName.setText(mNickName);

        } else {
            Toast.makeText(getApplicationContext(), "Database Error!", Toast.LENGTH_LONG).show();
            // finish() does not end onCreate early, so the cursor is still closed below on this
            // path.
            finish();
        }
        c.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dba.close();
    }

    // Editing any user detail hides the verification code field again
    private final TextWatcher mWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {

            // Clearing the code here means an old OTP can never be sent with changed details; the
            // next submit starts with registration again.
            if (inputLayoutVerificationCode.getVisibility() == View.VISIBLE) {
                etVerificationCode.setText("");
                inputLayoutVerificationCode.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };

    @OnClick({R.id.btnSubmit})
    public void onClick(View v) {

        if (v.getId() == R.id.btnSubmit) {

            // The code field's visibility is the only state that picks the step: visible means the
            // server has accepted the details and is waiting for the code.
            if (inputLayoutVerificationCode.getVisibility() == View.VISIBLE) {

                // Only the code is read here; the mobile, email and nickname sent with it are the
                // values captured at registration, which still match the screen because editing
                // any of them hides this field.
                mOtp = getText(etVerificationCode);

                if (mOtp.isEmpty()) {
                    showMessageDialog("Error", "Please enter OTP", null);
                    return;
                }

                new VerifyOtpTask().execute();

            } else {
                // Checks run in order and stop at the first failure; for example an empty email
                // shows "Please enter email id" without checking its format or the nickname.
                mMobileNumber = getText(etMobileNumber);
                mEmail = getText(etEmail);
                mNickName = getText(etNickName);

                if (mMobileNumber.isEmpty()) {
                    showMessageDialog("Error", "Please enter mobile number", null);
                    return;
                }

                if (mEmail.isEmpty()) {
                    showMessageDialog("Error", "Please enter email id", null);
                    return;
                }

                if (!Utils.isEmailValid(mEmail)) {
                    showMessageDialog("Error", "Please enter valid email id.", null);
                    return;
                }

                if (mNickName.isEmpty()) {
                    showMessageDialog("Error", "Please enter nick name", null);
                    return;
                }

                new RegisterUserTask().execute();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private String getText(CustomEditText editText) {
        // A null view yields "" so the callers' isEmpty checks treat it as missing input, and
        // trimming makes a spaces-only entry count as empty too.
        return editText != null ? editText.getText().toString().trim() : "";
    }

    @Override
    public void onBackPressed() {
        // The toolbar's up button also lands here; setCancelable(false) leaves Yes or No as the
        // only ways out, and Yes finishes without setting a result.
        new AlertDialog.Builder(this)
                .setTitle("Information")
                .setMessage("You have to finish the sign up process to work with this app, Do you want to exit anyway?")
                .setPositiveButton("Yes", (dialog, which) -> finish())
                .setNegativeButton("No", null)
                .setCancelable(false)
                .create().show();
    }

    /**
     * Posts the details to register_user.php and reports the server's reply; doInBackground
     * returns either the response body or the exception text, and the error field tells
     * onPostExecute which one it received.
     */
    public class RegisterUserTask extends AsyncTask<Void, String, String> {
        ProgressDialog pd;
        /**
         * Stays empty unless doInBackground catches an exception; onPostExecute reads it on the UI
         * thread after doInBackground has returned.
         */
        String error = "";

        @Override

        protected void onPreExecute() {

            super.onPreExecute();
            pd = ProgressDialog.show(SignUpActivity.this, "", "Loading...");
        }

        @SuppressLint("WrongThread")
        @Override
        protected String doInBackground(Void... arg0) {

            try {

                // This is a process-wide system property, so it applies beyond this one request.
                System.setProperty("http.keepAlive", "false");
                HttpClient httpClient = new DefaultHttpClient();

                // The endpoint name is appended directly to the url1 string resource with no
                // separator added in between.
                HttpPost httpPost = new HttpPost(getString(R.string.url1) + "register_user.php");

                // The uid travels both as a header and as a form field; the token is sent only as
                // a header.
                httpPost.setHeader("Usertoken", mUserToken);
                httpPost.setHeader("Uid", mUid);

                ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

                nameValuePairs.add(new BasicNameValuePair("uid", mUid));
                nameValuePairs.add(new BasicNameValuePair("mobile_number", mMobileNumber));
                nameValuePairs.add(new BasicNameValuePair("email", mEmail));
                nameValuePairs.add(new BasicNameValuePair("nickname", mNickName));

                printApiData(httpPost, nameValuePairs);

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpClient.execute(httpPost);
                // Each line is re-joined with the platform line separator, so the body gains a
                // trailing separator that onPostExecute trims off before parsing.
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuffer result = new StringBuffer("");
                String line = "";
                String ls = System.getProperty("line.separator");
                while ((line = reader.readLine()) != null) {
                    result.append(line + ls);
                }
                reader.close();

                return result.toString();

            } catch (Exception e) {

                // The assignment both records the failure and returns its text, so the dialog
                // shows the exception string, for example "java.net.UnknownHostException: ..."
                // when offline.
                return error = e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // Dismiss the progress dialog once the request has finished
            pd.dismiss();

            result = result.trim();

            printApiResult(result);

            // A non-empty error means result holds exception text rather than a server body, so it
            // is shown directly instead of being parsed.
            if (error.length() == 0) {

                Gson gson = new Gson();
                RegisterUserResponse response = null;
                try {
                    // Gson returns null for an empty body, which falls through to the "Failed to
                    // register" message below.
                    response = gson.fromJson(result, RegisterUserResponse.class);
                } catch (JsonParseException e) {
                    // A body that is not JSON, such as an error page, counts as a failed reply.
                    e.printStackTrace();
                }

                if (response != null) {

                    // Only result 1 reveals the code field; any other value leaves it hidden but
                    // still shows the server's message.
                    if (response.getResult() == 1) {
                        inputLayoutVerificationCode.setVisibility(View.VISIBLE);
                    }

                    showMessageDialog("Information", response.getMessage(), null);

                } else {
                    showMessageDialog("Error", "Failed to register", null);
                }
            } else {

                showMessageDialog("Error", result, null);
            }
        }
    }

    /**
     * Posts the entered code together with the details captured at registration; on acceptance it
     * stores them locally and closes the screen with RESULT_OK.
     */
    public class VerifyOtpTask extends AsyncTask<Void, String, String> {
        ProgressDialog pd;
        String error = "";

        @Override

        protected void onPreExecute() {

            super.onPreExecute();
            pd = ProgressDialog.show(SignUpActivity.this, "", "Loading...");
        }

        @SuppressLint("WrongThread")
        @Override
        protected String doInBackground(Void... arg0) {

            try {

                System.setProperty("http.keepAlive", "false");
                HttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(getString(R.string.url1) + "varify_otp.php");

                httpPost.setHeader("Usertoken", mUserToken);
                // This header is spelled "UID" where RegisterUserTask uses "Uid"; HTTP header
                // names are case-insensitive.
                httpPost.setHeader("UID", mUid);

                ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

                nameValuePairs.add(new BasicNameValuePair("otp", mOtp));
                nameValuePairs.add(new BasicNameValuePair("uid", mUid));
                nameValuePairs.add(new BasicNameValuePair("mobile_number", mMobileNumber));
                nameValuePairs.add(new BasicNameValuePair("email", mEmail));
                nameValuePairs.add(new BasicNameValuePair("nickname", mNickName));

                printApiData(httpPost, nameValuePairs);

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpClient.execute(httpPost);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuffer result = new StringBuffer("");
                String line = "";
                String ls = System.getProperty("line.separator");
                while ((line = reader.readLine()) != null) {
                    result.append(line + ls);
                }
                reader.close();

                return result.toString();

            } catch (Exception e) {

                return error = e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // Dismiss the progress dialog once the request has finished
            pd.dismiss();

            result = result.trim();

            printApiResult(result);

            if (error.length() == 0) {

                Gson gson = new Gson();
                // The same response type as registration is used here, and it also carries the
                // username and password shown in the success dialog.
                RegisterUserResponse response = null;
                try {
                    response = gson.fromJson(result, RegisterUserResponse.class);
                } catch (JsonParseException e) {
                    // A body that is not JSON, such as an error page, counts as a failed reply.
                    e.printStackTrace();
                }

                if (response == null) {
                    showMessageDialog("Error", "Failed to verify OTP", null);
                } else if (response.getResult() == 1) {

                    // Row 1 and the preference flag are updated before the dialog appears, so
                    // registration counts as done even if the dialog's button is never tapped.
                    dba.updateUserDetail(1, mMobileNumber, mEmail, mNickName, null);
                    SharedPrefUtils.setInt(SignUpActivity.this, "user_pref", "IS_USER_REGISTERED", 1);

                    showMessageDialog("Thank you for registering on Learnsphere", "The next time you Login, kindly enter:\n\n" +
                            "Username: " + response.getUsername() + "\n" +
                            "Password: " + response.getPassword(), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // RESULT_OK is set only on this path; every other way out of the
                            // screen leaves the default cancelled result.
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });
                } else {
                    showMessageDialog("Information", response.getMessage(), null);
                }
            } else {
                showMessageDialog("Error", result, null);
            }
        }
    }
}
