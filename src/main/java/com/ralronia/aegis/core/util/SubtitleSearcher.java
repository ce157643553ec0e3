/*
 * search() hands work to one background thread, which loads the track's cues from a shared cache
 * or by reading the file, then filters them. Both the result and any error are posted to the main
 * thread. The cache is static, keyed by track URL and shared by every instance.
 */
package com.ralronia.aegis.core.util;

import android.os.Handler;
import android.util.Base64;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.text.webvtt.WebvttParserUtil;
import com.ralronia.aegis.core.model.VideoMeta;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Searches the text of a WebVTT caption track: the cues that hold every word of the query, found
 * on a background thread and reported on the main thread. Each track's file is read once.
 */
public class SubtitleSearcher {
    /**
     * With one thread, searches run in order, so a second search of the same track finds the cue
     * list the first one stored.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Map<String, List<SubtitleCue>> CUES = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void search(@Nullable VideoMeta.CaptionTrack track, String query, SubtitleSearchListener listener) {
        // A missing track is reported at once on the caller's thread, with no background work.
        if (track == null) {
            listener.onError(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED);
            return;
        }
        EXECUTOR.execute(() -> {
            List<SubtitleCue> cues = CUES.get(track.url);
            SubtitleSearchListener.Error error = null;
            try {
                // A cue list is stored only after a read succeeds, so a failed read is tried again
                // on the next search.
                if (cues == null) CUES.put(track.url, cues = read(track.url));
            } catch (MalformedURLException e) {
                error = SubtitleSearchListener.Error.INVALID_FILE_URL;
            } catch (IOException e) {
                error = SubtitleSearchListener.Error.NETWORK_ERROR;
            } catch (IllegalArgumentException e) {
                error = SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE;
            }
            if (error != null) {
                SubtitleSearchListener.Error failure = error;
                mainHandler.post(() -> listener.onError(failure));
                return;
            }
            // A query of " Hello  World " gives ["hello", "world"]. A blank query gives [""], and
            // since every text contains "", every cue matches.
            String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
            List<SubtitleCue> results = new ArrayList<>();
            for (SubtitleCue cue : cues) {
                String text = cue.text.toLowerCase(Locale.ROOT);
                boolean all = true;
                // A cue matches only if each word occurs in it as a substring, so "hell" matches
                // "hello".
                for (String word : words) all &= text.contains(word);
                if (all) results.add(cue);
            }
            mainHandler.post(() -> listener.onResult(results));
        });
    }

    /**
     * The cues of a WebVTT file; a file that is not WebVTT throws IllegalArgumentException.
     */
    private static List<SubtitleCue> read(String url) throws IOException {
        List<SubtitleCue> cues = new ArrayList<>();
        // a saved video keeps its captions in data: URLs
        InputStream in = url.startsWith("data:") ? new ByteArrayInputStream(Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT))
                : new URL(url).openStream();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            // A leading byte-order mark is removed before the header check.
            if (line == null || !line.replace("\uFEFF", "").startsWith("WEBVTT")) {
                throw new IllegalArgumentException("not a WebVTT file");
            }
            while ((line = reader.readLine()) != null) {
                int arrow = line.indexOf("-->");
                // Only a timing line starts a cue, so identifiers, notes and stray lines are
                // skipped.
                if (arrow < 0) continue;
                // Microseconds become milliseconds, so "00:01:23.500" gives 83500.
                long start = WebvttParserUtil.parseTimestampUs(line.substring(0, arrow).trim()) / 1000;
                // Only the first token after the arrow is the end time, which drops cue settings
                // such as "align:start".
                long end = WebvttParserUtil.parseTimestampUs(line.substring(arrow + 3).trim().split("\\s+")[0]) / 1000;
                StringBuilder text = new StringBuilder();
                // Text runs to a blank line or the end of the file. Its lines are joined by single
                // spaces with tags removed, so "<i>Hi</i>" becomes "Hi".
                while ((line = reader.readLine()) != null && !line.isEmpty()) {
                    text.append(text.length() > 0 ? " " : "").append(line.replaceAll("<[^>]*>", ""));
                }
                cues.add(new SubtitleCue(start, end, text.toString()));
            }
        }
        return cues;
    }
}
