/*
 * Lets the user pick a gallery image, copies it into app storage, uploads it as a multipart POST
 * and then records the new photo on the server and in the local database. init loads the current
 * photo from the database and can open the picker at once. onActivityResult stores the chosen
 * file, a name built from a timestamp and the extension in fields. A tap on btnChange3 then runs
 * CopyingTask, AsyncHttpPost and AsyncHttpPost2 in that order, each started from the previous
 * one's onPostExecute. Later steps read the filename, filepath and fsize fields that sendFile
 * fills in.
 */
package com.my.onlinevarsity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.MyFunctions;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Screen for changing the profile photo. It listens for taps on the photo, the profile button and
 * the change button, and holds the shared state that the chained background tasks read.
 */
public class ChangePhotoActivity extends AppCompatActivity implements View.OnClickListener {

    // toolbar
    private Toolbar mToolbar;

    /**
     * Holds a single entry: the photo_url read from the database in init.
     */
    private String[] imageUrls;
    /**
     * Display settings for the image loader: a placeholder drawable for the loading, empty and
     * failed states, caching in memory and on disk, and an unrounded displayer (radius 0).
     */
    private DisplayImageOptions options;
    private ImageLoaderConfiguration config;
    private ImageLoader imageLoader;
    private ImageLoadingListener animateFirstListener;

    private ImageView btnProfile;
    private Button btnChange;
    private LinearLayout lrProfile;

    private SimpleDraweeView imgProfile;
    /**
     * pd is reused for both the copy step and the final update request; upd is created anew for
     * each upload so that it can show horizontal progress.
     */
    private ProgressDialog pd, upd;
    private MyFunctions mf;
    private DBAdapter dba;

    private final String error = "";
    private final String ufilename = "";

    private final int serverResponseCode = 0;
    /**
     * Profile row values from the local database. uid is sent as a header and a form field on both
     * requests.
     */
    private String photo = "";
    private String uid = "";
    private String logo = "0";
    /**
     * Set by sendFile once the copied file passes its checks; AsyncHttpPost and AsyncHttpPost2
     * read them afterwards.
     */
    private String filename = "";
    private String filepath = "";

    /**
     * Becomes 1 after a successful pick and 0 after a failed or cancelled one. btnChange3 opens
     * the picker on 0 and uploads on 1.
     */
    private int change = 0;
    private static final int MSG_TEXT = 0;

    private AsyncHttpPost asyncHttpPost = null;
    private AsyncHttpPost2 asyncHttpPost2 = null;

    private Uri uri;
    /**
     * The file behind the picked image. path and name are taken from it; name supplies the
     * extension.
     */
    private File f = null;
    private String path = "";
    private String name = "";
    private static final String TAG = "ChangePhotoActivity";

    /**
     * fname is the cleaned timestamp used as the copy's base name, temp is scratch space for
     * building it, and ext is the picked file's extension. fsize holds the copied file's length in
     * bytes as text, despite its initial "0KB".
     */
    private String timestamp = "";
    private String fname = "";
    private String temp = "";
    private String ext = "";
    private String fsize = "0KB";

    /**
     * Requested on API 33 and up, where a single media permission covers reading images.
     */
    public static String[] permissions_33 = new String[]{
            Manifest.permission.READ_MEDIA_IMAGES,
    };
    /**
     * Requested below API 33. The result handler expects the grants in this order, with WRITE
     * first.
     */
    public static String[] permissions_below33 = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Request code checked in onRequestPermissionsResult. It differs from the gallery request code
     * 0.
     */
    private final int RC_HANDLE_STORAGE_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_change_photo);
        AppLog.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");

        // find toolbar by id
        mToolbar = findViewById(R.id.toolbar);
        // The support action bar must be set here because init calls getSupportActionBar and
        // relies on it being non-null.
        setSupportActionBar(mToolbar);

        init();
    }

    /**
     * Builds the image loader, dialogs and listeners, opens the database, and shows the stored
     * photo. When the intent extra "change" is 1, it opens the picker immediately.
     */
    private void init() {
        AppLog.d(TAG, "init() called");
        // set title back to default
        getSupportActionBar().setTitle(getTitle());

        config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        // ImageLoader is a singleton, so this configuration applies process-wide.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        animateFirstListener = new AnimateFirstDisplayListener();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.bio_nopic)
                .showImageForEmptyUri(R.drawable.bio_nopic)
                .showImageOnFail(R.drawable.bio_nopic)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).displayer(new RoundedBitmapDisplayer(0))
                .build();

        pd = new ProgressDialog(this);
        pd.setMessage("Please wait while loading...");
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        // This Cancel button stops only the final update request. During the copy step it just
        // dismisses the dialog, and CopyingTask keeps running.
        pd.setButton("Cancel", (dialog, which) -> {
            if (asyncHttpPost2 != null) {
                asyncHttpPost2.cancel(true);
            }
            pd.dismiss();
        });
        mf = new MyFunctions(this);
        dba = new DBAdapter(this);
        // Stays open for the activity's lifetime and is closed in onDestroy.
        dba.open();
        imgProfile = findViewById(R.id.imgProfile);
        imgProfile.setOnClickListener(this);
        btnProfile = findViewById(R.id.btnProfile);
        btnProfile.setOnClickListener(this);
        btnChange = findViewById(R.id.btnChange3);
        btnChange.setOnClickListener(this);

        /** setting toolbar and action bar */
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utils.setToolbarTextAndIcon(getSupportActionBar(), mToolbar, "Profile Photo Edit");

        /** setting sqlite data */
        // get profile data by id
        Cursor cursor = dba.selectByID(1);
        cursor.moveToFirst();
        // If several rows come back, the last one's values remain; if none come back, the defaults
        // "" and "0" stay.
        while (!cursor.isAfterLast()) {
            uid = cursor.getString(cursor.getColumnIndex("uid"));
            photo = cursor.getString(cursor.getColumnIndex("photo_url"));
            logo = cursor.getString(cursor.getColumnIndex("logo_index"));
            cursor.moveToNext();
        }
        cursor.close();
        imageUrls = new String[1];
        imageUrls[0] = photo;
        imgProfile.setImageURI(imageUrls[0]);

        // requireNonNull throws when the activity was started without extras. The int is turned
        // into text and compared, so any value other than 1 leaves the picker closed.
        String s = Objects.requireNonNull(getIntent().getExtras()).getInt("change", 0) + "";
        int i = 0;
        if (s.equals("1")) {
            i = 1;
        } else if (s.equals("0")) {
            i = 0;
        }
        if (i == 1) {
            pickImageFromGallery();
        }
    }


    /**
     * Opens the system image picker only when permission is already granted. Otherwise a
     * permission request is made, and the user has to tap again after granting, because the result
     * handler does not relaunch the picker.
     */
    private void pickImageFromGallery() {
        AppLog.d(TAG, "pickImageFromGallery() called");
        if (checkStoragePermission()) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Returns true below API 23, where install-time permissions apply, or when the
     * version-appropriate permission is granted. Below API 33 only WRITE_EXTERNAL_STORAGE is
     * checked, even though both are requested. A false result has already triggered a request.
     */
    private boolean checkStoragePermission() {
        AppLog.d(TAG, "checkStoragePermission() called");
        int rc;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || rc == PackageManager.PERMISSION_GRANTED) {
            AppLog.d(TAG, "permission is allowed");
            return true;
        }
        requestStoragePermission();
        return false;
    }

    /**
     * Asks the system for the version's permission set. If Android says a rationale should be
     * shown, it first shows a non-cancelable dialog whose Ok button issues the same request. This
     * is reached only on API 23 and up, which the Activity.requestPermissions call needs.
     */
    private void requestStoragePermission() {
        AppLog.i(TAG, "Storage permission is not granted. Requesting permission");
        String[] permissions = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = permissions_33;
        } else {
            permissions = permissions_below33;
        }

        boolean shouldProvideRationale = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        }


        if (!shouldProvideRationale) {
            requestPermissions(permissions, RC_HANDLE_STORAGE_PERMISSION);
            return;
        }

        // The lambda needs an effectively final copy, because permissions is reassigned above.
        String[] finalPermissions = permissions;
        new AlertDialog.Builder(this)
                .setTitle("Permission")
                .setMessage(getString(R.string.permission_phone_rationale))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(finalPermissions, RC_HANDLE_STORAGE_PERMISSION);
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        AppLog.d(TAG, "requestCode  = " + requestCode);
        AppLog.d(TAG, "permissions  = " + Arrays.toString(permissions));
        AppLog.d(TAG, "grantResults = " + Arrays.toString(grantResults));
        boolean permissionGranted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppLog.d(TAG, "TIRAMISU");
            permissionGranted = requestCode == RC_HANDLE_STORAGE_PERMISSION && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (permissionGranted) {
                AppLog.d(TAG, "image permission granted");
            }
        } else {
            // Below API 33 both entries must be granted, in the order of permissions_below33.
            permissionGranted = requestCode == RC_HANDLE_STORAGE_PERMISSION && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED;
            if (permissionGranted) {
                AppLog.d(TAG, "permission granted <33");
            }
        }

        if (!permissionGranted) {
            new AlertDialog.Builder(this)
                    .setTitle("Permission Error")
                    .setMessage("You have to allow permissions from settings to work with this app.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            return;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_logo, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    private void showDialog1(String t, String msg) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(t);
        ab.setMessage(msg);
        ab.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        ab.create().show();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        AppLog.d(TAG, "onClick() called with: v = [" + v + "]");
        int id = v.getId();
        if (id == R.id.imgProfile) {
            AppLog.d(TAG, "imgProfile");
            pickImageFromGallery();
        } else if (id == R.id.btnProfile) {
            AppLog.d(TAG, "btnProfile");
            pickImageFromGallery();
        } else if (id == R.id.btnChange3) {
            AppLog.d(TAG, "btnChange3");
            if (change == 0) {
                pickImageFromGallery();
            } else if (change == 1) {
                if (checkStoragePermission()) {
                    if (mf.isConnectingToInternet()) {
                        if (ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("png")) {
                            new CopyingTask().execute("");
                        } else {
                            showDialog1("Alert Message", "Invalid Image Format");
                        }
                    } else {
                        showDialog1("Alert Message", "Network Error");
                    }
                }
            } else {
                showDialog1("Alert Message", "Invalid Image");
            }
        }
    }


    /**
     * Copies the picked file to <app external Documents>/OV/Files/<fname>.<ext>, then checks that
     * the copy is non-empty, the network is up and the size is at most 10 MB. It returns "" on
     * success, after setting filepath, filename and fsize, or an error message otherwise. Any
     * exception is returned as its text instead of being thrown. Runs on CopyingTask's background
     * thread.
     */
    public String sendFile(String fname, String ext, File f, String timestamp) {
        AppLog.d(TAG, "sendFile() called with: fname = [" + fname + "], ext = [" + ext + "], f = [" + f + "], timestamp = [" + timestamp + "]");
        String error = "";
        File f2 = null;
        try {

            InputStream in = null;
            OutputStream out = null;

            File root1 = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "OV" + File.separator + "Files" + File.separator);
            if (!root1.exists()) {
                root1.mkdirs();
            }

            f2 = new File(root1, fname + "." + ext);
            // An existing file with the same name is reused and overwritten by the copy.
            if (!f2.exists()) {
                f2.createNewFile();
            }

            if (f.exists()) {

                in = new FileInputStream(f);
                out = new FileOutputStream(f2);
                // Copies in 10 KB chunks until read returns -1, or 0 on an empty source.
                byte[] buffer = new byte[1024 * 10];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                in.close();
                in = null;
                out.close();
                out = null;

                if (!f2.exists() || f2.length() <= 0) {
                    error = "Unable to send empty file!";
                } else {

                    if (mf.isConnectingToInternet()) {

                        if (f2.exists()) {
                            long length = f2.length();
                            // Example: 5,242,880 bytes gives 5120.0 KB and then 5.0 MB, which
                            // passes the 10 MB limit; 11,534,336 bytes gives 11.0 MB, which fails
                            // it.
                            double fsizeinkb = length / 1024.0;
                            double fsizeinmb = fsizeinkb / 1024;
                            // Stored as the raw byte count and sent as FSIZE by AsyncHttpPost2.
                            fsize = "" + length;
                            AppLog.d(TAG, "Photo SIZE: " + fsizeinmb + "MB");
                            if (fsizeinmb <= 10) {
                                filepath = f2.getAbsolutePath();
                                filename = f2.getName();
                                AppLog.d(TAG, "Photo Filepath " + filepath);
                                AppLog.d(TAG, "Photo Filename " + filename);
                            } else {
                                error = "File size should be less than 10 MB.";
                            }
                        } else {
                            error = "Unable to send file due to network error or file doesn't exist!";
                        }

                    } else {
                        error = "Unable to send file due to network error or file doesn't exist!";
                    }
                }

            } else {

                error = "Unable to send non existed file!";
            }

        } catch (Exception e) {
            error = e.toString();
        }
        return error;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        if (resultCode == Activity.RESULT_OK) {
            try {
                change = 1;
                Uri uri = data.getData();

                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                o.inSampleSize = 8;

                imgProfile.setImageURI(uri);
                // getRealPathFromURI may return null, and then new File throws; the catch below
                // handles it.
                f = new File(getRealPathFromURI(data.getDataString()));

                path = f.getAbsolutePath();
                name = f.getName();

                timestamp = "" + mf.getTimestamp();
                fname = timestamp.trim();

                // Separators become underscores and are then all dropped. For example "a.b-c d:e"
                // becomes "a_b_c_d_e" and then "abcde".
                fname = fname.replace('.', '_');
                fname = fname.replace('-', '_');
                fname = fname.replace(' ', '_');
                fname = fname.replace(':', '_');

                temp = "";
                for (int i = 0; i < fname.length(); i++) {
                    if (fname.charAt(i) != '_') {
                        temp += fname.charAt(i);
                    }
                }
                fname = temp;
                // Keeps the first 14 characters. A shorter cleaned timestamp makes substring
                // throw, and the pick is treated as failed.
                fname = fname.substring(0, 14);

                // The extension comes from the source file's name, not from the MIME type, so
                // onClick's format check depends on how the file is named.
                ext = GetFileExt(name);

            } catch (Exception e) {
                change = 0;
                Toast.makeText(this, "Unable to get Image!", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

        } else {
            change = 0;
            Toast.makeText(this, "Unable to get Image!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the text after the last dot, e.g. "photo.JPG" gives "JPG". With no dot, lastIndexOf
     * is -1 and the whole name comes back.
     */
    public String GetFileExt(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    /**
     * Resolves a content URI to a file path through the DATA column of the first row of the query.
     * When the resolver returns no cursor, the URI's own path is used instead.
     */
    private String getRealPathFromURI(String contentURI) {
        AppLog.d(TAG, "getRealPathFromURI() called with: contentURI = [" + contentURI + "]");
        Uri contentUri = Uri.parse(contentURI);
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String realPath = cursor.getString(index);
            cursor.close();
            return realPath;
        }
    }


    /**
     * First step of the upload chain. It runs sendFile off the main thread behind pd and starts
     * AsyncHttpPost only when sendFile returns an empty string.
     */
    public class CopyingTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLog.d(TAG, "onPreExecute() called");
            pd.setMessage("Copying Image...");
            pd.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            AppLog.d(TAG, "doInBackground() called with: arg0 = [" + arg0 + "]");
            String result = "";
            try {
                result = sendFile(fname, ext, f, timestamp);
            } catch (Exception e) {
                result = e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            AppLog.d(TAG, "onPostExecute() called with: result = [" + result + "]");
            pd.dismiss();
            if (result.length() == 0) {
                if (mf.isConnectingToInternet()) {
                    // A new task is built here, after sendFile has run, because AsyncHttpPost
                    // copies filename and filepath in its field initializers.
                    asyncHttpPost = new AsyncHttpPost();
                    asyncHttpPost.execute(getResources().getString(R.string.url1) + "upload_profile_photo.php");
                } else {
                    showDialog1("Alert Message", "Network Error");
                }
            } else {
                showDialog1("Error Message", result);
            }
        }
    }

    /**
     * Second step: sends the copied file as the multipart part "uploaded_file" to
     * upload_profile_photo.php and reports progress in upd.
     */
    public class AsyncHttpPost extends AsyncTask<String, String, String> {
        long totalSize = 0;
        /**
         * Captured when the task is constructed, so sendFile must have set them before then.
         */
        String fileName = filename;
        File sourceFile = new File(filepath);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLog.d(TAG, "onPreExecute() called");
            // Set progress dialog
            upd = new ProgressDialog(ChangePhotoActivity.this);
            upd.setMessage("Uploading profile image. Please wait...");
            upd.setIndeterminate(false);
            upd.setMax(100);
            upd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            upd.setCancelable(false);
            upd.setButton("Cancel", (dialog, which) -> {
                // Cancelling interrupts the background thread if it is running. onPostExecute is
                // then not called, so upd is dismissed here.
                asyncHttpPost.cancel(true);
                upd.dismiss();
                showDialog1("Alert Message", "Profile image uploading is cancelled.");
            });
            upd.show();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            AppLog.d(TAG, "onProgressUpdate() called with: values = [" + progress + "]");
            // The value is a whole percentage produced by the transferred callback.
            upd.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected String doInBackground(String... params) {
            AppLog.d(TAG, "doInBackground() called with: params = [" + params + "]");

            try {
                // Check File
                if (!sourceFile.isFile()) {
                    // return error
                    return "Error: Invalid file!";
                }
                // Applies to the whole process and turns off HTTP connection reuse.
                System.setProperty("http.keepAlive", "false");
                HttpClient httpClient = new DefaultHttpClient();
                BasicHttpContext httpContext = new BasicHttpContext();
                HttpPost httpPost = new HttpPost(params[0]);
                // Set User Identity Header
                httpPost.setHeader("uid", uid);
                httpPost.setHeader("usertoken", mf.getUserToken());

                try {
                    CustomMultiPartEntity multipart = new CustomMultiPartEntity(
                            new CustomMultiPartEntity.ProgressListener() {
                                @Override
                                public void transferred(long num) {
                                    // Example: 512 of 2048 bytes sent gives (512 / 2048) × 100 =
                                    // 25. totalSize is set before execute, and callbacks come only
                                    // while sending.
                                    publishProgress("" + (int) (((float) num / totalSize) * 100));
                                }
                            });

                    // Adding file data to http body
                    multipart.addPart("uploaded_file", new FileBody(new File(sourceFile.getAbsolutePath())));

                    // Read after the part has been added, so the total includes the file and the
                    // multipart framing.
                    totalSize = multipart.getContentLength();

                    httpPost.setEntity(multipart);
                    HttpResponse response = httpClient.execute(httpPost, httpContext);
                    return EntityUtils
                            .toString(response.getEntity());
                } catch (Exception e) {
                    e.printStackTrace();
                    return e.toString();
                } // end try-catch
            } catch (Exception e) {
                e.printStackTrace();
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            AppLog.d(TAG, "onPostExecute() called with: result = [" + result + "]");
            // Dismiss progress dialog
            upd.dismiss();
            // Only a body that is exactly "success" moves on to the profile update. Any other
            // body or an exception text is shown as the error message.
            if (result != null && result.equals("success")) {
                if (mf.isConnectingToInternet()) {
                    pd.setMessage("Updating...");
                    pd.show();
                    asyncHttpPost2 = new AsyncHttpPost2();
                    asyncHttpPost2.execute(getResources().getString(R.string.url1) + "update_profile_photo.php");
                } else {
                    showDialog1("Alert Message", "Network Error");
                }
            } else {
                showDialog1("Error Message", result);
            }
        }
    }

    /**
     * Final step: posts the new file's name, path, type and size as form fields to
     * update_profile_photo.php. On a reply it saves the new photo URL in the local database.
     */
    public class AsyncHttpPost2 extends AsyncTask<String, String, String> {
        // Set only when the request throws, so its text is never taken for a reply.
        String error = "";

        // constructor
        public AsyncHttpPost2() {
        }

        // Start Background Thread to Load Data
        @Override
        protected String doInBackground(String... params) {
            AppLog.d(TAG, "doInBackground() called with: params = [" + params + "]");
            try {
                System.setProperty("http.keepAlive", "false");
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                httpPost.setHeader("uid", uid);
                httpPost.setHeader("usertoken", mf.getUserToken());
                // Post data
                List<NameValuePair> nvp = new ArrayList<NameValuePair>();
                nvp.add(new BasicNameValuePair("UID", uid));
                nvp.add(new BasicNameValuePair("FNAME", filename));
                // The server path is a fixed prefix plus the copied file's name, e.g.
                // "sites/default/files/imagecache/profile_picture/" followed by filename.
                nvp.add(new BasicNameValuePair("FPATH", "sites/default/files/imagecache/profile_picture/" + "" + filename));
                nvp.add(new BasicNameValuePair("FMIME", ext));
                nvp.add(new BasicNameValuePair("FSIZE", fsize));

                // Encode post data to http request
                httpPost.setEntity(new UrlEncodedFormEntity(nvp));

                // Send http request and return response
                HttpResponse resp = httpClient.execute(httpPost);
                // Get whole response from server to a string
                BufferedReader br = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
                StringBuffer sb = new StringBuffer();
                String lineSeparator = System.getProperty("line.separator");
                String line;
                while ((line = br.readLine()) != null) {
                    // Each line, including the last, is followed by the separator, so
                    // onPostExecute trims the result before testing it.
                    sb.append(line + lineSeparator);
                }
                br.close();
                return sb.toString();

            } catch (Exception e) {
                e.printStackTrace();
                return error = e.toString();
            }
        }

        // After Background Task Is Completed, Show Output Data
        @Override
        protected void onPostExecute(String result) {
            AppLog.d(TAG, "onPostExecute() called with: result = [" + result + "]");
            pd.dismiss();
            // A null result would throw here, but doInBackground returns either the body text or
            // an exception string.
            result = result.trim();
            // Any non-empty trimmed body takes the success branch and stores url3 + filename
            // locally. The error dialog appears for an empty body or a failed request.
            if (error.length() == 0 && result.length() > 0) {
                dba.updateByID13(1, getResources().getString(R.string.url3) + filename);
                showDialog1("Message", "Profile photo updated successfully.");
            } else {
                showDialog1("Error Message", result);
            }
        }
    }

    /**
     * Closes the database opened in init.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dba.close();
    }

    @Override
    public void onBackPressed() {
        // Always reports RESULT_OK to the caller, whether or not a photo was changed.
        AppLog.d(TAG, "onBackPressed() called");
        setResult(RESULT_OK);
        super.onBackPressed();
    }


    /**
     * Fades in an image for 500 ms the first time its URI finishes loading and adds the URI to a
     * list. Later loads of the same URI appear without animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        /**
         * Static and synchronized, so the record of URIs already shown is shared by all instances
         * and threads for the life of the process.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
