/*
 * Lists videos stored in a local database, filters them by category and splits them into pages,
 * and refreshes that store from a server. Startup runs onActivityCreated, then initViews, then
 * loadData, which reads the user row and the cached tables or, when forced or empty, starts a
 * network fetch. setAdapter fills the category spinner. Picking a category in onItemSelected
 * queries its videos into a_videos, and setListViewPage cuts them into pages of rowSize that
 * addItem or the last-page button copy into at_videos for the list. AsyncHttpPost replaces both
 * cached tables with the server response and calls loadData again, while isAPICalling and the
 * progress dialog mark the request in flight.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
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

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.adapters.VideosListAdapter;
import com.my.onlinevarsity.adapters.VideosRecords;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.CustomRadioButton;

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

/**
 * Serves as the listener for both spinners and the refresh button; each handler switches on the
 * view id.
 */
public class Fragment_Videos extends BaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private static final String TAG = "Fragment_Videos";
    private View rootView;
    private Activity activity;
    private ListView list;
    private LinearLayout lrEmpty;

    private DBAdapter dba;
    private MyFunctions mf;
    private Spinner spin1, spin2, spin3;

    //PAGINATION
    private RadioGroup mLinearScroll;
    /**
     * Videos per page; 0 means every video on one list with no pages. It starts at 10, which
     * matches spin3's first entry.
     */
    private int rowSize = 10;
    /**
     * Row count of the whole cached video table as last read by loadData, not of the current
     * category. setListViewPage hides the page-size spinner when it is 10 or less.
     */
    private int total = 0;

    private ProgressDialog pd;

    /**
     * Parallel lists: index i in a_nid through a_status, listOpt and listplaybackinfo belongs to
     * the same video row, so they are filled and cleared together.
     */
    private final ArrayList<String> a_nid = new ArrayList<String>();
    private final ArrayList<String> a_tid = new ArrayList<String>();
    private final ArrayList<String> a_title = new ArrayList<String>();
    private final ArrayList<String> a_video_url = new ArrayList<String>();
    private final ArrayList<String> a_video_thumbnail = new ArrayList<String>();
    private final ArrayList<String> a_timestamp = new ArrayList<String>();
    private final ArrayList<String> a_brand = new ArrayList<String>();
    private final ArrayList<String> a_category = new ArrayList<String>();
    private final ArrayList<String> a_status = new ArrayList<String>();
    /**
     * acategories and atids also run in parallel. spin2 position p (p ≥ 1) maps to atids.get(p -
     * 1) because position 0 is the "All Categories" entry.
     */
    private final ArrayList<String> acategories = new ArrayList<String>();
    private final ArrayList<String> atids = new ArrayList<String>();
    private final ArrayList<String> listOpt = new ArrayList<String>();
    private final ArrayList<String> listplaybackinfo = new ArrayList<String>();

    /**
     * a_videos holds every video of the chosen category; at_videos holds only the page handed to
     * the list adapter.
     */
    private ArrayList<VideosRecords> a_videos, at_videos;

    /**
     * Set to 1 once an automatic fetch on empty tables has started, so later empty loads in this
     * instance do not fetch again.
     */
    private int first = 0;
    private ImageView btnRefresh;
    /**
     * When 1, the next loadData skips the cache and fetches from the server, then resets to 0 so
     * the forced fetch happens once.
     */
    private int refresh = 0;

    /**
     * Kept so the progress dialog's Cancel button can stop the running request.
     */
    private AsyncHttpPost asyncHttpPost = null;
    /**
     * Page-size choices for spin3; position 5, "All", is mapped to rowSize 0 in onItemSelected.
     */
    private final String[] max_size = {"10", "20", "30", "40", "50", "All"};

    private ArrayAdapter<String> adapter2;

    /**
     * Filled from the database row with id 1 in loadData. uid is sent with each request and passed
     * to each list adapter.
     */
    private String uid = "", type = "";
    /**
     * True from onPreExecute until the end of onPostExecute or a cancel. While it is set, an empty
     * category result does not show the empty message.
     */
    private boolean isAPICalling = false;
    private TextView tvEmpty;
    private ArrayAdapter<String> adapter3;


    public Fragment_Videos() {
    }

    /**
     * Passing 1 makes the first loadData fetch from the server instead of reading the cache.
     */
    public Fragment_Videos(int refresh) {
        AppLog.d(TAG, "Fragment_Videos() called with: refresh = [" + refresh + "]");
        this.refresh = refresh;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_videos, container, false);
        AppLog.d(TAG, "onCreateView() called with: inflater = [" + inflater + "], container = [" + container + "], savedInstanceState = [" + savedInstanceState + "]");
        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.d(TAG, "onActivityCreated() called with: savedInstanceState = [" + savedInstanceState + "]");
        activity = getActivity();

        initViews();
    }

    /**
     * Wires views and listeners, builds the page-size spinner and the progress dialog, and opens
     * the database. loadData comes last because it uses the spinners, dialog and lists set up
     * here.
     */
    private void initViews() {
        AppLog.d(TAG, "initViews() called");
        mf = new MyFunctions(activity);
        dba = new DBAdapter(activity);
        dba.open();

        list = rootView.findViewById(R.id.videos_list);
        mLinearScroll = rootView.findViewById(R.id.linear_scroll);

        lrEmpty = rootView.findViewById(R.id.lrEmpty);
        tvEmpty = rootView.findViewById(R.id.tvEmpty);
        lrEmpty.setVisibility(View.GONE);

        spin1 = rootView.findViewById(R.id.spin1);
        spin1.setOnItemSelectedListener(this);
        spin1.setVisibility(View.GONE);

        spin2 = rootView.findViewById(R.id.spin2);
        spin2.setOnItemSelectedListener(this);

        spin3 = rootView.findViewById(R.id.spin3);
        spin3.setOnItemSelectedListener(this);

        adapter3 = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        for (final String max_size : max_size) {
            adapter3.add(max_size);
        }

        spin3.setAdapter(adapter3);
        spin3.setSelection(0);

        btnRefresh = rootView.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);

        // Not cancelable, so only the Cancel button below can close it while a request runs.
        pd = new ProgressDialog(activity);
        pd.setMessage("Please wait while loading...");
        pd.setIndeterminate(true);
        pd.setCancelable(false);

        // A cancelled AsyncTask skips onPostExecute, so the dialog has to be dismissed and the
        // request flag cleared here.
        pd.setButton("Cancel", (dialog, which) -> {
            // asyncHttpPost is assigned in getDetails before pd.show, so it is set whenever this
            // button can be pressed.
            asyncHttpPost.cancel(true);
            isAPICalling = false;
            pd.dismiss();
        });

        a_videos = new ArrayList<VideosRecords>();
        at_videos = new ArrayList<VideosRecords>();

        loadData();

    }

    /**
     * Without a connection only a toast is shown; neither the dialog nor isAPICalling changes.
     */
    protected void getDetails() {
        AppLog.d(TAG, "getDetails() called");
        if (mf.isConnectingToInternet()) {
            pd.show();
            asyncHttpPost = new AsyncHttpPost();
            // The endpoint is the base address from the url1 string resource with get_videos.php
            // appended.
            asyncHttpPost.execute(getResources().getString(R.string.url1) + "get_videos.php");
        } else {
            Toast.makeText(activity, "No internet connection!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds state from the database: it reads the user row, clears every list, then either
     * starts a fetch or reads categories and videos and rebuilds the category spinner. setAdapter
     * still runs when no categories are cached, leaving only "All Categories".
     */
    private void loadData() {
        AppLog.d(TAG, "loadData() called");
        Cursor c0 = dba.selectByID(1);
        c0.moveToFirst();
        // If several rows come back, the last row's uid and type win; with no rows they keep their
        // previous values.
        while (!(c0.isAfterLast())) {
            uid = c0.getString(c0.getColumnIndex("uid"));
            type = c0.getString(c0.getColumnIndex("type"));
            c0.moveToNext();
        }
        c0.close();

        clearAll();

        // A forced refresh returns without touching the spinners; the list is rebuilt when the
        // response calls loadData again.
        if (refresh == 1) {
            refresh = 0;
            getDetails();
        } else {
            Cursor c1 = dba.selectAll11();
            if (c1.getCount() == 0) {
                // If categories are empty and a fetch was already attempted, nothing is fetched,
                // and the category spinner is still rebuilt below.
                if (first == 0) {
                    getDetails();
                    first = 1;
                }
            } else {
                c1.moveToFirst();
                while (!(c1.isAfterLast())) {
                    String tid = c1.getString(c1.getColumnIndex("tid"));
                    String category = c1.getString(c1.getColumnIndex("category"));
                    atids.add(tid);
                    acategories.add(category);

                    c1.moveToNext();
                }

                Cursor c6 = dba.selectAll3();
                if (c6.getCount() == 0) {
                    if (first == 0) {
                        getDetails();
                        first = 1;
                    }
                } else {
                    // total counts all cached videos. The lists filled here are cleared and
                    // refilled by the category branch of onItemSelected.
                    total = c6.getCount();
                    c6.moveToFirst();
                    while (!(c6.isAfterLast())) {
                        String nid = c6.getString(c6.getColumnIndex("nid"));
                        String tid = c6.getString(c6.getColumnIndex("tid"));
                        String vTitle = c6.getString(c6.getColumnIndex("video_title"));
                        String video_url = c6.getString(c6.getColumnIndex("video_url"));
                        String vThumbnail = c6.getString(c6.getColumnIndex("video_thumbnail"));
                        String ts = c6.getString(c6.getColumnIndex("timestamp"));
                        String brand = c6.getString(c6.getColumnIndex("brand"));
                        String category = c6.getString(c6.getColumnIndex("category"));
                        String status = c6.getString(c6.getColumnIndex("status"));
                        String optStr = c6.getString(c6.getColumnIndex("otp"));
                        String playbackinfo = c6.getString(c6.getColumnIndex("playbackinfo"));

                        a_nid.add(nid);
                        a_tid.add(tid);
                        a_title.add(vTitle);
                        a_video_url.add(video_url);
                        a_video_thumbnail.add(vThumbnail);
                        a_timestamp.add(ts);
                        a_brand.add(brand);
                        a_category.add(category);
                        a_status.add(status);
                        listOpt.add(optStr);
                        listplaybackinfo.add(playbackinfo);


                        c6.moveToNext();
                    }
                }
                c6.close();
            }
            c1.close();

            setAdapter();
        }
    }

    /**
     * Error dialog for a failed fetch; Retry starts a new request through getDetails, and Cancel
     * only closes the dialog.
     */
    private void showDialog1(String title, String message) {
        AppLog.d(TAG, "showDialog1() called with: title = [" + title + "], message = [" + message + "]");
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setTitle(title);
        adb.setMessage(message);
        adb.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });

        adb.setPositiveButton("Retry", (dialog, which) -> {
            dialog.dismiss();
            getDetails();
        });

        adb.create().show();
    }

    /**
     * Rebuilds spin2 with "All Categories" first and then acategories in order, which keeps
     * positions aligned with atids, and selects position 0.
     */
    public void setAdapter() {
        AppLog.d(TAG, "setAdapter() called");
        AppLog.d(TAG, "total: " + total);

        adapter2 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        adapter2.add("All Categories");
        for (int i = 0; i < acategories.size(); i++)
            adapter2.add(acategories.get(i));

        spin2.setAdapter(adapter2);
        spin2.setSelection(0);

    }

    /**
     * Splits a_videos into rowSize pages with one radio button per page. With 25 videos and
     * rowSize 10, no_of_pages is 2, qty 20 and size 5: buttons 1 and 2 show full pages, page 1 is
     * shown at once, and button 3 shows the 5 videos from index 20. With exactly 10 videos the
     * list is filled with no buttons; with 7 videos, or rowSize 0, every video goes straight to
     * the list.
     */
    private void setListViewPage() {

        AppLog.d(TAG, "setListViewPage() called");

        int size = a_videos.size();
        AppLog.d(TAG, "total: " + total);
        int qty = 0;
        int no_of_pages = 0;

        if (total <= 10)
            spin3.setVisibility(View.GONE);
        else
            spin3.setVisibility(View.VISIBLE);

        // rowSize 0 means "All": no_of_pages and qty stay 0, so the size branch below copies every
        // video from index 0.
        if (rowSize == 0) {
            size = a_videos.size();
        } else {
            no_of_pages = a_videos.size() / rowSize;

            qty = rowSize * no_of_pages;
            size = a_videos.size() % rowSize;
        }

        // Old page buttons and the previous page are dropped first, so switching category or page
        // size does not stack buttons.
        mLinearScroll.removeAllViewsInLayout();
        at_videos.clear();

        if (no_of_pages != 0) {
            // A single full page needs no buttons, so it is shown directly.
            if (no_of_pages == 1 && size == 0) {
                addItem(0);
            } else {
                for (int i = 0; i < no_of_pages; i++) {
                    View button = activity.getLayoutInflater().inflate(R.layout.pagination_new, null);

                    CustomRadioButton btnPage = button.findViewById(R.id.btn);
                    // Ids follow the page index within the radio group; page 1 is checked and
                    // shown first.
                    btnPage.setId(i);
                    btnPage.setText(String.valueOf((i + 1)));
                    AppLog.d(TAG, "button Text : " + (i + 1));

                    if (i == 0) {
                        btnPage.setChecked(true);
                    }

                    mLinearScroll.addView(button);
                    AppLog.d(TAG, "button Added : " + (i + 1));

                    if (i == 0) {
                        addItem(i);
                    }


                    // Copied into an effectively final local so each listener opens its own page.
                    final int j = i;
                    btnPage.setOnClickListener(v -> {
                        Log.d(TAG, "btnPage() called");
                        addItem(j);
                    });
                }
            }
        }


        if (size != 0) {
            // Fewer videos than one page, so all of them are shown with no buttons.
            if (no_of_pages == 0) {
                at_videos.clear();
                for (int i = 0; i < size; i++) {
                    at_videos.add(i, a_videos.get(qty));
                    qty++;
                }

                list.setAdapter(new VideosListAdapter(activity, at_videos, uid));
            } else {
                // last page holding the remaining videos
                View button = activity.getLayoutInflater().inflate(R.layout.pagination_new, null);

                CustomRadioButton btnPage = button.findViewById(R.id.btn);
                btnPage.setId(no_of_pages);
                btnPage.setText(String.valueOf((no_of_pages + 1)));

                mLinearScroll.addView(button);

                // The remainder's start and count are copied into final locals for the listener.
                // Unlike the first page, this button is not checked and the list is not filled
                // until it is tapped.
                int finalQty = qty;
                int finalSize = size;
                btnPage.setOnClickListener(view -> {

                    int count = finalQty;

                    at_videos.clear();
                    for (int i = 0; i < finalSize; i++) {
                        at_videos.add(i, a_videos.get(count));
                        count++;
                    }
                    list.setAdapter(new VideosListAdapter(activity, at_videos, uid));
                });
            }
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Ten or more page buttons are left-aligned; fewer are centered.
        if (no_of_pages >= 10)
            params.gravity = Gravity.LEFT;
        else
            params.gravity = Gravity.CENTER;
        mLinearScroll.setLayoutParams(params);
    }

    /**
     * Shows zero-based full page count by copying rowSize videos from index count * rowSize; with
     * rowSize 10, count 2 copies indexes 20 to 29. Callers only pass indexes of full pages, so the
     * range stays inside a_videos.
     */
    public void addItem(int count) {
        Log.d(TAG, "addItem() called with: count = [" + count + "]");
        int qty = count * rowSize;

        at_videos.clear();
        for (int i = 0; i < rowSize; i++) {
            at_videos.add(i, a_videos.get(qty));
            qty++;
        }
        list.setAdapter(new VideosListAdapter(activity, at_videos, uid));
    }

    /**
     * Empties every list, categories included; runs before each reload from the database.
     */
    public void clearAll() {
        Log.d(TAG, "clearAll() called");
        a_nid.clear();
        a_tid.clear();
        a_title.clear();
        a_video_url.clear();
        a_video_thumbnail.clear();
        a_timestamp.clear();
        a_brand.clear();
        a_category.clear();
        a_status.clear();

        a_videos.clear();
        at_videos.clear();
        acategories.clear();
        atids.clear();
        listOpt.clear();
        listplaybackinfo.clear();
    }

    /**
     * Like clearAll but keeps acategories and atids, so spinner positions still map to category
     * ids while one category is loaded.
     */
    public void clearAll2() {
        Log.d(TAG, "clearAll2() called");
        a_nid.clear();
        a_tid.clear();
        a_title.clear();
        a_video_url.clear();
        a_video_thumbnail.clear();
        a_timestamp.clear();
        a_brand.clear();
        a_category.clear();
        a_status.clear();

        a_videos.clear();
        at_videos.clear();
        listOpt.clear();
        listplaybackinfo.clear();
    }


    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        Log.d(TAG, "onItemSelected() called with: arg0 = [" + arg0 + "], arg1 = [" + arg1 + "], arg2 = [" + arg2 + "], arg3 = [" + arg3 + "]");
        switch (arg0.getId()) {
            // Reloads the chosen category's videos from the database into the parallel lists,
            // wraps them in VideosRecords and repaginates; position 0 loads every video.
            case R.id.spin2:
                clearAll2();

                Cursor c7;
                if (arg2 == 0)
                    c7 = dba.selectAll3();
                else {
                    AppLog.d(TAG, "Select category :" + atids.get(arg2 - 1));
                    c7 = dba.select33(atids.get(arg2 - 1));
                }

                c7.moveToFirst();
                while (!(c7.isAfterLast())) {
                    String nid = c7.getString(c7.getColumnIndex("nid"));
                    String tid = c7.getString(c7.getColumnIndex("tid"));
                    String vTitle = c7.getString(c7.getColumnIndex("video_title"));
                    String video_url = c7.getString(c7.getColumnIndex("video_url"));
                    String vThumbnail = c7.getString(c7.getColumnIndex("video_thumbnail"));
                    String ts = c7.getString(c7.getColumnIndex("timestamp"));
                    String brand = c7.getString(c7.getColumnIndex("brand"));
                    String category = c7.getString(c7.getColumnIndex("category"));
                    String status = c7.getString(c7.getColumnIndex("status"));
                    String optStr = c7.getString(c7.getColumnIndex("otp"));
                    String playbackinfo = c7.getString(c7.getColumnIndex("playbackinfo"));


                    a_nid.add(nid);
                    a_tid.add(tid);
                    a_title.add(vTitle);
                    a_video_url.add(video_url);
                    a_video_thumbnail.add(vThumbnail);
                    a_timestamp.add(ts);
                    a_brand.add(brand);
                    a_category.add(category);
                    a_status.add(status);
                    listOpt.add(optStr);
                    listplaybackinfo.add(playbackinfo);

                    c7.moveToNext();
                }
                c7.close();
                for (int i = 0; i < a_nid.size(); i++) {
                    a_videos.add(new VideosRecords("", a_nid.get(i), a_tid.get(i),
                            a_title.get(i), a_video_url.get(i), a_video_thumbnail.get(i),
                            a_timestamp.get(i), a_brand.get(i), a_category.get(i),
                            a_status.get(i),listOpt.get(i),listplaybackinfo.get(i)));
                }

                // While a request is in flight, an empty result is not reported because the
                // response will reload the data.
                if (a_videos.size() == 0 && !isAPICalling) {
                    lrEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Sorry, No Videos Found.");
                } else {
                    lrEmpty.setVisibility(View.GONE);
                    setListViewPage();
                }

                break;
            // Changing page size reloads everything, and when loadData reaches setAdapter the
            // category resets to "All Categories".
            case R.id.spin3:
                // Position 5 is "All"; other entries are parsed from their labels, so "30" gives
                // 30.
                if (arg2 == 5)
                    rowSize = 0;
                else
                    rowSize = Integer.parseInt(spin3.getItemAtPosition(arg2).toString());

                loadData();
                break;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick() called with: v = [" + v + "]");
        switch (v.getId()) {
            // A manual refresh always fetches, without the first guard used in loadData.
            case R.id.btnRefresh:
                getDetails();
                break;
        }
    }

    /**
     * Posts the user id to the video endpoint off the main thread. Back on the main thread, it
     * replaces the cached video and category tables with the response and reloads the screen.
     */
    public class AsyncHttpPost extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLog.d(TAG, "onPreExecute() called");
            // Runs on the main thread before the request, so the flag is set before any response
            // or cancel.
            isAPICalling = true;
        }

        @Override
        protected String doInBackground(String... params) {
            AppLog.d(TAG, "doInBackground() called with: params = [" + params + "]");
            try {
                // Turns off HTTP keep-alive for the whole process before the request.
                System.setProperty("http.keepAlive", "false");
                AppLog.d(TAG, "Url: " + params[0]);
                AppLog.d(TAG, "uid: " + uid);

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                // The uid is sent both as a header and as the UID form field, next to the
                // usertoken header from MyFunctions.
                httpPost.setHeader("uid", uid);
                httpPost.setHeader("usertoken", mf.getUserToken());

                List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                parameters.add(new BasicNameValuePair("UID", uid));
                httpPost.setEntity(new UrlEncodedFormEntity(parameters));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                StringBuffer sb = new StringBuffer();
                String line;
                String NL = System.getProperty("line.separator");
                // Reads the whole body and adds the platform line separator after every line, so
                // the result ends with one.
                while ((line = in.readLine()) != null) {
                    sb.append(line + NL);
                }
                in.close();
                String result = sb.toString();
                AppLog.d(TAG, "result: " + result);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return e.toString();
            }

        }

        @Override
        protected void onPostExecute(String result) {

            AppLog.d(TAG, "onPostExecute() called with: Video");

            // A body with no '[' is treated as an error message and shown as it is.
            if (!result.contains("[")) {
                AppLog.d(TAG, "if (!result.contains[");
                result = result.trim();
                showDialog1("Error Message", result);
                lrEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText("Sorry, No Videos Found.");
                AppLog.d(TAG, "Network Error");
            } else {
                AppLog.d(TAG, "else (!result.contains");
                // The body is expected to hold two JSON arrays joined by "~", videos first. For
                // "[a]~[b]", k is 2, result1 becomes "[a]" and result2 "[b]". A missing separator
                // or an empty category array counts as no data.
                int k = result.indexOf("]~[");
                AppLog.d(TAG, "kk: " + k);
                AppLog.d(TAG, "result contains ~[]: " + result.contains("~[]"));
                if (k == -1 || result.contains("~[]")) {
                    showDialog1("Error Message", "No categories found!");
                    lrEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Sorry, No Videos Found.");
                } else {
                    lrEmpty.setVisibility(View.GONE);
                    // response is "<videos>~<categories>"
                    String result1 = result.substring(0, k + 1);
                    String result2 = result.substring(k + 2);
                    AppLog.d(TAG, "result1: " + result1);
                    AppLog.d(TAG, "result2: " + result2);

                    try {
                        // Both tables and all lists are cleared before inserting, so the cache is
                        // replaced rather than merged.
                        dba.deleteAll3();
                        dba.deleteAll11();
                        clearAll();

                        JSONArray jArray = new JSONArray(result1);
                        AppLog.d(TAG, "jArray.length 1: " + jArray.length());
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jobj1 = jArray.getJSONObject(i);
                            String nid = jobj1.getString("nid");
                            String tid = jobj1.getString("tid");
                            String title = jobj1.getString("title");
                            String video_url = jobj1.getString("mp4_path");
                            String video_thumbnail = jobj1.getString("imagepath");
                            String date_created = jobj1.getString("created");
                            String brand = jobj1.getString("brand");
                            String category = jobj1.getString("category");
                            // otp and playbackinfo are optional in each video object and are
                            // stored as null when absent; status is always stored as "1".
                            String optStr = jobj1.has("otp") ? jobj1.getString("otp") : null;
                            String playbackinfo =  jobj1.has("playbackinfo") ? jobj1.getString("playbackinfo") : null;



                            dba.insert3("", nid, tid, title, video_url, video_thumbnail, date_created, brand, category, "1",optStr,playbackinfo);
                        }
                        try {
                            JSONArray jArray1 = new JSONArray(result2);
                            // With no categories nothing more is inserted and loadData is not
                            // called, so the screen is not reloaded.
                            if (jArray1.length() == 0) {
                                showDialog1("Error Message", "No categories found!");
                            } else {
                                AppLog.d(TAG, "jArray.length 2: " + jArray1.length());
                                for (int i = 0; i < jArray1.length(); i++) {
                                    JSONObject jobj1 = jArray1.getJSONObject(i);
                                    String tid = jobj1.getString("tid");
                                    String category = jobj1.getString("category");

                                    dba.insert11(tid, category);
                                }
                                // Re-reads the tables just written; refresh is 0 by now, so
                                // loadData takes the cache path and rebuilds the spinner.
                                loadData();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showDialog1("Error Message", e.toString());
                            AppLog.d(TAG, "Network Error");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDialog1("Error Message", e.toString());
                        AppLog.d(TAG, "Network Error");
                    }
                }

            }
            // Runs after every branch, so the dialog closes and the flag clears whatever the
            // response was.
            pd.dismiss();
            isAPICalling = false;
        }
    }
}
