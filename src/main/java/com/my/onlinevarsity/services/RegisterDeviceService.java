/*
 * Registers this device with the server and reports the outcome to the rest of the app through
 * broadcasts. onStartCommand first runs getBundle, which takes the IMEI and device id from the
 * start intent, falls back to SplashActivity.fcmTokenId when the id is missing, and reports an
 * error if there is still none. With an id, startAsync checks connectivity and runs AsyncHttpPost,
 * which posts regId and imei to the register_device.php endpoint. onPostExecute turns the reply
 * into either a success broadcast carrying the device id and a numeric uid, or an error broadcast.
 * After each broadcast the service calls stopSelf.
 */
package com.my.onlinevarsity.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.SplashActivity;
import com.my.onlinevarsity.Utility.AppLog;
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

public class RegisterDeviceService extends Service {
    private static final String TAG = "RegisterDeviceService";
    private MyFunctions mf;
    /**
     * imei and deviceID are set per start in getBundle and read later by the background task;
     * error is non-empty only after a failed request and is cleared once reported.
     */
    private String imei = "", deviceID = "", error = "";

    @Override
    public IBinder onBind(Intent arg0) {
        AppLog.d(TAG, "onBind() called with: arg0 = [" + arg0 + "]");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.d(TAG, "onCreate() called");
        initialization();
    }

    private void initialization() {
        AppLog.d(TAG, "initialization() called");
        mf = new MyFunctions(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.d(TAG, "onDestroy() called");
    }

    /**
     * Without a connection the request is skipped and a Network Error broadcast takes its place,
     * so listeners still get a reply.
     */
    private void startAsync() {
        AppLog.d(TAG, "startAsync() called");
        if (mf.isConnectingToInternet()) {
            AsyncHttpPost asyncHttpPost = new AsyncHttpPost();
            // Perform operation using HTTP
            AppLog.d(TAG, "startAsync:" + getResources().getString(R.string.url1) + "register_device.php");
            asyncHttpPost.execute(getResources().getString(R.string.url1) + "register_device.php");
        } else {
            AppLog.d(TAG, "startAsync: else netework error");
            Intent intent = new Intent();
            intent.setAction("com.my.aptech.error");
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(getPackageName());
            intent.putExtra("ERROR", "Network Error");
            sendBroadcast(intent);
            stopSelf();
        }
    }

    /**
     * When intent is null the fields keep their earlier values; a missing extra sets the field to
     * null, which the checks below treat like an empty string.
     */
    private void getBundle(Intent intent) {
        AppLog.d(TAG, "getBundle() called with: intent = [" + intent + "]");
        if (intent != null) {
            imei = intent.getStringExtra("IMEI");
            deviceID = intent.getStringExtra("DEVICE_ID");
        }
        AppLog.d(TAG, "imei: " + imei);
        AppLog.d(TAG, "deviceID: " + deviceID);
        // --Get Token ID-- //
        if (deviceID == null || deviceID.isEmpty()) {
            // The FCM token held by SplashActivity becomes the device id only if it has been set.
            if (!TextUtils.isEmpty(SplashActivity.fcmTokenId)) {
                deviceID = SplashActivity.fcmTokenId;
                AppLog.d(TAG, "deviceID: " + deviceID);

            }
        }
        if (deviceID == null || deviceID.isEmpty()) {

            Intent errorintent = new Intent();
            errorintent.setAction("com.my.aptech.error");
            errorintent.setPackage(getPackageName());
            errorintent.putExtra("ERROR", "NULL DEVICEID");
            sendBroadcast(errorintent);
            stopSelf();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.d(TAG, "onStartCommand() called with: intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");
        // This must run before startAsync, because the request reads imei and deviceID. With no
        // device id, getBundle has already reported the error and stopped the service.
        getBundle(intent);
        // stopSelf in getBundle only asks the system to stop the service and does not leave this
        // method, so this check is what keeps the request from being sent without an id.
        if (deviceID != null && !deviceID.isEmpty()) startAsync();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * doInBackground returns either the reply body or the exception text; onPostExecute tells the
     * two apart through the error field, not through the result.
     */
    public class AsyncHttpPost extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            AppLog.d(TAG, "doInBackground() called with: params = [" + params + "]");
            try {
                System.setProperty("http.keepAlive", "false");
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                AppLog.d(TAG, "doInBackground: URL :" + params[0]);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("regId", deviceID));
                nameValuePairs.add(new BasicNameValuePair("imei", imei));
                AppLog.d(TAG, "imei: " + imei);
                AppLog.d(TAG, "regId: " + deviceID);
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
                while ((tmp = responseBody.readLine()) != null) {
                    stringBuffer.append(tmp + lineBreak);
                }
                // remember to close reader
                responseBody.close();
                // Final
                String results = stringBuffer.toString();
                AppLog.d(TAG, "doInBackground result: " + results);
                return results;
            } catch (Exception e) {
                e.printStackTrace();
                error = e.toString();
                return error;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            AppLog.d(TAG, "onPostExecute() called with: result = [" + result + "]");
            // An empty error means doInBackground finished without an exception; e.toString()
            // always includes the exception's class name, so a failure never leaves it empty.
            if (error.length() == 0) {

                // The text before the first Success is the new uid. A reply of 57 Success gives
                // index 3, and the substring 57 with its space trimmed gives uid 57.
                if (result.contains("Success")) {
                    int index = result.indexOf("Success");
                    String uid = result.substring(0, index).trim();
                    int newUid = Integer.parseInt(uid);
                    Intent intent = new Intent();
                    intent.setAction("com.my.aptech.success");
                    intent.setPackage(getPackageName());
                    intent.putExtra("DEVICEID", deviceID);
                    intent.putExtra("UID", newUid);
                    sendBroadcast(intent);
                } else {
                    // Any reply without Success, including an empty one, is passed on verbatim as
                    // the error text.
                    Intent intent = new Intent();
                    intent.setAction("com.my.aptech.error");
                    intent.setPackage(getPackageName());
                    intent.putExtra("ERROR", result);
                    sendBroadcast(intent);
                }
                stopSelf();
            } else {
                Intent intent = new Intent();
                intent.setAction("com.my.aptech.error");
                intent.setPackage(getPackageName());
                intent.putExtra("ERROR", error);
                sendBroadcast(intent);
                // Cleared so the next request on this service instance is not mistaken for a
                // failure.
                error = "";
                stopSelf();

            }

        }
    }

}
