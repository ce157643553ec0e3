/*
 * A black, centred vertical panel built in code, with one text line and one button. showCastInfo
 * sets the title LiveData to observe and the playbackInfo to compare. Any change to either, or to
 * the title's value, runs update. update reads the current session from the CastContext given by
 * setCastContext and writes the title and device name. It shows the button only when the device
 * plays media with another playbackInfo. The button only notifies the listener.
 */
package com.ralronia.aegis.cast.internal;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.ralronia.aegis.R;

/**
 * Stands in for the local controls while a Cast device plays: it says what plays where, and
 * offers to play this video on the device when the device plays something else.
 */
public class CastConnectView extends LinearLayout {
    private final TextView infoText;
    private final Button castButton;
    private CastContext castContext;
    private CastVideoPlayerListener listener;
    /**
     * Observed with observeForever, which has no lifecycle to end it. Each path that replaces or
     * drops it must therefore remove the observer itself.
     */
    private MutableLiveData<String> title;
    private String playbackInfo;
    private final Observer<String> titleObserver = title -> update();

    public interface CastVideoPlayerListener {
        void onCastRequested();
    }

    public CastConnectView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.BLACK);
        infoText = new TextView(context);
        infoText.setTextColor(Color.WHITE);
        infoText.setGravity(Gravity.CENTER);
        addView(infoText);
        castButton = new Button(context);
        castButton.setText(R.string.vdo_cast_this_video);
        castButton.setOnClickListener(view -> {
            if (listener != null) listener.onCastRequested();
        });
        addView(castButton);
    }

    public void setCastVideoPlayerListener(CastVideoPlayerListener listener) {
        this.listener = listener;
    }

    public void setCastContext(CastContext castContext) {
        this.castContext = castContext;
    }

    /**
     * Shows (or clears) what the device plays: the title as it becomes known, and the offer to
     * cast the video of this playbackInfo when the device's media is another.
     */
    public void showCastInfo(boolean show, String playbackInfo, @Nullable MutableLiveData<String> title) {
        // The old observer goes before the new title is taken, so a reused view stops hearing the
        // previous video's title. show false clears both fields, and update then hides everything.
        if (this.title != null) this.title.removeObserver(titleObserver);
        this.title = show ? title : null;
        this.playbackInfo = show ? playbackInfo : null;
        if (this.title != null) this.title.observeForever(titleObserver);
        update();
    }

    private void update() {
        CastSession session = castContext != null ? castContext.getSessionManager().getCurrentCastSession() : null;
        if (playbackInfo == null || session == null) {
            infoText.setText(null);
            castButton.setVisibility(GONE);
            return;
        }
        String name = title != null && title.getValue() != null ? title.getValue() : "";
        infoText.setText(getContext().getString(R.string.vdo_casting_to, name, session.getCastDevice().getFriendlyName()));
        MediaInfo media = session.getRemoteMediaClient() != null ? session.getRemoteMediaClient().getMediaInfo() : null;
        // Compares the playbackInfo key of the remote media's custom data. Remote media with no
        // custom data counts as another video, so the button shows.
        boolean playsThis = media != null && media.getCustomData() != null
                && playbackInfo.equals(media.getCustomData().optString("playbackInfo"));
        castButton.setVisibility(playsThis ? GONE : VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the LiveData from holding this detached view. The title field stays set, so a view
        // attached again hears no title changes until showCastInfo runs again.
        if (title != null) title.removeObserver(titleObserver);
    }
}
