package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.mediarouter.app.MediaRouteButton;

/**
 * Stand-in for the Cast framework's CastButtonFactory (see stubs/cast): a tap on the button acts
 * as the user picking the Cast device, or, while casting, stopping it.
 */
public final class CastButtonFactory {

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        button.setOnClickListener(view -> {
            SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
            if (sessionManager.getCurrentCastSession() == null) sessionManager.startSession();
            else sessionManager.endCurrentSession(true);
        });
    }

    /**
     * Links the route button that the menu item holds.
     */
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        setUpMediaRouteButton(context, (MediaRouteButton) item.getActionView());
        return item;
    }
}
