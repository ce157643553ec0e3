package com.my.onlinevarsity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.SharedPrefUtils;
import com.my.onlinevarsity.database.DBAdapter;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;

import java.util.ArrayList;

/**
 * What the app's screens share: signing out, the message dialog and logging of API calls.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    /**
     * Signs the user out: row 1 of userInfo goes back to status "0", so the next start opens
     * LoginActivity, and the flags that ask for a forced sign-out are cleared.
     */
    public void clearLogin() {
        AppLog.d(TAG, "clearLogin() called");
        DBAdapter dba = new DBAdapter(this);
        dba.open();
        dba.updateStatus(1, "0");
        dba.close();
        SharedPrefUtils.setInt(this, "user_pref", "IS_USER_REGISTERED", 0);
        SharedPrefUtils.setInt(this, "user_pref", "IS_COC_UPDATED", 0);
    }

    public void showMessageDialog(String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .create().show();
    }

    public void printApiData(HttpPost httpPost, ArrayList<NameValuePair> nameValuePairs) {
        AppLog.d(TAG, "API: " + httpPost.getURI());
        for (NameValuePair pair : nameValuePairs) {
            AppLog.d(TAG, pair.getName() + ": " + pair.getValue());
        }
    }

    public void printApiResult(String result) {
        AppLog.d(TAG, "API result: " + result);
    }
}
