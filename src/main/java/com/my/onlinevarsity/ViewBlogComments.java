package com.my.onlinevarsity;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.my.onlinevarsity.database.DBAdapter;

import java.util.ArrayList;

/**
 * The comments of the blog in the "NID" extra, as stored in blog_comments: each one's subject and
 * text.
 */
public class ViewBlogComments extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Comments");
        DBAdapter dba = new DBAdapter(this);
        dba.open();
        Cursor c = dba.selectByNID10(getIntent().getStringExtra("NID"));
        ArrayList<String> comments = new ArrayList<>();
        while (c.moveToNext()) {
            comments.add(c.getString(c.getColumnIndex("comment_title")) + "\n"
                    + c.getString(c.getColumnIndex("comment_body")));
        }
        c.close();
        dba.close();
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, comments));
        setContentView(list);
    }
}
