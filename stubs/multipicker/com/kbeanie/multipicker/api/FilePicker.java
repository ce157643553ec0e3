package com.kbeanie.multipicker.api;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Stand-in for kbeanie multipicker's FilePicker (the library is not served by the registry). It
 * asks the system's document picker for a file (request code PICK_FILE); the activity hands the
 * picker's result to submit, which copies the file it names into the cache location and tells
 * the callback, on the UI thread, the copy's path and the file's name.
 */
public class FilePicker {
    public static final int PICK_FILE = 7555;

    private final Activity activity;
    private FilePickerCallback callback;
    private int cacheLocation = CacheLocation.EXTERNAL_STORAGE_APP_DIR;
    private String mimeType = "*/*";

    public FilePicker(Activity activity) {
        this.activity = activity;
    }

    public void setFilePickerCallback(FilePickerCallback callback) {
        this.callback = callback;
    }

    public void setCacheLocation(int cacheLocation) {
        this.cacheLocation = cacheLocation;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(mimeType).addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, PICK_FILE);
    }

    public void submit(Intent data) {
        Uri uri = data == null ? null : data.getData();
        new Thread(() -> {
            try {
                if (uri == null) throw new IllegalArgumentException("No file was picked.");
                String name = uri.getLastPathSegment();
                try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                }
                File folder = new File(cacheLocation == CacheLocation.EXTERNAL_STORAGE_APP_DIR
                        ? activity.getExternalCacheDir() : activity.getCacheDir(), "picked");
                folder.mkdirs();
                File copy = new File(folder, new File(name).getName());
                try (InputStream in = activity.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                ChosenFile chosen = new ChosenFile(copy.getAbsolutePath(), name);
                activity.runOnUiThread(() -> callback.onFilesChosen(Collections.singletonList(chosen)));
            } catch (Exception e) {
                activity.runOnUiThread(() -> callback.onError(String.valueOf(e.getMessage())));
            }
        }).start();
    }
}
