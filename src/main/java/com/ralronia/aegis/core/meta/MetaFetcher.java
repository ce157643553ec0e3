package com.ralronia.aegis.core.meta;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.ralronia.aegis.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches a video's meta from the video service on a background thread and answers on the main
 * thread. A cancelled fetcher answers nothing.
 */
public class MetaFetcher {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * The video service's meta address: the library's setting vdo_meta_base_url, read by setup.
     */
    private static volatile String baseUrl;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public interface MetaCallback {
        void onMetaFetched(Object request, int code, String receivedMetaString);

        void onMetaFetchFailed(Object request, int code, String errorBody, @Nullable Throwable t);
    }

    /**
     * Reads the meta address setting; the players call it before they fetch.
     */
    public static void setup(Context context) {
        baseUrl = context.getString(R.string.vdo_meta_base_url);
    }

    /**
     * The meta request's URL: the address setting (or, before setup, the given default), the
     * encoded playbackInfo, and the otp that the service checks.
     */
    public static String metaUrl(String defaultBaseUrl, String encodedPlaybackInfo, @Nullable String otp) {
        String base = baseUrl != null ? baseUrl : defaultBaseUrl;
        return base + encodedPlaybackInfo + (otp != null ? "?otp=" + Uri.encode(otp) : "");
    }

    public void fetch(String url, Object request, MetaCallback callback) {
        EXECUTOR.execute(() -> {
            int code = -1;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(15_000);
                code = connection.getResponseCode();
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                String body = in == null ? "" : read(in);
                final int status = code;
                if (status == HttpURLConnection.HTTP_OK) {
                    answer(() -> callback.onMetaFetched(request, status, body));
                } else {
                    answer(() -> callback.onMetaFetchFailed(request, status, body, null));
                }
            } catch (IOException | RuntimeException e) {
                final int status = code;
                answer(() -> callback.onMetaFetchFailed(request, status, null, e));
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }

    private void answer(Runnable runnable) {
        mainHandler.post(() -> {
            if (!cancelled) runnable.run();
        });
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
