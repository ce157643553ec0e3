package com.my.onlinevarsity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.adapters.EEPVideoListAdapter;
import com.my.onlinevarsity.adapters.EbooksRecords;
import com.my.onlinevarsity.listener.OnClickListener;
import com.my.onlinevarsity.model.EEPVideoModel;
import com.my.onlinevarsity.others.MyFunctions;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The expert videos of a book (extra "BookObject"), as the server lists them; a tap plays the item
 * in Vedioplay, which takes it as "intent_data".
 */
public class EEPVideoListActivity extends AppCompatActivity implements OnClickListener {
    private static final String TAG = "EEPVideoListActivity";
    private final List<EEPVideoModel> mItems = new ArrayList<>();
    private EbooksRecords mEbooksRecords;
    private EEPVideoListAdapter mAdapter;
    private TextView mTvEmpty;
    private MyFunctions mf;

    /** The server's list of this screen's items. */
    protected String endpoint() {
        return "get_eep_videos.php";
    }

    protected String title() {
        return "Expert Videos";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_component_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utils.setToolbarTextAndIcon(getSupportActionBar(), toolbar, title());
        mf = new MyFunctions(this);
        mEbooksRecords = (EbooksRecords) getIntent().getSerializableExtra("BookObject");
        mTvEmpty = findViewById(R.id.tvEmpty);
        mAdapter = new EEPVideoListAdapter(this, mItems, mEbooksRecords);
        ((ListView) findViewById(R.id.lvComponents)).setAdapter(mAdapter);
        new AsyncHttpPost().execute(getString(R.string.url1) + endpoint());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClicked(int aPosition, Object aObject, View aView) {
        Intent intent = new Intent(this, Vedioplay.class);
        intent.putExtra("intent_data", (EEPVideoModel) aObject);
        startActivity(intent);
    }

    public class AsyncHttpPost extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                System.setProperty("http.keepAlive", "false");
                HttpPost post = new HttpPost(params[0]);
                post.setHeader("uid", mf.getUserId());
                post.setHeader("usertoken", mf.getUserToken());
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("book_id", mEbooksRecords.nId));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
            } catch (Exception e) {
                e.printStackTrace();
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            AppLog.d(TAG, "result: " + result);
            try {
                List<EEPVideoModel> items = new Gson().fromJson(result, new TypeToken<List<EEPVideoModel>>() {}.getType());
                mItems.addAll(items);
                mAdapter.notifyDataSetChanged();
                if (mItems.isEmpty()) mTvEmpty.setText("Sorry, nothing here yet.");
            } catch (RuntimeException e) {
                // Not a list: the server's message.
                mTvEmpty.setText(result.trim());
            }
        }
    }
}
