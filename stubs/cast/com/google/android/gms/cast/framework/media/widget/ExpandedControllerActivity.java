package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;

/**
 * Stand-in for the Cast framework's ExpandedControllerActivity (see stubs/cast): a screen whose
 * UIMediaController is bound to the current session, with the route button in its menu
 * (media_route_menu_item); it closes once the device has no media.
 */
public class ExpandedControllerActivity extends AppCompatActivity {
    private UIMediaController uiMediaController;
    private final RemoteMediaClient.Callback mediaEnded = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            if (!uiMediaController.getRemoteMediaClient().hasMediaSession()) finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No layout is set here, so this screen has none of the seek bar, buttons or artwork that
        // the Cast framework's activity lays out.
        uiMediaController = new UIMediaController(this);
        if (uiMediaController.getRemoteMediaClient() != null) uiMediaController.getRemoteMediaClient().registerCallback(mediaEnded);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, getResources().getIdentifier("media_route_menu_item", "id", getPackageName()), Menu.NONE, "Cast")
                .setActionView(new MediaRouteButton(this)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    public UIMediaController getUIMediaController() {
        return uiMediaController;
    }

    @Override
    protected void onDestroy() {
        if (uiMediaController.getRemoteMediaClient() != null) uiMediaController.getRemoteMediaClient().unregisterCallback(mediaEnded);
        uiMediaController.dispose();
        super.onDestroy();
    }
}
