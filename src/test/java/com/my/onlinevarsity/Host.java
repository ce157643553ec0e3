package com.my.onlinevarsity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android system's part, for the start command and the tests: starts activities and services
 * the app asks for, grants the permissions it requests as a user accepting the dialogs would, runs
 * the main looper with the clock moving while the app's background work finishes, and shows what
 * is on the screen.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;
    private int screens;
    /** Intents the app sent to other apps (a browser, a store, a reader), in order. */
    public final List<Intent> outside = new ArrayList<>();
    private int toasts;
    private Dialog dialog;
    /** When set, each new screen, dialog and toast is printed, and each screen saved as a PNG. */
    public boolean show;

    public Host() {
        // The device's own id, which a phone has from its first boot.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e41");
        // Spinners report a selection as the framework does, on their next layout, not at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    public Activity launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) shown(stack.get(stack.size() - 1).pause().stop().get(), false);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        shown(controller.get(), true);
        stack.add(controller);
        if (show) print(controller.get());
        return controller.get();
    }

    /** The window manager tells the app whether its window is on the screen (Robolectric does not). */
    private static void shown(Activity activity, boolean visible) {
        Object root = activity.getWindow().getDecorView().getViewRootImpl();
        if (root != null) ReflectionHelpers.callInstanceMethod(root, "handleAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, visible));
    }

    public <T extends Activity> T launch(Class<T> type) throws Exception {
        return type.cast(launch(new Intent(app, type)));
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the app until the condition holds: the main looper, with the clock moving 100 ms a
     * step, the app's threads in real time, and the system's answers to the app's requests.
     */
    public boolean runUntil(BooleanSupplier condition, Duration timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout.toMillis();
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the app for the given time on its clock. */
    public void runFor(Duration time) throws Exception {
        for (long t = 0; t < time.toMillis(); t += 100) {
            step();
            Thread.sleep(5);
        }
    }

    private void step() throws Exception {
        dropRepeatedReceivers();
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        if (show && ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("    (toast) " + ShadowToast.getTextOfLatestToast());
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        if (show && latest != dialog && latest != null && latest.isShowing()) {
            dialog = latest;
            List<String> texts = new ArrayList<>();
            collect(latest.getWindow().getDecorView(), texts);
            System.out.println("    (dialog) " + String.join(" | ", texts));
        }
        Activity top = top();
        if (top != null) {
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) startService(service);
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) launch(next);
            else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) outside.add(next);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                stack.remove(i);
                controller.pause().stop().destroy();
                if (i == stack.size() && i > 0) {
                    Activity below = stack.get(i - 1).get();
                    ShadowActivity finished = shadowOf(controller.get());
                    try {
                        shadowOf(below).receiveResult(controller.get().getIntent(), finished.getResultCode(), finished.getResultIntent());
                    } catch (RuntimeException notForResult) {
                        // the activity below did not ask for a result
                    }
                    shown(stack.get(i - 1).restart().resume().get(), true);
                }
            }
        }
    }

    /**
     * The system keeps one registration of a receiver for equal filters and ignores the same
     * registration made again; Robolectric would deliver to each.
     */
    private static void dropRepeatedReceivers() {
        List<ShadowApplication.Wrapper> receivers = ReflectionHelpers.getField(
                Shadow.extract(InstrumentationRegistry.getInstrumentation()), "registeredReceivers");
        for (int i = receivers.size() - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                ShadowApplication.Wrapper a = receivers.get(i), b = receivers.get(j);
                if (a.broadcastReceiver == b.broadcastReceiver && a.intentFilter.countActions() == 1
                        && b.intentFilter.countActions() == 1 && a.intentFilter.getAction(0).equals(b.intentFilter.getAction(0))) {
                    receivers.remove(i);
                    break;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
            if (controller != null) controller.destroy();
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Answers the app's latest request to pick an image (ACTION_PICK on MediaStore) as the
     * system's gallery would: with a content URI whose MediaStore row names the file.
     */
    public void pickImage(Activity activity, File image) {
        Intent pick = outside.remove(outside.size() - 1);
        Uri uri = Uri.parse("content://media/external/images/media/" + image.getName().hashCode());
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
                cursor.addRow(new Object[]{image.getAbsolutePath()});
                return cursor;
            }

            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri u) { return "image/png"; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The texts that a person sees on the top screen and in its open dialog. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        Activity top = top();
        if (top != null) collect(top.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Prints the top screen's class, title and texts, and saves it as target/screens/NN-Class.png. */
    public void print(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("=== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (String text : texts) System.out.println("    " + text);
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    saved " + file);
    }
}
