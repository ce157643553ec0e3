/*
 * Tests the start-up screen's device registration against the replacement server. The first start
 * registers the device and stores its messaging token, imei, server uid and status in row 1 of the
 * local database. Later starts skip registration and go to LoginActivity or MainActivity depending
 * on that status. When registration fails, a dialog offers a retry. The row1 and column helpers
 * read the stored row, and token() gets the token the app will fetch.
 */
package com.my.onlinevarsity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.database.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The caller needs row 1 to exist; the cursor is left on it so column() can read values by
     * name.
     */
    static Cursor row1(Context context) {
        Cursor cursor = new DBAdapter(context).open().selectByID(1);
        cursor.moveToFirst();
        return cursor;
    }

    static String column(Cursor cursor, String name) {
        // Reading by column name keeps the tests independent of the table's column order.
        return cursor.getString(cursor.getColumnIndex(name));
    }

    /** The messaging token, as a process that has not fetched it yet. */
    static String token() {
        // Clearing the cached static token makes the app fetch it through Firebase Messaging
        // again, and the test reads that same token for comparison.
        SplashActivity.fcmTokenId = null;
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    @Test
    public void firstStartRegistersTheDeviceWithItsTokenAndLaterStartsGoOn() throws Exception {
        String token = token();
        ReplacementServer server = ReplacementServer.start();
        Host host = new Host();
        host.launch(SplashActivity.class);
        // Registration includes the token fetch and a server round trip, hence the long 60 s wait.
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, Duration.ofSeconds(60)));
        assertEquals("Registration Successful", ShadowToast.getTextOfLatestToast());
        Cursor row = row1(host.app);
        assertEquals(token, column(row, "deviceID"));
        assertEquals("5e1f0c2a9b7d3e41", column(row, "imei"));
        String uid = column(row, "uid");
        // The server keys its devices by the pair of imei and token, and the uid stored locally
        // must be the one the server assigned to that pair.
        assertEquals(String.valueOf(server.devices.get(List.of("5e1f0c2a9b7d3e41", token))), uid);
        // Status "0" sends later starts to LoginActivity; once it is set to "1", a start goes to
        // MainActivity.
        assertEquals("0", column(row, "status"));

        // Captured so the check below can show that neither relaunch registered again.
        int registrations = server.calls.get("register_device.php");
        Object firstLogin = host.top();
        host.launch(SplashActivity.class);
        // Comparing with firstLogin makes sure a new LoginActivity was opened, and not the one
        // already on top.
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity && host.top() != firstLogin, Duration.ofSeconds(30)));
        new DBAdapter(host.app).open().updateStatus(1, "1");
        host.launch(SplashActivity.class);
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, Duration.ofSeconds(30)));
        assertEquals(registrations, (int) server.calls.get("register_device.php"));

        // Another phone (its own ANDROID_ID), freshly installed, registers as a device of its own.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "8c4d2b6a0e9f1357");
        // Deleting the database and clearing the shared preferences makes the app act like a fresh
        // install, so the next start registers again.
        host.app.deleteDatabase(DBHelper.DATABASE_NAME);
        host.app.getSharedPreferences(host.app.getPackageName(), Context.MODE_PRIVATE).edit().clear().commit();
        host.launch(SplashActivity.class);
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, Duration.ofSeconds(60)));
        assertNotEquals(uid, column(row1(host.app), "uid"));
    }

    @Test
    public void failedRegistrationOffersRetry() throws Exception {
        String token = token();
        ReplacementServer.stop();
        Host host = new Host();
        // Matches only the message prefix, because the rest of the text depends on the error.
        BooleanSupplier failed = () -> host.texts().stream().anyMatch(t -> t.startsWith("Failed to Register Device due to "));
        host.launch(SplashActivity.class);
        assertTrue(host.runUntil(failed, Duration.ofSeconds(60)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button retries while the server is still down, so a second failure dialog,
        // a new instance, must appear.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && failed.getAsBoolean(), Duration.ofSeconds(60)));
        ReplacementServer server = ReplacementServer.start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, Duration.ofSeconds(60)));
        // The server started here counts only the retry made after it started, so exactly one
        // registration call is expected.
        assertEquals(1, (int) server.calls.get("register_device.php"));
        assertEquals(String.valueOf(server.devices.get(List.of("5e1f0c2a9b7d3e41", token))), column(row1(host.app), "uid"));
    }
}
