/*
 * Feeds a list view from an EbooksRecords list. getCount and getItem read that list by position,
 * and getView builds a row showing the book's title and cover image. A tap starts
 * BookDetailsActivity with the whole record as the BookObject extra.
 */
package com.my.onlinevarsity.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.my.onlinevarsity.BookDetailsActivity;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.widgets.CustomTextView;

import java.util.ArrayList;

/**
 * One row per e-book (title and cover); a tap opens the book's details.
 */
public class EbooksListAdapter extends BaseAdapter {
    Activity c;
    ArrayList<EbooksRecords> list;
    String uid;

    public EbooksListAdapter(Activity c, ArrayList<EbooksRecords> list, String uid) {
        this.c = c;
        this.list = list;
        this.uid = uid;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row, so nothing from an earlier row carries over to this one.
        View row = c.getLayoutInflater().inflate(R.layout.audio_component_list_row, parent, false);
        EbooksRecords book = list.get(position);
        ((CustomTextView) row.findViewById(R.id.e_tv1)).setText(book.title);
        ((SimpleDraweeView) row.findViewById(R.id.e_img)).setImageURI(book.img_path);
        // The lambda captures this row's book; EbooksRecords being Serializable is what lets
        // putExtra carry it.
        row.setOnClickListener(view -> c.startActivity(new Intent(c, BookDetailsActivity.class).putExtra("BookObject", book)));
        return row;
    }
}
