/*
 * Shows blog posts kept in a local database table as a paged list that the user narrows by brand,
 * category and page size. Rows flow from the server through AsyncHttpPost into the table via
 * insert6 and insert10. They come back out through loadData or the spin2 selection handler into
 * eleven index-aligned string lists, then into BlogsRecords in a_videos, and the page on screen is
 * copied into at_videos for the ListView. Spinner callbacks drive the chain: setAdapter fills
 * spin1 and calls setSpin2, whose new adapter makes spin2 report a selection, and that handler
 * queries the table and calls setListViewPage. The lists are shared fields, so each reload starts
 * with clearAll.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.adapters.BlogsListAdapter;
import com.my.onlinevarsity.adapters.BlogsRecords;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.Logs;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to all three spinners and the refresh button itself; onItemSelected tells the spinners
 * apart by view id.
 */
public class Fragment_Blogs2 extends Fragment implements AdapterView.OnItemSelectedListener,
		View.OnClickListener {

	Activity activity;
	DBAdapter dba;
	private ListView list;
	private LinearLayout mLinearScroll;
	MyFunctions mf;
	private ProgressDialog pd;
	/**
	 * Records matching the current brand and category filter, in table order; at_videos holds only
	 * the slice for the page on screen and is rebuilt on each page change.
	 */
	ArrayList<BlogsRecords> a_videos;
	ArrayList<BlogsRecords> at_videos;
	LinearLayout lrEmpty;
	TextView tvEmpty;
	Spinner spin1, spin2, spin3;
	ArrayAdapter<String> adapter1;
	ArrayAdapter<String> adapter2;
	/**
	 * Rows per page, taken from spin3; 0 stands for the All entry and turns paging off in
	 * setListViewPage.
	 */
	int rowSize = 10;
	/**
	 * Row count of the whole cached table at the last loadData that found rows, not of the
	 * filtered list; it only decides whether spin3 is hidden.
	 */
	int total = 0;
	ImageView btnRefresh;

	private String uid = "", type = "";
	private String error = "";

	/**
	 * Eleven parallel lists with one entry per row, kept index-aligned: they are appended together
	 * and emptied together by clearAll, and entry i of each is read to build one BlogsRecords.
	 */
	ArrayList<String> a_nid = new ArrayList<String>();
	ArrayList<String> a_tid = new ArrayList<String>();
	ArrayList<String> a_title = new ArrayList<String>();
	ArrayList<String> a_body = new ArrayList<String>();
	ArrayList<String> a_img_path = new ArrayList<String>();
	ArrayList<String> a_comments = new ArrayList<String>();
	ArrayList<String> a_timestamp = new ArrayList<String>();
	ArrayList<String> a_brand = new ArrayList<String>();
	ArrayList<String> a_category = new ArrayList<String>();
	ArrayList<String> a_pdf_path = new ArrayList<String>();
	ArrayList<String> a_status = new ArrayList<String>();
	ArrayAdapter<String> adapter3;
	/**
	 * Labels offered by spin1: All Categories followed by brand labels, built in setAdapter.
	 */
	ArrayList<String> c_brands = new ArrayList<String>();
	/**
	 * Set to 1 after the first automatic fetch so an empty table triggers a server request only
	 * once; loadData runs again after each spin3 selection and after each fetch, and without this
	 * an empty server reply would start another fetch.
	 */
	int first = 0;
	/**
	 * Set through the constructor; when 1, the next loadData fetches from the server instead of
	 * reading the table and resets it to 0, so later loads use the table.
	 */
	int refresh=0;
	/**
	 * The most recent task started by getDetails; the progress dialog's Cancel button cancels it.
	 */
	AsyncHttpPost asyncHttpPost = null;
	/**
	 * Page-size labels for spin3; position 5, All, is mapped to rowSize 0 rather than parsed.
	 */
	String[] max_size = { "10", "20", "30", "40", "50", "All" };
	/**
	 * Category names offered by spin2 when the chosen brand label is Ace; s2 serves Arena and sall
	 * every other label, including All Categories.
	 */
	String[] s1 = { ".NET", "Cloud Computing", "Databases", "Java",
			"Web World", "Others" };
	String[] s2 = { "Advertising", "Animation Concepts", "Animation Techniques",
			"Desktop Publishing", "E-Learning", "Film Editing", "Gaming",
			"Graphics", "Multimedia", "VFX", "Web Designing", "Others" };
	String[] sall = { ".NET", "Cloud Computing", "Databases", "Java",
			"Web World", "Advertising", "Animation Concepts",
			"Animation Techniques", "Desktop Publishing", "E-Learning",
			"Film Editing", "Gaming", "Graphics", "Multimedia", "VFX",
			"Web Designing", "Others" };

	public Fragment_Blogs2() {
	}

	public Fragment_Blogs2(int refresh) {
		this.refresh=refresh;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching; the views are looked up later through the activity, once
		// this layout is part of its hierarchy.
		return inflater.inflate(R.layout.layout_blogs, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews needs the host activity for findViewById and as the context for adapters and
		// dialogs, which is why setup waits until here.
		activity = getActivity();
		initViews();
	}

	private void initViews() {
		mf = new MyFunctions(activity);
		dba = new DBAdapter(activity);
		// Opened once here and closed in onDestroy; each query and insert in this class goes
		// through this instance.
		dba.open();

		list = activity.findViewById(R.id.videos_list);
		mLinearScroll = activity
				.findViewById(R.id.linear_scroll);

		lrEmpty = activity.findViewById(R.id.lrEmpty);
		tvEmpty = activity.findViewById(R.id.tvEmpty);
		lrEmpty.setVisibility(View.GONE);

		spin1 = activity.findViewById(R.id.spin1);
		spin1.setOnItemSelectedListener(this);
		// spin1 starts hidden; setAdapter hides it again when only one brand is present.
		spin1.setVisibility(View.GONE);

		spin2 = activity.findViewById(R.id.spin2);
		spin2.setOnItemSelectedListener(this);

		spin3 = activity.findViewById(R.id.spin3);
		spin3.setOnItemSelectedListener(this);
		adapter3 = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (int i = 0; i < max_size.length; i++) {
			adapter3.add(max_size[i]);
		}
		spin3.setAdapter(adapter3);
		// Once the spinner reports this selection, the spin3 branch of onItemSelected sets rowSize
		// to 10 and runs loadData again; the first flag keeps that second run from fetching twice
		// on an empty table.
		spin3.setSelection(0);

		btnRefresh = activity.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);
		// set Progress Bar
		pd = new ProgressDialog(activity);
		// Set Dialog Message
		pd.setMessage("Please wait while loading...");
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		// Cancel stops the running fetch; a cancelled AsyncTask does not run onPostExecute, so
		// nothing is parsed or written. The dialog is shown only by getDetails right after
		// asyncHttpPost is assigned, so the field is set whenever this button can be pressed.
		pd.setButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				asyncHttpPost.cancel(true);
				pd.dismiss();
			}
		});

		// Created before loadData because clearAll, which loadData calls first, empties these
		// lists too.
		a_videos = new ArrayList<BlogsRecords>();
		at_videos = new ArrayList<BlogsRecords>();

		loadData();
	}

	/**
	 * Starts one server fetch if the device reports a connection, otherwise only shows a Toast.
	 * Each call builds a new AsyncHttpPost, since a task instance can execute only once, and the
	 * progress dialog stays up until onPostExecute or Cancel dismisses it.
	 */
	protected void getDetails() {
		boolean connection = mf.isConnectingToInternet();
		if (connection) {
			pd.show();
			asyncHttpPost = new AsyncHttpPost();
			asyncHttpPost.execute(getResources().getString(R.string.url1)
					+ "get_blogs.php");
		} else {
			Toast.makeText(activity, "No internet connection!",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads uid and type from the row with id 1 (the last row wins if the cursor has several). It
	 * then either fetches from the server or copies every cached blog row into the parallel lists
	 * and hands them to setAdapter.
	 */
	private void loadData() {
		Cursor c = dba.selectByID(1);
		c.moveToFirst();
		while (c.isAfterLast() == false) {
			uid = c.getString(c.getColumnIndex("uid"));
			type = c.getString(c.getColumnIndex("type"));
			c.moveToNext();
		}
		c.close();
		clearAll();
		if(refresh==1){
			refresh=0;
			getDetails();
		}else {
			Cursor c_b = dba.selectAll6();
			if (c_b.getCount() == 0) {
				// An empty table triggers only the first automatic fetch; either way setAdapter
				// still runs, leaving spin1 with only All Categories when there are no rows.
				if (first == 0) {
					getDetails();
					first = 1;
				}
			} else {
				total = c_b.getCount();
				c_b.moveToFirst();
				while (c_b.isAfterLast() == false) {
					String nid = c_b.getString(c_b.getColumnIndex("nid"));
					String tid = c_b.getString(c_b.getColumnIndex("tid"));
					String title = c_b.getString(c_b.getColumnIndex("blog_title"));
					String body = c_b.getString(c_b.getColumnIndex("blog_body"));
					String thumb = c_b.getString(c_b.getColumnIndex("blog_thumbnail"));
					String comments = c_b.getString(c_b
							.getColumnIndex("blog_comments"));
					String timestamp = c_b.getString(c_b
							.getColumnIndex("timestamp"));
					String brand = c_b.getString(c_b.getColumnIndex("brand"));
					String category = c_b.getString(c_b
							.getColumnIndex("category"));
					String status = c_b.getString(c_b
							.getColumnIndex("status"));
					String pdf = c_b.getString(c_b.getColumnIndex("blog_pdf"));

					a_nid.add(nid);
					a_tid.add(tid);
					a_title.add(title);
					a_body.add(body);
					a_img_path.add(thumb);
					a_comments.add(comments);
					a_timestamp.add(timestamp);
					a_brand.add(brand);
					a_category.add(category);
					a_status.add(status);
					a_pdf_path.add(pdf);
					c_b.moveToNext();
				}
			}
			c_b.close();
			setAdapter();
		}
	}
	/**
	 * Shows an error text with Cancel, which only closes the dialog, and Retry, which closes it
	 * and calls getDetails for a fresh fetch.
	 */
	private void showDialog1(String title, String msg) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activity);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder
				.setMessage(msg)
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
				.setPositiveButton("Retry",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								getDetails();
							}
						});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	/**
	 * Builds spin1's brand labels from a_brand, wraps each row in a BlogsRecords, then picks
	 * spin2's category set from spin1's first entry. Brand codes 1 to 6 map to Ace, Arena,
	 * Aviation, Ahna, Maac and Aptech English.
	 */
	public void setAdapter() {
		c_brands.clear();
		adapter1 = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		c_brands.add("All Categories");

		for (int i = 0; i < this.a_title.size(); i++) {
			String brands = "Arena";
			if (i == 0) {
				// The first row always adds its label; any code outside 1 to 6 gives an empty
				// label, and a non-numeric brand makes parseInt throw NumberFormatException.
				switch (Integer.parseInt(this.a_brand.get(i))) {
					case 1: {
						brands = "Ace";
						break;
					}
					case 2: {
						brands = "Arena";
						break;
					}
					case 3: {
						brands = "Aviation";
						break;
					}
					case 4: {
						brands = "Ahna";
						break;
					}
					case 5: {
						brands = "Maac";
						break;
					}
					case 6: {
						brands = "Aptech English";
						break;
					}
					default: {
						brands = "";
						break;
					}
				}
				c_brands.add(brands);
				adapter1.add(brands);
			} else {
				int brand1 = Integer.parseInt(this.a_brand.get(i - 1));
				int brand2 = Integer.parseInt(this.a_brand.get(i));
				// A later row adds a label only when its code differs from the row before it, so
				// codes 2,2,5 yield Arena then Maac, while 2,5,2 yield Arena, Maac, Arena; the
				// result follows the order rows come out of the table.
				if (brand1 != brand2) {
					switch (brand2) {
						case 1: {
							brands = "Ace";
							break;
						}
						case 2: {
							brands = "Arena";
							break;
						}
						case 3: {
							brands = "Aviation";
							break;
						}
						case 4: {
							brands = "Ahna";
							break;
						}
						case 5: {
							brands = "Maac";
							break;
						}
						case 6: {
							brands = "Aptech English";
							break;
						}
						default: {
							brands = "";
							break;
						}
					}
					c_brands.add(brands);
					adapter1.add(brands);
				}
			}
			// Records are built in row order here, but clearAll below empties a_videos again; the
			// spin2 handler refills it.
			BlogsRecords records = new BlogsRecords("", a_nid.get(i),
					a_tid.get(i), a_title.get(i), a_body.get(i),
					a_img_path.get(i), "", a_comments.get(i),
					a_timestamp.get(i), a_brand.get(i), a_category.get(i),
					a_pdf_path.get(i), a_status.get(i));
			a_videos.add(records);
		}

		// The adapter is filled from c_brands below, so the labels the loop added are dropped and
		// no brand shows twice.
		adapter1.clear();
		// Two entries mean All Categories plus exactly one brand: the catch-all is dropped and
		// spin1 hidden, so with codes 2,2 spin1 holds only Arena and setSpin2 receives s2.
		if (c_brands.size() == 2) {
			c_brands.remove(0);
			for (int i = 0; i < c_brands.size(); i++) {
				adapter1.add(c_brands.get(i));
			}
			spin1.setAdapter(adapter1);
			spin1.setVisibility(View.GONE);
		} else {
			for (int i = 0; i < c_brands.size(); i++) {
				adapter1.add(c_brands.get(i));
			}
			spin1.setAdapter(adapter1);
		}
		// Clears the lists built above; the spin2 selection handler reloads them from the table,
		// filtered by the chosen brand and category, once setSpin2 installs its new adapter.
		clearAll();
		// Item 0 is the single brand when spin1 is hidden, otherwise All Categories, which selects
		// sall.
		String s = spin1.getItemAtPosition(0).toString();
		Log.d("SPIN", "Spin1 " + s);
		if (s.equals("Ace")) {
			setSpin2(s1);
		} else {
			if (s.equals("Arena")) {
				setSpin2(s2);
			} else {
				setSpin2(sall);
			}
		}
	}

	/**
	 * Splits a_videos into pages of rowSize rows, adds one numbered button per page to
	 * mLinearScroll and shows the first page. With 23 rows and rowSize 10, count is 2, mod 3 and
	 * index 20: buttons 1 to 3 appear, page 1 is shown, and button 3 shows rows 20 to 22. With
	 * exactly 10 rows only addItem(0) runs and no button appears; with 7 rows, or rowSize 0, all
	 * rows are shown without buttons.
	 */
	private void setListViewPage() {
		// build the page buttons and show the first page
		int size = a_videos.size();
		// Uses total, the size of the whole cache, so a filter that leaves few rows does not hide
		// spin3.
		if (total <= 10) {
			spin3.setVisibility(View.GONE);
		}
		int count = 0, mod = 0, index = 0;
		// rowSize 0 is the All choice: everything counts as remainder, which is shown directly
		// below without buttons.
		if (rowSize == 0) {
			mod = a_videos.size();
		} else {
			count = a_videos.size() / rowSize;
			mod = a_videos.size() % rowSize;
			index = count * rowSize;
		}
		// Drops the buttons from the previous filter or page size before new ones are added.
		mLinearScroll.removeAllViewsInLayout();
		at_videos.clear();
		if (count == 0) {

		} else {
			// A single full page with no remainder needs no button.
			if (count == 1 && mod == 0) {
				addItem(0);
			} else {
				for (int i = 0; i < count; i++) {
					Button b = new Button(activity);
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
							80, ViewGroup.LayoutParams.WRAP_CONTENT);
					param.setMargins(1, 1, 1, 1);
					b.setTextColor(Color.WHITE);
					b.setTextSize(20);
					// The button id and the listener carry the zero-based page, while the label is
					// one-based.
					b.setId(i);
					b.setText(String.valueOf(i + 1));
					mLinearScroll.addView(b, param);
					if (i == 0) {
						addItem(i);
					}
					// Copied into a final local because the loop variable changes each pass and
					// cannot be captured; each listener keeps its own page number.
					final int page = i;
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							addItem(page);
						}
					});

				}
			}
		}
		if (mod == 0) {

		} else {
			// With no full page the remainder is the whole list and is shown at once; otherwise it
			// gets the last button and is shown only when clicked.
			if (count == 0) {
				at_videos.clear();
				for (int i = 0; i < mod; i++) {
					at_videos.add(i, a_videos.get(index));
					index++;
				}
				BlogsListAdapter adapter = new BlogsListAdapter(activity,
						at_videos, uid);
				list.setAdapter(adapter);
			} else {
				Button b = new Button(activity);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						80, ViewGroup.LayoutParams.WRAP_CONTENT);
				param.setMargins(1, 1, 1, 1);
				b.setTextColor(Color.WHITE);
				b.setTextSize(20);
				b.setId(count);
				b.setText(String.valueOf(count + 1));
				mLinearScroll.addView(b, param);
				// Captured copies of the remainder length and its start, so the last button shows
				// rows index to index+mod-1; addItem cannot serve it because it always copies a
				// full rowSize.
				int mod1 = mod;
				int index1 = index;
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int j = index1;
						at_videos.clear();
						for (int i = 0; i < mod1; i++) {
							at_videos.add(i, a_videos.get(j));
							j++;
						}
						BlogsListAdapter adapter = new BlogsListAdapter(
								activity, at_videos, uid);
						list.setAdapter(adapter);
					}
				});
			}
		}
	}

	/**
	 * Shows page c by copying rowSize records starting at c*rowSize into at_videos and giving the
	 * list a new adapter over them. The page must be full: with 23 rows and rowSize 10, page 2
	 * would read index 23 and throw IndexOutOfBoundsException, so setListViewPage routes the
	 * partial last page elsewhere.
	 */
	public void addItem(int c) {
		// clear data from the temporary list
		at_videos.clear();
		int index = c * rowSize;
		for (int i = 0; i < rowSize; i++) {
			at_videos.add(i, a_videos.get(index));
			index++;
		}
		BlogsListAdapter adapter = new BlogsListAdapter(activity, at_videos,
				uid);
		list.setAdapter(adapter);
	}

	/**
	 * Fetches the blog list on a worker thread and, back on the main thread, replaces the cached
	 * blog and comment tables with it before reloading the view. Failures travel through the error
	 * field: doInBackground stores the exception text there and returns it, and onPostExecute
	 * branches on whether error is empty.
	 */
	public class AsyncHttpPost extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reset so an error from an earlier fetch does not decide this one's outcome.
			error = "";
			clearAll();
		}

		@Override
		protected String doInBackground(String... str) {
			try {
				System.setProperty("http.keepAlive", "false");

				HttpClient mHttpClient = new DefaultHttpClient();
				HttpPost mHttpPost = new HttpPost(str[0]);
				// The user's uid goes both in a header and in the form field UID, next to the
				// token from MyFunctions.
				mHttpPost.setHeader("uid", uid);
				mHttpPost.setHeader("usertoken", mf.getUserToken());

				List<NameValuePair> mNameValuePairs = new ArrayList<NameValuePair>();
				mNameValuePairs.add(new BasicNameValuePair("UID", uid));
				mHttpPost.setEntity(new UrlEncodedFormEntity(mNameValuePairs));

				HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);

				BufferedReader rd = new BufferedReader(new InputStreamReader(
						mHttpResponse.getEntity().getContent()));
				StringBuffer result = new StringBuffer("");
				String line = "";
				// Lines are rejoined with the platform separator because readLine strips line
				// endings; the JSON parser accepts either.
				String seperator = System.getProperty("line.separator");
				while ((line = rd.readLine()) != null) {
					result.append(line + seperator);
				}
				rd.close();
				return result.toString();
			} catch (Exception e) {
				error = e.toString();
				return error;
			}
		}

		@Override
		protected void onPostExecute(String result1) {

			Logs.v("REGISTERDEVICESERVICE_RESULT", result1.length() + " "
					+ result1);
			Toast.makeText(activity, result1, Toast.LENGTH_LONG).show();
			// Index of the first ][ in the reply, or -1; it is only shown as a Toast.
			int i = result1.indexOf("][");
			Toast.makeText(activity, i + "", Toast.LENGTH_LONG).show();
			// Dismissed before any branch so the dialog closes on success and on every error path.
			pd.dismiss();
			if (error.length() == 0) {
				// A reply without [ cannot hold the expected JSON array, so its trimmed text is
				// treated as the server's message and offered with Retry.
				if (!result1.contains("[")) {
					String error = result1.trim();
					showDialog1("Error Message", error);
					Logs.v("REGvISTERACTIVITY:ERROR", "Network Error");
				} else {
					try {
						// Both cached tables are emptied before parsing, so a successful parse
						// leaves exactly this reply's posts and comments.
						dba.deleteAll6();
						dba.deleteAll10();
						clearAll();

						JSONArray array = new JSONArray(result1);

						for (int j = 0; j < array.length(); j++) {
							JSONObject object = array.getJSONObject(j);

							String brand = object.getString("brand");
							String category = object.getString("category");
							String nid = object.getString("nid");
							String tid = object.getString("tid");
							String title = object.getString("title");
							String body = object.getString("body");
							String timestamp = object.getString("btimestamp");
							String comments_json = object
									.getString("comments_json");
							// Posts without a pdf key are stored with an empty pdf value; status
							// is always stored as 1.
							if (object.has("pdf")) {
								String pdf = object.getString("pdf");
								dba.insert6("", nid, tid, title, body, "", "",
										comments_json, timestamp, brand,
										category, pdf, "1");
							} else {
								dba.insert6("", nid, tid, title, body, "", "",
										comments_json, timestamp, brand,
										category, "", "1");
							}

							// The post's comments arrive as a JSON string, stored whole with the
							// post and also parsed here into one insert10 row per comment, keyed
							// by the post's nid.
							JSONArray array1 = new JSONArray(comments_json);

							for (int k = 0; k < array1.length(); k++) {
								JSONObject object1 = array1.getJSONObject(k);

								String cid = object1.getString("cid");
								String id = object1.getString("pid");
								// This local uid shadows the field, so the user's uid used for
								// requests is not overwritten by a commenter's.
								String uid = object1.getString("uid");
								String subject = object1.getString("subject");
								String comment = object1.getString("comment");
								timestamp = object1.getString("ctimestamp");
								dba.insert10("", nid, cid, id, id, uid, "",
										"", subject, comment, timestamp, "1");
							}
						}
						// refresh is 0 by now, so loadData reads the freshly written table instead
						// of fetching again.
						loadData();
					} catch (Exception e) {
						String error = e.toString();
						showDialog1("Error Message", error);
						Logs.v("REGISTERACTIVITY:ERROR", "Network Error");
					}
				}
			} else {
				showDialog1("Error Message", error);
				Logs.v("REGISTERACTIVITY:ERROR", "Network Error");
			}
		}
	}

	/**
	 * Empties the eleven parallel lists together with a_videos and at_videos so they stay
	 * index-aligned; it does not replace the ListView's adapter or remove page buttons.
	 */
	public void clearAll() {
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
		// Closes the DBAdapter opened in initViews.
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

	/**
	 * A spin1 change only swaps spin2's category list; the data reload happens when spin2 then
	 * reports its new selection. A spin3 change sets the page size and rebuilds everything through
	 * loadData.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View v, int arg2, long arg3) {
		switch (arg0.getId()) {
		case R.id.spin1:
			Log.d("SPIN", "Spin1");
			clearAll();
			String s = spin1.getItemAtPosition(arg2).toString();
			Log.d("SPIN", "Spin1 " + s);
			if (s.equals("Ace")) {
				setSpin2(s1);
			} else {
				if (s.equals("Arena")) {
					setSpin2(s2);
				} else {
					setSpin2(sall);
				}
			}
			break;

		// Reloads the rows matching spin1's brand and spin2's category from the table and pages
		// them.
		case R.id.spin2:
			clearAll();
			Log.d("SPIN", "Spin2");
			int p1 = spin1.getSelectedItemPosition();
			String c1 = spin1.getItemAtPosition(p1).toString();
			Log.d("SPIN", "Spin2 1 " + c1);
			String s3 = spin2.getItemAtPosition(arg2).toString();
			Log.d("SPIN", "Spin2 " + s3);
			// Maps spin1's label back to its brand code; All Categories and the empty label of an
			// unknown code both leave 0, which means any brand.
			int brand = 0;
			if (c1.equals("Ace")) {
				brand = 1;
			} else if (c1.equals("Arena")) {
				brand = 2;
			} else if (c1.equals("Aviation")) {
				brand = 3;
			} else if (c1.equals("Ahna")) {
				brand = 4;
			} else if (c1.equals("Maac")) {
				brand = 5;
			} else if (c1.equals("Aptech English")) {
				brand = 6;
			} else if (c1.equals("All Categories")) {
				brand = 0;
			}
			Log.d("SPIN", "Spin2 " + brand);
			// Position 0 of spin2 is All Categories: all rows, or only those of one brand through
			// select61.
			if (arg2 == 0) {
				Cursor c = null;
				if (brand == 0) {
					c = dba.selectAll6();
				} else {
					c = dba.select61(brand + "");
				}
				Log.d("SPIN", "Spin2 " + c.getCount() + " arg2=0");
				if (c.getCount() == 0) {

				} else {
					c.moveToFirst();
					while (c.isAfterLast() == false) {
						String nid = c
								.getString(c.getColumnIndex("nid"));
						String tid = c
								.getString(c.getColumnIndex("tid"));
						String title = c.getString(c.getColumnIndex("blog_title"));
						String body = c.getString(c.getColumnIndex("blog_body"));
						String thumb = c
								.getString(c.getColumnIndex("blog_thumbnail"));
						String comments = c.getString(c
								.getColumnIndex("blog_comments"));
						String timestamp = c.getString(c
								.getColumnIndex("timestamp"));
						String brand1 = c
								.getString(c.getColumnIndex("brand"));
						String category = c.getString(c
								.getColumnIndex("category"));
						String status = c.getString(c
								.getColumnIndex("status"));
						String pdf = c.getString(c.getColumnIndex("blog_pdf"));

						a_nid.add(nid);
						a_tid.add(tid);
						a_title.add(title);
						a_body.add(body);
						a_img_path.add(thumb);
						a_comments.add(comments);
						a_timestamp.add(timestamp);
						a_brand.add(brand1);
						a_category.add(category);
						a_status.add(status);
						a_pdf_path.add(pdf);
						c.moveToNext();
					}
				}
				c.close();
			} else {
				// For a named category, rows come from select62 and are checked again here: the
				// category must match, and so must the brand unless brand is 0. With spin1 on
				// Arena and spin2 on VFX, only rows with category VFX and brand 2 are kept.
				Cursor c = dba.select62(s3 + "");
				Log.d("SPIN", "Spin2 " + c.getCount() + " arg2");
				if (c.getCount() == 0) {

				} else {
					c.moveToFirst();
					while (c.isAfterLast() == false) {
						String nid = c
								.getString(c.getColumnIndex("nid"));
						String tid = c
								.getString(c.getColumnIndex("tid"));
						String title = c.getString(c.getColumnIndex("blog_title"));
						String body = c.getString(c.getColumnIndex("blog_body"));
						String thumb = c
								.getString(c.getColumnIndex("blog_thumbnail"));
						String comments = c.getString(c
								.getColumnIndex("blog_comments"));
						String timestamp = c.getString(c
								.getColumnIndex("timestamp"));
						String brand1 = c
								.getString(c.getColumnIndex("brand"));
						String category = c.getString(c
								.getColumnIndex("category"));
						String status = c.getString(c
								.getColumnIndex("status"));
						String pdf = c.getString(c.getColumnIndex("blog_pdf"));

						if (s3.equals("All Categories")) {
							a_nid.add(nid);
							a_tid.add(tid);
							a_title.add(title);
							a_body.add(body);
							a_img_path.add(thumb);
							a_comments.add(comments);
							a_timestamp.add(timestamp);
							a_brand.add(brand1);
							a_category.add(category);
							a_status.add(status);
							a_pdf_path.add(pdf);
						} else if (s3.equals(category) && (brand == 0 || brand1.equals(brand + ""))) {
							a_nid.add(nid);
							a_tid.add(tid);
							a_title.add(title);
							a_body.add(body);
							a_img_path.add(thumb);
							a_comments.add(comments);
							a_timestamp.add(timestamp);
							a_brand.add(brand1);
							a_category.add(category);
							a_status.add(status);
							a_pdf_path.add(pdf);
						}
						c.moveToNext();
					}
				}
				c.close();
			}
			// Rebuilds a_videos from scratch; the lists were emptied by clearAll at the start of
			// this branch.
			for (int j = 0; j < a_title.size(); j++) {
				BlogsRecords records = new BlogsRecords("", a_nid.get(j),
						a_tid.get(j), a_title.get(j), a_body.get(j),
						a_img_path.get(j), "", a_comments.get(j),
						a_timestamp.get(j), a_brand.get(j), a_category.get(j),
						a_pdf_path.get(j), a_status.get(j));
				a_videos.add(records);
			}
			// An empty result shows the empty view and skips setListViewPage; when spin1 has a
			// single entry it stays hidden, while spin2 is made visible.
			if (a_videos.size() == 0) {
				lrEmpty.setVisibility(View.VISIBLE);
				if (c_brands.size() == 0) {
					spin1.setVisibility(View.GONE);
					spin2.setVisibility(View.GONE);
				} else if (c_brands.size() == 1) {
					spin1.setVisibility(View.GONE);
					spin2.setVisibility(View.VISIBLE);
				} else {
					spin2.setVisibility(View.VISIBLE);
				}
			} else {
				lrEmpty.setVisibility(View.GONE);
				if (c_brands.size() == 1) {
					spin1.setVisibility(View.GONE);
					spin2.setVisibility(View.VISIBLE);
				} else {
					spin2.setVisibility(View.VISIBLE);
				}
				setListViewPage();
			}
			break;

		case R.id.spin3:
			// Position 5 is All; rowSize 0 makes setListViewPage show every row without buttons.
			if (arg2 == 5) {
				rowSize = 0;
			} else {
				rowSize = Integer.parseInt(spin3.getItemAtPosition(arg2)
						.toString());
			}
			// Reloads from the table, which leads through setAdapter and setSpin2 back to the
			// spin2 branch that repages with the new rowSize.
			loadData();
			break;
		}
	}

	/**
	 * Replaces spin2's items with All Categories followed by the given names and selects position
	 * 0; the new adapter makes spin2 report that selection, which runs the reload in
	 * onItemSelected.
	 */
	private void setSpin2(String[] s) {
		Log.d("SPIN", "SetSpin");
		adapter2 = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter2.add("All Categories");

		for (int i = 0; i < s.length; i++) {
			adapter2.add(s[i]);
		}
		spin2.setAdapter(adapter2);
		spin2.setSelection(0);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * The refresh button always goes to the server, even when the table already holds rows; a
	 * successful reply replaces the cache.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRefresh: {
			getDetails();
			break;
		}
		}
	}
}
