/*
 * Builds its whole view in code: a padded vertical list with a heading, filled once the download
 * manager's query answers. show adds one row per result. Each row shows the title, marked as
 * failed or as playing now where that applies, and a button that deletes that media and removes
 * the row. An empty result adds a line saying nothing is saved.
 */
package com.ralronia.aegis.core.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralronia.aegis.R;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;

import java.util.List;

/**
 * The videos saved offline, or being or failing to be saved, each with a button that deletes it.
 * A failed one is marked, and so is the video playing (argument "current_playing_media_id").
 */
public class MediaBottomSheet extends BottomSheetDialogFragment {
    private LinearLayout list;

    /**
     * Fragments are recreated through this constructor, so any input must come through the
     * arguments.
     */
    public MediaBottomSheet() {
        // required no-arg constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(inflater.getContext());
        title.setText(R.string.vdo_saved_videos);
        list.addView(title);
        // The callback is this::show. Rows are added whenever the query answers, which may be
        // after this view has been returned.
        VdoDownloadManager.getInstance(inflater.getContext()).query(new VdoDownloadManager.Query(), this::show);
        return list;
    }

    private void show(List<DownloadStatus> saved) {
        // The sheet may already be detached when the answer comes. In that case no rows are added.
        if (getContext() == null) return;
        String playing = getArguments() != null ? getArguments().getString("current_playing_media_id") : null;
        for (DownloadStatus status : saved) {
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            TextView name = new TextView(getContext());
            String title = status.status == DownloadStatus.STATUS_FAILED
                    ? getString(R.string.vdo_save_failed_item, status.mediaInfo.title) : status.mediaInfo.title;
            // A failed video that is also playing gets both marks, with the failed text wrapped
            // inside the playing text.
            name.setText(status.mediaInfo.mediaId.equals(playing) ? getString(R.string.vdo_playing_now, title) : title);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button delete = new Button(getContext());
            delete.setText(R.string.vdo_delete);
            delete.setOnClickListener(view -> {
                // Deletes by media id and drops the row at once, without querying again. The
                // empty-list notice is not added when the last row goes.
                VdoDownloadManager.getInstance(requireContext()).delete(status.mediaInfo.mediaId);
                list.removeView(row);
            });
            row.addView(delete);
            list.addView(row);
        }
        if (saved.isEmpty()) {
            TextView none = new TextView(getContext());
            none.setText(R.string.vdo_no_saved_videos);
            list.addView(none);
        }
    }
}
