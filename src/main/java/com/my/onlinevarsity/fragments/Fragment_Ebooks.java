/*
 * Shows the user's ebooks as a paged list, kept in a local table and refreshed from a server. Once
 * the view exists, initViews opens the database, builds the page-size spinner and calls loadData.
 * loadData fills seven parallel lists from the cached rows, or starts AsyncHttpPost when a refresh
 * is forced or the cache is empty. The response is parsed into that table and loadData runs again,
 * so the list is always built from the database. setAdapter turns the lists into records, and
 * setListViewPage cuts them into pages behind radio buttons.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.my.onlinevarsity.ApplicationListModel;
import com.my.onlinevarsity.LoadApplications;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.SharedPrefUtils;
import com.my.onlinevarsity.adapters.EbooksListAdapter;
import com.my.onlinevarsity.adapters.EbooksRecords;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.AlertDialogFragment;
import com.my.onlinevarsity.widgets.CustomRadioButton;
import com.my.onlinevarsity.widgets.DialogListener;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_Ebooks extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = "Fragment_Ebooks";
    Activity activity;
    private View rootView;
    private ListView list;
    LinearLayout lrEmpty;
    TextView tvEmpty;
    DBAdapter dba;
    /**
     * rowSize is the current page size, and 0 means "All". total is the number of cached rows from
     * the last non-empty read; it decides whether the size spinner is shown.
     */
    int rowSize = 10,total = 0;
    /**
     * Parallel lists in which index i of every list describes one book. They are cleared and
     * filled together, so their lengths always match.
     */
    ArrayList<String> a_title = new ArrayList<>(), a_nid = new ArrayList<>(), a_url_path = new ArrayList<>(), a_img_path = new ArrayList<>(), a_timestamp = new ArrayList<>(), a_brand = new ArrayList<>(), a_status = new ArrayList<>();
    /**
     * a_ebooks holds every record. at_ebooks holds only the page on screen; it is cleared and
     * refilled for each page and handed to each new adapter.
     */
    ArrayList<EbooksRecords> a_ebooks;
    ArrayList<EbooksRecords> at_ebooks;
    private RadioGroup mLinearScroll;
    private ProgressDialog pd;
    AsyncHttpPost asyncHttpPost = null;
    ImageView btnRefresh;
    MyFunctions mf;
    /**
     * True from onPreExecute until onPostExecute or the progress dialog's Cancel button.
     * setAdapter holds back the empty-list message while it is set.
     */
    boolean isAPICalling = false;
    /**
     * first limits the empty-cache fetch to once per fragment instance. refresh == 1 makes the
     * next loadData fetch from the network, and is then reset to 0.
     */
    int first = 0, refresh = 0;
    Spinner spin3;
    ArrayAdapter<String> adapter3;
    /**
     * Spinner labels. The "All" entry at position 5 maps to rowSize 0 in onItemSelected; the other
     * labels are parsed as integers.
     */
    String[] max_size = {"10", "20", "30", "40", "50", "All"};
    /**
     * Both are read from database row 1 in loadData. uid is sent with each request as a header and
     * as a form field.
     */
    private String uid = "", type = "";

    public Fragment_Ebooks() {
        // required empty
    }

    /**
     * Set by doInBackground on the worker thread and read in onPostExecute; an empty string means
     * the request succeeded.
     */
    private String error = "";

    /**
     * Passing 1 makes the first loadData fetch from the server instead of reading the cache.
     */
    public Fragment_Ebooks(int refresh) {

        AppLog.d(TAG,"Fragment_Ebooks() called with: refresh = [" + refresh +"]");
        this.refresh = refresh;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_ebooks, container, false);

        // The prompt check runs only when this stored flag is true; it defaults to false.
        boolean isLaunchDialogShown = SharedPrefUtils.getBool(getActivity(),"user_pref","IS_APP_LAUNCH_ADS_DIALOG",false);
        AppLog.d(TAG,"isAppLaunchDialogDisplayed: "+isLaunchDialogShown);
        if (isLaunchDialogShown) {
            adobDialog();
        }

        return rootView;

    }
    private void adobDialog() {
        AppLog.d(TAG,"adobDialog() called");

        // Only the availability callback is handled; the application list callback does nothing.
        new LoadApplications(getActivity(), new LoadApplications.LoadApplicationsListener() {
            @Override
            public void isAdobeDigitalEditions(boolean b) {
                AppLog.d(TAG,"isAdobeDigitalEditions() called with: isAdobeAvailable = ["+ b +"]");
                if(!b){
                    final AlertDialogFragment alert= new AlertDialogFragment();
                    Bundle bundle=new Bundle();
                    bundle.putString("TITLE","Onlinevarsity");
                    bundle.putString("MESSAGE","To read the books you have to install the Adobe Digital Editions application from Play Store.\n\n"+"Would you like to install it?");
                    bundle.putString("POSITIVE_TEXT","Install");
                    bundle.putString("NEGATIVE_TEXT","Later");
                    alert.setArguments(bundle);
                    // The callback can arrive after the fragment is detached. The dialog is then
                    // not shown, but its listener is still attached.
                    if(getActivity()!=null){
                        alert.show(getActivity().getSupportFragmentManager(), "AlertDialogFragment");
                    }

                    alert.setOnButtonClickListener(new DialogListener() {
                        @Override
                        public void onDialogClick(int aDialogIdentifier, int aClickedButton, Object... data) {
                            AppLog.d(TAG,"onDialogClick() called with: aDialogIdentifier = [" + aDialogIdentifier + "], aClickedButton = [" + aClickedButton + "], data = [" + data + "]");
                            // 1 is the positive ("Install") button
                            if (aClickedButton == AlertDialogFragment.POSITIVE) {
                                try {
                                    // The market: scheme needs a store app. If no activity handles
                                    // it, ActivityNotFoundException is thrown and the https page
                                    // is opened instead.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.digitaleditions")));
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.digitaleditions")));
                                }

                            }
                        }
                    });

                }
            }

            @Override
            public void onListApplication(ArrayList<ApplicationListModel> list) {

            }
        }).execute();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated() called with: view = [" + view +"], savedInstanceState = [" + savedInstanceState +"]");
        // The activity is stored before initViews, because initViews and everything it calls use
        // this field.
        activity = getActivity();
        initViews();

    }
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated() called with: savedInstanceState = [" + savedInstanceState +"]");

    }

    private void initViews() {
        AppLog.d(TAG, "initViews() called");
        mf = new MyFunctions(activity);
        dba = new DBAdapter(activity);
        // Opened here, before loadData queries it.
        dba.open();
        list = rootView.findViewById(R.id.ebooks_list);

        mLinearScroll = rootView.findViewById(R.id.linear_scroll);
        btnRefresh=rootView.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);
        spin3 = rootView.findViewById(R.id.spin3);
        spin3.setOnItemSelectedListener(this);

        // Once the spinner is laid out it reports its initial selection through onItemSelected,
        // which calls loadData again with rowSize 10.
        adapter3 = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i = 0; i < max_size.length; i++) {
            adapter3.add(max_size[i]);
        }
        spin3.setAdapter(adapter3);
        spin3.setSelection(0);

        lrEmpty = rootView.findViewById(R.id.lrEmpty);
        tvEmpty = rootView.findViewById(R.id.tvEmpty);
        lrEmpty.setVisibility(View.GONE);
        pd = new ProgressDialog(activity);
        pd.setMessage("Please wait while loading...");
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        // cancel(true) stops onPostExecute from running, so the dialog and the flag must be reset
        // here.
        pd.setButton("Cancel", (dialog, which) -> {
            asyncHttpPost.cancel(true);
            pd.dismiss();
            isAPICalling=false;

        });
        // The lists must exist before loadData, because clearAll clears a_ebooks.
        a_ebooks = new ArrayList<>();
        at_ebooks = new ArrayList<>();

        loadData();


    }

    /**
     * Appends without clearing, so it depends on loadData having called clearAll first.
     */
    public void setAdapter() {
        AppLog.d(TAG, "setAdapter() called");

        for (int i = 0; i < a_title.size(); i++) {
            a_ebooks.add(new EbooksRecords(a_title.get(i), a_nid.get(i), a_url_path.get(i), a_img_path.get(i), a_timestamp.get(i), a_brand.get(i), a_status.get(i)));
        }
        // AsyncTask.execute runs onPreExecute at once on this thread. After getDetails starts a
        // fetch the flag is already true, so the message stays hidden. With no connection it stays
        // false and the message shows.
        if (a_ebooks.size() == 0 && !isAPICalling) {
            lrEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText("Sorry, No eBooks Found.");
        } else
        {
            lrEmpty.setVisibility(View.GONE);
            setListViewPage();
        }
    }

    /**
     * Builds the page buttons and shows the first page of the ebooks list.
     */
    private void setListViewPage() {

        AppLog.d(TAG, "setListViewPage() called");

        int size = a_ebooks.size();
        Log.d(TAG, "total: " + total);

        // total is not reset when the cache is empty, so the spinner keeps its last visibility.
        if (total <= 10) {
            spin3.setVisibility(View.GONE);
        } else {
            spin3.setVisibility(View.VISIBLE);
        }

        // rowSize 0 means "All": no page buttons, and every book goes into one list. Otherwise 23
        // books at rowSize 10 give pageCount 2 and remainder 3.
        int pageCount, remainder;
        if (rowSize == 0) {
            pageCount = 0;
            remainder = a_ebooks.size();
        } else {
            pageCount = a_ebooks.size() / rowSize;
            remainder = a_ebooks.size() % rowSize;
        }
        final int totalPage = pageCount;
        final int listSize = remainder;
        // start index of the last, partly filled page
        int numberArry = rowSize * totalPage;
        // Removes the old page buttons before they are rebuilt.
        mLinearScroll.removeAllViewsInLayout();

        int id = 0;
        int radioPosition = 0;
        at_ebooks.clear();

        // totalPage 0 means fewer books than rowSize, or "All"; no full-page buttons are built.
        // When there are exactly rowSize books (10 at size 10), the single page is shown without
        // any button.
        if (totalPage == 0) {
        } else if (totalPage == 1 && listSize == 0) {
            addItem(0);
        } else {
            // One button per full page, with ids 0 to totalPage-1 and labels counted from 1. The
            // first page is checked and shown. This also runs for 13 books at size 10: button "1"
            // here, then button "2" for the remainder.
            for (int i = 0; i < totalPage; i++) {
                View v = activity.getLayoutInflater().inflate(R.layout.pagination_new, null);
                CustomRadioButton rb = v.findViewById(R.id.btn);
                rb.setId(id);
                rb.setText("" + (i + 1));
                if (i == 0) {
                    rb.setChecked(true);
                }

                mLinearScroll.addView(v);
                if (i == 0) {
                    addItem(0);
                }
                final int page = i;
                rb.setOnClickListener(v1 -> addItem(page));
                id++;
            }
        }
        if (listSize == 0) {
        } else {
            // With no full pages numberArry starts at 0, so all listSize books are shown directly.
            // For "All" that is the whole list.
            if (totalPage == 0) {
                at_ebooks.clear();
                for (int i = 0; i < listSize; i++) {
                    at_ebooks.add(i, a_ebooks.get(numberArry));
                    numberArry++;

                }
                list.setAdapter(new EbooksListAdapter(activity, at_ebooks,uid));
            } else {
                // The partial last page gets id totalPage. For 23 books at size 10, button "3"
                // shows items 20 to 22. It is not checked; page 1 stays on screen.
                View v = activity.getLayoutInflater().inflate(R.layout.pagination_new, null);
                CustomRadioButton rb = v.findViewById(R.id.btn);
                rb.setId(id);
                rb.setText("" + (id + 1));
                mLinearScroll.addView(v);
                int finalNumberArry1 = numberArry;
                // Each click copies the start index again, so repeated clicks always show the same
                // items.
                rb.setOnClickListener(v1 -> {
                    int numberArry1 = finalNumberArry1;
                    at_ebooks.clear();
                    for (int i = 0; i < listSize; i++) {
                        at_ebooks.add(i, a_ebooks.get(numberArry1));
                        numberArry1++;
                    }
                    list.setAdapter(new EbooksListAdapter(activity, at_ebooks,uid));

                });
            }
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Only full pages are counted here, so the remainder button does not affect the alignment.
        if (totalPage >= 10) {
            params.gravity = Gravity.LEFT;
        } else {
            params.gravity = Gravity.CENTER;
        }

        // set the layout parameters on LinearLayout
        mLinearScroll.setLayoutParams(params);

    }

    /**
     * Shows full page {@code page}, which holds rowSize items starting at page * rowSize. It
     * is only called for pages below totalPage, so rowSize is above 0 and every index is in range.
     * Page 1 at rowSize 20 shows items 20..39.
     */
    public void addItem(int page) {
        at_ebooks.clear();

        int numberArry1 = page * rowSize;
        for (int i = 0; i < rowSize; i++) {
            at_ebooks.add(i, a_ebooks.get(numberArry1));
            numberArry1++;
        }
        // A new adapter is created on each call, over the same at_ebooks list.
        list.setAdapter(new EbooksListAdapter(activity, at_ebooks,uid));
    }

    protected void getDetails() {

        AppLog.d(TAG, "getDetails() called");

        // Without a connection only a toast is shown, and the list and flags are left unchanged.
        if (mf.isConnectingToInternet()) {
            // No request is started once the view has been destroyed.
            if (getView() != null) {
                if (pd != null) {
                    // onPostExecute dismisses this dialog.
                    pd.show();
                }
                asyncHttpPost = new AsyncHttpPost();
                String url = getResources().getString(R.string.url1) + "get_ebooks.php";
                AppLog.d(TAG, "ur: " + getResources().getString(R.string.url1));
                AppLog.d(TAG, "ur1: " + getResources().getString(R.string.url1) + "get_ebooks.php");
                asyncHttpPost.execute(url);
            }
        } else {
            Toast.makeText(activity, "No internet connection!", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadData() {

        AppLog.d(TAG,"loadData() called");
        //user details
        Cursor cursor = dba.selectByID(1);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            uid = cursor.getString(cursor.getColumnIndex("uid"));
            type = cursor.getString(cursor.getColumnIndex("type"));

            cursor.moveToNext();
        }
        cursor.close();


        // Clears the lists so that re-reading the cache does not duplicate entries.
        clearAll();
        // This path neither reads the cache nor calls setAdapter. The list fills when the response
        // calls loadData again, with refresh now 0.
        if (refresh == 1) {
            refresh = 0;
            getDetails();

        } else {
            Cursor c1 = dba.selectAll2();

            // When the cache is empty the fetch starts only once, and setAdapter below still runs
            // on the empty lists.
            if (c1.getCount() == 0) {
                if (first == 0) {
                    getDetails();
                    first = 1;
                }
            } else {
                // total changes only when the cache has rows.
                total = c1.getCount();

                AppLog.d(TAG, "total: " + total);

                c1.moveToFirst();

                // Appends each row's columns to all seven lists in the same step, keeping the
                // indexes aligned.
                while (!c1.isAfterLast()) {
                    String book_title = c1.getString(c1.getColumnIndex("book_title"));
                    String nid = c1.getString(c1.getColumnIndex("nid"));
                    String book_url = c1.getString(c1.getColumnIndex("book_url"));
                    String book_thumbnail = c1.getString(c1.getColumnIndex("book_thumbnail"));
                    String timestamp = c1.getString(c1.getColumnIndex("timestamp"));
                    String status = c1.getString(c1.getColumnIndex("status"));
                    String brand = c1.getString(c1.getColumnIndex("brand"));


                    a_title.add(book_title);
                    a_nid.add(nid);
                    a_url_path.add(book_url);
                    a_img_path.add(book_thumbnail);
                    a_timestamp.add(timestamp);
                    a_brand.add(brand);
                    a_status.add(status);


                    c1.moveToNext();
                }
            }
            c1.close();
            setAdapter();
        }
    }

    private void showDialog1(String title, String msg) {
        AppLog.d(TAG,"showDialog1() called with: title = [" + title +"], message = [" + msg +"]");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msg);

        alertDialogBuilder.setNegativeButton("Cancel",
                (dialog, id) -> dialog.dismiss());

        alertDialogBuilder.setPositiveButton(
                "Retry", (dialog, id) -> {
                    dialog.dismiss();
                    getDetails();
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * at_ebooks is left alone here; setListViewPage clears it.
     */
    public void clearAll() {
        a_title.clear();
        a_nid.clear();
        a_url_path.clear();
        a_img_path.clear();
        a_timestamp.clear();
        a_brand.clear();
        a_status.clear();
        a_ebooks.clear();
    }

    public void onClick(View v) {
        AppLog.d(TAG,"onClick() called with: v = [" + v +"]");
        switch (v.getId()) {

            case R.id.btnRefresh:

                // Fetches from the server whether or not the cache has rows.
                getDetails();

                break;
        }
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

        switch (parent.getId()) {
            case R.id.spin3:
                // Position 2 gives "30", so rowSize becomes 30. loadData then rebuilds the pages
                // from the cache.
                if (position == 5) {
                    rowSize = 0;
                } else {
                    rowSize = Integer.parseInt((String) spin3
                            .getItemAtPosition(position));
                }
                loadData();

                break;

        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker. The body
     * or an exception text is handed back as the result.
     */
    public class AsyncHttpPost extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isAPICalling=true;
            // Clears any error left by an earlier run before the new request.
            error = "";

            AppLog.d(TAG,"1onPreExecute() called");
        }

        @Override
        protected String doInBackground(String... params) {

            AppLog.d(TAG,"1doInBackground() called with: params = [" + params.toString() +"]");
            try {

                // Sets a process-wide property before the client is created.
                System.setProperty("http.keepAlive", "false");
                HttpClient httpClient = new DefaultHttpClient();
                AppLog.d(TAG, "URL: " + params[0]);
                AppLog.d(TAG, "setHeader uid: " + uid);
                AppLog.d(TAG, "setHeader usertoken: <hidden>");
                HttpPost post = new HttpPost(params[0]);
                post.setHeader("uid", uid);
                post.setHeader("usertoken", mf.getUserToken());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // The user id is also sent as a form field named UID.
                nameValuePairs.add(new BasicNameValuePair("UID", uid));

                // url with the post data
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
                post.setHeader("uid", uid);
                post.setHeader("usertoken", mf.getUserToken());
                post.setEntity(entity);

                HttpResponse responsePOST = httpClient.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(responsePOST.getEntity().getContent()));
                StringBuffer result = new StringBuffer();
                String line;
                String NL = System.getProperty("line.separator");
                // A line separator is added after each line, so the result ends with one; only the
                // non-JSON branch trims it.
                while ((line = reader.readLine()) != null) {
                    result.append(line + NL);
                }
                reader.close();
                String responseString = result.toString();
                AppLog.d(TAG, "doInBackground: url: " + params[0] + ", result : " + responseString);

                return responseString;

            } catch (Exception e) {
                e.printStackTrace();

                // On failure the exception text becomes both the error and the result.
                // onPostExecute decides which case it is by error, not by result.
                error = e.toString();
                return error;
            }
        }


        protected void onPostExecute(String result) {

            AppLog.d(TAG, "1 onPostExecute() called ");
            AppLog.d(TAG, "result: " + result);
            AppLog.d(TAG, result.length() + " " + result);
            AppLog.d(TAG, "error: " + error);
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            // Cleared before the result is handled, so that an empty list shows its message.
            isAPICalling=false;
            if (error.length() == 0) {

                AppLog.d(TAG, "if (error.length()");
                // A '[' anywhere in the body is taken to mean a JSON array; any other body is
                // shown as a message.
                if (result.contains("[")) {
                    lrEmpty.setVisibility(View.GONE);
                    try {

                        // The table and the lists are emptied before parsing. If parsing fails
                        // partway, only the rows already inserted remain, and the exception is
                        // shown in a dialog.
                        dba.deleteAll2();
                        clearAll();

                        AppLog.d(TAG, "Book Url response:" + result);
                        // Each object needs title, bookurl, imagepath and nid; getString throws if
                        // any of them is missing.
                        JSONArray arr = new JSONArray(result);
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            String book_title = obj.getString("title");
                            String book_url = obj.getString("bookurl");
                            String book_thumbnail = obj.getString("imagepath");
                            String nid = obj.getString("nid");

                            if (book_url != "" && book_url.contains("?q=") && book_url != "null") {
                                // Removes the first "?q=" and joins the rest, so "a/?q=b" becomes
                                // "a/b".
                                book_url = book_url.substring(0, book_url.indexOf("?q=")) + book_url.substring(book_url.indexOf("?q=") + 3);
                            }

                            // The thumbnail is kept only when it contains "?q="; otherwise an
                            // empty path is stored.
                            String modifiedthumbnailurl = "";
                            if (book_thumbnail != "" && book_thumbnail.contains("?q=") && book_thumbnail != "null") {
                                modifiedthumbnailurl = book_thumbnail.substring(0, book_thumbnail.indexOf("?q=")) + book_thumbnail.substring(book_thumbnail.indexOf("?q=") + 3);
                            }

                            a_title.add(book_title);
                            a_url_path.add(book_url);
                            a_img_path.add(modifiedthumbnailurl);
                            a_nid.add(nid);
                            // The server sends no time, brand or status, so fixed values are
                            // stored.
                            a_timestamp.add("00:00 AM");
                            a_brand.add("");
                            a_status.add("1");


                            // Index i matches the array index because the lists were cleared
                            // before the loop.
                            dba.insert2("", a_title.get(i), a_nid.get(i), a_url_path.get(i), a_img_path.get(i),
                                    a_timestamp.get(i), a_brand.get(i), a_status.get(i));

                        }
                        // Rebuilds the list from the rows just inserted; refresh is already 0
                        // here, so the cache is read.
                        loadData();

                    } catch (Exception e) {
                        e.printStackTrace();
                        showDialog1("Error Message", e.toString());
                        AppLog.d(TAG, e + "");
                    }
                } else {
                    AppLog.d(TAG, " if (!result.contains");
                    String mg = result.trim();
                    // The trimmed body is shown as the message, and the empty-list view is shown
                    // as well.
                    showDialog1("Error Message", mg);
                    lrEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Sorry, No Ebook Found.");
                    AppLog.d(TAG, "Network Error");
                }

            } else {
                AppLog.d(TAG, " else message");
                // A transport failure only shows the error; the cache and the list are left as
                // they were.
                showDialog1("Error Message", error);
                AppLog.d(TAG, error + " ERROR");
            }

        }
    }


}
