package com.my.onlinevarsity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.fragments.Fragment1;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.CustomEditText;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Signs the user in with the username and password that sign-up gave. The server checks the pair
 * and answers the user's profile with uid and token; row 1 of userInfo then holds them with status
 * "1" and the password in the form Fragment1 compares (MD5), and the pair is remembered.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "LoginActivity";
    private CustomEditText etUsername, etPassword;
    private DBAdapter dba;
    private MyFunctions mf;
    private String username, password;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        findViewById(R.id.btnLogin).setOnClickListener(this);
        findViewById(R.id.btnSignUp).setOnClickListener(this);
        mf = new MyFunctions(this);
        dba = new DBAdapter(this);
        dba.open();
        Cursor remembered = dba.selectByID9(1);
        if (remembered.moveToFirst()) {
            etUsername.setText(remembered.getString(remembered.getColumnIndex("username")));
            etPassword.setText(remembered.getString(remembered.getColumnIndex("password")));
        }
        remembered.close();
        pd = new ProgressDialog(this);
        pd.setMessage("Please wait while loading...");
        pd.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dba.close();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSignUp) {
            startActivity(new Intent(this, SignUpActivity.class));
            return;
        }
        username = etUsername.getText().toString().trim();
        password = etPassword.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            showMessageDialog("Error", "Please enter username and password", null);
        } else if (!mf.isConnectingToInternet()) {
            showMessageDialog("Error", "Network Error", null);
        } else {
            pd.show();
            new LoginTask().execute(getString(R.string.url1) + "login.php");
        }
    }

    public class LoginTask extends AsyncTask<String, String, String> {
        String error = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                System.setProperty("http.keepAlive", "false");
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("username", username));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                printApiData(httpPost, nameValuePairs);
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line).append(System.getProperty("line.separator"));
                }
                reader.close();
                return result.toString();
            } catch (Exception e) {
                return error = e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();
            result = result.trim();
            printApiResult(result);
            if (error.length() > 0) {
                showMessageDialog("Error", result, null);
                return;
            }
            try {
                saveUser(new JSONObject(result));
            } catch (JSONException e) {
                // Anything but the user's profile is the server's message.
                AppLog.d(TAG, e.toString());
                showMessageDialog("Error", result, null);
                return;
            }
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        }
    }

    private void saveUser(JSONObject user) throws JSONException {
        Cursor row = dba.selectByID(1);
        row.moveToFirst();
        String deviceId = row.getString(row.getColumnIndex("deviceID"));
        String imei = row.getString(row.getColumnIndex("imei"));
        row.close();
        dba.updateByID(1, username, Fragment1.MD5(password), deviceId, imei, user.optString("fname"),
                user.optString("mname"), user.optString("lname"), user.optString("mobile"), user.optString("email"),
                user.optString("aemail"), user.optString("nickname"), user.optString("gender"), user.optString("dob"),
                user.optString("country"), user.optString("photo_url"), "0", "0", "0", user.getString("uid"),
                user.optString("type"), "1", user.getString("user_token"));
        dba.updateByID9(1, username, password);
    }
}
