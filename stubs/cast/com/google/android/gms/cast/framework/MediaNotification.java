package com.google.android.gms.cast.framework;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Stand-in for the Cast framework's media notification (see stubs/cast): while the session's
 * device has media, a notification names the media and the device, and a tap on it opens the
 * expanded controller activity that the CastMediaOptions name.
 */
class MediaNotification extends RemoteMediaClient.Callback {
    /** The channel, and the tag that keeps the notification apart from the app's own. */
    private static final String CHANNEL = "cast_media";
    private final Context context;
    private final CastMediaOptions options;
    private CastSession session;

    MediaNotification(Context context, CastMediaOptions options) {
        this.context = context;
        this.options = options;
    }

    void follow(CastSession session) {
        this.session = session;
        session.getRemoteMediaClient().registerCallback(this);
    }

    void end() {
        session = null;
        NotificationManagerCompat.from(context).cancel(CHANNEL, 0);
    }

    @Override
    public void onStatusUpdated() {
        RemoteMediaClient client = session != null ? session.getRemoteMediaClient() : null;
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (client == null || !client.hasMediaSession()) {
            manager.cancel(CHANNEL, 0);
            return;
        }
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Cast").build());
        // Carries no action buttons, where the Cast SDK's media notification by default has
        // play/pause and stop-casting actions.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .setContentTitle(client.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE))
                .setContentText("Casting to " + session.getCastDevice().getFriendlyName())
                .setOngoing(true);
        String activity = options.getExpandedControllerActivityClassName();
        if (activity != null) {
            Intent open = new Intent().setClassName(context, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notification.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(CHANNEL, 0, notification.build());
    }
}
