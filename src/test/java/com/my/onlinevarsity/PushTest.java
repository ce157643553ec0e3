/*
 * Tests that push messages delivered to FcmService update the stored section status, post one
 * notification, and open NotificationActivity from it; that a new token enables device
 * registration; and that a boot broadcast calls the server and schedules one daily alarm. Each
 * test drives the app through Host, whose steps start queued services, run the main looper and
 * launch the activities the app starts. Server calls are checked as counts relative to their value
 * at the start of each test.
 */
package com.my.onlinevarsity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.service.notification.StatusBarNotification;

import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.fcm.FcmService;
import com.my.onlinevarsity.services.RegisterDeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;

import server.ReplacementServer;

/** Push messages, the notifications they post, the FCM token, and the start after boot. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own Host and its
     * own notification manager reference.
     */
    private final Host host = new Host();
    private final NotificationManager notifications = host.app.getSystemService(NotificationManager.class);

    /** An intent of the messaging host, started at FcmService as the system would. */
    private void deliver(Intent intent) throws Exception {
        // startService only queues the intent; the 100 ms run lets Host's step take it from the
        // queue and call the service's start command, creating the service the first time.
        host.app.startService(intent.setClass(host.app, FcmService.class));
        host.runFor(Duration.ofMillis(100));
    }

    /** A data message as the messaging host delivers it: its extras, "from" and the data keys. */
    private void arrive(String... data) throws Exception {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "/topics/onlinevarsity");
        // Arguments alternate key and value, so an odd count makes data[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) message.putExtra(data[i], data[i + 1]);
        deliver(message);
    }

    /**
     * Reads the status column of row 1, so every caller must have inserted that row first.
     */
    private String section() {
        Cursor cursor = new DBAdapter(host.app).open().selectByID8(1);
        cursor.moveToFirst();
        return cursor.getString(cursor.getColumnIndex("status"));
    }

    private Notification shown() {
        StatusBarNotification[] active = notifications.getActiveNotifications();
        // Fails the test unless exactly one notification is active, so a second notification must
        // replace the first rather than add to it.
        assertEquals(1, active.length);
        return active[0].getNotification();
    }

    @Test
    public void aMessageNamingASectionIsKeptAndShown() throws Exception {
        // Seeds row 1 so that section() has a status to read after the message arrives.
        new DBAdapter(host.app).open().insert8("1", "-1");
        arrive("message", "2 new eBook(s) published");
        assertEquals("0", section());
        Notification notification = shown();
        assertEquals("Onlinevarsity", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 new eBook(s) published", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
        // The display broadcast is expected to be the last one sent, after the notification is
        // posted.
        Intent display = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.my.aptech.gcm.DISPLAY_MESSAGE", display.getAction());
        assertEquals("2 new eBook(s) published", display.getStringExtra("message"));
    }

    @Test
    public void eachKindOfMessage() throws Exception {
        new DBAdapter(host.app).open().insert8("1", "-1");
        arrive("message", "New Video: Java basics");
        assertEquals("1", section());
        arrive("message", "Event on Friday");
        assertEquals("2", section());
        // Clears the notifications posted so far so that the zero-count check below covers only
        // the title-only message and "gcm".
        notifications.cancelAll();
        arrive("title", "no message");
        assertEquals("2", section());
        arrive("message", "gcm");
        assertEquals("-1", section());
        assertEquals(0, notifications.getActiveNotifications().length);

        arrive("message", "Notification", "nmessage", "Exams start on Monday");
        // The second notification message is the one whose text must appear on
        // NotificationActivity, and shown() still expects a single active notification.
        arrive("message", "Notification", "nmessage", "Results are out");
        assertEquals("-1", section());
        Notification notification = shown();
        assertEquals("You got a new notification.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent queues an activity start, which Host launches during
        // runUntil.
        notification.contentIntent.send();
        assertTrue(host.runUntil(() -> host.top() instanceof NotificationActivity, Duration.ofSeconds(10)));
        assertTrue(host.texts().contains("Results are out"));
    }

    @Test
    public void theDeviceRegistersWithTheNewTokenAndNotWithoutOne() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        // With no token, the first registration must not reach the server.
        SplashActivity.fcmTokenId = null;
        // Counts are compared with their value before this test, so calls made earlier on the same
        // server are not counted.
        int asked = server.calls.getOrDefault("register_device.php", 0);
        Intent register = new Intent(host.app, RegisterDeviceService.class).putExtra("IMEI", "5e1f0c2a9b7d3e41");
        host.app.startService(register);
        // runUntil returns false only after the whole 5 s pass without a register_device.php call.
        assertFalse(host.runUntil(() -> server.calls.getOrDefault("register_device.php", 0) > asked, Duration.ofSeconds(5)));
        // The token arrives as the NEW_TOKEN intent, after which the same registration intent is
        // expected to post the ID and token pair.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-from-the-messaging-host"));
        host.app.startService(register);
        assertTrue(host.runUntil(() -> server.devices.containsKey(List.of("5e1f0c2a9b7d3e41", "token-from-the-messaging-host")), Duration.ofSeconds(30)));
    }

    @Test
    public void bootStartsTheServiceAndSetsTheDailyAlarmOnce() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        new DBAdapter(host.app).open().insert1("", "", "dummyData", "5e1f0c2a9b7d3e41", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "100", "", "0", "");
        int asked = server.calls.getOrDefault("push_message_ebooks.php", 0);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runUntil(() -> server.calls.getOrDefault("push_message_ebooks.php", 0) == asked + 1, Duration.ofSeconds(30)));
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runUntil(() -> server.calls.getOrDefault("push_message_ebooks.php", 0) == asked + 2, Duration.ofSeconds(30)));
        // A second boot calls the server again but must leave the same single alarm, not add
        // another.
        assertEquals(List.of(alarm), alarms.getScheduledAlarms());

        // Firing the alarm's PendingIntent stands for the daily trigger and must produce a third
        // call.
        alarm.operation.send();
        assertTrue(host.runUntil(() -> server.calls.getOrDefault("push_message_ebooks.php", 0) == asked + 3, Duration.ofSeconds(30)));
    }
}
