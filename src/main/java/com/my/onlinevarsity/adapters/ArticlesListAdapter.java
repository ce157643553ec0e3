package com.my.onlinevarsity.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.ViewArticle;
import com.my.onlinevarsity.widgets.CustomTextView;

import java.util.ArrayList;

/**
 * Adapter for the article list: each row shows a title and thumbnail, and a tap opens ViewArticle
 * with that article's fields.
 */
public class ArticlesListAdapter extends BaseAdapter {
    private final Context c;
    private final ArrayList<ArticlesRecords> list;

    public ArticlesListAdapter(Context c, ArrayList<ArticlesRecords> list, String uid) {
        this.c = c;
        this.list = list;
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
        View v = LayoutInflater.from(c).inflate(R.layout.blogs_list_row, parent, false);
        ArticlesRecords article = list.get(position);
        v.setOnClickListener(view -> {
            Intent i = new Intent(c, ViewArticle.class);
            i.putExtra("NID", article.nid);
            i.putExtra("TID", article.tid);
            i.putExtra("TIMESTAMP", article.timestamp);
            i.putExtra("TITLE", article.title);
            i.putExtra("BODY", article.body);
            i.putExtra("PDF", article.pdf);
            i.putExtra("STATUS", article.status);
            c.startActivity(i);
        });
        ((CustomTextView) v.findViewById(R.id.e_tv1)).setText(article.title);
        ((SimpleDraweeView) v.findViewById(R.id.e_img)).setImageURI(article.thumbnail);
        return v;
    }
}
