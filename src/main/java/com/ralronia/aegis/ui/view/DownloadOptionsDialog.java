/*
 * Lets the user pick the quality for an offline copy of a video. onCreateDialog shows a loading
 * text, an empty single-choice list and a disabled Save button, then calls load. load fetches the
 * meta; on success, readOptions runs on a shared background thread. readOptions fetches the HLS
 * playlists and every caption file, and its result is posted back to the main thread for show.
 * show fills the list and enables Save, and Save hands the shared options field and the checked
 * row to the listener.
 */
package com.ralronia.aegis.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.meta.MetaCrypto;
import com.ralronia.aegis.core.meta.MetaFetcher;
import com.ralronia.aegis.core.model.VideoMeta;
import com.ralronia.aegis.core.util.ClosestIndexFinder;
import com.ralronia.aegis.core.util.TrackUtil;
import com.ralronia.aegis.offline.DownloadOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offers the ways a video can be saved offline: it reads the video's meta and content (and its
 * captions, which the saved meta keeps) and lists the video tracks; the one chosen goes to the
 * listener.
 */
public class DownloadOptionsDialog extends DialogFragment {
    /**
     * Static, so one thread serves every instance and their reads run one after another, off the
     * main thread, since readOptions does blocking network reads.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * These stay null when the fragment is recreated through the no-argument constructor.
     */
    private String otp, playbackInfo;
    private OptionsSelectedListener listener;
    private VdoPlayerUIFragment.OfflineNameProvider nameProvider;
    /**
     * Null until show gets a result; both the Save button's enabled state and what Save sends
     * follow it.
     */
    private DownloadOptions options;
    private TextView statusText;
    private ListView choices;
    /**
     * Carries results from the executor thread back to the main thread, where the views may be
     * touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface OptionsSelectedListener {
        void onOptionsSelected(DownloadOptions options, int[] selectedTracks, boolean enqueue);
    }

    public DownloadOptionsDialog() {
        // for recreation, which ends the dialog
    }

    /**
     * @param playerConfigId the video's player config; the saved copy takes the video's own
     *                       options
     * @param nameProvider   may give the saved video another name than its title
     */
    public DownloadOptionsDialog(String otp, String playbackInfo, String playerConfigId, OptionsSelectedListener listener,
                                 @Nullable VdoPlayerUIFragment.OfflineNameProvider nameProvider) {
        this.otp = otp;
        this.playbackInfo = playbackInfo;
        this.listener = listener;
        this.nameProvider = nameProvider;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, for example 32 px at density 2.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        statusText = new TextView(requireContext());
        statusText.setPadding(padding, padding, padding, padding);
        statusText.setText(R.string.vdo_save_offline_loading);
        content.addView(statusText);
        choices = new ListView(requireContext());
        choices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        content.addView(choices);
        // Save always sends a one-element array of the checked row and enqueue true.
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.vdo_save_offline)
                .setView(content)
                .setPositiveButton(R.string.vdo_save, (d, which) -> listener.onOptionsSelected(options,
                        new int[]{choices.getCheckedItemPosition()}, true))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // When show has already run, options is set and Save starts enabled; otherwise it stays
        // disabled until show enables it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(options != null));
        // A recreated fragment has no listener to report to, so it closes instead of loading.
        if (listener == null) dismissAllowingStateLoss();
        else load();
        return dialog;
    }

    private void load() {
        try {
            // Any exception while encrypting the info or starting the fetch ends in show(null),
            // the unavailable text.
            String encodedInfo = MetaCrypto.encryptPlaybackInfo(playbackInfo);
            new MetaFetcher().fetch(MetaFetcher.metaUrl(null, encodedInfo, otp), this, new MetaFetcher.MetaCallback() {
                @Override
                public void onMetaFetched(Object request, int code, String meta) {
                    // Any exception from reading the options, including network and parse errors,
                    // is turned into show(null); both outcomes reach the views through
                    // mainHandler.
                    EXECUTOR.execute(() -> {
                        try {
                            DownloadOptions read = readOptions(meta);
                            mainHandler.post(() -> show(read));
                        } catch (Exception e) {
                            mainHandler.post(() -> show(null));
                        }
                    });
                }

                @Override
                public void onMetaFetchFailed(Object request, int code, String errorBody, @Nullable Throwable t) {
                    // Unlike the success path, this calls show directly rather than through
                    // mainHandler.
                    show(null);
                }
            });
        } catch (Exception e) {
            show(null);
        }
    }

    /**
     * The video's options: its HLS variants, its length, and its meta with the captions' text in
     * data: URLs and the name it is saved under as title.
     */
    private DownloadOptions readOptions(String serializedMeta) throws Exception {
        VideoMeta meta = new VideoMeta(serializedMeta);
        String contentUrl = meta.getContentUrl("hlse");
        HlsPlaylistParser parser = new HlsPlaylistParser();
        HlsPlaylist playlist = parser.parse(Uri.parse(contentUrl), open(contentUrl));
        List<Format> videoTracks = new ArrayList<>();
        String mediaUrl = contentUrl;
        // With a multivariant playlist every variant becomes one row, for example three variants
        // give three rows. The first variant's media playlist is then fetched only to read the
        // length.
        if (playlist instanceof HlsMultivariantPlaylist) {
            for (HlsMultivariantPlaylist.Variant variant : ((HlsMultivariantPlaylist) playlist).variants) videoTracks.add(variant.format);
            mediaUrl = ((HlsMultivariantPlaylist) playlist).variants.get(0).url.toString();
            playlist = parser.parse(Uri.parse(mediaUrl), open(mediaUrl));
        } else {
            // A single media playlist gives one row, built from a default Format.
            videoTracks = Collections.singletonList(new Format.Builder().build());
        }
        // By now playlist is a media playlist; microseconds become milliseconds, for example
        // 600,000,000 µs gives 600,000 ms.
        long durationMs = ((HlsMediaPlaylist) playlist).durationUs / 1000;
        // The meta is parsed again as plain JSON so captions and title can be rewritten in the
        // copy that is saved.
        JSONObject saved = new JSONObject(serializedMeta);
        JSONArray captions = saved.optJSONArray("captions");
        // Each caption's file is fetched now and its URL replaced by a data: URL holding the
        // base64 text (NO_WRAP keeps it on one line). The loop condition covers meta without a
        // captions array.
        for (int i = 0; captions != null && i < captions.length(); i++) {
            JSONObject caption = captions.getJSONObject(i);
            byte[] text = readAll(open(caption.getString("url")));
            caption.put("url", "data:text/vtt;base64," + Base64.encodeToString(text, Base64.NO_WRAP));
        }
        // The same name goes both into the saved meta's title and into DownloadOptions.name, which
        // show displays.
        String name = nameProvider != null ? nameProvider.provideName(meta.getTitle()) : meta.getTitle();
        saved.put("title", name);
        return new DownloadOptions(TrackUtil.encodePlaybackInfo(playbackInfo), name, saved.toString(), contentUrl, videoTracks, durationMs);
    }

    private void show(@Nullable DownloadOptions read) {
        // A result that arrives after the views are gone, or after the fragment is detached, is
        // dropped.
        if (statusText == null || getContext() == null) return;
        options = read;
        if (read == null) {
            statusText.setText(R.string.vdo_save_offline_unavailable);
            return;
        }
        statusText.setText(read.name);
        List<String> labels = new ArrayList<>();
        for (Format format : read.videoTracks) {
            // Example: 1280x720 at bitrate 1,499,999 gives "1280x720  •  1499 kbps  •  " followed
            // by the size formatSize derives from bitrate and length; integer division drops the
            // remainder.
            labels.add(String.format(Locale.US, "%dx%d  \u2022  %d kbps  \u2022  %s", format.width, format.height, format.bitrate / 1000,
                    ClosestIndexFinder.Companion.formatSize(getContext(), format.bitrate, read.durationMs)));
        }
        choices.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, labels));
        // Preselecting the first row means Save sends position 0 unless another row is picked,
        // never ListView.INVALID_POSITION.
        choices.setItemChecked(0, true);
        AlertDialog dialog = (AlertDialog) getDialog();
        // Before the dialog is shown the button does not exist yet; the show listener then enables
        // it, since options is now set.
        if (dialog != null && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    private static InputStream open(String url) throws IOException {
        return new URL(url).openStream();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read signals end of stream; try-with-resources closes
            // the stream even when a read fails.
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
