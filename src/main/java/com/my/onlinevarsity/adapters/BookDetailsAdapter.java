/*
 * Builds rows for a list of book components, each showing a display label and icon chosen from the
 * model's title. Taps are forwarded to the context passed in, which the constructor casts to the
 * app's OnClickListener, so a context that does not implement it fails with ClassCastException at
 * construction. getView inflates a fresh row each call, maps known titles through a fixed switch,
 * and stores the tapped position in pos before calling back.
 */
package com.my.onlinevarsity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.listener.OnClickListener;
import com.my.onlinevarsity.model.BookDetailsModel;
import com.my.onlinevarsity.others.Logs;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.CustomTextView;

import java.util.List;

public class BookDetailsAdapter extends BaseAdapter {

    private static final String TAG = "BookDetailsAdapter";

    public static final int progress_bar_type = 0;

    Context c;
    List<BookDetailsModel> list;
    MyFunctions mf;
    String error = "";
    /**
     * Starts at -1 and holds the position of the most recently tapped row.
     */
    int pos = -1;

    public OnClickListener mOnClickListener;
    EbooksRecords mEbookRecords;


    /**
     * The list is kept by reference, so changes to it are seen on the next count or bind.
     */
    public BookDetailsAdapter(Context cc, List<BookDetailsModel> al, EbooksRecords mEbookRecords) {
        this.list = al;
        this.c = cc;
        this.mEbookRecords = mEbookRecords;
        mf = new MyFunctions(c);
        mOnClickListener = (OnClickListener) cc;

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
        // The position doubles as the row id.
        return id;
    }

    @Override
    public View getView(final int position, View v1, ViewGroup parent) {
        LayoutInflater inflate;
        View v;
        try {

            inflate = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflate.inflate(R.layout.ebook_details_row, parent, false);

            // pos is set before the callback so the listener can read the tapped position from
            // this adapter.
            v.setOnClickListener(view -> {
                pos = position;
                mOnClickListener.onItemClicked(position, list.get(position), view);
            });

            // Returning true consumes the long press, so no click follows it.
            v.setOnLongClickListener(view -> {
                return true;
            });

            CustomTextView mTitle = v.findViewById(R.id.iBookDetails_IBtnBookComponent);
            ImageView mIvComponent = v.findViewById(R.id.iBookDetails_IvComponentIcon);

            AppLog.d(TAG, "getTitle: " + list.get(position).getTitle());
            // Titles match exactly and case-sensitively. An unknown or null title keeps the
            // layout's default text and icon.
            switch (String.valueOf(list.get(position).getTitle())) {
                // Example: a model titled "Download Code" shows "Download Course Files" with the
                // download icon; some cases rename the title and others display it unchanged with
                // its own icon.
                case "Download Code":
                    mTitle.setText("Download Course Files");
                    mIvComponent.setImageResource(R.drawable.ic_download_cource);
                    break;
                case "EEP Videos":
                    mTitle.setText("Expert Videos");
                    mIvComponent.setImageResource(R.drawable.ic_video);
                    break;
                case "Topic Level Assessment":
                    mTitle.setText("Topic Level Assessments");
                    mIvComponent.setImageResource(R.drawable.ic_topic_level);
                    break;
                case "Frequently Asked Questions":
                    mTitle.setText("Frequently Asked Questions");
                    mIvComponent.setImageResource(R.drawable.ic_faq);
                    break;
                case "Sample Questions":
                    mTitle.setText("Sample Questions");
                    mIvComponent.setImageResource(R.drawable.ic_sample_question);
                    break;
                case "Practice with Me":
                    mTitle.setText("Stepwise instruction");
                    mIvComponent.setImageResource(R.drawable.ic_practice);
                    break;
                case "Ask to Learn":
                    mTitle.setText("Ask to Learn");
                    mIvComponent.setImageResource(R.drawable.ic_ask_to_learn);
                    break;
                case "Additional Reading Material":
                    mTitle.setText("Additional Reading Material");
                    mIvComponent.setImageResource(R.drawable.ic_add_read_material);
                    break;
                case "Scenario Based Assignment":
                    mTitle.setText("Scenario Based Assignments");
                    mIvComponent.setImageResource(R.drawable.ic_assignment);
                    break;
                case "Glossary":
                    mTitle.setText("Glossary");
                    mIvComponent.setImageResource(R.drawable.ic_glossary);
                    break;
                case "Feedback":
                    mTitle.setText("Feedback");
                    mIvComponent.setImageResource(R.drawable.ic_feedback);
                    break;
                case "Audio Components":
                    mTitle.setText("Listen to Learn");
                    mIvComponent.setImageResource(R.drawable.ic_audio);
                    break;
                case "Show me how":
                    mTitle.setText("Show me how");
                    mIvComponent.setImageResource(R.drawable.ic_show_me_how);
                    break;
                // An unmatched title only logs; the row keeps whatever text and icon the layout
                // defines.
                default:
                    AppLog.d(TAG, "default");
            }
            return v;
        } catch (Exception e) {
            // Any exception while inflating or binding is logged with its message under this tag.
            Logs.v("UBCLIST_ADAPTER_ERROR", e.getMessage());
            return null;
        }
    }

}
