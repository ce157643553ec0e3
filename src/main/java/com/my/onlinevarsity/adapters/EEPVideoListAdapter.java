/*
 * Builds rows for a list of video models, each showing the video title and a thumbnail whose
 * address is the app's url string resource followed by the model's image path. Taps store the
 * position in pos and go to the OnClickListener that the hosting Activity must implement, since
 * the constructor casts it and throws ClassCastException otherwise. Long presses are consumed. The
 * constructor also configures the shared Universal Image Loader singleton with play-icon
 * placeholders and a listener that fades each URI in only on its first load.
 */
package com.my.onlinevarsity.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.listener.OnClickListener;
import com.my.onlinevarsity.model.EEPVideoModel;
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

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EEPVideoListAdapter extends BaseAdapter {

    private static final String TAG = "EEPVideoListAdapter";
    public static final int progress_bar_type = 0;
    Context c;
    List<EEPVideoModel> list;
    MyFunctions mf;
    String error = "";
    int pos = -1;
    /**
     * Kept from the constructor with the list; the list is held by reference, not copied.
     */
    EbooksRecords mEbookRecords;
    /**
     * Overwritten on each bind; only index 0 is used.
     */
    String[] imageUrls;

    ImageLoaderConfiguration config;
    ImageLoader imageLoader;
    ImageLoadingListener animateFirstListener;
    DisplayImageOptions options;
    OnClickListener mOnItemClick;


    public EEPVideoListAdapter(Activity cc, List<EEPVideoModel> al, EbooksRecords mEbookRecords) {
        this.list = al;
        this.c = cc;
        mOnItemClick = (OnClickListener) cc;
        this.mEbookRecords = mEbookRecords;

        mf = new MyFunctions(c);

        // Loader threads run below normal priority, one size per image is cached in memory, disk
        // files are named by the MD5 of the URI, and the newest request runs first.
        config = new ImageLoaderConfiguration.Builder(c)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)

                .build();
        imageLoader = ImageLoader.getInstance();
        // The singleton keeps its first configuration if already initialised by another adapter.
        imageLoader.init(config);
        animateFirstListener = new AnimateFirstDisplayListener();
        // The play icon serves for loading, empty URI and failure; RGB_565 halves bitmap memory
        // compared with 4-byte pixels.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.play)
                .showImageForEmptyUri(R.drawable.play)
                .showImageOnFail(R.drawable.play)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)

                .displayer(new FadeInBitmapDisplayer(300)).build();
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
        // The position is used as the row id, so ids are not stable when the list changes.
        return id;
    }


    @Override
    public View getView(final int position, View v1, ViewGroup parent) {
        LayoutInflater inflate;
        View v;
        try {
            inflate = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflate.inflate(R.layout.audio_component_list_row, parent, false);

            // pos is updated before the callback so the listener sees the tapped position;
            // list.get is read at tap time.
            v.setOnClickListener(view -> {
                pos = position;
                mOnItemClick.onItemClicked(position, list.get(position), view);
            });

            // Returning true marks the long press handled so no click follows.
            v.setOnLongClickListener(view -> {
                return true;
            });

            ((CustomTextView) v.findViewById(R.id.e_tv1)).setText("" + list.get(position).getVideo_title());

            SimpleDraweeView single_img = v.findViewById(R.id.e_img);
            imageUrls = new String[1];
            String strSplt = list.get(position).getVideo_image();
            // No separator is added: a base ending in a slash plus the path "thumbs/v1.jpg" yields
            // that base followed by thumbs/v1.jpg, and a null path appends the text "null".
            imageUrls[0] = c.getString(R.string.url) + strSplt;
            single_img.setImageURI(imageUrls[0]);

            return v;
        } catch (Exception e) {
            // Any exception during inflation or binding is logged with its message under this tag.
            Logs.v("UBCLIST_ADAPTER_ERROR", e.getMessage());
            return null;
        }
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and shared across instances, growing by one entry per distinct URI for the life
         * of the process.
         */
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
                // Example: URI A's first non-null load fades in over 500 ms and is recorded; a
                // repeat load of A finds it and shows without the fade.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
