/*
 * Shows and edits the user's profile: init loads row 1 of the local database into the photo, name,
 * email and gender views, and the date dialog, radio buttons and text fields then change the
 * fields uid, gender, dob, nname and aemail. Tapping Update copies the text fields into those
 * fields and starts AsyncHttpPost, which reads them on a background thread and posts them to the
 * server. Only an empty reply writes them back to row 1. A picked photo arrives through
 * onActivityResult, which derives a path, a digit-only name and an extension. init must run, from
 * onActivityCreated, before any click handler, because it creates every view reference, the
 * database adapter and the progress dialog.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.my.onlinevarsity.ChangePhotoActivity;
import com.my.onlinevarsity.MainActivity;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.CustomButton;
import com.my.onlinevarsity.widgets.CustomEditText;
import com.my.onlinevarsity.widgets.CustomRadioButton;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * One listener serves the photo, photo button, update button and both radio buttons, and onClick
 * tells them apart by view id.
 */
public class Fragment2 extends Fragment implements View.OnClickListener {
    static final int MSG_TEXT = 0;
    private static final String TAG = "Fragment2";
    Activity a;
    DBAdapter dba;
    MyFunctions mf;
    /**
     * photo holds the stored photo URL, while path, name, timestamp, fname, temp and ext are
     * filled by onActivityResult from the chosen image.
     */
    String photo = "", uid = "", error = "", filename = "",
            filepath = "", ufilename = "", path = "", name = "",
            timestamp = "", fname = "", temp = "", ext = "";
    ImageLoadingListener animateFirstListener;
    String[] imageUrls;
    DisplayImageOptions options;
    ImageLoaderConfiguration config;
    ProgressDialog pd;

    SimpleDraweeView imgProfile;
    ImageView btnProfile;
    CustomButton btnUpdate;
    CustomRadioButton rb1, rb2;
    String gender = "male";
    CustomEditText etNname, etAEmail;
    String nname = "", aemail = "";
    Uri uri;
    File f = null;
    Bitmap bmp = null;
    /**
     * change becomes 1 after a photo is picked without error and 0 after any failed or cancelled
     * pick.
     */
    int change = 0, serverResponseCode = 0;
    /**
     * Holds the most recently started upload so that the progress dialog's Cancel button can
     * cancel it.
     */
    AsyncHttpPost asyncHttpPost = null;
    /**
     * Static so the static DatePickerFragment can write it; it keeps its value across instances of
     * this fragment.
     */
    private static String dob = "";
    ImageLoader imageLoader;
    LinearLayout lrProfile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AppLog.d(TAG,
                "onCreateView() called with: inflater = [" + inflater + "], container = [" + container + "], savedInstanceState = [" + savedInstanceState + "]");

        return inflater.inflate(R.layout.layout_fragment2, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.d(TAG,
                "onActivityCreated() called with: savedInstanceState = [" + savedInstanceState + "]");

        // The activity is cached in a because init, the dialogs and the content resolver calls all
        // need a context.
        a = getActivity();
        init();
    }

    private void init() {
        // LIFO ordering runs the most recently requested image first, and MD5 names keep
        // disk-cache file names free of URL characters.
        config = new ImageLoaderConfiguration.Builder(a)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        // ImageLoader is a process-wide singleton, so this init call configures it for every user
        // of the loader.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        animateFirstListener = new AnimateFirstDisplayListener();
        // The same bio_nopic drawable stands in while loading, for an empty URI and on failure;
        // RGB_565 uses two bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.bio_nopic)
                .showImageForEmptyUri(R.drawable.bio_nopic)
                .showImageOnFail(R.drawable.bio_nopic).resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300)).build();

        mf = new MyFunctions(a);
        dba = new DBAdapter(a);
        // The adapter stays open for the fragment's life so that the update task's success path
        // can write row 1 later.
        dba.open();

        pd = new ProgressDialog(a);
        pd.setMessage("Please wait while loading...");
        pd.setIndeterminate(true);
        // Back cannot dismiss the dialog; only its Cancel button can, and that button also cancels
        // the running upload.
        pd.setCancelable(false);
        pd.setButton("Cancel", (dialog, which) -> {
            // which (DialogInterface.OnClickListener) - The button that was
            // clicked
            asyncHttpPost.cancel(true);
            pd.dismiss();
        });
        imgProfile = a.findViewById(R.id.imgProfile3);
        imgProfile.setOnClickListener(this);

        btnProfile = a.findViewById(R.id.btnProfile3);
        btnProfile.setOnClickListener(this);

        btnUpdate = a.findViewById(R.id.btnUpdate2);
        btnUpdate.setOnClickListener(this);
        // The date button opens DatePickerFragment instead of going through onClick.
        a.findViewById(R.id.btnDob).setOnClickListener(this::showDatePickerDialog);

        rb1 = a.findViewById(R.id.radio0);
        rb1.setOnClickListener(this);

        rb2 = a.findViewById(R.id.radio1);
        rb2.setOnClickListener(this);

        etNname = a.findViewById(R.id.etNname);
        etAEmail = a.findViewById(R.id.etAEmail);

        // The loop copies each row's columns into the fields, so with several rows the last one
        // wins; with no rows the fields keep their initial values.
        Cursor curProfile = dba.selectByID(1);
        curProfile.moveToFirst();
        while (!curProfile.isAfterLast()) {
            uid = curProfile.getString(curProfile
                    .getColumnIndex("uid"));
            photo = curProfile.getString(curProfile.
                    getColumnIndex("photo_url"));
            gender = curProfile.getString(curProfile
                    .getColumnIndex("gender"));
            dob = curProfile.getString(curProfile.getColumnIndex("dob"));
            nname = curProfile.getString(curProfile
                    .getColumnIndex("nickname"));
            aemail = curProfile.getString(curProfile
                    .getColumnIndex("aemail"));

            curProfile.moveToNext();
        }
        curProfile.close();

        imageUrls = new String[1];
        imageUrls[0] = photo;

        imgProfile.setImageURI(photo);
        // The literal text "null" counts as no value, so the field stays empty instead of showing
        // that word.
        if (!nname.equals("null")) {
            etNname.setText(nname);
        }
        if (!aemail.equals("null")) {
            etAEmail.setText(aemail);
        }
        // Case-sensitive: only an exact "male" or "null" selects the first button. Any other
        // value checks the second button. With no row read, the "male" default checks the first.
        if (!gender.equals("male") && !gender.equals("null")) {
            rb2.setChecked(true);
        } else {
            gender = "male";
            rb1.setChecked(true);
        }

    }

    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * Returns everything after the last dot, e.g. "pic.jpg" gives "jpg"; with no dot lastIndexOf
     * returns -1, so the start index is 0 and the whole name comes back.
     */
    public String GetFileExt(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1,
                fileName.length());
    }

    /**
     * helper to retrieve the path of an image URI
     */
    private String getRealPathFromURI(String contentURI) {
        // A null cursor from the resolver falls back to the URI's path component; otherwise the
        // DATA column of the first row is taken as the file path.
        Uri contentUri = Uri.parse(contentURI);
        Cursor cursor = a.getContentResolver().query(contentUri, null, null,
                null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor
                    .getColumnIndex(Images.ImageColumns.DATA);
            String realPath = cursor.getString(index);
            cursor.close();
            return realPath;
        }
    }

    /**
     * Dialog that opens on today's date and writes the chosen birth date into the outer class's
     * static dob.
     */
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Do something with the date chosen by the user
            String mon = "";
            // DatePicker months are zero-based, so 0 maps to "Jan" and 11 to "Dec".
            switch (month) {
                case 0:
                    mon = "Jan";
                    break;
                case 1:
                    mon = "Feb";
                    break;
                case 2:
                    mon = "Mar";
                    break;
                case 3:
                    mon = "Apr";
                    break;
                case 4:
                    mon = "May";
                    break;
                case 5:
                    mon = "Jun";
                    break;
                case 6:
                    mon = "Jul";
                    break;
                case 7:
                    mon = "Aug";
                    break;
                case 8:
                    mon = "Sep";
                    break;
                case 9:
                    mon = "Oct";
                    break;
                case 10:
                    mon = "Nov";
                    break;
                case 11:
                    mon = "Dec";
                    break;
            }
            Calendar cal = Calendar.getInstance();
            int curyear = cal.get(Calendar.YEAR);
            // Example: a year five before the current one, with a month after the current month,
            // gives 5, then 4 after the adjustment, and is rejected.
            int asyear = curyear - year;
            // A birthday still to come this year is one year less of age.
            if (month > cal.get(Calendar.MONTH) || month == cal.get(Calendar.MONTH) && day > cal.get(Calendar.DAY_OF_MONTH)) asyear--;
            System.out.println("Dates 0" + curyear + " " + year + " " + asyear);
            // The age in whole years must be at least 5. Nothing is stored when it fails, and dob
            // keeps its previous value.
            if (asyear >= 5) {
                // The day is not zero-padded, so the fifth of January is stored as the year
                // followed by "-Jan-5".
                dob = year + "-" + mon + "-" + day;
            } else {
                Toast.makeText(getActivity(),
                        "DOB cannot be less than 5 years", Toast.LENGTH_SHORT)
                        .show();
            }

        }
    }

    /**
     * Fades in an image only the first time its URI finishes loading; the list is static and
     * synchronized, so it is shared by every instance and every loader thread.
     */
    private static class AnimateFirstDisplayListener extends
            SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view,
                                    FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view,
                                      Bitmap loadedImage) {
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

    /**
     * Plain alert with one OK button that only closes the dialog.
     */
    private void showDialog2(String title, String msg) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(a);
        alt_bld.setTitle(title);
        alt_bld.setMessage(msg);
        alt_bld.setPositiveButton("OK", (dialog, which) -> {
            dialog.dismiss();
        });
        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgProfile3:

                // Launched through the activity, so the result goes to the host activity with the
                // MainActivity.PROFILE_CHANGED request code, not straight to this fragment.
                Intent intent = new Intent(a,
                        ChangePhotoActivity.class);
                intent.putExtra("change", 0);
                getActivity().startActivityForResult(intent, MainActivity.PROFILE_CHANGED);
                break;
            case R.id.btnProfile3:

                // Same screen with change set to 1, started without asking for a result.
                Intent in = new Intent(a,
                        ChangePhotoActivity.class);
                in.putExtra("change", 1);
                startActivity(in);
                break;
            case R.id.btnUpdate2:

                // The text fields are read here on the UI thread because the background task reads
                // only these fields, not the views.
                aemail = etAEmail.getText().toString();
                nname = etNname.getText().toString();

                // When offline no request is made and the progress dialog is never shown.
                if (mf.isConnectingToInternet()) {
                    pd.show();
                    asyncHttpPost = new AsyncHttpPost();
                    asyncHttpPost.execute(getResources().getString(R.string.url1)
                            + "update_profile_details.php");
                } else {
                    showDialog2("Alert Message", "Network Error");

                }
                break;
            case R.id.radio0:
                // gender changes only when the tapped button ends up checked.
                if (rb1.isChecked())
                    gender = "male";
                break;
            case R.id.radio1:
                if (rb2.isChecked())
                    gender = "female";
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK counts as a failed pick, and change is reset to 0.
        if (resultCode == Activity.RESULT_OK) {
            try {
                change = 1;
                Uri imageUri = data.getData();

                BitmapFactory.Options o = new BitmapFactory.Options();
                // With inJustDecodeBounds set, the decoder reads only the image's size into o and
                // does not build the full pixel data.
                o.inJustDecodeBounds = true;
                InputStream inputStream = a.getContentResolver().openInputStream(
                        imageUri);
                bmp = BitmapFactory.decodeStream(inputStream, null, o);
                inputStream.close();

                // The picked image is shown right away, before any upload.
                imgProfile.setImageURI(imageUri);

                String selectedImagePath = getRealPathFromURI(data
                        .getDataString());

                f = new File(selectedImagePath);
                path = f.getAbsolutePath();

                name = f.getName();
                // fname is the timestamp with '.', '-', ' ' and ':' turned into '_' and all
                // underscores then dropped, e.g. "a-b c" becomes "abc"; the first 14 remaining
                // characters are kept.
                timestamp = "" + mf.getTimestamp();
                fname = timestamp.trim();
                fname = fname.replace('.', '_');
                fname = fname.replace('-', '_');
                fname = fname.replace(' ', '_');
                fname = fname.replace(':', '_');
                temp = "";
                for (int i = 0; i < fname.length(); i++) {
                    if (fname.charAt(i) != '_') {
                        temp = temp + fname.charAt(i);
                    }
                }
                // Fewer than 14 characters make substring throw, and the catch below turns that
                // into the failure toast with change reset to 0.
                fname = temp.substring(0, 14);

                ext = GetFileExt(name);
            } catch (Exception e) {
                change = 0;
                Toast.makeText(a, "Unable to get Image!", Toast.LENGTH_LONG)
                        .show();
                e.printStackTrace();
            }
        } else {
            change = 0;
            Toast.makeText(a, "Unable to get Image!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts uid, alternate email, nickname, gender and date of birth as a form to the URL in
     * params[0], with uid and the user token also sent as headers, and returns the reply body or
     * the exception text.
     */
    public class AsyncHttpPost extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            AppLog.d(TAG,
                    "doInBackground() called with: params = [" + params + "]");

            try {
                // Sets the JVM-wide http.keepAlive system property before the request.
                System.setProperty("http.keepAlive", "false");
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost post = new HttpPost(params[0]);
                post.setHeader("uid", uid);
                post.setHeader("usertoken", mf.getUserToken());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("UID", uid));
                nameValuePairs.add(new BasicNameValuePair("AEMAIL", aemail));
                nameValuePairs.add(new BasicNameValuePair("NNAME", nname));
                nameValuePairs.add(new BasicNameValuePair("GENDER", gender));
                nameValuePairs.add(new BasicNameValuePair("DOB", dob));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(post);

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));
                // Each line gets the platform line separator appended; onPostExecute trims the
                // trailing ones.
                StringBuffer result = new StringBuffer("");
                String line = "";
                String NL = System.getProperty("line.separator");
                while ((line = reader.readLine()) != null) {
                    result.append(line + NL);
                }
                reader.close();

                String response2 = result.toString();
                AppLog.d(TAG, "result: " + response2);

                return response2;
            } catch (Exception e) {
                // The exception text becomes the result, so onPostExecute shows it in the Error
                // dialog like any other non-empty reply.
                error = e.toString();

                return error;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            AppLog.d(TAG,
                    "onPostExecute() called with: result = [" + result + "]");

            // The dialog is dismissed before the result is checked, on success and on failure
            // alike.
            pd.dismiss();
            result = result.trim();

            // Only an empty reply after trimming counts as success; only then is row 1 updated
            // with gender, dob, nname and aemail, and any other text, server message or exception,
            // is shown as the error.
            if (result.length() == 0) {

                dba.updateByID12(1, gender, dob, nname, aemail);
                showDialog2("Information", "Details updated successfully!");
            } else {
                showDialog2("Error", result);
            }

        }
    }
}
