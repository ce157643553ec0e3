/*
 * Shows a list of events backed by a local table that acts as a cache of the server's event list.
 * On start, loadData reads the user id from a stored record, then either fills eight parallel
 * string lists from the cached table or starts AsyncHttpPost. That task posts the user id, parses
 * a JSON array reply, rewrites the cached table and calls loadData again, which rebuilds the list
 * through setAdapter. The spinner filters the cached rows by category. All these paths share the
 * parallel lists, which clearAll empties before each rebuild.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.adapters.EventsListAdapter;
import com.my.onlinevarsity.adapters.EventsRecords;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.MyFunctions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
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
 * Listens to its own spinner for category choices and to its refresh button for clicks.
 */
public class Fragment_Events extends BaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    private static final String TAG ="Fragment_Events";
    private View rootView;
    Activity activity;
    MyFunctions mf;
    DBAdapter dba;
    private ListView list;
    private ProgressDialog pd;
    /**
     * Row objects built from the parallel lists; this same list is passed to each new
     * EventsListAdapter, and clearAll empties it.
     */
    ArrayList<EventsRecords> a_events;

    /**
     * uid and type are read from the stored record in loadData; error holds the text of the last
     * request's exception and stays empty on success, which onPostExecute uses to tell the two
     * outcomes apart.
     */
    private String uid="", type="",error="";
    Spinner spin1;
    TextView tvEmpty;
    LinearLayout lrEmpty;
    ImageView btnRefresh;
    /**
     * True from onPreExecute until the reply is handled or the request is canceled; while set,
     * setAdapter does not show the empty message.
     */
    boolean isAPICalling=false;
    /**
     * Parallel lists: index i in each describes the same event, so every add must go to all eight
     * in the same order, or setAdapter will pair the wrong fields or run past a shorter list.
     */
    ArrayList<String> a_title = new ArrayList<String>();
    ArrayList<String> a_details = new ArrayList<String>();
    ArrayList<String> a_img_path = new ArrayList<String>();
    ArrayList<String> a_fdate = new ArrayList<String>();
    ArrayList<String> a_tdate = new ArrayList<String>();
    ArrayList<String> a_timestamp = new ArrayList<String>();
    ArrayList<String> a_brand = new ArrayList<String>();
    ArrayList<String> a_status = new ArrayList<String>();
    ArrayList<String> c_brands = new ArrayList<String>();
    /**
     * Set to 1 after the first automatic fetch for an empty table, so an empty reply does not make
     * loadData fetch again in a loop.
     */
    int first=0;
    /**
     * The running request, kept so the dialog's Cancel button can stop it; null until getDetails
     * starts one.
     */
    AsyncHttpPost asyncHttpPost=null;
    /**
     * When 1, the next loadData goes to the server instead of the cache and resets this to 0.
     */
    int refresh=0;

    public Fragment_Events() {
    }

    /**
     * Passing 1 makes the first load fetch from the server even when cached rows exist.
     */
    public Fragment_Events(int ref) {
        refresh=ref;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_events, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // initViews needs the host activity, which is taken from getActivity just before it runs.
        initViews();
    }

    private void initViews() {
        mf = new MyFunctions(activity);
        dba = new DBAdapter(activity);
        // The connection is opened once here, and every cursor in the methods below is read from
        // it.
        dba.open();
        spin1 = rootView.findViewById(R.id.spin1);
        spin1.setOnItemSelectedListener(this);
        btnRefresh = rootView.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);
        list = rootView.findViewById(R.id.events_list);
        lrEmpty=rootView.findViewById(R.id.lrEmpty);
        tvEmpty=rootView.findViewById(R.id.tvEmpty);
        // Hidden until a load decides whether there is anything to show.
        lrEmpty.setVisibility(View.GONE);
        pd = new ProgressDialog(activity);
        pd.setMessage("Please wait while loading...");
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        // cancel(true) stops onPostExecute from running, so the list and the local table are left
        // as they were, and the request flag is cleared here.
        pd.setButton("Cancel", (dialog, which) -> {
            asyncHttpPost.cancel(true);
            isAPICalling=false;
            pd.dismiss();
        });
        a_events = new ArrayList<>();
        // Runs last, because loadData may show the dialog or set the list's adapter, and both must
        // already exist.
        loadData();
    }

    /**
     * Builds one EventsRecords per index of the parallel lists and replaces the list view's
     * adapter. a_events is not cleared here, so callers run clearAll first, as loadData and
     * onItemSelected both do. The empty message appears only when no rows were built and no
     * request is in flight.
     */
    public void setAdapter() {
        AppLog.d(TAG,"setAdapter() called");
        for (int i = 0; i < a_title.size(); i++) {
            a_events.add(new EventsRecords(a_title.get(i), a_details.get(i),a_img_path.get(i),a_fdate.get(i),a_tdate.get(i),a_timestamp.get(i),a_brand.get(i),a_status.get(i)));
        }
        EventsListAdapter adapter=new EventsListAdapter(activity, a_events, uid);
        list.setAdapter(adapter);
        if (a_events.size() == 0 && !isAPICalling) {
            lrEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText("Sorry, No Events Found.");
        } else {
            lrEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Adds twelve copies of one fixed sample record to a_events and shows them, hiding the
     * spinner; it reads none of the parallel lists.
     */
    public void setAdapterTemp() {
        for (int i = 0; i < 12; i++) {
            a_events.add(new EventsRecords("Android Event", "ahkjsdhjhgaisdohjwboefbosdhbwhebohbdoshbaoebfohdoabweofhbasdofboauw","http://icons.example/static/resources/icons/set112/f2afb6f7.png","17/12/2017","31/12/17","1254554845245221","abcd","1"));
        }
        EventsListAdapter adapter=new EventsListAdapter(activity, a_events, uid);
        list.setAdapter(adapter);
        if (a_events.size() == 0 && !isAPICalling) {
            lrEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText("Sorry, No Events Found.");
            spin1.setVisibility(View.GONE);
        } else {
            lrEmpty.setVisibility(View.GONE);
            if (c_brands.size() == 1) {
                spin1.setVisibility(View.GONE);
            } else {
                spin1.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the event list from the server and rewrites the cached table. The request runs off
     * the main thread and the reply is handled on it; an exception becomes the returned text and
     * is also saved in error.
     */
    public class AsyncHttpPost extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLog.d(TAG,"onPreExecute() called");
            isAPICalling=true;
            // Reset so a failure from an earlier run is not mistaken for one in this run.
            error="";
        }

        @Override
        protected String doInBackground(String... params) {
            AppLog.d(TAG,"doInBackground() called with: params = [" + params + "]");
            try {
                AppLog.d(TAG,"Url: "+params[0]);
                AppLog.d(TAG,"uid: "+uid);
                // This system property is process-wide, so it stays set after this request ends.
                System.setProperty("http.keepAlive", "false");

                AppLog.d(TAG,"Url: "+params[0]);
                AppLog.d(TAG,"uid: "+uid);
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(params[0]);
                // The user id is sent both as a header, beside the token from MyFunctions, and as
                // the form field UID.
                httppost.setHeader("uid", uid);
                httppost.setHeader("usertoken", mf.getUserToken());

                List<NameValuePair> list = new ArrayList<>();
                list.add(new BasicNameValuePair("UID", uid));
                httppost.setEntity(new UrlEncodedFormEntity(list));
                HttpResponse httpResponse = httpclient.execute(httppost);
                HttpEntity httpEntity = httpResponse.getEntity();
                // read response
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                StringBuffer sb = new StringBuffer();
                String line = "";
                String NL = System.getProperty("line.separator");
                while ((line = reader.readLine()) != null) {
                    sb.append(line + NL);
                }
                reader.close();
                String result = sb.toString();
                AppLog.d(TAG,"result: "+result);
                return result;
            } catch (Exception e) {
                // Any failure, such as a malformed URL or a network error, is reported through
                // error; onPostExecute then shows it and leaves the cached table untouched.
                error = e.toString();
                return error;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            AppLog.d(TAG,"onPostExecute() called with: result = " + result);
            pd.dismiss();
            // Cleared before the result is handled, so that an empty list shows its message.
            isAPICalling=false;
            AppLog.d(TAG,"error : "+error);
            AppLog.d(TAG,"result: "+result);
            // Three outcomes: a request error shows the exception text; a reply with no '[' is
            // treated as a server message and shown as is; anything else is parsed as a JSON array
            // of events.
            if (error.length() == 0) {
                AppLog.d(TAG,"if ");
                if (!result.contains("[")) {
                    AppLog.d(TAG,"result.contains");
                    result = result.trim();
                    showDialog1("Message",result);
                    lrEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Sorry, No Events Found.");
                    AppLog.d(TAG,"Network Error");
                } else {
                    AppLog.d(TAG,"else result.contains");
                    lrEmpty.setVisibility(View.GONE);
                    try {
                        // The old cache and lists are dropped before parsing, so a reply that
                        // fails part way leaves the table holding only the events inserted before
                        // the failure.
                        clearAll();
                        dba.deleteAll4();
                        c_brands.clear();
                        JSONArray obj = new JSONArray(result);
                        AppLog.d(TAG,"Events Data :"+uid);
                        String eStatus=null;
                        for (int i = 0; i < obj.length(); i++) {
                            JSONObject event = obj.getJSONObject(i);
                            // A Status field marks an entry as a message to show rather than an
                            // event to store.
                            if(event.has("Status")&&event.getString("Status")!=null){
                                eStatus=event.getString("Status");
                            }
                            if(eStatus==null) {
                                String from = event.getString("from");
                                String to = event.getString("to");
                                String title = event.getString("title");
                                String brand = event.getString("cat");

                                // from and to are read by fixed positions in the form yyyy-MM-dd
                                // HH:mm: characters 0 to 9 give the date, 11 to 12 the hour and 14
                                // to 15 the minute, which MyFunctions formats. A shorter value
                                // throws, and the catch below shows the exception.
                                String date_from = mf.convertToDATE(from.substring(0, 10));
                                String time_from = mf.convertToTIME(from.substring(11, 13), from.substring(14, 16));
                                String date_to = mf.convertToDATE(to.substring(0, 10));
                                String time_to = mf.convertToTIME(to.substring(11, 13), to.substring(14, 16));

                                // A one-day event shows its date once as the row title; otherwise
                                // the title is the two dates joined with " - ".
                                if (date_from.equals(date_to)) {
                                    a_title.add(date_from);
                                } else {
                                    a_title.add(date_from + " - " + date_to);
                                }
                                a_details.add(title);
                                // Fields the reply lacks get fixed values: no thumbnail, a
                                // placeholder timestamp and status 1.
                                a_img_path.add("");
                                a_fdate.add(time_from);
                                a_tdate.add(time_to);
                                a_timestamp.add("00:00 AM");
                                a_brand.add(brand);
                                a_status.add("1");
                                // Each parsed event is also written to the local table, so later
                                // loads and the spinner filter can read it.
                                dba.insert4("", a_title.get(i), a_details.get(i), a_img_path.get(i), a_fdate.get(i), a_tdate.get(i), a_timestamp.get(i), a_brand.get(i), a_status.get(i));
                            }else {
                                AppLog.d(TAG,"else showDilog");
                                showDialog1("Message",eStatus);
                                lrEmpty.setVisibility(View.VISIBLE);
                                tvEmpty.setText("Sorry, No Events Found.");
                            }
                        }
                        // Rebuilds the view from the freshly written table rather than from the
                        // lists just filled; loadData clears those lists and rereads them, and
                        // with an empty table it fetches again only if first is still 0.
                        loadData();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDialog1("Message",e.toString());
                        AppLog.d(TAG,"Network Error");
                    }
                }
            } else {
                AppLog.d(TAG,"main else ");
                showDialog1("Message",error);
                AppLog.d(TAG,"Network Error");
            }
        }
    }

    /**
     * Shows the blocking dialog and starts a new request; without a connection it only shows a
     * toast. Each call makes a new task, since an AsyncTask can run only once.
     */
    protected void getDetails() {
        AppLog.d(TAG,"getDetails() called");
        if (mf.isConnectingToInternet()) {
            pd.show();
            asyncHttpPost = new AsyncHttpPost();
            asyncHttpPost.execute(getResources().getString(R.string.url1) + "get_events.php");
        } else {
            Toast.makeText(activity, "No internet connection!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads uid and type from the record with id 1 (the last row wins if the cursor has several),
     * then fetches or rebuilds from the cache. With refresh set it always fetches. With an empty
     * table it fetches only on the first try, and otherwise shows the empty message. When it does
     * fetch here, execute has already run onPreExecute, so isAPICalling is set by the time
     * setAdapter runs and the empty message stays hidden.
     */
    private void loadData() {
        AppLog.d(TAG,"loadData() called");
        Cursor c = dba.selectByID(1);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            uid = c.getString(c.getColumnIndex("uid"));
            type = c.getString(c.getColumnIndex("type"));
            c.moveToNext();
        }
        c.close();
        // Empties the lists before any reread, so rows are not appended twice.
        clearAll();
        if (refresh == 1) {
            refresh = 0;
            getDetails();
        } else {
            Cursor c1 = dba.selectAll4();
            if (c1.getCount() == 0) {
                if (first == 0) {
                    getDetails();
                    first = 1;
                }
            } else {
                c1.moveToFirst();
                while (!c1.isAfterLast()) {
                    String title = c1.getString(c1.getColumnIndex("event_title"));
                    String details = c1.getString(c1.getColumnIndex("event_details"));
                    String img_path = c1.getString(c1.getColumnIndex("event_thumbnail"));
                    String fdate = c1.getString(c1.getColumnIndex("event_fdate"));
                    String tdate = c1.getString(c1.getColumnIndex("event_tdate"));
                    String timestamp = c1.getString(c1.getColumnIndex("timestamp"));
                    String brand = c1.getString(c1.getColumnIndex("brand"));
                    String status = c1.getString(c1.getColumnIndex("status"));

                    a_title.add(title);
                    a_details.add(details);
                    a_img_path.add(img_path);
                    a_fdate.add(fdate);
                    a_tdate.add(tdate);
                    a_timestamp.add(timestamp);
                    a_brand.add(brand);
                    a_status.add(status);
                    c1.moveToNext();
                }
                c_brands.clear();
                // The spinner gets "All" first and then five category labels; because they are
                // added in code order, onItemSelected's position matches the code it maps to. The
                // spinner is set only when the cache has rows.
                ArrayAdapter<CharSequence> adapter1 = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item);
                adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                c_brands.add("All");
                adapter1.addAll("All", "Ace", "Arena", "Aviation", "Ahna", "Maac");
                spin1.setAdapter(adapter1);
            }
            c1.close();
            setAdapter();
        }
    }

    /**
     * Shows the title and message with Cancel and Retry buttons; Retry calls getDetails, so every
     * error path that uses this offers a new request.
     */
    private void showDialog1(String title,String message) {
        AppLog.d(TAG,"showDialog1() called with: title = [" + title + "], message = [" + message + "]");
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setNegativeButton("Cancel", (dialog, which) -> {
            // Canceled.
            dialog.dismiss();
        });

        alert.setPositiveButton("Retry", (dialog, whichButton) -> {
            dialog.dismiss();
            getDetails();
        });
        alert.create().show();
    }

    /**
     * Empties all eight parallel lists and a_events together, keeping their lengths equal; every
     * rebuild starts from here.
     */
    public void clearAll() {
        a_title.clear();
        a_details.clear();
        a_fdate.clear();
        a_tdate.clear();
        a_img_path.clear();
        a_timestamp.clear();
        a_brand.clear();
        a_status.clear();
        a_events.clear();
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        AppLog.d(TAG,"onItemSelected() called with: arg0 = [" + arg0 + "], arg1 = [" + arg1 + "], arg2 = [" + arg2 + "], arg3 = [" + arg3 + "]");
        clearAll();
        if (arg2 == 0) {
            Cursor c = dba.selectAll4();
            if (c.getCount() != 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String title = c.getString(c.getColumnIndex("event_title"));
                    String details = c.getString(c.getColumnIndex("event_details"));
                    String img_path = c.getString(c.getColumnIndex("event_thumbnail"));
                    String fdate = c.getString(c.getColumnIndex("event_fdate"));
                    String tdate = c.getString(c.getColumnIndex("event_tdate"));
                    String timestamp = c.getString(c.getColumnIndex("timestamp"));
                    String brand = c.getString(c.getColumnIndex("brand"));
                    String status = c.getString(c.getColumnIndex("status"));

                    a_title.add(title);
                    a_details.add(details);
                    a_img_path.add(img_path);
                    a_fdate.add(fdate);
                    a_tdate.add(tdate);
                    a_timestamp.add(timestamp);
                    a_brand.add(brand);
                    a_status.add(status);
                    c.moveToNext();
                }
            }
            c.close();
        } else{

            // Labels map to codes 1 to 5 in spinner order, so position 3 gives code 3; any other
            // label gives 0.
            String brnd = spin1.getItemAtPosition(arg2).toString();
            int brandvalue=0;
            if (brnd.equals("Ace")) {
                brandvalue = 1;
            } else if (brnd.equals("Arena")) {
                brandvalue = 2;
            } else if (brnd.equals("Aviation")) {
                brandvalue = 3;
            } else if (brnd.equals("Ahna")) {
                brandvalue = 4;
            } else if (brnd.equals("Maac")) {
                brandvalue = 5;
            } else {
                brandvalue = 0;
            }
            // The code is passed to select4 as text.
            Cursor c = dba.select4("" + brandvalue);
            if (c.getCount() != 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String title = c.getString(c.getColumnIndex("event_title"));
                    String details = c.getString(c.getColumnIndex("event_details"));
                    String img_path =c.getString(c.getColumnIndex("event_thumbnail"));
                    String fdate = c.getString(c.getColumnIndex("event_fdate"));
                    String tdate = c.getString(c.getColumnIndex("event_tdate"));
                    String timestamp = c.getString(c.getColumnIndex("timestamp"));
                    String brand = c.getString(c.getColumnIndex("brand"));
                    String status = c.getString(c.getColumnIndex("status"));

                    a_title.add(title);
                    a_details.add(details);
                    a_img_path.add(img_path);
                    a_fdate.add(fdate);
                    a_tdate.add(tdate);
                    a_timestamp.add(timestamp);
                    a_brand.add(brand);
                    a_status.add(status);
                    c.moveToNext();
                }
            }
            c.close();
        }
        setAdapter();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRefresh:
                getDetails();
                break;
        }
    }
}
