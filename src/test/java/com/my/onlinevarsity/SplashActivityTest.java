package com.my.onlinevarsity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;

import com.my.onlinevarsity.database.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    static Cursor row1(Context context) {
        Cursor cursor = new DBAdapter(context).open().selectByID(1);
        cursor.moveToFirst();
        return cursor;
    }

    static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndex(name));
    }

    @Test
    public void firstStartRegistersTheDeviceAndLaterStartsGoOn() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        Host host = new Host();
        host.launch(SplashActivity.class);
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, Duration.ofSeconds(60)));
        assertEquals("Registration Successful", ShadowToast.getTextOfLatestToast());
        Cursor row = row1(host.app);
        assertEquals("dummyData", column(row, "deviceID"));
        assertEquals("5e1f0c2a9b7d3e41", column(row, "imei"));
        assertEquals(String.valueOf(server.devices.get("dummyData")), column(row, "uid"));
        assertEquals("0", column(row, "status"));

        int registrations = server.calls.get("register_device.php");
        Object firstLogin = host.top();
        host.launch(SplashActivity.class);
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity && host.top() != firstLogin, Duration.ofSeconds(30)));
        new DBAdapter(host.app).open().updateStatus(1, "1");
        host.launch(SplashActivity.class);
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, Duration.ofSeconds(30)));
        assertEquals(registrations, (int) server.calls.get("register_device.php"));
    }

    @Test
    public void failedRegistrationOffersRetry() throws Exception {
        ReplacementServer.stop();
        Host host = new Host();
        BooleanSupplier failed = () -> host.texts().stream().anyMatch(t -> t.startsWith("Failed to Register Device due to "));
        host.launch(SplashActivity.class);
        assertTrue(host.runUntil(failed, Duration.ofSeconds(60)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && failed.getAsBoolean(), Duration.ofSeconds(60)));
        ReplacementServer server = ReplacementServer.start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, Duration.ofSeconds(60)));
        assertEquals(1, (int) server.calls.get("register_device.php"));
        assertTrue(server.devices.containsValue(Integer.valueOf(column(row1(host.app), "uid"))));
    }
}
