/*
 * Shows the user's notes as a paged list that is fed from a local database table and refilled from
 * a server. loadData reads the user id, copies the cached notes into six parallel lists, and
 * setAdapter zips them into NotesRecords. setListViewPage then splits those records into pages of
 * rowSize, with one radio button per page. When the cache is empty, or on refresh, retry or a
 * refresh broadcast, AsyncHttpPost fetches the notes, replaces the cached rows and calls loadData
 * again, so the screen is rebuilt from the database. The spinner changes the page size and
 * re-reads only the cache.
 */
package com.my.onlinevarsity.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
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

import androidx.core.content.ContextCompat;

import com.my.onlinevarsity.EditNote;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.adapters.NotesListAdapter;
import com.my.onlinevarsity.adapters.NotesRecords;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.Constants;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.CustomRadioButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_MyNotes extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

    private static final String TAG="Fragment_MyNotes";
	private View rootView;
	Activity activity;
	private ProgressDialog pd;
	MyFunctions mf;

	DBAdapter dba;
	private ListView list;
	LinearLayout lrEmpty;
	ImageView btnRefresh, btnAdd;
	TextView tvEmpty;
	private RadioGroup mLinearScroll;

	/**
	 * uid is filled by loadData, sent by AsyncHttpPost as both a header and a form field, and
	 * passed to every NotesListAdapter.
	 */
	private String uid = "",type="";
	/**
	 * Set by doInBackground when the request throws; an empty value tells onPostExecute that the
	 * response text can be used.
	 */
	private String error = "";

	/**
	 * True from onPreExecute until onPostExecute or the dialog's Cancel button; while it is set,
	 * setAdapter does not show the empty message.
	 */
	boolean isAPICalling=false;

	/**
	 * Parallel lists: index i in each belongs to the same note, so they must be filled and cleared
	 * together, as clearAll does.
	 */
	ArrayList<String> a_nid = new ArrayList<>();
	ArrayList<String> a_vid = new ArrayList<>();
	ArrayList<String> a_changed = new ArrayList<>();
	ArrayList<String> a_title = new ArrayList<>();
	ArrayList<String> a_body = new ArrayList<>();
	ArrayList<String> a_status = new ArrayList<>();

	/**
	 * first limits the automatic fetch on an empty cache to once per fragment instance; refresh is
	 * set by the broadcast receiver and consumed in onStart.
	 */
	int first = 0;
	int refresh = 0;

	AsyncHttpPost asyncHttpPost = null;
	/**
	 * a_notes holds every note built by setAdapter; at_notes holds only the page currently handed
	 * to the list adapter.
	 */
	ArrayList<NotesRecords> a_notes, at_notes;
	Spinner spin3;
	ArrayAdapter<String> adapter3;

	/**
	 * rowSize is notes per page, where 0 means all notes on one page; total is the row count from
	 * the last non-empty cache read.
	 */
	int rowSize = 10, total = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.layout_mynotes, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		initViews();
	}

	private void initViews() {
		AppLog.d(TAG,"initViews() called");
		mf = new MyFunctions(activity);
		dba = new DBAdapter(activity);
		dba.open();
		list = rootView.findViewById(R.id.notes_list);
		mLinearScroll = rootView.findViewById(R.id.linear_scroll);
		lrEmpty = rootView.findViewById(R.id.lrEmpty);
		tvEmpty = rootView.findViewById(R.id.tvEmpty);
		lrEmpty.setVisibility(View.GONE);
		pd = new ProgressDialog(activity);
		pd.setMessage("Please wait while loading...");
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		// Cancelling stops the task and clears isAPICalling here, because onPostExecute is not
		// called for a cancelled AsyncTask.
		pd.setButton("Cancel",(dialog, which) -> {
            asyncHttpPost.cancel(true);
            pd.dismiss();
            isAPICalling=false;
        });
		btnRefresh = rootView.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);

		btnAdd = rootView.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(this);

		spin3 = rootView.findViewById(R.id.spin3);
		spin3.setOnItemSelectedListener(this);
		adapter3 = new ArrayAdapter<>(activity,
				android.R.layout.simple_spinner_item);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Entries come from max_size, so position 0 is "10", matching the default rowSize.
		for (int i = 0; i < max_size.length; i++)
			adapter3.add(max_size[i]);
		spin3.setAdapter(adapter3);
        spin3.setSelection(0);

		// Registered as not exported, so only broadcasts sent from within the app reach it.
		ContextCompat.registerReceiver(activity, refreshReceiver, new IntentFilter("com.my.aptech.refresh.notes"), ContextCompat.RECEIVER_NOT_EXPORTED);
		a_notes = new ArrayList<>();
		at_notes = new ArrayList<>();

		loadData();
	}

	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.d(TAG,"onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
			// Only a flag is set; the fetch runs in onStart, so a broadcast received while this
			// screen is hidden is acted on when it returns.
			refresh = 1;
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		if (refresh == 1) {
			getDetails();
			refresh = 0;
		}
	}

	public void setAdapter() {
		AppLog.d(TAG,"setAdapter() called");
		// Appends to a_notes without clearing it; loadData calls clearAll first, so no note is
		// added twice.
		for (int j = 0; j < a_title.size(); j++) {
			a_notes.add(new NotesRecords(a_nid.get(j), a_vid.get(j), a_changed
					.get(j), a_title.get(j), a_body.get(j), a_status.get(j)));
		}
		// While a fetch is running, an empty cache is not reported as empty; setListViewPage then
		// finds nothing to page and only clears the page buttons.
		if (a_notes.size() == 0 && !isAPICalling) {
			lrEmpty.setVisibility(View.VISIBLE);
			tvEmpty.setText("Sorry, No Notes Found.");
		} else {
			lrEmpty.setVisibility(View.GONE);
			setListViewPage();
		}
	}

	/**
	 * Sets the List view pagging starts
	 */
	private void setListViewPage() {
		AppLog.d(TAG,"setListViewPage() called");
		/**
		 * Whichever clicked through paging number It get the start positon and
		 * end position and stored in those variables.
		 */
		int start = 0, end = 0;
		/**
		 * Checks whether the list more than 10?
		 */
		int listSize = a_notes.size();
		// Uses total, the cached row count, so with 10 or fewer notes the spinner stays hidden
		// whatever page size is chosen.
		if (total <= 10) {
			spin3.setVisibility(View.GONE);
		} else {
			spin3.setVisibility(View.VISIBLE);
		}

		/**
		 * Here the arraylist data is processed for paging. Arraylist size
		 * divided by rowSize - here default 10. Finds how many pages it needed.
		 * A rowSize of 0 shows all items as one remaining portion.
		 */
		int numberOfColumns = 0, ros;
		// Example: 23 notes with rowSize 10 give numberOfColumns 2, ros 3 and end 20, that is, two
		// full pages plus a three-note remainder starting at index 20; with rowSize 0 they give no
		// full pages and ros 23.
		if (rowSize == 0) {
			numberOfColumns = 0;
			ros = a_notes.size();
			end = 0;
		} else {
			numberOfColumns = a_notes.size() / rowSize;
			ros = a_notes.size() % rowSize;
			end = numberOfColumns * rowSize;
		}
		/**
		 * this will remove all previous stored pages (number button) so that It
		 * store for new one.
		 */
		mLinearScroll.removeAllViewsInLayout();
		/**
		 * This will clear the pagination listAdatper which is temperary store
		 * at_notes
		 */
		at_notes.clear();
		// Ends as the number of full pages, because the loop's update sets it to j after each
		// step; it becomes the id and label of the remainder button.
		int countSize = 0;
		/**
		 * Checks the number of page needed. if it "0" it is straight away goes
		 * to last else if start from 1.
		 */
		if (numberOfColumns != 0) {

			/**
			 * Check the page equal to 1 and result will be "0" initiate the
			 * Adapter
			 */
			if (numberOfColumns == 1 && ros == 0) {
				// Exactly one full page and no remainder: the page is shown with no buttons at
				// all.
				addItem(0);
			} else {
				/**
				 * This will start from 1 and add the button to the layout.
				 * Don't need to worry about the additions we use
				 * RadioButton and RadioGroup so it will take care of adding and
				 * removing.
				 */
				for (int j = 0; j < numberOfColumns; j++, countSize = j) {

					@SuppressLint("InflateParams") View view = activity
							.getLayoutInflater().inflate(
									R.layout.pagination_new, null);
					CustomRadioButton radioButton = view
							.findViewById(R.id.btn);
					// Ids are 0-based page indexes while labels are 1-based; the first button
					// starts checked and its page is loaded at once.
					radioButton.setId(j);
					radioButton.setText(String.valueOf(j + 1));
					if (j == 0)
						radioButton.setChecked(true);
					mLinearScroll.addView(view);
					if (j == 0) {
						addItem(j);
					}

					// Captured per iteration, so each button loads its own page through addItem.
					final int count = j;
					radioButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							addItem(count);
						}
					});
				}
			}
		}
		/**
		 * This will remaining arraylist items when page is "0" . It will make
		 * sure that all items are stored and show to user.
		 */
		if (ros != 0) {
			/**
			 * check for easy , whether its the only remaining data to be
			 * stored.
			 */
			if (numberOfColumns == 0) {
				// No full pages: all ros notes from index 0 go straight into the list with no page
				// buttons, which also covers the All choice.
				at_notes.clear();
				for (int j = 0; j < ros; j++) {
					/**
					 * this create arraylist using ListAdapter class by adding
					 * arraylist a_notes to at_notes.
					 */
					at_notes.add(j, a_notes.get(start));
					start += 1;
				}
				/**
				 * Simply initiate the notes Adapter for last portion.
				 */
				NotesListAdapter adapter = new NotesListAdapter(activity,
						at_notes, uid);
				list.setAdapter(adapter);
			} else {

				/**
				 * This is same as above mentioned functions but incrementing
				 * count all times.
				 */
				@SuppressLint("InflateParams") View view = activity
						.getLayoutInflater().inflate(R.layout.pagination_new,
								null);
				CustomRadioButton radioButton = view.findViewById(R.id.btn);
				radioButton.setId(countSize);
				radioButton.setText(String.valueOf((countSize + 1)));
				mLinearScroll.addView(view);
				// The remainder page is shown only when its button is clicked; in the 23-note
				// example it copies indexes 20 to 22.
				final int startPos = end;
				final int endPos = ros;
				radioButton.setOnClickListener(view1 -> {
                    int k = startPos;
                    at_notes.clear();
                    for (int i1 = 0; i1 < endPos; i1++) {
                        at_notes.add(i1, a_notes.get(k));
                        k += 1;
                    }
                    NotesListAdapter adapter = new NotesListAdapter(activity, at_notes, uid);
                    list.setAdapter(adapter);
                });
			}
		}

		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// Ten or more full-page buttons are aligned left and fewer are centred; the remainder
		// button is not counted.
		if (numberOfColumns >= 10) {
			layoutParams.gravity = Gravity.LEFT;
		} else {
			layoutParams.gravity = Gravity.CENTER;
		}

		mLinearScroll.setLayoutParams(layoutParams);
	}

	/**
	 * Now it creates the listAdapter with Page wise
	 */
	public void addItem(int count) {
		AppLog.d(TAG,"addItem() called with: count = [" + count + "]");
		/**
		 * Creates arraylist and add the arraylist with start and end position.
		 * Start from 0 and End with declared rowsize.
		 */
		at_notes.clear();
		/**
		 * Uses the for loop to add the data to arraylist
		 */
		int start = count * rowSize;
		// count must name a full page, since exactly rowSize items are copied starting at count
		// times rowSize; callers pass only indexes below numberOfColumns. Example: count 2 with
		// rowSize 10 copies indexes 20 to 29.
		for (int j = 0; j < rowSize; j++) {
			at_notes.add(j, a_notes.get(start));
			start += 1;
		}

		NotesListAdapter adapter = new NotesListAdapter(activity, at_notes,
				uid);
		list.setAdapter(adapter);
	}

	protected void getDetails() {
		AppLog.d(TAG,"getDetails() called");
		boolean isInternet = mf.isConnectingToInternet();
		// Without a connection only a toast is shown, and the list keeps whatever the cache held.
		if (isInternet) {
			pd.show();
			asyncHttpPost = new AsyncHttpPost();
			asyncHttpPost.execute(getResources().getString(R.string.url1)
					+ "get_notes.php");
		} else {
			Toast.makeText(activity, "No internet connection!",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void loadData() {
		AppLog.d(TAG,"loadData() called");
		// uid and type come from the rows selectByID(1) returns; if there are several rows, the
		// last one wins.
		Cursor cursor = dba.selectByID(1);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			uid = cursor.getString(cursor.getColumnIndex("uid"));
			type = cursor.getString(cursor.getColumnIndex("type"));
		}
		cursor.close();
		clearAll();
		Cursor cu = dba.selectAll5();
		// An empty cache triggers a fetch only while first is 0; after that it falls through to
		// setAdapter, which shows the empty message.
		if (cu.getCount() == 0) {
			if (first == 0) {
				getDetails();
				first = 1;
			}
		} else {
			// total is updated only here, so it keeps its previous count when the cache is empty.
			total = cu.getCount();
			cu.moveToFirst();
			while (!cu.isAfterLast()) {
				String nid = cu.getString(cu
						.getColumnIndex("nid"));
				String vid = cu.getString(cu
						.getColumnIndex("vid"));
				String changed = cu.getString(cu
						.getColumnIndex("changed"));
				String title = cu.getString(cu
						.getColumnIndex("title"));
				String body = cu.getString(cu
						.getColumnIndex("body"));
				String status = cu.getString(cu
						.getColumnIndex("status"));

				a_nid.add(nid);
				a_vid.add(vid);
				a_changed.add(changed);
				a_title.add(title);
				a_body.add(body);
				a_status.add(status);
				cu.moveToNext();
			}
		}
		cu.close();
		setAdapter();
	}


	/**
	 * Alert box
	 */
	private void showDialog1(String title, String message) {
		AppLog.d(TAG,"showDialog1() called with: title = [" + title + "], message = [" + message + "]");
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setNegativeButton("Cancel",
				(dialog, which) -> dialog.dismiss());
		// Retry repeats the whole fetch through getDetails, including the connection check.
		alertDialog.setPositiveButton("Retry", (dialog, which) -> {
            dialog.dismiss();
            getDetails();
        });
		alertDialog.create().show();
	}

	public class AsyncHttpPost extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isAPICalling=true;
			error = "";
			AppLog.d(TAG,"onPreExecute() called");
		}

		@Override
		protected String doInBackground(String... params) {
			AppLog.d(TAG,"doInBackground() called with: params = [" + params + "]");
			String result = "";
			try {
				System.setProperty("http.keepAlive", "false");

				AppLog.d(TAG,"Url: " + params[0]);
				AppLog.d(TAG,"uid: " + uid);

				HttpClient hc = new DefaultHttpClient();
				HttpPost hp = new HttpPost(params[0]);
				// The user id goes in a uid header and a UID form field, and the token from
				// MyFunctions goes in a usertoken header.
				hp.setHeader("uid", uid);
				hp.setHeader("usertoken", mf.getUserToken());
				ArrayList<BasicNameValuePair> nvpList = new ArrayList<>();
				nvpList.add(new BasicNameValuePair("UID", uid));
				hp.setEntity(new UrlEncodedFormEntity(nvpList));
				HttpResponse hr = hc.execute(hp);
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						hr.getEntity().getContent()));

				StringBuffer sb = new StringBuffer();
				String line;
				String newLine = System.getProperty("line.separator");

				// Lines are rejoined with the platform line separator, so the text ends with a
				// separator; onPostExecute trims it only when showing it as a message.
				while ((line = rd.readLine()) != null) {
					sb.append(line + newLine);
				}
				rd.close();
				result = sb.toString();
				AppLog.d(TAG,"result: " + result);
			} catch (Exception e) {
				// Any failure is returned as the exception text and also kept in error, so
				// onPostExecute can tell it apart from a real response.
				error = e.toString();
				result = error;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			AppLog.d(TAG,"onPostExecute() called with: ");
			pd.dismiss();
			// Cleared before the result is handled, so that an empty list shows its message.
			isAPICalling=false;
			AppLog.d(TAG,"error : " + error);
			AppLog.d(TAG,"result: " + result);

			if (error.length() == 0) {
				AppLog.d(TAG,"if ");
				// A response with no '[' is not parsed as a JSON array; its trimmed text is shown
				// as the error message with a Retry option.
				if (!result.contains("[")) {
					AppLog.d(TAG,"result.contains");
					String msg = result.trim();
					showDialog1("Error Message", msg);
					lrEmpty.setVisibility(View.VISIBLE);
					tvEmpty.setText("Sorry, No Notes Found.");
					AppLog.d(TAG, "Network Error");
				} else {
					AppLog.d(TAG,"else result.contains");
					lrEmpty.setVisibility(View.GONE);
					try {

						// The lists and the cached table are emptied before parsing, so the
						// server's array replaces the local notes.
						clearAll();

						dba.deleteAll5();

						JSONArray c = new JSONArray(result);

						AppLog.d(TAG,c.length() + "");

						for (int i = 0; i < c.length(); i++) {
							JSONObject c1 = c.getJSONObject(i);

							String sid = c1.getString("sid");
							String vid = c1.getString("vid");
							String changed = c1.getString("changed");
							String title = c1.getString("title");
							String body = c1.getString("body");

							AppLog.d(TAG,sid);
							AppLog.d(TAG,vid);
							AppLog.d(TAG,changed);
							AppLog.d(TAG,title);
							AppLog.d(TAG,body);

							a_nid.add(sid);
							a_vid.add(vid);
							a_changed.add(changed);
							a_title.add(title);
							a_body.add(body);
							// Each fetched note is stored with status "1", and the JSON field sid
							// becomes the note's nid.
							a_status.add("1");

							// Index i is valid because the lists were cleared before the loop and
							// gain one entry per object.
							dba.insert5(a_nid.get(i), a_vid.get(i),
									a_changed.get(i), a_title.get(i),
									a_body.get(i), a_status.get(i));

						}
						// Rebuilds the screen from the database rather than from the lists just
						// filled, so what is shown matches the cache.
						loadData();
					} catch (Exception e) {
						e.printStackTrace();
						// Shows the exception text; rows inserted before the failing object remain
						// in the table.
						showDialog1("Error Message", e.toString());
						AppLog.d(TAG, e + "");
					}
				}
			} else {
				AppLog.d(TAG,"main else ");
				showDialog1("Error Message", error);
				lrEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText("Sorry, No Notes Found.");
			}
		}
	}

	public void clearAll() {
		a_nid.clear();
		a_vid.clear();
		a_changed.clear();
		a_title.clear();
		a_body.clear();
		a_status.clear();
		// Also empties a_notes so setAdapter can rebuild it without duplicates; at_notes is left
		// for setListViewPage to clear.
		a_notes.clear();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRefresh:
			Constants.GA_Trackin(activity, "OnlineVarsity::MyNotes",
					"MyNotes-Button-Refresh-Clicked", "on MyNotes List");
			getDetails();
			break;
		case R.id.btnAdd:
			Constants.GA_Trackin(activity, "OnlineVarsity::MyNotes",
					"MyNotes-Button-Add-Clicked", "on MyNotes List");
			// Opens EditNote with ids "0" and empty title, body, changed and status extras.
			Intent i = new Intent(activity, EditNote.class);
			i.putExtra("NID", "0");
			i.putExtra("VID", "0");
			i.putExtra("TITLE", "");
			i.putExtra("BODY", "");
			i.putExtra("CHANGED", "");
			i.putExtra("STATUS", "");
			startActivity(i);

			break;

		default:
			break;
		}
	}

	String[] max_size = new String[] { "10", "20", "30", "40", "50", "All" };

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		AppLog.d(TAG,"onItemSelected() called with: arg0 = [" + arg0 + "], arg1 = [" + arg1 + "], arg2 = [" + arg2 + "], arg3 = [" + arg3 + "]");
		switch (arg0.getId()) {
		case R.id.spin3:
			// The last entry, All, sets rowSize 0 so every note lands on one page; the other
			// entries are parsed as numbers.
			if(arg2==max_size.length-1) {
				rowSize = 0;
			}else{
				rowSize = Integer.parseInt(spin3.getItemAtPosition(arg2).toString());
			}
			// Only the cache is re-read; a page-size change makes no network request.
			loadData();
			break;
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}
}
