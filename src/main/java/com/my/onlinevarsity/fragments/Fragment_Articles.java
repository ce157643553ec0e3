/*
 * Shows a paged, category-filtered list of articles that are cached in a local database and
 * refreshed from a server. On start, loadData reads the signed-in uid and the cached category and
 * article rows. It fetches through AsyncHttpPost when a refresh was requested, or when the cache
 * is empty and no fetch has yet been started that way; the fetch replaces both tables and calls
 * loadData again. setAdapter fills the category spinner, whose selection handler rebuilds a_videos
 * from the database for the chosen category and hands them to setListViewPage, which builds page
 * buttons and shows one page of at_videos at a time. The page-size spinner changes rowSize and
 * reloads everything, and the isAPICalling flag keeps the empty message hidden while a fetch is
 * running.
 */
package com.my.onlinevarsity.fragments;

import android.annotation.SuppressLint;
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
import com.my.onlinevarsity.adapters.ArticlesListAdapter;
import com.my.onlinevarsity.adapters.ArticlesRecords;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.Constants;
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
 * Acts as its own click listener for the refresh button and its own selection listener for both
 * spin2 and spin3, telling them apart by view id.
 */
public class Fragment_Articles extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = "Fragment_Articles";
    private View rootView;
    private MyFunctions mf;
    private DBAdapter dba;
    private RadioGroup mLinearScroll;  // ListView的pagination布局
    private ListView list;
    private String error = "";
    private ImageView btnRefresh;
    private ProgressDialog pd;
    /**
     * rowSize is the number of articles per page, with 0 meaning all on one page; total is the
     * count of cached article rows from the last loadData that found any, and it decides whether
     * the page-size spinner is shown.
     */
    private int rowSize = 10, total = 0;
    private String uid = "", type = "";
    Activity activity;
    private boolean isAPICalling = false;
    /**
     * a_videos holds every record of the currently selected category; at_videos holds only the
     * rows of the page on screen and is the list handed to each new ArticlesListAdapter.
     */
    ArrayList<ArticlesRecords> a_videos, at_videos;
    private Spinner spin1, spin2, spin3;
    ArrayAdapter<String> adapter2, adapter3;
    /**
     * The a_ lists are parallel columns indexed alike: entry i of each belongs to the same article
     * row, so they are always filled and cleared together.
     */
    private ArrayList<String> a_nid = new ArrayList<String>();
    private ArrayList<String> a_tid = new ArrayList<String>();
    private ArrayList<String> a_title = new ArrayList<String>();
    private ArrayList<String> a_body = new ArrayList<String>();
    ArrayList<String> a_img_path = new ArrayList<String>();
    ArrayList<String> a_timestamp = new ArrayList<String>();
    ArrayList<String> a_brand = new ArrayList<String>();
    ArrayList<String> a_category = new ArrayList<String>();
    ArrayList<String> a_pdf_path = new ArrayList<String>();
    ArrayList<String> a_status = new ArrayList<String>();
    /**
     * acategories and atids are parallel too: spinner position p (p ≥ 1) maps to atids.get(p - 1),
     * because position 0 is the added "All Categories" entry.
     */
    ArrayList<String> acategories = new ArrayList<String>();
    ArrayList<String> atids = new ArrayList<String>();
    LinearLayout lrEmpty;
    TextView tvEmpty;
    /**
     * first turns 1 after the first fetch started by an empty cache, so an empty database does not
     * start a new fetch on every later loadData.
     */
    int first = 0;
    /**
     * A value of 1, set through the second constructor, forces one network fetch on the next
     * loadData.
     */
    int refresh = 0;
    AsyncHttpPost asyncHttpPost = null;
    /**
     * Entries for spin3; positions 0 to 4 parse to page sizes, and position 5 maps to rowSize 0.
     */
    String[] max_size = {"10", "20", "30", "40", "50", "All"};

    public Fragment_Articles() {
        Log.d(TAG, "Fragment_Articles() called");
    }

    /**
     * The system recreates fragments through the no-argument constructor, so a refresh value
     * passed here is lost on recreation and refresh falls back to 0.
     */
    @SuppressLint("ValidFragment")
    public Fragment_Articles(int refresh) {
        Log.d(TAG, "Fragment_Articles() called with: refresh = [" + refresh + "]");
        this.refresh = refresh;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.layout_articles, container, false);
        return rootView;
    }

    /**
     * Setup waits until here because initViews needs the activity for the database, adapters and
     * dialogs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        initViews();
    }


    /**
     * Opens the database, wires both spinners and the refresh button, and builds the shared
     * progress dialog before loadData runs, since both loadData and the fetch rely on these.
     */
    private void initViews() {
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

        adapter3 = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i = 0; i < max_size.length; i++) {
            adapter3.add(max_size[i]);
        }
        spin3.setAdapter(adapter3);
        // Position 0 matches the initial rowSize of 10; when the spinner reports this selection,
        // onItemSelected calls loadData again.
        spin3.setSelection(0);

        btnRefresh = rootView.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);

        pd = new ProgressDialog(activity);
        pd.setMessage("Please wait while loading...");
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        // Cancelling the task stops AsyncTask from calling onPostExecute, so this handler must
        // dismiss the dialog and clear isAPICalling itself.
        pd.setButton("Cancel", (dialog, which) -> {
            asyncHttpPost.cancel(true);
            pd.dismiss();
            isAPICalling = false;
        });

        a_videos = new ArrayList<ArticlesRecords>();
        at_videos = new ArrayList<ArticlesRecords>();
        loadData();
    }

    /**
     * Without a connection only a toast is shown; no dialog appears and isAPICalling is left
     * unchanged.
     */
    protected void getDetails() {
        AppLog.d(TAG, "getDetails() called");

        // Checking INTERNET CONNECTION
        if (mf.isConnectingToInternet()) {
            pd.show();
            String GetUrl = getResources()
                    .getString(R.string.url1)
                    + "get_articles.php";
            // A new task is created for each fetch because an AsyncTask instance can run only
            // once; the field keeps the latest one so the dialog's Cancel button can reach it.
            asyncHttpPost = new AsyncHttpPost();
            asyncHttpPost.execute(GetUrl);
        } else {
            Toast.makeText(activity, "No internet connection!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the in-memory state from the database. uid and type come from selectByID(1),
     * keeping the last row's values if several rows come back. With refresh at 1 it only starts a
     * fetch. Otherwise it reads categories, then articles; an empty table starts a fetch only
     * while first is 0, and setAdapter is called in the empty and filled cases alike, so the
     * category spinner is reset on every pass through this branch.
     */
    private void loadData() {
        AppLog.d(TAG, "loadData() called");
        Cursor cursor = dba.selectByID(1);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            uid = cursor.getString(cursor.getColumnIndex("uid"));
            type = cursor.getString(cursor.getColumnIndex("type"));
            cursor.moveToNext();
        }
        cursor.close();
        // Clearing before either branch means repeated calls, such as after a page-size change or
        // a completed fetch, do not append duplicate rows.
        clearAll();
        if (refresh == 1) {
            // refresh is reset before fetching so that the loadData call made after the fetch
            // reads the database instead of fetching again.
            refresh = 0;
            getDetails();
        } else {
            cursor = dba.selectAll13();
            if (cursor.getCount() == 0) {
                if (first == 0) {
                    getDetails();
                    first = 1;
                }
            } else {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String tid = "", category = "";

                    tid = cursor.getString(cursor.getColumnIndex("tid"));
                    category = cursor.getString(cursor.getColumnIndex("category"));

                    atids.add(tid);
                    acategories.add(category);
                    cursor.moveToNext();
                }
                cursor.close();
                cursor = dba.selectAll7();
                if (cursor.getCount() == 0) {
                    if (first == 0) {
                        getDetails();
                        first = 1;
                    }
                } else {
                    // total counts all cached articles regardless of the selected category;
                    // setListViewPage compares it with 10 to show or hide spin3.
                    total = cursor.getCount();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String nid = "", tid = "", title = "", body = "", img_path = "", timestamp = "", brand = "", category = "", pdf = "", status = "";

                        nid = cursor.getString(cursor.getColumnIndex("nid"));
                        tid = cursor.getString(cursor.getColumnIndex("tid"));
                        title = cursor.getString(cursor.getColumnIndex("article_title"));
                        body = cursor.getString(cursor.getColumnIndex("article_body"));
                        img_path = cursor.getString(cursor.getColumnIndex("article_thumbnail"));
                        timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                        brand = cursor.getString(cursor.getColumnIndex("brand"));
                        category = cursor.getString(cursor.getColumnIndex("category"));
                        status = cursor.getString(cursor.getColumnIndex("status"));
                        pdf = cursor.getString(cursor.getColumnIndex("article_pdf"));

                        a_nid.add(nid);
                        a_tid.add(tid);
                        a_title.add(title);
                        a_body.add(body);
                        a_img_path.add(img_path);
                        a_timestamp.add(timestamp);
                        a_brand.add(brand);
                        a_category.add(category);
                        a_status.add(status);
                        a_pdf_path.add(pdf);

                        cursor.moveToNext();
                    }
                }
            }
            // Closes whichever cursor was opened last: the category cursor when it was empty,
            // otherwise the article cursor.
            cursor.close();
            // The spinner selection that follows setAdapter lands in onItemSelected, which clears
            // and rereads the a_ columns filled above before building a_videos.
            setAdapter();
        }
    }

    /**
     * Every error path of the fetch uses this dialog; Retry calls getDetails again, which starts a
     * new task if a connection is available.
     */
    private void showDialog1(String t, final String m) {
        AlertDialog.Builder alert = new AlertDialog.Builder(
                activity);
        alert.setTitle(t);
        alert.setMessage(m);
        alert.setNegativeButton("Cancel",
                (dialog, which) -> dialog.dismiss());
        alert.setPositiveButton("Retry", (dialog, which) -> {
            dialog.dismiss();
            getDetails();
        });
        AlertDialog al = alert.create();
        al.show();
    }

    /**
     * Position 0 is the added "All Categories" entry, so category i of acategories sits at spinner
     * position i + 1; onItemSelected relies on this offset.
     */
    public void setAdapter() {
        AppLog.d(TAG, "setAdapter() called");
        adapter2 = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter2.add("All Categories");
        for (int i = 0; i < acategories.size(); i++) {
            adapter2.add(acategories.get(i));
        }
        spin2.setAdapter(adapter2);
        spin2.setSelection(0);
    }

    /**
     * Splits a_videos into full pages of rowSize plus one partial page. Example: 25 articles with
     * rowSize 10 give total_pages 2, extra 5 and pos 20, so buttons 1 and 2 show items 0–9 and
     * 10–19 through addItem, and button 3 shows items 20–24. With 7 articles total_pages is 0 and
     * all 7 are listed without buttons; with exactly 10, one full page is shown without buttons.
     */
    @SuppressLint("InflateParams")
    private void setListViewPage() {
        int total_pages = 0;
        int extra = 0;
        int pos = 0;
        int size = a_videos.size();
        // The threshold uses total, the full article count, not the size of the current category.
        if (total <= 10) {
            spin3.setVisibility(View.GONE);
        } else {
            spin3.setVisibility(View.VISIBLE);
        }
        if (rowSize == 0) {
            // "All": every item goes on a single page without page buttons
            total_pages = 0;
            extra = a_videos.size();
            pos = 0;
        } else {
            total_pages = a_videos.size() / rowSize;
            extra = a_videos.size() % rowSize;
            pos = rowSize * total_pages;
        }
        // Create RadioButton dynamically (pagination number)
        mLinearScroll.removeAllViewsInLayout();

        at_videos.clear();

        if (total_pages != 0) {
            // Exactly one full page needs no buttons.
            if (total_pages == 1 && extra == 0) {
                addItem(0);
            } else {
                for (int i = 0; i < total_pages; i++) {
                    View view1 = activity.getLayoutInflater().inflate(
                            R.layout.pagination_new, null);
                    final CustomRadioButton btn = view1
                            .findViewById(R.id.btn);
                    btn.setId(i);
                    btn.setText((i + 1) + "");
                    if (i == 0) {
                        btn.setChecked(true);
                    }
                    mLinearScroll.addView(view1);
                    if (i == 0) {
                        addItem(i);
                    }
                    // The loop index is copied into a final local so each button's listener shows
                    // its own page.
                    final int this_pos = i;
                    btn.setOnClickListener(v -> addItem(this_pos));
                }
            }
        }
        // Adding Rest RadioButton
        if (extra != 0) {
            // Fewer items than one page, or rowSize 0 for All: pos is 0 in both cases, so every
            // item from the start is shown directly.
            if (total_pages == 0) {
                at_videos.clear();
                for (int i = 0; i < extra; i++) {
                    at_videos.add(i, a_videos.get(pos));
                    pos++;
                }
                list.setAdapter(new ArticlesListAdapter(activity,
                        at_videos, uid));
            } else {
                // The partial last page gets its own button, numbered total_pages + 1, but it is
                // neither shown first nor pre-checked.
                View view1 = activity.getLayoutInflater().inflate(
                        R.layout.pagination_new, null);
                CustomRadioButton btn = view1
                        .findViewById(R.id.btn);
                btn.setId(total_pages);
                btn.setText((total_pages + 1) + "");
                mLinearScroll.addView(view1);
                // pos and extra are captured as finals so the listener rereads the partial page
                // from its starting index on each click.
                final int this_pos = pos;
                final int this_extra = extra;
                btn.setOnClickListener(v -> {
                    int lwp = this_pos;
                    at_videos.clear();
                    for (int i = 0; i < this_extra; i++) {
                        at_videos.add(i, a_videos.get(lwp));
                        lwp++;
                    }
                    list.setAdapter(new ArticlesListAdapter(activity, at_videos, uid));
                });
            }
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Only full-page buttons are counted here; with ten or more the button row is
        // left-aligned, and fewer are centered.
        if (total_pages >= 10) {
            params.gravity = Gravity.LEFT;
        } else {
            params.gravity = Gravity.CENTER;
        }
        mLinearScroll.setLayoutParams(params);
    }

    /**
     * Shows page i as items i*rowSize through i*rowSize + rowSize - 1; for example, page 1 with
     * rowSize 20 shows items 20–39. It assumes page i is full, which holds because this class only
     * calls it for indexes below total_pages.
     */
    public void addItem(int i) { // 添加ListView的listitem
        at_videos.clear();
        int s = i * rowSize;
        for (int j = 0; j < rowSize; j++) {
            at_videos.add(j, a_videos.get(s));
            s++;
        }
        list.setAdapter(new ArticlesListAdapter(activity, at_videos, uid));
    }

    /**
     * Empties every list, categories included, before a full reload or after a fetch; clearAll2
     * below keeps acategories and atids so that a category change can still map spinner positions
     * to tids.
     */
    public void clearAll() {
        a_nid.clear();
        a_tid.clear();
        a_title.clear();
        a_body.clear();
        a_img_path.clear();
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

    public void clearAll2() {
        a_nid.clear();
        a_tid.clear();
        a_title.clear();
        a_body.clear();
        a_img_path.clear();
        a_timestamp.clear();
        a_brand.clear();
        a_category.clear();
        a_pdf_path.clear();
        a_status.clear();
        a_videos.clear();
        at_videos.clear();
    }

    /**
     * Handles both spinners by id. For spin2, position 0 reads every cached article and position p
     * reads the articles for atids.get(p - 1) through select73. Each row becomes an
     * ArticlesRecords in a_videos, with empty strings in the same first and seventh fields that
     * insert7 is given as empty strings.
     */
    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                               long arg3) {
        Spinner spinner = (Spinner) arg0;
        Cursor cursor;
        switch (spinner.getId()) {
            case R.id.spin2:
                clearAll2();
                String nid = "", tid = "", title = "", body = "", img_path = "", timestamp = "", brand = "", category = "", pdf = "", status = "";

                if (arg2 == 0)
                    cursor = dba.selectAll7();
                else
                    cursor = dba.select73(atids.get(arg2 - 1));

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    nid = cursor.getString(cursor.getColumnIndex("nid"));
                    tid = cursor.getString(cursor.getColumnIndex("tid"));
                    title = cursor.getString(cursor.getColumnIndex("article_title"));
                    body = cursor.getString(cursor.getColumnIndex("article_body"));
                    img_path = cursor.getString(cursor.getColumnIndex("article_thumbnail"));
                    timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                    brand = cursor.getString(cursor.getColumnIndex("brand"));
                    category = cursor.getString(cursor.getColumnIndex("category"));
                    pdf = cursor.getString(cursor.getColumnIndex("article_pdf"));
                    status = cursor.getString(cursor.getColumnIndex("status"));
                    a_nid.add(nid);
                    a_tid.add(tid);
                    a_title.add(title);
                    a_body.add(body);
                    a_img_path.add(img_path);
                    a_timestamp.add(timestamp);
                    a_brand.add(brand);
                    a_category.add(category);
                    a_pdf_path.add(pdf);
                    a_status.add(status);

                    cursor.moveToNext();
                }
                cursor.close();
                for (int i = 0; i < a_nid.size(); i++) {
                    a_videos.add(new ArticlesRecords("", a_nid.get(i), a_tid
                            .get(i), a_title.get(i), a_body.get(i), a_img_path
                            .get(i), "", a_timestamp.get(i), a_brand.get(i),
                            a_category.get(i), a_pdf_path.get(i), a_status.get(i)));
                }
                // While a fetch is running, an empty category does not show the empty message
                // because the fetch may still fill the tables; setListViewPage then runs with no
                // items.
                if (a_videos.size() == 0 && !isAPICalling) {
                    lrEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Sorry, No Articles Found.");
                } else {
                    lrEmpty.setVisibility(View.GONE);
                    setListViewPage();
                }
                break;
            case R.id.spin3:
                // Position 5 is "All" in max_size, which cannot be parsed as a number, so it maps
                // to rowSize 0; other positions parse their label, for example position 2 gives
                // 30. loadData then rebuilds the list with the new page size.
                if (arg2 == 5) {
                    rowSize = 0;
                } else {
                    rowSize = Integer.parseInt(spin3.getItemAtPosition(arg2).toString());
                }
                loadData();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Posts the uid to the article endpoint off the main thread and handles the reply on the main
     * thread. onPreExecute sets isAPICalling, and onPostExecute clears it after storing the
     * result.
     */
    @SuppressLint("StaticFieldLeak")
    public class AsyncHttpPost extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isAPICalling = true;
            AppLog.d(TAG, "onPreExecute() called");
        }

        /**
         * Sends uid both as a header and as the form field UID, with the user token from
         * MyFunctions as another header, and returns the whole body joined with line separators.
         * Any exception returns its toString text instead, which onPostExecute shows as an error
         * unless that text contains "[".
         */
        @Override
        protected String doInBackground(String... params) {
            AppLog.d(TAG, "doInBackground() called with: params = [" + params[0] + "]");
            try {
                System.setProperty("http.keepAlive", "false");
                AppLog.d(TAG, "Url: " + params[0]);
                AppLog.d(TAG, "uid: " + uid);
                AppLog.d(TAG, "usertoken: [hidden]");
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                httpPost.setHeader("uid", uid);
                httpPost.setHeader("usertoken", mf.getUserToken());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("UID", uid));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);

                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));

                StringBuffer stringBuffer = new StringBuffer();

                String line, lineSeparator = System.getProperty("line.separator");

                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line + lineSeparator);
                }
                bufferedReader.close();

                String result = stringBuffer.toString();

                AppLog.d(TAG, "result : " + result);
                return result;

            } catch (Exception e) {
                error = e.toString();
                return error;
            }
        }

        /**
         * Expects two JSON arrays joined by "~", articles first and categories second, for example
         * "[{...}]~[{...}]". Text without "[" is shown as an error, and a reply without the "]~["
         * separator or with an empty category array ("~[]") counts as no articles.
         */
        @Override
        protected void onPostExecute(String result) {
            String resultToDisplay = "";
            AppLog.d(TAG, "result.length(): " + result.length() + ", result: " + result);
            pd.dismiss();
            if (!result.contains("[")) {
                resultToDisplay = result.trim();
                showDialog1("Error Message", resultToDisplay);
                lrEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText("Sorry, No Articles Found.");
                AppLog.d(TAG, "Network Error");
            } else {
                String resultArticle = "", resultCategory = "";
                int separatorIndex = result.indexOf("]~[");
                if (separatorIndex != -1) {
                    if (result.contains("~[]")) {
                        resultToDisplay = "No Articles found!";
                        showDialog1("Error Message", resultToDisplay);
                        lrEmpty.setVisibility(View.VISIBLE);
                        tvEmpty.setText("Sorry, No Articles Found.");
                    } else {
                        lrEmpty.setVisibility(View.GONE);
                        // separatorIndex points at the closing "]" of the article array, so
                        // substring(0, separatorIndex + 1) keeps that bracket and
                        // substring(separatorIndex + 2) starts at the "[" of the category array,
                        // skipping the "~".
                        resultArticle = result.substring(0, separatorIndex + 1);
                        resultCategory = result.substring(separatorIndex + 2);
                        try {
                            // Both cached tables and all lists are emptied before any row is
                            // parsed; rows are then inserted one by one as they are read.
                            dba.deleteAll7();
                            dba.deleteAll13();
                            clearAll();

                            System.out.println("Articles result : " + resultArticle);

                            JSONArray mainArray = new JSONArray(resultArticle);
                            JSONObject jsonObject;
                            for (int i = 0; i < mainArray.length(); i++) {
                                jsonObject = mainArray.getJSONObject(i);
                                String brand = jsonObject.getString("brand");
                                String category = jsonObject.getString("category");
                                String nid = jsonObject.getString("nid");
                                String tid = jsonObject.getString("tid");
                                String title = jsonObject.getString("title");
                                String body = jsonObject.getString("body");
                                String timestamp = jsonObject.getString("atimestamp");
                                // The thumbnail is always stored empty and every article gets
                                // status "1"; only the pdf column depends on whether the object
                                // has a "pdf" key.
                                String img_path = "";
                                if (jsonObject.has("pdf")) {
                                    String pdf = "", status = "1";
                                    pdf = jsonObject.getString("pdf");
                                    dba.insert7("", nid, tid, title, body, img_path, "", timestamp, brand, category, pdf, status);
                                } else { // no pdf
                                    String status = "1";
                                    dba.insert7("", nid, tid, title, body, img_path, "", timestamp, brand, category, "", status);
                                }
                            }
                            try {
                                mainArray = new JSONArray(resultCategory);
                                // An empty category array leaves the new article rows stored but
                                // does not reload the list; only a non-empty one leads to
                                // loadData.
                                if (mainArray.length() == 0) {
                                    resultToDisplay = "No categories found!";
                                    showDialog1("Error Message", resultToDisplay);
                                } else {
                                    for (int i = 0; i < mainArray.length(); i++) {
                                        jsonObject = mainArray.getJSONObject(i);
                                        String tid = jsonObject.getString("tid");
                                        String category = jsonObject.getString("category");
                                        dba.insert13(tid, category);
                                    }
                                    // refresh is already 0 here, so loadData reads the freshly
                                    // stored rows instead of fetching again; isAPICalling is still
                                    // true during this call.
                                    loadData();
                                }
                            } catch (Exception ex) {
                                resultToDisplay = ex.toString();
                                showDialog1("Error Message", resultToDisplay);
                                AppLog.d(TAG, "Network Error");
                            }
                        } catch (Exception e) {
                            resultToDisplay = e.toString();
                            showDialog1("Error Message", resultToDisplay);
                            AppLog.d(TAG, "Network Error");
                        }
                    }
                } else {
                    resultToDisplay = "No Articles found!";
                    showDialog1("Error Message", resultToDisplay);
                    lrEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Sorry, No Articles Found.");
                }
            }
            // Every branch reaches this point, so the flag is cleared whatever the result was.
            pd.dismiss();
            isAPICalling = false;
        }
    }

    /**
     * The refresh button passes an event to Constants.GA_Trackin and then fetches unconditionally,
     * regardless of first or refresh.
     */
    @Override
    public void onClick(View arg0) {
        if (arg0.getId() == R.id.btnRefresh) {
            Constants.GA_Trackin(activity, "OnlineVarsity::Articles", "Articles-Button-Refresh-Clicked",
                    "on " + "Articles List");
            getDetails();
        }
    }
}
