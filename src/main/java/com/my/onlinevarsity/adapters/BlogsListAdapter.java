/*
 * Builds one list row per blog record for a ListView. Each call inflates a fresh row, writes the
 * blog title into its text view and hands the thumbnail address to a Fresco drawee view. Tapping a
 * row records an analytics event and opens ViewBlog, passing that record's fields as intent
 * extras; a long press is consumed without action. The constructor sets up the shared Universal
 * Image Loader singleton, display options with a blog-icon placeholder, and a listener that fades
 * an image in only on the first load of its URI.
 */
package com.my.onlinevarsity.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.ViewBlog;
import com.my.onlinevarsity.others.Constants;
import com.my.onlinevarsity.others.Logs;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.CustomTextView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class BlogsListAdapter extends BaseAdapter {
    Context c;
    ArrayList<BlogsRecords> list;

    MyFunctions mf;
    String error="";

    String uid;

    /**
     * Replaced on every getView call; only index 0 is ever filled, so it holds the address of the
     * most recently bound row.
     */
    String[] imageUrls;

    ImageLoaderConfiguration config;
    ImageLoader imageLoader;
    ImageLoadingListener animateFirstListener  ;
    DisplayImageOptions options;


    /**
     * The list is kept by reference, so getCount and getItem report its current contents.
     */
    public BlogsListAdapter(Context cc, ArrayList<BlogsRecords> al, String userid){
        this.list = al; this.c = cc; this.uid = userid;
        mf = new MyFunctions(c);

        // Loader threads run below normal priority, memory keeps one size per image, disk files
        // are named by the MD5 of the URI, and the newest request runs first (LIFO).
        config = new ImageLoaderConfiguration.Builder(c)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)

                .build();
        imageLoader=ImageLoader.getInstance();
        // The loader is a process-wide singleton; once initialised, later init calls keep the
        // first configuration.
        imageLoader.init(config);
        animateFirstListener = new AnimateFirstDisplayListener();
        // The same blog icon covers loading, empty URI and failure; RGB_565 uses 2 bytes per pixel
        // instead of 4, halving bitmap memory.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.menu_icon_blog)
                .showImageForEmptyUri(R.drawable.menu_icon_blog)
                .showImageOnFail(R.drawable.menu_icon_blog)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)

                .displayer(new FadeInBitmapDisplayer(300))
                .build();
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
    public long getItemId(int id) {
        // The row id is the position itself, so ids shift when items are inserted or removed.
        return id;
    }


    @Override
    public View getView(final int position, View v1, ViewGroup parent) {
        LayoutInflater inflate;
        View v;
        try {
            inflate = (LayoutInflater) c .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflate.inflate(R.layout.blogs_list_row, parent,false);

            // position is captured when the row is bound, and list.get is read at click time, so
            // the record sent is whatever sits at that index when tapped.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Constants.GA_Trackin(c, "OnlineVarsity::Blogs", "Blogs-Clicked", "on Blogs List");

                    Intent i = new Intent(c, ViewBlog.class);
                    i.putExtra("NID", list.get(position).nid);
                    i.putExtra("TID", list.get(position).tid);
                    i.putExtra("TITLE", list.get(position).blog_title);
                    i.putExtra("BODY", list.get(position).blog_body);
                    i.putExtra("PDF", list.get(position).pdf_path);

                    i.putExtra("TIMESTAMP", list.get(position).btimestamp);
                    i.putExtra("COMMENTS_JSON", list.get(position).blog_comments);
                    i.putExtra("STATUS", list.get(position).status);

                    c.startActivity(i);
                }
            });

            // Returning true marks the long press as handled, so no click fires after it.
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    return true;
                }
            });

            // The "" + prefix below turns a null title into the text "null" rather than throwing.
            System.out.println("Text Title :"+list.get(position).blog_title);
            ((CustomTextView)v.findViewById(R.id.e_tv1)).setText("" + list.get(position).blog_title);

            SimpleDraweeView single_img = v.findViewById(R.id.e_img);
            imageUrls = new String[1];
            imageUrls[0] = list.get(position).blog_thumbnail;
            single_img.setImageURI(imageUrls[0]);

            return v;
        } catch (Exception e) {
            // Any failure while inflating or binding is logged with its exception message under
            // this tag.
            Logs.v("UBCLIST_ADAPTER_ERROR", e.getMessage()); return null;
        }
    }

    /**
     * Static list shared by every instance for the life of the process; it grows by one entry per
     * distinct URI and contains scans it linearly.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Example: the first completed load of URI A fades in over 500 ms and records A; a
                // later load of A finds it and skips the fade.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
