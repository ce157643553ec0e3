/*
 * Receives Firebase Cloud Messaging callbacks: a refreshed registration token is kept in a static
 * field on SplashActivity, and each message with a data payload is routed by the text under its
 * "message" key. handleNotification picks a category by substring, records a per-category value
 * through DBAdapter.updateByID8, passes the text to CommonUtilities.displayMessage and then calls
 * generateNotification. The fields messageKind, message and notificationMessage carry state from
 * handleNotification into generateNotification, so the latter only works right after the former
 * has set them for the same message. Every posted notification uses id 1 on channel
 * "onlinevarsity", so a newer one replaces the one already shown.
 */
package com.my.onlinevarsity.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.my.onlinevarsity.NotificationActivity;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.SplashActivity;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.gcm.CommonUtilities;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {
    private final String TAG = "FcmService";
    private DBAdapter dbAdapter;
    /**
     * 0 before classification, 1 for the exact text "gcm", 2 for any other text;
     * generateNotification builds a target intent only when this is 2.
     */
    private int messageKind = 0;
    /**
     * Only notificationMessage gets the "" initializer, so message starts null;
     * notificationMessage holds the "nmessage" payload and is handed to NotificationActivity as
     * the MESSAGE extra.
     */
    private String message,notificationMessage = "";


    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token: " + s);
        // The token is kept only in this static field in memory; nothing in this class sends or
        // persists it.
        SplashActivity.fcmTokenId = s;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.d(TAG, "onMessageReceived() called with: remoteMessage = [" + remoteMessage + "]");

        AppLog.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // The notification payload is only logged; anything the app shows comes from the data
            // payload below.
            AppLog.d(TAG, remoteMessage.getNotification().getTitle());
            AppLog.d(TAG, remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            AppLog.d(TAG, "Message data payload: " + remoteMessage.getData());
            // Messages with an empty data map never reach handleNotification.
            handleNotification(remoteMessage.getData());
        }

    }

    private void handleNotification(Map<String, String> data) {
        AppLog.d(TAG, "handleNotification() called with: data = [" + data + "]");
        try {

            AppLog.d(TAG, "Received Message");
            // Without a "message" key the method returns before the database is opened.
            if (!data.containsKey("message")) {
                return;
            }
            message = data.get("message");
            AppLog.d(TAG, message);
            // A new adapter is created and opened for each incoming message and kept in the field.
            dbAdapter = new DBAdapter(this);
            dbAdapter.open();
            messageKind = 0;
            // The exact text "gcm" writes its value and sets kind 1, which falls through the
            // kind-2 block, so no notification is posted for it.
            if (message.equals("gcm")) {
                dbAdapter.updateByID8("1", "-1");
                messageKind = 1;
            } else {
                messageKind = 2;
            }

            if (messageKind == 2) {
                // Branches are tested in this order with case-sensitive contains, so a text
                // holding both "Video" and "Event" takes the Video branch; text matching none
                // writes nothing and shows nothing.
                if (message.contains("eBook(s)")) {
                    dbAdapter.updateByID8("1", "0");
                    CommonUtilities.displayMessage(FcmService.this, message);
                    generateNotification(FcmService.this, message);

                } else if (message.contains("Video")) {
                    dbAdapter.updateByID8("1", "1");
                    CommonUtilities.displayMessage(FcmService.this, message);
                    generateNotification(FcmService.this, message);
                } else if (message.contains("Event")) {
                    dbAdapter.updateByID8("1", "2");
                    CommonUtilities.displayMessage(FcmService.this, message);
                    generateNotification(FcmService.this, message);
                } else if (message.contains("Notification")) {
                    dbAdapter.updateByID8("1", "-1");
                    // generateNotification compares against this exact sentence to choose
                    // NotificationActivity, so both strings must change together.
                    message = "You got a new notification.";
                    // Null when the payload has no "nmessage" key; the null is then passed on as
                    // the extra.
                    notificationMessage = data.get("nmessage");
                    CommonUtilities.displayMessage(FcmService.this, message);
                    generateNotification(FcmService.this, message);
                }
            }
        } catch (Exception e) {
            // Exceptions from the database or display calls are printed and swallowed, so the
            // callback still returns normally.
            e.printStackTrace();
        }
    }

    private void generateNotification(Context context, String message) {
        AppLog.d(TAG, "generateNotification() called with: context = [" + context + "], message = [" + message + "]");
        long when = System.currentTimeMillis();
        Intent notificationIntent = null;

        // Kind 2 with the fixed sentence opens NotificationActivity carrying the extra; any other
        // kind-2 text opens SplashActivity; for other kinds the intent stays null.
        if (messageKind == 2) {
            if (message.equals("You got a new notification.")) {
                notificationIntent = new Intent(context, NotificationActivity.class);
                notificationIntent.putExtra("MESSAGE", notificationMessage);
            } else {
                notificationIntent = new Intent(context, SplashActivity.class);
            }
        }
        if (notificationIntent != null) {
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity to the
            // top instead of stacking a new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        PendingIntent intent = null;
        // FLAG_IMMUTABLE exists from API 23, so older versions get only UPDATE_CURRENT; with
        // request code 0 every notification shares one PendingIntent whose extras are replaced by
        // the latest message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            intent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            intent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,
                "onlinevarsity");
        mBuilder.setAutoCancel(true);
        // Each setDefaults call replaces the previous value, so only sound plus vibrate from the
        // last call takes effect; dismiss-on-tap comes from setAutoCancel.
        mBuilder.setDefaults(Notification.FLAG_AUTO_CANCEL);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mBuilder.setContentIntent(intent);

        mBuilder.setSmallIcon(R.drawable.ic_notification);

        mBuilder.setContentTitle("Onlinevarsity");
        mBuilder.setContentText(message);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are required from API 26; creating the same id again leaves an existing
        // channel's user settings in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("onlinevarsity", "Onlinevarsity", NotificationManager.IMPORTANCE_DEFAULT));
        // The fixed id 1 means a new message replaces the visible notification rather than adding
        // another.
        notificationManager.notify(1, mBuilder.build());

    }
}
