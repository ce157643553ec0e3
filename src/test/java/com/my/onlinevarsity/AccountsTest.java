/*
 * Runs the account screens under Robolectric against ReplacementServer, a local HTTP server whose
 * account, file and call state the tests read back. registered seeds the device database and a
 * server user "asha"; signIn, logIn and profile build on it, so each test calls one of them before
 * touching login. A test drives screens through Host: it launches activities, types, clicks, and
 * waits with runUntil until a screen, dialog text or stored column appears. Outcomes are checked
 * against row 1 of the local table, shared preferences and the server's maps. To read server
 * state, the tests call ReplacementServer.start() again and count on getting the running server.
 */
package com.my.onlinevarsity;

import static com.my.onlinevarsity.SplashActivityTest.column;
import static com.my.onlinevarsity.SplashActivityTest.row1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.my.onlinevarsity.Utility.SharedPrefUtils;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.fragments.Fragment1;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import server.ReplacementServer;

/**
 * Android classes run simulated on the JVM; background work and the looper advance only while
 * Host's runUntil or runFor runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Upper bound for every runUntil wait; a wait that times out fails its assertTrue.
     */
    static final Duration WAIT = Duration.ofSeconds(30);
    /**
     * Colour that fills the picked image, and that the profile view must later show at its middle.
     */
    private static final int PHOTO = 0xFF2E7D32;

    /**
     * Throws ClassCastException if the view with that id is not an EditText.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits until a dialog shows the text, and returns it. */
    static Dialog dialogWith(Host host, String text) throws Exception {
        // On timeout the message lists every text shown. The dialog returned is the latest one, so
        // the text is expected in the newest dialog.
        assertTrue(text + " not in " + host.texts(), host.runUntil(() -> host.texts().stream().anyMatch(t -> t.contains(text)), WAIT));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Only works on an AlertDialog, and presses its positive button.
     */
    static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The device as SplashActivity leaves it after registering as uid 100, and a user of the server. */
    static Map<String, String> registered(Host host) throws Exception {
        // The server is started before the app can send requests; the server user's uid "100"
        // matches the device's uid.
        ReplacementServer server = ReplacementServer.start();
        new DBAdapter(host.app).open().insert1("", "", "dummyData", "imei", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "100", "", "0", "");
        new DBAdapter(host.app).open().insert9("1", "", "");
        Map<String, String> user = new HashMap<>();
        user.put("uid", "100");
        user.put("password", "first-pass");
        user.put("email", "asha@example.com");
        server.accounts.users.put("asha", user);
        return user;
    }

    /** Logs in through LoginActivity and returns the MainActivity that opens. */
    static MainActivity signIn(Host host) throws Exception {
        registered(host);
        return logIn(host);
    }

    /** Logs in through LoginActivity as the user that registered() made. */
    static MainActivity logIn(Host host) throws Exception {
        Activity login = host.launch(LoginActivity.class);
        type(login, R.id.etUsername, "asha");
        type(login, R.id.etPassword, "first-pass");
        click(login, R.id.btnLogin);
        // Login completes asynchronously, so the test waits until MainActivity is on top.
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, WAIT));
        return (MainActivity) host.top();
    }

    /** Signs in and opens My Profile (the main screen starts on E-books). */
    static MainActivity profile(Host host) throws Exception {
        MainActivity main = signIn(host);
        shadowOf(main).clickMenuItem(R.id.nav_profile);
        // Gives the fragment that the menu item opens time to attach before fields are looked up.
        host.runFor(Duration.ofMillis(300));
        return main;
    }

    @Test
    public void logInStoresTheUserAndLaterStartsGoToTheMainScreen() throws Exception {
        Host host = new Host();
        signIn(host);
        // A successful login sets status to "1" and stores the password as its MD5 hash. It also
        // stores the user_token that the server's user map now holds.
        assertEquals("1", column(row1(host.app), "status"));
        assertEquals("100", column(row1(host.app), "uid"));
        assertEquals(Fragment1.MD5("first-pass"), column(row1(host.app), "password"));
        assertEquals(ReplacementServer.start().accounts.users.get("asha").get("user_token"), column(row1(host.app), "user_token"));
        Activity login = host.launch(LoginActivity.class);
        // A later LoginActivity comes up with the plain password already filled in.
        assertEquals("first-pass", ((EditText) login.findViewById(R.id.etPassword)).getText().toString());
    }

    @Test
    public void logInRefusesEmptyFieldsAndAWrongPair() throws Exception {
        Host host = new Host();
        registered(host);
        Activity login = host.launch(LoginActivity.class);
        click(login, R.id.btnLogin);
        ok(dialogWith(host, "Please enter username and password"));
        type(login, R.id.etUsername, "asha");
        type(login, R.id.etPassword, "wrong");
        click(login, R.id.btnLogin);
        // A refused login leaves status at "0" and the login screen on top.
        dialogWith(host, "Invalid username or password.");
        assertEquals("0", column(row1(host.app), "status"));
        assertEquals(login, host.top());
    }

    @Test
    public void signUpGivesAUsernameAndPasswordThatLogIn() throws Exception {
        Host host = new Host();
        registered(host);
        Activity login = host.launch(LoginActivity.class);
        click(login, R.id.btnSignUp);
        assertTrue(host.runUntil(() -> host.top() instanceof SignUpActivity, WAIT));
        Activity signUp = host.top();
        type(signUp, R.id.etMobileNumber, "9876543210");
        type(signUp, R.id.etEmail, "ravi@example.com");
        type(signUp, R.id.etNickName, "Ravi");
        click(signUp, R.id.btnSubmit);
        ok(dialogWith(host, "A verification code has been sent to 9876543210."));
        // The pending code is kept under the device's uid "100". Its first element is the code
        // sent.
        String code = ReplacementServer.start().accounts.pending.get("100")[0];
        // Picks a code that surely differs from the real one: "000001" if the real one is
        // "000000", else "000000".
        type(signUp, R.id.etVerificationCode, code.equals("000000") ? "000001" : "000000");
        click(signUp, R.id.btnSubmit);
        ok(dialogWith(host, "The verification code is not valid."));
        type(signUp, R.id.etVerificationCode, code);
        click(signUp, R.id.btnSubmit);
        Dialog done = dialogWith(host, "Username: ravi");
        // (?s) lets . cross line breaks, so everything up to and including "Password: " is removed
        // and only the password remains.
        String password = host.texts().stream().filter(t -> t.contains("Password: ")).findFirst().get().replaceAll("(?s).*Password: ", "");
        assertEquals(1, SharedPrefUtils.getInt(host.app, "user_pref", "IS_USER_REGISTERED", 0));
        assertEquals("9876543210", column(row1(host.app), "mobile"));
        ok(done);
        // Closing the done dialog returns to the same LoginActivity instance, where the new pair
        // must log in.
        assertTrue(host.runUntil(() -> host.top() == login, WAIT));
        type(login, R.id.etUsername, "ravi");
        type(login, R.id.etPassword, password);
        click(login, R.id.btnLogin);
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, WAIT));
    }

    @Test
    public void signUpFailsPlainlyWhenTheServerAnswersWithAnErrorPage() throws Exception {
        Host host = new Host();
        registered(host);
        Activity signUp = host.launch(SignUpActivity.class);
        type(signUp, R.id.etMobileNumber, "9123456780");
        type(signUp, R.id.etEmail, "mira@example.com");
        type(signUp, R.id.etNickName, "Mira");
        click(signUp, R.id.btnSubmit);
        ok(dialogWith(host, "A verification code has been sent to 9123456780."));
        // The real server is stopped and a plain server bound to the same port, so every request
        // gets status 200 with an HTML body in place of the expected reply. Both verification and
        // registration must then report failure.
        ReplacementServer.stop();
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), ReplacementServer.PORT), 0);
        page.createContext("/", e -> {
            byte[] body = "<html>Service Unavailable</html>".getBytes();
            // Length is the body's byte count.
            e.sendResponseHeaders(200, body.length);
            e.getResponseBody().write(body);
            e.close();
        });
        page.start();
        try {
            type(signUp, R.id.etVerificationCode, "123456");
            click(signUp, R.id.btnSubmit);
            ok(dialogWith(host, "Failed to verify OTP"));
            type(signUp, R.id.etNickName, "Mira K");
            click(signUp, R.id.btnSubmit);
            dialogWith(host, "Failed to register");
        } finally {
            // Runs in finally so the port is released even when an assertion fails.
            page.stop(0);
        }
    }

    @Test
    public void logOutAndForcedSignOutReturnToLogIn() throws Exception {
        Host host = new Host();
        MainActivity main = signIn(host);
        shadowOf(main).clickMenuItem(R.id.nav_logout);
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, WAIT));
        assertEquals("0", column(row1(host.app), "status"));

        // Prepares the device state that makes SplashActivity sign the user out: status back to
        // "1", the insert8 row, a device token and IS_COC_UPDATED set to 2.
        new DBAdapter(host.app).open().updateStatus(1, "1");
        new DBAdapter(host.app).open().insert8("1", "-1");
        host.app.getSharedPreferences(host.app.getPackageName(), 0).edit().putString("DEVICE_TOKEN", "dummyData").apply();
        SharedPrefUtils.setInt(host.app, "user_pref", "IS_COC_UPDATED", 2);
        Object before = host.top();
        host.launch(SplashActivity.class);
        // before is the earlier LoginActivity, so only a newly opened login screen ends the wait.
        assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity && host.top() != before, WAIT));
        assertEquals(0, SharedPrefUtils.getInt(host.app, "user_pref", "IS_COC_UPDATED", 0));
    }

    @Test
    public void accountTabChangesEmailAndPasswordTwice() throws Exception {
        Host host = new Host();
        MainActivity main = profile(host);
        assertTrue(host.texts().containsAll(java.util.List.of("Account", "Profile")));
        // Each round's old password is the previous round's new one, so the second round passes
        // only if the first change was kept.
        for (String[] change : new String[][]{{"first-pass", "second-pass"}, {"second-pass", "third-pass"}}) {
            type(main, R.id.etEmail, "asha@new.example.com");
            type(main, R.id.etPass, change[0]);
            type(main, R.id.etPass1, change[1]);
            type(main, R.id.etPass2, change[1]);
            click(main, R.id.btnUpdate1);
            ok(dialogWith(host, "Details updated successfully!"));
        }
        Map<String, String> user = ReplacementServer.start().accounts.users.get("asha");
        assertEquals("third-pass", user.get("password"));
        assertEquals("asha@new.example.com", user.get("email"));
        // The device keeps the MD5 hash of the latest password, not the text.
        assertEquals(Fragment1.MD5("third-pass"), column(row1(host.app), "password"));
    }

    @Test
    public void accountTabRefusesBadInput() throws Exception {
        Host host = new Host();
        MainActivity main = profile(host);
        // Columns: email, old password, new password, confirmation, expected dialog text; the
        // cases are a bad email, a mismatch and a wrong old password.
        String[][] cases = {
                {"not-an-email", "first-pass", "a", "a", "Invalid Email ID!"},
                {"asha@example.com", "first-pass", "a", "b", "Password not matched"},
                {"asha@example.com", "wrong", "a", "a", "Incorrect or invalid old password!"}};
        for (String[] c : cases) {
            type(main, R.id.etEmail, c[0]);
            type(main, R.id.etPass, c[1]);
            type(main, R.id.etPass1, c[2]);
            type(main, R.id.etPass2, c[3]);
            click(main, R.id.btnUpdate1);
            ok(dialogWith(host, c[4]));
        }
        // None of the refused inputs changed the server's password.
        assertEquals("first-pass", ReplacementServer.start().accounts.users.get("asha").get("password"));
    }

    @Test
    public void profileTabUpdatesDetailsWithTheDatePicker() throws Exception {
        Host host = new Host();
        MainActivity main = profile(host);
        ((androidx.fragment.app.FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        host.runFor(Duration.ofMillis(300));
        type(main, R.id.etNname, "Ashu");
        type(main, R.id.etAEmail, "asha@other.example.com");
        click(main, R.id.radio1);
        click(main, R.id.btnDob);
        host.runFor(Duration.ofMillis(300));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A birth date two years back is refused with a toast.
        picker.updateDate(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 2, 0, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        host.runFor(Duration.ofMillis(300));
        assertEquals("DOB cannot be less than 5 years", ShadowToast.getTextOfLatestToast());
        click(main, R.id.btnDob);
        host.runFor(Duration.ofMillis(300));
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 2 is March and the server receives "1990-Mar-7".
        picker.updateDate(1990, 2, 7);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        host.runFor(Duration.ofMillis(300));
        click(main, R.id.btnUpdate2);
        // The nickname reaching row 1 marks the update as done before the server's copy is
        // checked.
        assertTrue(host.runUntil(() -> "Ashu".equals(column(row1(host.app), "nickname")), WAIT));
        Map<String, String> user = ReplacementServer.start().accounts.users.get("asha");
        assertEquals("1990-Mar-7", user.get("dob"));
        assertEquals("female", user.get("gender"));
        assertEquals("asha@other.example.com", column(row1(host.app), "aemail"));
    }

    @Test
    public void aPhotoUpdateThatCannotReachTheServerIsAFailure() throws Exception {
        Host host = new Host();
        registered(host);
        ChangePhotoActivity photo = (ChangePhotoActivity) host.launch(new Intent(host.app, ChangePhotoActivity.class).putExtra("change", 0));
        // The server is stopped before the upload task is started by hand, so its post cannot
        // connect.
        ReplacementServer.stop();
        photo.new AsyncHttpPost2().execute(photo.getString(R.string.url1) + "update_profile_photo.php");
        ok(dialogWith(host, "Error Message"));
        // A failed upload leaves photo_url empty.
        assertEquals("", column(row1(host.app), "photo_url"));
    }

    /** The colour at the middle of the view as it draws itself (real pixels need native graphics). */
    private static int middlePixel(View view) {
        // The view must already be laid out, since createBitmap refuses a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void changePhotoUploadsThePickedImageAndTheProfileShowsIt() throws Exception {
        Host host = new Host();
        MainActivity main = profile(host);
        ((androidx.fragment.app.FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        host.runFor(Duration.ofMillis(300));
        click(main, R.id.imgProfile3);
        assertTrue(host.runUntil(() -> host.top() instanceof ChangePhotoActivity, WAIT));
        ChangePhotoActivity photo = (ChangePhotoActivity) host.top();
        click(photo, R.id.btnChange3);
        host.runFor(Duration.ofMillis(300));
        click(photo, R.id.btnProfile);
        host.runFor(Duration.ofMillis(300));
        // An empty text file is picked first and must be refused as an image.
        File text = new File(host.app.getCacheDir(), "notes.txt");
        new FileOutputStream(text).close();
        host.pickImage(photo, text);
        click(photo, R.id.btnChange3);
        ok(dialogWith(host, "Invalid Image Format"));

        File image = new File(host.app.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8x8 PNG filled with PHOTO is what the profile must later show.
            Bitmap picked = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            picked.eraseColor(PHOTO);
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(photo, R.id.btnProfile);
        host.runFor(Duration.ofMillis(300));
        host.pickImage(photo, image);
        click(photo, R.id.btnChange3);
        ok(dialogWith(host, "Profile photo updated successfully."));
        String url = column(row1(host.app), "photo_url");
        assertTrue(url, url.startsWith(host.app.getString(R.string.url3)) && url.endsWith(".png"));
        assertEquals(image.length(), ReplacementServer.start().files.get(url.replaceAll("^http://[^/]*/", "")).length);
        photo.onBackPressed();
        assertTrue(host.runUntil(() -> host.top() == main, WAIT));
        host.runFor(Duration.ofMillis(300));
        ((androidx.fragment.app.FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        String path = url.replaceAll("^http://[^/]*/", "");
        ReplacementServer server = ReplacementServer.start();
        // Waits until the app has requested the photo's path from the server, then until the view
        // shows its colour.
        assertTrue(host.runUntil(() -> server.calls.containsKey(path), WAIT));
        View shown = main.findViewById(R.id.imgProfile3);
        assertTrue(host.runUntil(() -> middlePixel(shown) == PHOTO, WAIT));
    }
}
