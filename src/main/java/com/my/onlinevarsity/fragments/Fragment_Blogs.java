/*
 * Shows a paged, category-filtered list of blog posts that are cached in a local database and
 * refreshed from a server. On startup, loadData reads the user id and the cached categories, and
 * it fetches from the server only when the cache is empty or a refresh was requested.
 * AsyncHttpPost posts the user id and token, then splits the reply into a blogs array and a
 * categories array. It rewrites the blog, category and comment tables and calls loadData again.
 * Choosing a category in spin2 rebuilds a_videos from the database, and setListViewPage cuts it
 * into pages of rowSize items. The page size is chosen in spin3.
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
import com.my.onlinevarsity.adapters.BlogsListAdapter;
import com.my.onlinevarsity.adapters.BlogsRecords;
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
 * Listens to its three spinners through onItemSelected and to the refresh button through onClick;
 * which widget fired is told apart by view id.
 */
public class  Fragment_Blogs extends BaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private static final String TAG = "Fragment_Blogs";
    private ListView list;
    private View rootView;
    private RadioGroup mLinearScroll;
    /**
     * Empty-state panel; shown with tvEmpty's message whenever there are no blogs to list.
     */
    LinearLayout lrEmpty;
    MyFunctions mf;
    DBAdapter dba;
    private ProgressDialog pd;
    /**
     * User id and type read from database row 1 in loadData; uid is sent with every request and
     * handed to each BlogsListAdapter.
     */
    private String uid = "";
    private String type = "";
    /**
     * Set to the exception text when a request fails, and returned as the task result so
     * onPostExecute shows it in the error dialog.
     */
    private String error = "";
    Spinner spin1, spin2, spin3;
    TextView tvEmpty;
    /**
     * True from onPreExecute until the end of onPostExecute, or until the progress dialog's Cancel
     * is pressed; while set, an empty category result does not show the empty panel.
     */
    boolean isAPICalling = false;
    ImageView btnRefresh;
    Activity activity;
    /**
     * rowSize is the page size picked in spin3, with 0 meaning all items on one page. total is the
     * blog row count at the last loadData and decides whether spin3 is shown.
     */
    int rowSize = 10, total =0;
    /**
     * a_videos holds every record of the selected category in database order; at_videos holds only
     * the records of the page being shown and is handed to the list adapter.
     */
    ArrayList<BlogsRecords> a_videos, at_videos;
    /**
     * Parallel lists: index i of each a_ list describes the same blog row. acategories and atids
     * hold the category names and ids, in matching order, for spin2.
     */
    ArrayList<String> a_nid = new ArrayList<>(), a_tid = new ArrayList<>(),
                                        a_title = new ArrayList<>(), a_body = new ArrayList<>(),
                                        a_img_path = new ArrayList<>(), a_comments = new ArrayList<>(),
                                        a_timestamp = new ArrayList<>(), a_brand = new ArrayList<>(),
                                        a_category = new ArrayList<>(), a_pdf_path = new ArrayList<>(),
                                        a_status = new ArrayList<>(), acategories = new ArrayList<>(),
                                        atids = new ArrayList<>();
    ArrayAdapter<String> adapter2, adapter3;
    /**
     * first stops the empty-cache fetch in loadData from being repeated when loadData runs again.
     * refresh set to 1 forces one fetch on the next loadData.
     */
    int first = 0, refresh = 0;
    AsyncHttpPost asyncHttpPost = null;
    /**
     * Page sizes offered in spin3; position 5 ("All") is mapped to rowSize 0 in onItemSelected
     * rather than parsed.
     */
    String []max_size = { "10", "20", "30", "40", "50", "All" };

    public Fragment_Blogs() {
    }

    /**
     * Passing refresh = 1 makes the first loadData download from the server even when cached data
     * exists.
     */
    public Fragment_Blogs(int refresh) {
        AppLog.d(TAG, "Fragment_Blogs() called with: refresh = [" + refresh + "]");
        this.refresh = refresh;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.d(TAG, "onCreateView() called with: inflater = [" + inflater + "], container = [" + container + "], savedInstanceState = [" + savedInstanceState + "]");
        rootView = inflater.inflate(R.layout.layout_blogs, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated() called with: savedInstanceState = [" + savedInstanceState + "]");
        // initViews runs after the activity is available because the database adapter, dialogs and
        // inflaters all need it as their context.
        activity = getActivity();
        initViews();
    }

    private void initViews() {
        Log.d(TAG, "initViews() called");
        // The database is opened here and stays open until onDestroy closes it.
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
        // spin1 is hidden and its selections are ignored in onItemSelected.
        spin1.setVisibility(View.GONE);
        spin2 = rootView.findViewById(R.id.spin2);
        spin2.setOnItemSelectedListener(this);
        spin3 = rootView.findViewById(R.id.spin3);
        spin3.setOnItemSelectedListener(this);
        adapter3 = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i = 0; i < max_size.length; i++) {
            adapter3.add(max_size[i]);
        }
        spin3.setAdapter(adapter3);
        // Position 0 is "10", matching the initial rowSize.
        spin3.setSelection(0);
        btnRefresh = rootView.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);
        pd = new ProgressDialog(activity);
        pd.setMessage("Please wait while loading...");
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        // getDetails assigns asyncHttpPost right after pd.show(), on the same thread, so it is set
        // whenever this button can be pressed. A cancelled task skips onPostExecute, so the
        // request flag is cleared here.
        pd.setButton("Cancel", (dialog, which) -> {
            asyncHttpPost.cancel(true);
            isAPICalling = false;
            pd.dismiss();
        });
        a_videos = new ArrayList<>();
        at_videos = new ArrayList<>();
        // Reads the cache and starts the first fetch if needed; the list itself is filled once
        // spin2 reports a selection.
        loadData();
    }

    protected void getDetails() {
        AppLog.d(TAG, "getDetails() called");
        // Without a connection only a toast is shown: no dialog appears, no task starts and
        // isAPICalling stays unchanged.
        boolean conn = mf.isConnectingToInternet();
        if (conn) {
            pd.show();
            asyncHttpPost = new AsyncHttpPost();
            // The endpoint is the url1 string resource with "get_blogs.php" appended; the task
            // reports back in onPostExecute on the UI thread.
            asyncHttpPost.execute(getResources().getString(R.string.url1) + "get_blogs.php");
        } else {
            Toast.makeText(activity, "No internet connection!", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadData() {
        AppLog.d(TAG, "loadData() called");

        // If the cursor holds several rows, the last one's uid and type win; with no rows, uid and
        // type keep their earlier values.
        Cursor csr = dba.selectByID(1);
        csr.moveToFirst();
        while ( csr.isAfterLast() == false ) {
            uid = csr.getString(csr.getColumnIndex("uid"));
            type = csr.getString(csr.getColumnIndex("type"));
            csr.moveToNext();
        }
        csr.close();

        // All lists, including categories, are emptied first so repeated calls (for example from
        // spin3) don't append duplicates.
        clearAll();
        // A forced refresh only starts the download: the lists stay empty, and onPostExecute calls
        // loadData again after storing the new data.
        if (refresh == 1) {
            refresh = 0;
            getDetails();
        } else {
            // Categories are checked first. With none cached, the method downloads once, guarded
            // by first, and then still calls setAdapter, so spin2 offers only "All Categories"
            // until the reply arrives.
            Cursor csr12 = dba.selectAll12();
            if (csr12.getCount() == 0) {
                if (first == 0) {
                    getDetails();
                    first = 1;
                }
            } else {
                csr12.moveToFirst();
                while ( csr12.isAfterLast() == false ) {
                    String tid = csr12.getString(csr12.getColumnIndex("tid"));
                    String category = csr12.getString(csr12.getColumnIndex("category"));
                    atids.add(tid);
                    acategories.add(category);
                    csr12.moveToNext();
                }
                // The blog rows read here fill the a_ lists, but onItemSelected for spin2 clears
                // and reloads them. From this block, total is what is actually used.
                Cursor csr6 = dba.selectAll6();
                if (csr6.getCount() == 0) {
                    if (first == 0) {
                        getDetails();
                        first = 1;
                    }
                } else {
                    // total counts every cached blog regardless of category, so spin3's visibility
                    // in setListViewPage does not depend on the category filter.
                    total = csr6.getCount();
                    csr6.moveToFirst();
                    while ( csr6.isAfterLast() == false ) {
                        String nid = csr6.getString(csr6.getColumnIndex("nid"));
                        String tid = csr6.getString(csr6.getColumnIndex("tid"));
                        String ntitle = csr6.getString(csr6.getColumnIndex("blog_title"));
                        String ndescription = csr6.getString(csr6.getColumnIndex("blog_body"));
                        String img_path = csr6.getString(csr6.getColumnIndex("blog_thumbnail"));
                        String comments = csr6.getString(csr6.getColumnIndex("blog_comments"));
                        String timestamp = csr6.getString(csr6.getColumnIndex("timestamp"));
                        String brand = csr6.getString(csr6.getColumnIndex("brand"));
                        String category = csr6.getString(csr6.getColumnIndex("category"));
                        String status = csr6.getString(csr6.getColumnIndex("status"));
                        String pdf_path = csr6.getString(csr6.getColumnIndex("blog_pdf"));

                        a_nid.add(nid);
                        a_tid.add(tid);
                        a_title.add(ntitle);
                        a_body.add(ndescription);
                        a_img_path.add(img_path);
                        a_comments.add(comments);
                        a_timestamp.add(timestamp);
                        a_brand.add(brand);
                        a_category.add(category);
                        a_pdf_path.add(pdf_path);
                        a_status.add(status);
                        csr6.moveToNext();
                    }
                }
                csr6.close();
            }
            csr12.close();
            // Replacing spin2's adapter and selecting position 0 makes the spinner report a
            // selection, which rebuilds a_videos and the pages for "All Categories".
            setAdapter();
        }
    }

    /**
     * Error dialog shown for failed or empty replies; Retry calls getDetails again, which needs a
     * connection to do anything.
     */
    private void showDialog1(String title, String mes) {
        AppLog.d(TAG, "showDialog1() called with: title = [" + title + "], message = [" + mes + "]");
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(title);
        alert.setMessage(mes);
        alert.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        alert.setPositiveButton("Retry", (dialog, which) -> {
            dialog.dismiss();
            getDetails();
        });
        alert.create().show();
    }

    /**
     * Rebuilds the category spinner. Entry 0 is the synthetic "All Categories", so entry i + 1
     * corresponds to acategories[i] and atids[i].
     */
    public void setAdapter() {
        AppLog.d(TAG, "setAdapter() called");
        adapter2 = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter2.add("All Categories");
        int n = acategories.size();
        for (int i = 0; i < n; i++) {
            adapter2.add(acategories.get(i));
        }
        spin2.setAdapter(adapter2);
        spin2.setSelection(0);
    }

    private void setListViewPage() { // Create page button according to data size
        AppLog.d(TAG, "setListViewPage() called");
        // Page maths example: 23 records with rowSize 10 give j = 2 full pages, mod = 3 and
        // startPos = 20. That makes buttons 1 and 2 for the full pages and button 3 for records 20
        // to 22.
        int size = a_videos.size();
        AppLog.d(TAG, "total: " + total);
        // spin3 is hidden when all cached blogs fit in the smallest page size of 10.
        if(total <= 10){
            spin3.setVisibility(View.GONE);
        }else{
            spin3.setVisibility(View.VISIBLE);
        }
        int j = 0, mod = 0, startPos = 0;
        // rowSize 0 ("All") leaves j = 0 and startPos = 0 with mod = size, so the residue branch
        // below shows every record at once without buttons.
        if (rowSize == 0) {
            mod = a_videos.size();
        } else {
            j = a_videos.size() / rowSize;
            mod = a_videos.size() % rowSize;
            startPos = rowSize * j;
        }
        View view = null;
        int k;
        // Old page buttons are removed before new ones are added, so switching category or page
        // size doesn't stack buttons.
        mLinearScroll.removeAllViewsInLayout();
        at_videos.clear();
        k = 0;
        if(j != 0) {
            // Exactly one full page and no residue, for example 10 records with rowSize 10: that
            // page is shown directly and no button is created.
            if(j == 1 && mod == 0) {
                addItem(k);
            }else {
                for (int i = 0; i < j; i++) {
                    view = activity.getLayoutInflater().inflate(R.layout.pagination_new, null);
                    CustomRadioButton mButton = view.findViewById(R.id.btn);
                    
                    // Each button's id and click handler carry its zero-based page index k, while
                    // its label shows k + 1.
                    mButton.setId(k);
                    mButton.setText(String.valueOf(++k));
                    if ((k - 1) == 0) {
                        mButton.setChecked(true);
                    }
                    mLinearScroll.addView(view);
                    // The first page is shown right away and its button is pre-checked, so a fresh
                    // pagination starts on page 1.
                    if ((k - 1) == 0) {
                        addItem((k - 1));
                    }
                    // The index is copied into a final local because the lambda cannot capture k,
                    // which keeps changing.
                    final int p = k - 1;
                    mButton.setOnClickListener(view1 -> addItem(p));
                }
            }
        }
        // Leftover records that do not fill a page, mod of them starting at startPos.
        if (mod != 0) { // include residue in last button
            final int j2 = j;
            final int k2 = k;
            final int m2 = mod;
            // With no full pages, for example 7 records and rowSize 10, the residue is the whole
            // list and is shown immediately without a button.
            if(j2 == 0) {
                at_videos.clear();
                for (int i = 0; i < m2; i++) {
                    at_videos.add(i, a_videos.get(startPos));
                    startPos++;
                }
                list.setAdapter(new BlogsListAdapter(activity, at_videos, uid));
            }else {
                // With full pages present, the residue gets its own last button labelled j + 1. It
                // is not checked, so page 1 stays selected until this button is tapped.
                view = activity.getLayoutInflater().inflate(R.layout.pagination_new, null);
                CustomRadioButton mButton1 = view.findViewById(R.id.btn);
                
                mButton1.setId(k2);
                mButton1.setText(String.valueOf(k2 + 1));
                mLinearScroll.addView(view);
                // startPos is copied so that each tap restarts from the residue's first record
                // instead of advancing a shared counter.
                int sPos = startPos;
                mButton1.setOnClickListener(view4 -> {
                    int startPos1 = sPos;
                    at_videos.clear();
                    for (int i = 0; i < m2; i++) {
                        at_videos.add(i, a_videos.get(startPos1));
                        startPos1++;
                    }
                    list.setAdapter(new BlogsListAdapter(activity, at_videos, uid));
                });
            }
        }
        FrameLayout.LayoutParams mLayoutParams = null;
        mLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // With ten or more full-page buttons, the row is left-aligned so it can scroll from page
        // 1; fewer buttons are centred.
        if(j >= 10) {
            mLayoutParams.gravity = Gravity.LEFT;
        }else {
            mLayoutParams.gravity = Gravity.CENTER;
        }
        mLinearScroll.setLayoutParams(mLayoutParams);
    }

    /**
     * Always reads exactly rowSize items starting at rowSize * page, so it only suits full
     * pages: a_videos must hold at least rowSize * (page + 1) items. The partial last page is
     * built separately in setListViewPage. With rowSize 0 it shows an empty list.
     */
    public void addItem(final int page) {
        at_videos.clear();
        int sPos = rowSize * page;
        for (int i = 0; i < rowSize; i++) {
            at_videos.add(i, a_videos.get(sPos));
            sPos++;
        }
        list.setAdapter(new BlogsListAdapter(activity, at_videos, uid));
    }

    public void clearAll() { // Clear all lists
        AppLog.d(TAG, "clearAll() called");
        a_nid.clear();
        a_tid.clear();
        a_title.clear();
        a_body.clear();
        a_img_path.clear();
        a_comments.clear();
        a_timestamp.clear();
        a_brand.clear();
        a_category.clear();
        a_pdf_path.clear();
        a_status.clear();
        a_videos.clear();
        at_videos.clear();
        acategories.clear();
        atids.clear();
    }

    /**
     * Used when the category changes: acategories and atids must survive because they map spin2
     * positions to category ids.
     */
    public void clearAll2() { // Clear blog lists, keeping the categories
        a_nid.clear();
        a_tid.clear();
        a_title.clear();
        a_body.clear();
        a_img_path.clear();
        a_comments.clear();
        a_timestamp.clear();
        a_brand.clear();
        a_category.clear();
        a_pdf_path.clear();
        a_status.clear();
        a_videos.clear();
        at_videos.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database adapter opened in initViews.
        dba.close();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
        Spinner spin = (Spinner) arg0;
        switch (spin.getId()) {
            case R.id.spin1:
                break;
            case R.id.spin2:
                // Every category change rebuilds the blog lists from the database, not from the
                // lists loaded by loadData.
                clearAll2();
                Cursor csr = null;
                if (position == 0) {
                    // "All Categories" reads every cached blog row through selectAll6, while any
                    // other entry reads select63 with that category's id.
                    csr = dba.selectAll6();
                }else {
                    // Position 0 is "All Categories", so spinner position maps to
                    // atids.get(position - 1). atids and acategories are filled in the same order in
                    // loadData.
                    csr = dba.select63(atids.get(position-1));
                }
                csr.moveToFirst();
                while (csr.isAfterLast() == false) {
                    String nid = csr.getString(csr.getColumnIndex("nid"));
                    String tid = csr.getString(csr.getColumnIndex("tid"));
                    String ntitle = csr.getString(csr.getColumnIndex("blog_title"));
                    String ndescription = csr.getString(csr.getColumnIndex("blog_body"));
                    String img_path = csr.getString(csr.getColumnIndex("blog_thumbnail"));
                    String comments = csr.getString(csr.getColumnIndex("blog_comments"));
                    String timestamp = csr.getString(csr.getColumnIndex("timestamp"));
                    String brand = csr.getString(csr.getColumnIndex("brand"));
                    String category = csr.getString(csr.getColumnIndex("category"));
                    String status = csr.getString(csr.getColumnIndex("status"));
                    String pdf_path = csr.getString(csr.getColumnIndex("blog_pdf"));

                    a_nid.add(nid);
                    a_tid.add(tid);
                    a_title.add(ntitle);
                    a_body.add(ndescription);
                    a_img_path.add(img_path);
                    a_comments.add(comments);
                    a_timestamp.add(timestamp);
                    a_brand.add(brand);
                    a_category.add(category);
                    a_status.add(status);
                    a_pdf_path.add(pdf_path);
                    csr.moveToNext();
                }
                csr.close();
                int n = a_nid.size();
                for (int j = 0; j < n; j++) {
                    String nid = a_nid.get(j);
                    String tid = a_tid.get(j);
                    String title = a_title.get(j);
                    String body = a_body.get(j);
                    String comments = a_comments.get(j);
                    String brand = a_brand.get(j);
                    String img_paths = a_img_path.get(j);
                    String last = "";
                    String ctime = a_timestamp.get(j);
                    String status = a_status.get(j);
                    String category = a_category.get(j);
                    String pdf_path = a_pdf_path.get(j);
                    // The first constructor argument and the last-comment field are passed as
                    // empty strings. Each record copies one row of the parallel a_ lists.
                    BlogsRecords bean = new BlogsRecords("", nid, tid, title, body, img_paths, last, comments, ctime, brand, category, pdf_path, status);
                    a_videos.add(bean);
                }

                // The empty panel is suppressed while a download is running, because onPostExecute
                // will reload. In that case the pager runs with zero items and adds no buttons.
                if (a_videos.size() == 0 && !isAPICalling) {
                    lrEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Sorry, No Blogs Found.");
                } else {
                    lrEmpty.setVisibility(View.GONE);
                    setListViewPage();
                }
                break;
            case R.id.spin3:
                // Position 5 is "All", stored as rowSize 0, which setListViewPage treats as one
                // unbuttoned page.
                if (position == 5) {
                    rowSize = 0;
                } else {
                    rowSize = Integer.parseInt(spin3.getItemAtPosition(position).toString());
                }
                // Changing the page size reloads everything: loadData resets spin2 to "All
                // Categories", and its selection rebuilds a_videos and the pages with the new
                // rowSize.
                loadData();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        AppLog.d(TAG, "onClick() called with: v = [" + view + "]");
        switch (view.getId()) {
            case R.id.btnRefresh:
                getDetails();
                break;
        }
    }


    public class AsyncHttpPost extends AsyncTask<String, String, String> { // Fetch all blogs and categories from server
        @Override
        protected void onPreExecute() { // Before works start
            AppLog.d(TAG, "onPreExecute() called");
            super.onPreExecute();
            // Marks the request as in flight before doInBackground starts; onPostExecute or the
            // dialog's Cancel clears it.
            isAPICalling = true;
        }

        @Override
        protected String doInBackground(String... params) { // Works in background(fetch blogs list from server)
            AppLog.d(TAG, "doInBackground() called with: params = [" + params + "]");
            try {
                // Turns off HTTP keep-alive for the whole process by setting a system property,
                // not just for this request.
                System.setProperty("http.keepAlive", "false");
                AppLog.d(TAG, "Url: " + params[0]);
                AppLog.d(TAG, "uid: " + uid);

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                // The user id travels both as a header and as the UID form field, and the user
                // token as a header from MyFunctions.
                httpPost.setHeader("uid", uid);
                httpPost.setHeader("usertoken", mf.getUserToken());
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("UID", uid));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line;
                StringBuffer sb = new StringBuffer();
                String output = System.getProperty("line.separator");
                // The whole body is read line by line and each line is re-terminated with the
                // platform separator, so a successful result ends with a line break.
                while ((line = rd.readLine()) != null) {
                    sb.append(line + output);
                }
                rd.close();
                String result = sb.toString();
                AppLog.d(TAG, "result: " + result);
                return result;
            } catch (Exception e) {
                error = e.toString();
                return error;
            }
        }

        @Override
        protected void onPostExecute(String result) { // After all works done(store blogs and categories, then reload)
            AppLog.d(TAG, "onPostExecute() called with: result = " + result);
            AppLog.d(TAG, result.length() + " " + result);
            pd.dismiss();
            AppLog.d(TAG, "result :" + result);
            String json = result;
            // A reply without any "[" is taken to be a plain-text error from the server or from
            // doInBackground, and it is shown as-is in the dialog.
            if (!json.contains("[")) {
                AppLog.d(TAG, "if (!result.contains");
                json = json.trim();
                String title = "Error Message";
                showDialog1(title, json);
                lrEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText("Sorry, No Blogs Found.");
                AppLog.d(TAG, "Network Error");
            } else {
                AppLog.d(TAG, "else (!result.contains");
                // The reply is expected as two JSON arrays joined by "~": blogs first, then
                // categories. In "[b]~[c]", kk points at the "]" of the first array.
                int kk = json.indexOf("]~[");
                AppLog.d(TAG, "kk: " + kk);
                // An empty categories array ("~[]") or a missing separator is reported as no
                // blogs, and the cache is left untouched.
                if (kk != -1 && !json.contains("~[]")) {
                    AppLog.d(TAG, " else (kk");
                    lrEmpty.setVisibility(View.GONE);
                    // json1 keeps the closing "]" (ending at kk + 1), and json2 starts after "~"
                    // (at kk + 2) at the opening "[" of the second array.
                    String json1 = json.substring(0, kk + 1);
                    String json2 = json.substring(kk + 2);
                    try {
                        // All three cache tables and all in-memory lists are wiped before parsing.
                        // If parsing then fails, the cache stays empty until a later successful
                        // download.
                        dba.deleteAll6();
                        dba.deleteAll12();
                        dba.deleteAll10();
                        clearAll();

                        JSONArray jArray1 = new JSONArray(json1);
                        for(int i=0; i<jArray1.length(); i++) {
                            JSONObject json_data1 = jArray1.getJSONObject(i);
                            String brand1 = json_data1.getString("brand");
                            String category1 = json_data1.getString("category");
                            String nid1 = json_data1.getString("nid");
                            String tid1 = json_data1.getString("tid");
                            String subject1 = json_data1.getString("title");
                            String body1 = json_data1.getString("body");
                            // The timestamp comes from btimestamp, otherwise from atimestamp,
                            // otherwise it is empty.
                            String timestamp1 = "";
                            if(json_data1.has("btimestamp")) {
                                timestamp1 = json_data1.getString("btimestamp");
                            }else if(json_data1.has("atimestamp")) {
                                timestamp1 = json_data1.getString("atimestamp");
                            }
                            String comments_json1 = "";
                            if(json_data1.has("comments_json")) {
                                comments_json1 = json_data1.getString("comments_json");
                            }
                            // Rows whose blog item has no "pdf" key store an empty PDF path; every
                            // inserted row gets status "1".
                            if(json_data1.has("pdf")) {
                                String pdf = json_data1.getString("pdf");
                                dba.insert6("", nid1, tid1, subject1, body1, "", "", comments_json1, timestamp1, brand1, category1, pdf, "1");
                            }else {
                                dba.insert6("", nid1, tid1, subject1, body1, "", "", comments_json1, timestamp1, brand1, category1, "", "1");
                            }

                            // comments_json is itself a JSON array string; each comment becomes a
                            // row keyed by the blog's nid, with pid passed in two argument
                            // positions.
                            if(comments_json1.length() > 0) {
                                JSONArray jArray1c = new JSONArray(comments_json1);
                                for(int i2=0; i2<jArray1c.length(); i2++) {
                                    JSONObject json_data1c = jArray1c.getJSONObject(i2);
                                    String cid = json_data1c.getString("cid");
                                    String pid = json_data1c.getString("pid");
                                    String uids = json_data1c.getString("uid");
                                    String username = json_data1c.getString("subject");
                                    String usmessage = json_data1c.getString("comment");
                                    String ustimestamp = json_data1c.getString("ctimestamp");

                                    dba.insert10("", nid1, cid, pid, pid, uids, "", "", username, usmessage, ustimestamp, "1");
                                }
                            }
                        }

                        // Categories are parsed in their own try block, so a category error is
                        // reported as "Error Message 1" after the blogs are already stored.
                        try {
                            AppLog.d(TAG, "blogs :" + json2);
                            JSONArray jArray2 = new JSONArray(json2);
                            if(jArray2.length() == 0){
                                showDialog1("Error Message", "No Blogs found!");
                            } else {
                                for(int i2=0; i2<jArray2.length(); i2++) {
                                    JSONObject json_data2 = jArray2.getJSONObject(i2);
                                    String tid2 = json_data2.getString("tid");
                                    String category2 = json_data2.getString("category");
                                    dba.insert12(tid2, category2);
                                }
                                // Rebuilds the lists from the freshly written tables. Because
                                // categories now exist, loadData takes the cached branch and does
                                // not download again.
                                loadData(); // Load all blogs from local database
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            String title = "Error Message 1";
                            showDialog1(title, e.toString());
                            AppLog.d(TAG, "REGISTERACTIVITY:ERROR Network Error");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        String title = "Error Message 2";
                        showDialog1(title, e.toString());
                        AppLog.d(TAG, "REGISTERACTIVITY:ERROR Network Error");
                    }
                } else {
                    AppLog.d(TAG, " if (kk");
                    String title = "Error Message";
                    String msg = "No Blogs found!";
                    showDialog1(title, msg);
                    lrEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Sorry, No Blogs Found.");
                }
            }
            // Reached on every path, including errors, so the in-flight flag is always cleared
            // when the task completes normally.
            pd.dismiss();
            isAPICalling = false;
        }
    }
}
