/*
 * Shows a list of video records as rows with a title and a thumbnail, and on tap picks a player
 * screen for the record. The constructor sets up the shared image loader and its display options.
 * getView builds each row and attaches a click handler. The handler shows a toast when the URL is
 * empty or there is no network. Otherwise it prefers the otp/playbackinfo player, then a YouTube
 * screen for URLs containing "youtube", and falls back to the generic player.
 */
package com.my.onlinevarsity.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Vedioplay;
import com.my.onlinevarsity.YoutubeActivity;
import com.my.onlinevarsity.others.Constants;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.ralronia.OnlinePlayerActivity;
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

/**
 * Row positions index straight into the list, so getCount, getItem and getItemId all agree as long
 * as the caller's list is not changed without refreshing the adapter.
 */
public class VideosListAdapter extends BaseAdapter {
    private static final String TAG = "VideosListAdapter";
    MyFunctions mf;
    /**
     * The caller's list is held by reference, not copied, so changes the caller makes to it show
     * up here.
     */
    ArrayList<VideosRecords> list;
    Context c;
    String uid;
    String[] imageUrls;
    ImageLoader imageLoader;
    ImageLoaderConfiguration config;
    ImageLoadingListener animateFirstListener;
    DisplayImageOptions options;

    public VideosListAdapter(Context ct, ArrayList<VideosRecords> list, String uid) {
        this.list = list;
        c = ct;
        this.uid = uid;
        mf = new MyFunctions(ct);
        //ceating the universal image loader
        config = new ImageLoaderConfiguration.Builder(c).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).build();
        imageLoader = ImageLoader.getInstance();
        // ImageLoader.getInstance returns a process-wide instance, so this configuration is
        // applied to that shared loader rather than to this adapter alone.
        imageLoader.init(config);
        animateFirstListener = new VideosListAdapter.AnimateFirstDisplayListener();
        // Shows the play drawable while loading, for an empty URI and on failure. It decodes to
        // RGB_565, which uses 2 bytes per pixel instead of the 4 of ARGB_8888. It caches in memory
        // and on disk and fades images in over 300 ms.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.play).showImageForEmptyUri(R.drawable.play).showImageOnFail(R.drawable.play).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();
    }



    /**
     * Runs a fade-in only the first time a given URI finishes loading. The URI set is static, so
     * it is shared by every adapter instance and kept for the life of the process.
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
                // contains is a linear scan of the linked list. For example, the first completed
                // load of URI X fades over 500 ms and records X, and later loads of X display
                // without animation.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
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
        // The id is simply the position, so ids change whenever items are inserted, removed or
        // reordered.
        return position;
    }

    /**
     * Returns true only if an active network exists and reports both available and connected. With
     * no active network, for example in airplane mode, the null check makes it return false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.audio_component_list_row, parent, false);
            // The lambda captures position and reads the record from the list when the row is
            // tapped, not when the row is built.
            row.setOnClickListener(view ->
            {
                AppLog.d(TAG, "onClick() called with: v = [" + view + "]");
                Constants.GA_Trackin(c, "OnlineVarsity::VideosList", "Videos-" + "View Online", "on Videos List");
                // The empty-URL check runs before the network check and before the otp check. A
                // record with an empty video_url therefore never plays, even if it has otp and
                // playbackinfo.
                if (list.get(position).video_url.length() == 0) {
                    Toast.makeText(c, "Invalid video path!", Toast.LENGTH_LONG).show();
                } else {
                    if (isNetworkAvailable(c)) {
                        AppLog.d(TAG, "Item: " + list.get(position).video_title);
                        // Both otp and playbackinfo must be non-null and non-blank after trimming.
                        // For example, an otp of "  " fails this test, and the record falls
                        // through to the URL-based branches.
                        if (list != null && list.get(position).otp != null && list.get(position).playbackinfo != null
                            && list.get(position).otp.trim().length() > 0 && list.get(position).playbackinfo.trim().length() > 0) {
                            AppLog.d(TAG, "otp: [present]");
                            AppLog.d(TAG, "playbackinfo: [present]");
                            Intent videoIntent = new Intent(c, OnlinePlayerActivity.class);
                            videoIntent.putExtra("otp", list.get(position).otp);
                            videoIntent.putExtra("playbackInfo", list.get(position).playbackinfo);
                            c.startActivity(videoIntent);
                        }
                        else if (list.get(position).video_url.contains("youtube")) {
                            AppLog.d(TAG, "youtube video: " + list.get(position).video_url);
                            Intent i = new Intent(c, YoutubeActivity.class);
                            i.putExtra("Url", list.get(position).video_url);
                            c.startActivity(i);
                        }
                        else {
                            AppLog.d(TAG, "video_url: " + list.get(position).video_url);
                            Intent ii = new Intent(c, Vedioplay.class);
                            ii.putExtra("Url", list.get(position).video_url);
                            c.startActivity(ii);
                        }
                    } else {
                        Toast.makeText(c, "No internet connection found.", Toast.LENGTH_LONG).show();
                    }

                }
            });

            // Returning true consumes the long press, so no further long-click handling happens
            // for the row.
            row.setOnLongClickListener(v -> true);
            CustomTextView title = row.findViewById(R.id.e_tv1);
            // Concatenating with "" turns a null title into the text "null" instead of throwing.
            title.setText("" + list.get(position).video_title);
            SimpleDraweeView image = row.findViewById(R.id.e_img);
            imageUrls = new String[1];
            imageUrls[0] = list.get(position).video_thumbnail;
            // The string overload of setImageURI parses the thumbnail URL into a Uri for the
            // drawee view to load.
            image.setImageURI(imageUrls[0]);
            return row;
        } catch (Exception e) {
            AppLog.d(TAG, "UBCLIST_ADAPTER_ERROR: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

}
