/*
 * Decides at launch whether this device is already registered and then routes the user to the main
 * or login screen. handleOnStart treats a stored device token plus row 1 of the local table as
 * "registered": it reads that row's status and opens the next screen after two seconds. Otherwise
 * register checks permissions, reads the IMEI, checks the network and obtains a Firebase token,
 * polling for it if needed, before starting RegisterDeviceService. The outcomes return as in-app
 * broadcasts to successReceiver and errorReceiver, which use the step field to tell a first
 * success from the final one. After a successful store, the token is saved to preferences and
 * handleOnStart runs again, now taking the registered path.
 */
package com.my.onlinevarsity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.SharedPrefUtils;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.gcm.WakeLocker;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.services.RegisterDeviceService;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

public class SplashActivity extends BaseActivity {
    /**
     * Preference key in the package-named shared preferences; handleOnStart treats any stored
     * value as proof that registration finished.
     */
    private static final String KEY_DEVICE_TOKEN = "DEVICE_TOKEN";
    private static final String TAG = "SplashActivity";
    /**
     * Request code sent with every permission request; onRequestPermissionsResult treats any other
     * code as a refusal.
     */
    private final int RC_HANDLE_PHONE_PERMISSION = 1;
    /**
     * Filled by register once permissions are granted and sent with each service start; it keeps
     * its previous value, empty at first, if getImei throws.
     */
    private String imei = "";
    private Runnable runnable;
    /**
     * Counts the success broadcasts of an attempt. The first one (value 1) starts
     * RegisterDeviceService with the received id. The next one (value 2) stores the id locally.
     * Retry starts a new attempt at 1; an attempt with a real token goes on at 2.
     */
    private int step = 1;
    private DBAdapter dbAdapter;
    /**
     * Copied from the "status" column of row 1 in handleOnStart; startNextActivity opens
     * MainActivity only for "1", and any other value, including this default, leads to
     * LoginActivity.
     */
    private String status = "0";
    private ProgressDialog progressDialog;
    private MyFunctions myFunctions;
    /**
     * Created with the activity, so the token-polling runnable in register runs on the main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Static so the static returnFCMtoken can store the token from its listener and later calls
     * can read it back.
     */
    public static String fcmTokenId;
    /**
     * Requested on API 33 and above; onRequestPermissionsResult reads grantResults by index, so
     * its checks follow this order.
     */
    public static String[] permissions_33 = {
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_MEDIA_IMAGES,
    };
    /**
     * Requested below API 33, with the same index-based check of the results.
     */
    public static String[] permissions_below33 = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * For the display-message action this only logs the text and briefly takes and releases a wake
     * lock; requireNonNull throws if the intent carries no extras.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.d(TAG, "mHandleMessageReceiver onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
            String newMessage = Objects.requireNonNull(intent.getExtras()).getString("message");
            AppLog.d(TAG, "newMessage: " + newMessage);
            try {
                WakeLocker.acquire(getApplicationContext());
                WakeLocker.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Any registration failure ends here: the progress dialog closes and showDialog1 offers Retry,
     * which resets step to 1.
     */
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.d(TAG, "errorReceiver onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
            progressDialog.dismiss();
            String error = intent.getStringExtra("ERROR");
            showDialog1("Alert Message", "Failed to Register Device due to " + error);
            AppLog.d(TAG, "Error: " + error);
        }
    };

    /**
     * Handles the success action, which this activity sends for the dummy-data path and which also
     * carries the final result, with its UID, after registration.
     */
    private final BroadcastReceiver successReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.d(TAG, "successReceiver onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
            String deviceId = intent.getStringExtra("DEVICEID");
            AppLog.d(TAG, "deviceId: " + deviceId);
            // An empty id is turned into an error broadcast so errorReceiver offers a retry; a
            // missing extra gives null, which fails this test and goes on to the switch.
            if (deviceId != null && deviceId.length() == 0) {
                Intent intent1 = new Intent();
                intent1.setAction("com.my.aptech.error");
                intent1.putExtra("ERROR", "NULL DEVICEID");
                sendBroadcast(intent1);
                progressDialog.dismiss();
            } else {
                AppLog.d(TAG, "step: " + step);
                // Values other than 1 and 2 match no case, so the broadcast is ignored.
                switch (step) {
                    case 1:
                        // Set before the service starts, so the service's own success lands in
                        // case 2 instead of starting the service again.
                        step = 2;
                        Intent i = new Intent(SplashActivity.this, RegisterDeviceService.class);
                        i.putExtra("DEVICE_ID", deviceId);
                        i.putExtra("IMEI", imei);
                        startService(i);
                        break;

                    case 2:
                        // insert1 stays 0 on the update path, so the outcome is judged by success
                        // there and by insert1 only after an insert.
                        long insert1 = 0;
                        boolean success = false;
                        Cursor cursor = dbAdapter.selectByID(1);
                        // The uid the server gave the device comes with the service's success.
                        String uid = String.valueOf(intent.getIntExtra("UID", 0));
                        // Exactly one row with id 1 means update it; any other count means insert
                        // a new row.
                        if (cursor.getCount() == 1)
                            success = dbAdapter.updateByID(1, "", "", deviceId, imei, "", "", "", "", "", "", "", "", "", "", "",
                                    "", "", "", uid, "", "0", "");
                        else
                            insert1 = dbAdapter.insert1("", "", deviceId, imei, "", "", "", "", "", "", "", "",
                                    "", "", "", "", "", "", uid, "", "0", "");
                        cursor.close();
                        AppLog.d(TAG, "" + insert1);
                        // Only an insert return of exactly 1 counts, e.g. a first install with no
                        // row 1 whose insert returns 1 passes, while any other return shows the
                        // database-error dialog.
                        if (insert1 == 1 || success) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Registration Successful", Toast.LENGTH_LONG).show();
                            // The id must be saved before handleOnStart, or that call would find
                            // no token and start register all over again.
                            getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putString(KEY_DEVICE_TOKEN, deviceId).apply();
                            handleOnStart();
                        } else {
                            progressDialog.dismiss();
                            showDialog1("Alert Message", "Failed to Register Device due to database error!");
                        }
                        break;
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppLog.d(TAG, "onBackPressed() called");
        // Ends the whole app process, not only this activity, when the user backs out of the
        // splash screen.
        android.os.Process.killProcess(android.os.Process.myPid());
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.d(TAG, "onDestroy() called");
        // Removes the three receivers added in registerAppReceivers; the database opened in
        // onCreate is closed last.
        unregisterReceiver(errorReceiver);
        unregisterReceiver(successReceiver);
        unregisterReceiver(mHandleMessageReceiver);
        dbAdapter.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerAppReceivers();
    }

    /**
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from these receivers; onCreate
     * and each onResume call this.
     */
    private void registerAppReceivers() {
        ContextCompat.registerReceiver(this, errorReceiver, new IntentFilter("com.my.aptech.error"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, successReceiver, new IntentFilter("com.my.aptech.success"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mHandleMessageReceiver, new IntentFilter("com.my.aptech.gcm.DISPLAY_MESSAGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * A stored token leads to the registered path only if row 1 of the main table also exists; a
     * missing token or missing row sends the flow to register.
     */
    private void handleOnStart() {
        AppLog.d(TAG, "handleOnStart() called");
        String deviceToken = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString(KEY_DEVICE_TOKEN, null);
        AppLog.d(TAG, "deviceToken:" + deviceToken);
        if (deviceToken != null) {
            Cursor cursor8 = dbAdapter.selectByID8(1);
            // Adds default row 1 only when the lookup does not return exactly one row, so repeated
            // starts don't keep inserting.
            if (cursor8.getCount() != 1) dbAdapter.insert8("1", "-1");
            cursor8.close();
            Cursor cursor9 = dbAdapter.selectByID9(1);
            // Same seeding for the table read through selectByID9, with empty defaults.
            if (cursor9.getCount() != 1) dbAdapter.insert9("1", "", "");
            cursor9.close();
            Cursor cursor = dbAdapter.selectByID(1);
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                // The cursor holds exactly one row here, so status ends as that row's value.
                while (!cursor.isAfterLast()) {
                    status = cursor.getString(cursor.getColumnIndex("status"));
                    cursor.moveToNext();
                }
                // Called before the cursor closes, but the status has already been copied, and the
                // delay runs on another thread.
                startNextActivity();
            } else register();
            cursor.close();
        } else register();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, since window features can't be requested once content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        setContentView(R.layout.layout_splash);
        int IS_USER_REGISTERED = SharedPrefUtils.getInt(this, "user_pref", "IS_USER_REGISTERED", 0);
        int IS_COC_UPDATED = SharedPrefUtils.getInt(this, "user_pref", "IS_COC_UPDATED", 0);
        // A value of 2 in either preference clears the saved login before any setup.
        if (IS_USER_REGISTERED == 2 || IS_COC_UPDATED == 2) clearLogin();
        myFunctions = new MyFunctions(this);
        dbAdapter = new DBAdapter(this);
        dbAdapter.open();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait while loading...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // Starts the token fetch early; the call usually returns null or an old value now, but its
        // listener fills fcmTokenId for later calls in register.
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            fcmTokenId = returnFCMtoken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // mkdirs also creates the missing parent folders; a failed result is only logged, and
            // a null external directory throws inside requireNonNull and is caught.
            File fDir = new File(Objects.requireNonNull(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)).getAbsolutePath() + "/" + "Android" + "/" + "data" + "/" + "com.my.aptech" + "/" + "cache");
            if (!fDir.exists()) {
                boolean success = fDir.mkdirs();
                AppLog.d(TAG, "fDir: " + success);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Base folder in the app's Documents area; the next block adds its zip subfolder.
            File f2Dir = new File(Objects.requireNonNull(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)).getAbsolutePath() + "/" + "OV");
            if (!f2Dir.exists()) {
                boolean success = f2Dir.mkdirs();
                AppLog.d(TAG, "f2Dir: " + success);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            File f3Dir = new File(Objects.requireNonNull(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)).getAbsolutePath() + "/" + "OV" + "/" + "zip");
            if (!f3Dir.exists()) {
                boolean success = f3Dir.mkdirs();
                AppLog.d(TAG, "f3Dir: " + success);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registered before handleOnStart, which may send or trigger the broadcasts these
        // receivers handle.
        registerAppReceivers();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears any notification posted with id 0.
        notificationManager.cancel(0);
        handleOnStart();
    }

    /**
     * The two-second wait runs on its own thread, so the splash layout stays visible without
     * blocking the UI thread.
     */
    private void startNextActivity() {
        AppLog.d(TAG, "startNextActivity() called");
        Thread logoTimer = new Thread() {
            public void run() {
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error: " + e, Toast.LENGTH_LONG).show();
                } finally {
                    // Sits in finally, so the next screen opens even if the sleep is interrupted.
                    if (status.equals("1")) {
                        try {
                            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(mainIntent);
                            finish();
                        } catch (Exception e) {
                            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(mainIntent);
                            finish();
                        }
                    } else {
                        Intent mainIntent = new Intent(SplashActivity.this, LoginActivity.class);
                        startActivity(mainIntent);
                        finish();
                    }
                }
            }
        };
        logoTimer.start();
    }

    /**
     * Cancel only closes the dialog and leaves the splash screen waiting; Retry runs the whole
     * registration again from the permission check.
     */
    private void showDialog1(String title, String message) {
        AppLog.d(TAG, "showDialog1() called with: title = [" + title + "], message = [" + message + "]");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton("Retry", (dialog, which) -> {
            dialog.dismiss();
            // Without this reset, a success left at step 2 would try to store the id instead of
            // starting the service.
            step = 1;
            register();
        });
        builder.create().show();
    }

    protected void register() {
        AppLog.d(TAG, "register() called");
        boolean isPermissionGranted;
        // All three permissions for the running API level must be granted; if any is missing,
        // requestPhonePermission asks, and its result handler calls register again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permissionPhoneState = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            int permissionPostNotification = ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            int permissionReadMedia = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
            AppLog.d(TAG, "permissionPhoneState: " + permissionPhoneState);
            AppLog.d(TAG, "permissionPostNotification: " + permissionPostNotification);
            AppLog.d(TAG, "permissionReadMedia: " + permissionReadMedia);
            isPermissionGranted = permissionPhoneState == PackageManager.PERMISSION_GRANTED &&
                    permissionPostNotification == PackageManager.PERMISSION_GRANTED &&
                    permissionReadMedia == PackageManager.PERMISSION_GRANTED;
        } else {
            int permissionPhoneState = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            int permissionStorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionStorageRead = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            AppLog.d(TAG, "permissionPhoneState: " + permissionPhoneState);
            AppLog.d(TAG, "permissionStorage: " + permissionStorage);
            AppLog.d(TAG, "permissionStorageRead: " + permissionStorageRead);
            isPermissionGranted = permissionPhoneState == PackageManager.PERMISSION_GRANTED &&
                    permissionStorage == PackageManager.PERMISSION_GRANTED
                    && permissionStorageRead == PackageManager.PERMISSION_GRANTED;
        }
        AppLog.d(TAG, "isPermissionGranted: " + isPermissionGranted);
        if (isPermissionGranted) {
            try {
                imei = myFunctions.getImei();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With no connection the same retry dialog appears, labelled as a network error.
            if (myFunctions.isConnectingToInternet()) {
                progressDialog.setMessage("Registering Device...");
                progressDialog.show();
                // A second attempt at the token; if that call throws, register stops here.
                if (fcmTokenId == null || TextUtils.isEmpty(fcmTokenId))
                    try { fcmTokenId = returnFCMtoken(); } catch (Exception e) { e.printStackTrace(); return;}
                // Held in an array so the lambda can change it between runs.
                final int[] attempt = {0};
                if (fcmTokenId == null || TextUtils.isEmpty(fcmTokenId)) {
                    AppLog.d(TAG, "regId is null");
                    // Poll for the token every 5 seconds; after the third failed attempt register with dummy data
                    runnable = () -> {
                        attempt[0]++;
                        try { fcmTokenId = returnFCMtoken(); } catch (Exception e) { e.printStackTrace(); }
                        if (fcmTokenId == null || TextUtils.isEmpty(fcmTokenId)) {
                            AppLog.d(TAG, "regId is null and attempt: " + attempt[0]);
                            // Timing example: checks at 5, 10 and 15 seconds; if the third still
                            // finds no token, attempt equals 3 and registration goes on with dummy
                            // data.
                            if (attempt[0] != 3) {
                                AppLog.d(TAG, "Last attempt was " + attempt[0] + "Retrying again...");
                                handler.postDelayed(runnable, 5000);
                            } else {
                                registerDeviceOnServer(null);
                            }
                        } else {
                            AppLog.d(TAG, "regId is: " + fcmTokenId + " attempt: " + attempt[0]);
                            registerDeviceOnServer(fcmTokenId);
                        }
                    };
                    // The first check waits 5 seconds so the listener added by returnFCMtoken can
                    // complete.
                    handler.postDelayed(runnable, 5000);
                } else {
                    AppLog.d(TAG, "regId is: " + fcmTokenId);
                    registerDeviceOnServer(fcmTokenId);
                }
            } else {
                showDialog1("Alert Message", "Network Error");
                AppLog.d(TAG, "Network Error");
            }
        } else {
            requestPhonePermission();
        }
    }

    /**
     * An empty token takes the same dummy-data path as null.
     */
    private void registerDeviceOnServer(String regId) {
        AppLog.d(TAG, "registerDeviceOnServer() called with: regId = [" + regId + "]");
        // With no token, this broadcasts a success carrying "dummyData". While step is still 1,
        // that starts RegisterDeviceService with "dummyData" as the device id. A real token goes
        // to the service directly, so step moves to 2 and the service's success stores it.
        if (regId == null || regId.equals("")) {
            AppLog.d(TAG, "registerDeviceOnServer: Registering with dummy data");
            Intent i = new Intent();
            i.setAction("com.my.aptech.success");
            i.putExtra("DEVICEID", "dummyData");
            sendBroadcast(i);
        } else {
            progressDialog.setMessage("Registering Device...");
            step = 2;
            Intent i = new Intent(SplashActivity.this, RegisterDeviceService.class);
            i.putExtra("DEVICE_ID", regId);
            i.putExtra("IMEI", imei);
            startService(i);
        }
    }

    /**
     * Both branches make the same request with the list for the running API level; the answer
     * comes to onRequestPermissionsResult.
     */
    private void requestPhonePermission() {
        AppLog.d(TAG, "requestPhonePermission() called");

        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = permissions_33;
        } else {
            permissions = permissions_below33;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppLog.d(TAG, "TIRAMISU");
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_PHONE_PERMISSION);
        } else {
            AppLog.d(TAG, "else TIRAMISU");
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_PHONE_PERMISSION);
        }

    }

    /**
     * Grants count only when the request code matches and the first three results are granted;
     * then register runs again and rechecks each permission itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppLog.d(TAG, "onRequestPermissionsResult() called");
        AppLog.d(TAG, "requestCode  = " + requestCode);
        AppLog.d(TAG, "permissions  = " + Arrays.toString(permissions));
        AppLog.d(TAG, "grantResults = " + Arrays.toString(grantResults));
        boolean isGranted;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppLog.d(TAG, "TIRAMISU");
            // Indices 0 to 2 line up with the order of permissions_33.
            if (requestCode != RC_HANDLE_PHONE_PERMISSION || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED
                    || grantResults[1] != PackageManager.PERMISSION_GRANTED || grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            } else {
                AppLog.d(TAG, "permission granted >=33");
                isGranted = true;
            }
        } else {
            AppLog.d(TAG, "else TIRAMISU");
            // Indices 0 to 2 line up with the order of permissions_below33.
            if (requestCode != RC_HANDLE_PHONE_PERMISSION || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED
                    || grantResults[1] != PackageManager.PERMISSION_GRANTED || grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            } else {
                AppLog.d(TAG, "permission granted <33");
                isGranted = true;
            }
        }

        AppLog.d(TAG, "isGranted: " + isGranted);

        // A refusal shows a dialog that can't be dismissed by tapping outside it; its Ok button
        // finishes the activity.
        if (isGranted)
            register();
        else
            new AlertDialog.Builder(this)
                    .setTitle("Permission Error")
                    .setMessage("You have to allow permissions from settings to work with this app.")
                    .setPositiveButton("Ok", (dialog, id) -> finish())
                    .setCancelable(false)
                    .create().show();
    }

    /**
     * Adds a completion listener and returns without waiting for the task, so the result is the
     * token an earlier listener stored in fcmTokenId, null or empty until the first one runs.
     * Callers treat null or empty as "not ready yet" and retry.
     */
    public static String returnFCMtoken() {
        AppLog.d(TAG, "returnMeFCMtoken() called");
        // Starts with the current static token, so once any listener has run, later calls return
        // that token immediately.
        final String[] token = {fcmTokenId};
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                AppLog.d(TAG, "onComplete() called with: task = [" + task + "]");
                try {
                    // isComplete is also true for a failed task, where getResult throws; the catch
                    // leaves the earlier token in place.
                    if (task.isComplete()) {
                        token[0] = fcmTokenId = task.getResult();
                        AppLog.d(TAG, "token: " + token[0]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token[0];
    }
}
