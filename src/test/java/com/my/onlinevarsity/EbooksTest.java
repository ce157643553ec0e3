/*
 * Drives the e-book list, a book's details screen and the screens its components open under
 * Robolectric, against the local ReplacementServer and, in one test, a throwaway slow HTTP server.
 * The h2000dp qualifier makes the screen tall enough that every row is laid out as a child, so row
 * can search children without scrolling. tap, opens and back poll the shared Host until the
 * expected row or top activity appears. install registers a launcher activity so the app can find
 * an outside reader or browser package. Downloads land under the folder ov names, and submissions
 * are checked against the records kept in server.Library.
 */
package com.my.onlinevarsity;

import static com.my.onlinevarsity.AccountsTest.WAIT;
import static com.my.onlinevarsity.AccountsTest.click;
import static com.my.onlinevarsity.AccountsTest.dialogWith;
import static com.my.onlinevarsity.AccountsTest.ok;
import static com.my.onlinevarsity.AccountsTest.signIn;
import static com.my.onlinevarsity.AccountsTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.my.onlinevarsity.database.DBAdapter;
import com.sun.net.httpserver.HttpServer;
import com.my.onlinevarsity.model.EEPVideoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import server.Library;
import server.ReplacementServer;

/** E-books: the list, a book's details and components, downloads, Ask to Learn and Feedback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EbooksTest {
    /**
     * Package names of the outside reader and browser the app looks for; tests that need one
     * present register it with install.
     */
    private static final String ADE = "com.adobe.digitaleditions", PUFFIN = "com.cloudmosa.puffinFree";
    /**
     * Server path of the first book's file, used as the key into server.files and as the tail of
     * the stored book_url.
     */
    private static final String BOOK = "sites/default/files/books/java-fundamentals.acsm";
    private final Host host = new Host();

    /** The app of that package is installed, with its launcher activity (the system's part). */
    private void install(String pkg) throws Exception {
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        // A made-up launcher class in the package; only its component and launcher filter matter.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // With a MAIN/LAUNCHER filter, a lookup for the package's launch activity finds this one,
        // as if the app were installed.
        pm.addIntentFilterForActivity(main, launcher);
    }

    private static boolean shows(View view, String text) {
        // Depth-first search for a TextView whose whole text equals the given text; a partial
        // match does not count.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The row of the screen's list that shows the text, or null (the screen is tall enough for every row). */
    private static View row(Activity screen, int list, String text) {
        ListView view = screen.findViewById(list);
        // Only laid-out children are searched, which the tall screen qualifier makes sufficient.
        for (int i = 0; i < view.getChildCount(); i++) if (shows(view.getChildAt(i), text)) return view.getChildAt(i);
        return null;
    }

    private void tap(Activity screen, int list, String text) throws Exception {
        assertTrue(text, host.runUntil(() -> row(screen, list, text) != null, WAIT));
        // Looked up again after the wait, because the lambda cannot hand back the row it found.
        row(screen, list, text).performClick();
    }

    private <T extends Activity> T opens(Class<T> type) throws Exception {
        assertTrue(host.runUntil(() -> type.isInstance(host.top()), WAIT));
        return type.cast(host.top());
    }

    private void back(Activity to) throws Exception {
        // Finishes the top activity directly instead of pressing Back, then waits for the given
        // screen to be on top.
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() == to, WAIT));
    }

    /** Signs in: MainActivity opens on the E-books section, which lists the books. */
    private MainActivity ebooks() throws Exception {
        MainActivity main = signIn(host);
        assertTrue(host.runUntil(() -> row(main, R.id.ebooks_list, "Java Fundamentals") != null, WAIT));
        return main;
    }

    /** Opens the first book, and waits for its components (the reader check has answered by then). */
    private BookDetailsActivity book() throws Exception {
        tap(ebooks(), R.id.ebooks_list, "Java Fundamentals");
        BookDetailsActivity details = opens(BookDetailsActivity.class);
        // The wait ends once the Feedback row appears.
        assertTrue(host.runUntil(() -> row(details, R.id.lvBookComponents, "Feedback") != null, WAIT));
        return details;
    }

    private File ov(String name) {
        // Files resolve under OV in the app's external Documents folder, for example
        // ov("zip/slow.zip") for a course-file download.
        return new File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "OV/" + name);
    }

    @Test
    public void ebooksAreListedAPageAtATimeAndLaterOpensReadTheTable() throws Exception {
        MainActivity main = ebooks();
        ReplacementServer server = ReplacementServer.start();
        assertEquals("E-books", main.getTitle().toString());
        ListView list = main.findViewById(R.id.ebooks_list);
        RadioGroup pages = main.findViewById(R.id.linear_scroll);
        // 12 books at 10 a page: page one has 10 rows and page two, after the second button, has
        // 2.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(2, pages.getChildCount());
        pages.getChildAt(1).performClick();
        assertTrue(host.runUntil(() -> row(main, R.id.ebooks_list, "Communication Skills") != null, WAIT));
        assertEquals(2, list.getAdapter().getCount());
        ((Spinner) main.findViewById(R.id.spin3)).setSelection(5);
        assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 12, WAIT));

        Cursor books = new DBAdapter(host.app).open().selectAll2();
        // The fetched list is also stored, all 12 rows, with full URLs made of the url1 string
        // followed by the server path.
        assertEquals(12, books.getCount());
        books.moveToFirst();
        String base = host.app.getString(R.string.url1);
        assertEquals(base + BOOK, books.getString(books.getColumnIndex("book_url")));
        assertEquals(base + "sites/default/files/covers/java-fundamentals.png", books.getString(books.getColumnIndex("book_thumbnail")));

        int asked = server.calls.get("get_ebooks.php");
        // Reopening the section must reuse the stored list, so the fetch count stays the same.
        shadowOf(main).clickMenuItem(R.id.nav_ebooks);
        assertTrue(host.runUntil(() -> row(main, R.id.ebooks_list, "Java Fundamentals") != null, WAIT));
        assertEquals(asked, (int) server.calls.get("get_ebooks.php"));
        click(main, R.id.btnRefresh);
        assertTrue(host.runUntil(() -> server.calls.get("get_ebooks.php") == asked + 1, WAIT));
        // With this row stored, launching MainActivity again fetches the list once more: asked + 2
        // in all.
        new DBAdapter(host.app).open().insert8("1", "0"); // a push named e-books: the list is fetched again
        host.launch(MainActivity.class);
        assertTrue(host.runUntil(() -> server.calls.get("get_ebooks.php") == asked + 2, WAIT));
    }

    @Test
    public void eachFileTheCatalogueNamesIsServed() throws Exception {
        ReplacementServer.start();
        // Read from the working directory, so the test must run from the project root.
        String catalogue = new String(Files.readAllBytes(Paths.get("stubs/server/data/library/catalogue.json")), StandardCharsets.UTF_8);
        // Matches quoted strings that contain a slash and end in a dot and word characters,
        // optionally prefixed by a literal "{server}"; group 1 is the path without that prefix, so
        // "{server}sites/x.pdf" gives "sites/x.pdf".
        Matcher named = Pattern.compile("\"(?:\\{server})?([^\"]*/[^\"]*\\.\\w+)\"").matcher(catalogue);
        int files = 0;
        for (; named.find(); files++) {
            // This URI constructor quotes characters that are illegal in a path, so a space in a
            // name is sent as %20.
            URI file = new URI("http", null, "localhost", ReplacementServer.PORT, "/" + named.group(1), null, null);
            assertEquals(named.group(1), 200, ((HttpURLConnection) file.toURL().openConnection()).getResponseCode());
        }
        // Exactly 40 paths must be found, so a pattern that matched nothing could not pass.
        assertEquals(40, files);
    }

    @Test
    public void withoutTheReaderAppTheListOffersToInstallIt() throws Exception {
        // Set before sign-in; with it the e-book list shows the install dialog below while the
        // reader is absent.
        host.app.getSharedPreferences("user_pref", 0).edit().putBoolean("IS_APP_LAUNCH_ADS_DIALOG", true).commit();
        MainActivity main = signIn(host);
        ok(dialogWith(host, "install the Adobe Digital Editions application"));
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), WAIT));
        // OK sends the user to the store page of the reader package.
        assertEquals("market://details?id=" + ADE, host.outside.get(0).getDataString());

        install(ADE);
        shadowOf(main).clickMenuItem(R.id.nav_ebooks);
        host.runFor(Duration.ofSeconds(1));
        // With the reader present, reopening the section shows no dialog within a second.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bookDetailsListTheBooksComponents() throws Exception {
        BookDetailsActivity details = book();
        assertTrue(host.texts().containsAll(List.of("Java Fundamentals", "Download eBook", "Expert Videos", "Listen to Learn",
                "Frequently Asked Questions", "Topic Level Assessments", "Stepwise instruction", "Download Course Files")));
        ImageView icon = row(details, R.id.lvBookComponents, "Expert Videos").findViewById(R.id.iBookDetails_IvComponentIcon);
        // The Expert Videos row's icon must come from the ic_video drawable.
        assertEquals(R.drawable.ic_video, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachComponentOpensWhatItsTitleSays() throws Exception {
        BookDetailsActivity details = book();
        String base = host.app.getString(R.string.BaseURL);
        tap(details, R.id.lvBookComponents, "Glossary");
        PDFWebViewActivity pdf = opens(PDFWebViewActivity.class);
        // Glossary opens the cheat sheet PDF in the in-app WebView, titled with the component's
        // name.
        assertEquals(base + "sites/default/files/java-cheat-sheet.pdf", shadowOf((android.webkit.WebView) pdf.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Glossary", pdf.getSupportActionBar().getTitle());
        back(details);
        tap(details, R.id.lvBookComponents, "Topic Level Assessments");
        // Topic Level Assessments opens the same PDF, passed in the PDF_URL extra.
        assertEquals(base + "sites/default/files/java-cheat-sheet.pdf", opens(PDFWebViewActivity.class).getIntent().getStringExtra("PDF_URL"));
        back(details);

        tap(details, R.id.lvBookComponents, "Expert Videos");
        EEPVideoListActivity videos = opens(EEPVideoListActivity.class);
        tap(videos, R.id.lvComponents, "Why Java?");
        // The player start is read from the application's queue of started intents; the model in
        // intent_data carries the video URL.
        Intent play = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.my.onlinevarsity.Vedioplay", play.getComponent().getClassName());
        assertEquals(base + "media/intro.mp4", ((EEPVideoModel) play.getSerializableExtra("intent_data")).getVideo_url());
        back(details);
        tap(details, R.id.lvBookComponents, "Listen to Learn");
        tap(opens(AudioComponentListActivity.class), R.id.lvComponents, "Chapter 1 summary");
        assertTrue(shadowOf(host.app).getNextStartedActivity().hasExtra("intent_data"));
        back(details);

        tap(details, R.id.lvBookComponents, "Show me how");
        // Without the browser package, Show me how asks for it, and OK opens its store page.
        ok(dialogWith(host, "Please download Puffin browser"));
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), WAIT));
        assertEquals("https://play.google.com/store/apps/details?id=" + PUFFIN, host.outside.get(0).getDataString());
        install(PUFFIN);
        // With the browser installed, Stepwise instruction sends the webm URL straight to that
        // package.
        tap(details, R.id.lvBookComponents, "Stepwise instruction");
        Intent browser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(PUFFIN, browser.getComponent().getPackageName());
        assertEquals(base + "media/intro.webm", browser.getDataString());

        tap(details, R.id.lvBookComponents, "Download Course Files");
        // Course files are saved under OV/zip, and the zip's first entry must be Hello.java.
        ok(dialogWith(host, "java-fundamentals.zip file was downloaded to OV/zip Folder."));
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(ov("zip/java-fundamentals.zip").toPath()))) {
            assertEquals("Hello.java", zip.getNextEntry().getName());
        }
    }

    @Test
    public void aDownloadedBookOpensInTheReaderAndCancelDropsThePart() throws Exception {
        install(ADE);
        BookDetailsActivity details = book();
        click(details, R.id.ivDownloadBook);
        AlertDialog open = (AlertDialog) dialogWith(host, "Book Java Fundamentals.acsm Downloaded successfully.");
        File file = ov("Java Fundamentals.acsm");
        // The saved book must match the server's file byte for byte.
        assertArrayEquals(ReplacementServer.start().files.get(BOOK), Files.readAllBytes(file.toPath()));
        assertEquals("Open Book", open.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ok(open);
        // Runs the main looper's queued work so the reader start posted after OK has been made.
        shadowOf(Looper.getMainLooper()).idle();
        Intent reader = shadowOf(host.app).getNextStartedActivity();
        assertEquals(ADE, reader.getComponent().getPackageName());
        assertEquals(Intent.ACTION_VIEW, reader.getAction());
        // The file is shared through the app's FileProvider as a content URI rather than a file
        // path.
        assertEquals("content://com.my.onlinevarsity.fileProvider/ov/Java%20Fundamentals.acsm", reader.getDataString());
        assertEquals("application/vnd.adobe.adept+xml", reader.getType());
        // Masked, so the intent may carry other flags as well as these two.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        assertEquals(flags, reader.getFlags() & flags);
        try (Cursor shared = host.app.getContentResolver().query(reader.getData(), null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            // The shared URI must report the downloaded file's full length.
            assertEquals(file.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }

        // Removed so the check after the cancelled download shows that no partial file is left.
        assertTrue(file.delete());
        ReplacementServer server = ReplacementServer.start();
        synchronized (server) { // the server sends no file while held: Cancel comes before the download ends
            click(details, R.id.ivDownloadBook);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Reads the private downloadTask field by reflection and polls it until the task has
        // finished.
        AsyncTask<?, ?, ?> download = ReflectionHelpers.getField(details, "downloadTask");
        assertTrue(host.runUntil(() -> download.getStatus() == AsyncTask.Status.FINISHED, WAIT));
        assertEquals("File downloading is cancelled.", ShadowToast.getTextOfLatestToast());
        // Cancel must delete the partly written file.
        assertFalse(file.exists());
    }

    /** A server whose files come 1 KB every 100 ms; one whose path says "broken" breaks off after 4 KB. */
    private static HttpServer slowServer() throws IOException {
        // Port 0 lets the system pick a free port on loopback; the caller reads it back from
        // getAddress.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            // Length 0 makes the response chunked, so the client cannot know the total size
            // beforehand.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // 1000 writes of 1 KB with 100 ms pauses keep a download running for about 100 s,
            // longer than any test waits.
            for (int i = 0; i < 1000; i++) {
                out.write(new byte[1024]);
                out.flush();
                // Checked after the fourth write (i == 3), so 4 KB have gone out before the
                // handler throws and the exchange ends early.
                if (i == 3 && exchange.getRequestURI().getPath().contains("broken")) throw new IOException("broken off");
                // An interrupt ends the handler quietly without finishing the response.
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
            out.close();
        });
        slow.start();
        return slow;
    }

    @Test
    public void cancelStopsADownloadAtOnceAndABrokenOneLeavesNoPart() throws Exception {
        BookDetailsActivity details = book();
        HttpServer slow = slowServer();
        String base = "http://localhost:" + slow.getAddress().getPort() + "/";
        try {
            // Starts the zip download directly with the slow server's URL, bypassing the component
            // row.
            details.downloadZip(base + "slow.zip");
            // Waits until bytes have been written, so Cancel lands mid-download.
            assertTrue(host.runUntil(() -> ov("zip/slow.zip").length() > 0, WAIT));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AsyncTask<?, ?, ?> download = ReflectionHelpers.getField(details, "downloadTask");
            assertTrue(host.runUntil(() -> download.getStatus() == AsyncTask.Status.FINISHED, WAIT));
            assertFalse(ov("zip/slow.zip").exists());

            details.downloadZip(base + "broken.zip");
            // The broken download must end in an error dialog naming the early end of stream, with
            // no partial file left.
            dialogWith(host, "Premature EOF");
            assertFalse(ov("zip/broken.zip").exists());
        } finally {
            // Stops the slow server even when an assertion fails, so it outlives no test.
            slow.stop(0);
        }
    }

    @Test
    public void askToLearnSendsTheQueryWithThePickedFile() throws Exception {
        BookDetailsActivity details = book();
        tap(details, R.id.lvBookComponents, "Ask to Learn");
        AskToLearnActivity ask = opens(AskToLearnActivity.class);
        click(ask, R.id.mBtnSelectFile);
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), WAIT));
        // The file pick is recorded as an outside GET_CONTENT intent; removed so the list is empty
        // for later checks.
        Intent pick = host.outside.remove(0);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(host.app.getCacheDir(), "question.txt");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write("What is a JVM?".getBytes());
        }
        // Returns the picked file as the pick's result, with the request code that intent was
        // started with.
        shadowOf(ask).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The screen shows the picked file's name once it has taken the result.
        assertTrue(host.runUntil(() -> host.texts().contains("question.txt"), WAIT));
        type(ask, R.id.mEdtQuery, "How does garbage collection work?");
        click(ask, R.id.mBtnSubmit);
        assertTrue(host.runUntil(() -> host.top() == details, WAIT));
        assertEquals("Ask to learn submitted successfully", ShadowToast.getTextOfLatestToast());
        Map<String, Object> query = Library.queries.get(Library.queries.size() - 1);
        assertEquals("How does garbage collection work?", query.get("query"));
        // The query is stored with the book's and the signed-in user's ids, the file's name and
        // its bytes.
        assertEquals("101", query.get("book_id"));
        assertEquals("100", query.get("user_id"));
        assertEquals("question.txt", query.get("file"));
        assertArrayEquals("What is a JVM?".getBytes(), (byte[]) query.get("bytes"));
    }

    @Test
    public void aFilePickedWhileTheScreenWasRecreatedIsTaken() throws Exception {
        tap(book(), R.id.lvBookComponents, "Ask to Learn");
        AskToLearnActivity ask = opens(AskToLearnActivity.class);
        click(ask, R.id.mBtnSelectFile);
        File picked = new File(host.app.getCacheDir(), "answer.txt");
        assertTrue(picked.createNewFile());
        // Launching the same intent again stands for the system recreating the screen while the
        // picker was open.
        AskToLearnActivity again = (AskToLearnActivity) host.launch(ask.getIntent()); // the system makes the screen anew
        // The result goes straight to the new instance, which must still accept the file and show
        // its name.
        again.onActivityResult(7555, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(host.runUntil(() -> host.texts().contains("answer.txt"), WAIT));
    }

    @Test
    public void feedbackSendsTheAnswers() throws Exception {
        BookDetailsActivity details = book();
        tap(details, R.id.lvBookComponents, "Feedback");
        FeedbackActivity feedback = opens(FeedbackActivity.class);
        assertTrue(host.runUntil(() -> row(feedback, R.id.mLvFeedBackQuestionList, "Is Onlinevarsity easy to navigate?") != null, WAIT));
        ListView questions = feedback.findViewById(R.id.mLvFeedBackQuestionList);
        ((EditText) questions.getChildAt(1).findViewById(R.id.etAnswer)).setText("Yes, very");
        ((EditText) questions.getChildAt(4).findViewById(R.id.etAnswer)).setText("They do");
        click(feedback, R.id.mBtnSubmit);
        assertTrue(host.runUntil(() -> host.top() == details, WAIT));
        assertEquals("Feedback Submitted Successfully", ShadowToast.getTextOfLatestToast());
        Map<String, Object> sent = Library.feedback.get(Library.feedback.size() - 1);
        // Map equality means only the two answered questions are sent.
        assertEquals(Map.of("3", "Yes, very", "7", "They do"), sent.get("answers"));
        assertEquals("101", sent.get("book_id"));
    }

    @Test
    public void emptyQueryAndFeedbackWithoutAnswersAreRefused() throws Exception {
        BookDetailsActivity details = book();
        Map<String, Integer> calls = ReplacementServer.start().calls;
        // getOrDefault counts an endpoint that has not been called yet as 0.
        int sent = calls.getOrDefault("submit_ask_to_learn.php", 0) + calls.getOrDefault("submit_feedback.php", 0);
        tap(details, R.id.lvBookComponents, "Ask to Learn");
        AskToLearnActivity ask = opens(AskToLearnActivity.class);
        // A query of spaces only counts as empty.
        type(ask, R.id.mEdtQuery, "   ");
        click(ask, R.id.mBtnSubmit);
        assertEquals("Please enter query", ShadowToast.getTextOfLatestToast());
        back(details);
        tap(details, R.id.lvBookComponents, "Feedback");
        FeedbackActivity feedback = opens(FeedbackActivity.class);
        click(feedback, R.id.mBtnSubmit);
        assertEquals("Please fill answers to submit your feedback.", ShadowToast.getTextOfLatestToast());
        host.runFor(Duration.ofMillis(500));
        assertEquals(feedback, host.top());
        // After both refusals, neither endpoint has been called.
        assertEquals(sent, calls.getOrDefault("submit_ask_to_learn.php", 0) + calls.getOrDefault("submit_feedback.php", 0));
    }

    @Test
    public void aFailedDownloadOffersRetryAndWithoutTheReaderTheBookStaysInOV() throws Exception {
        BookDetailsActivity details = book();
        ReplacementServer server = ReplacementServer.start();
        // Removing the book from the server makes the download fail.
        byte[] file = server.files.remove(BOOK);
        try {
            click(details, R.id.ivDownloadBook);
            AlertDialog failed = (AlertDialog) dialogWith(host, "FileNotFoundException");
            // A failed download leaves no partial file.
            assertFalse(ov("Java Fundamentals.acsm").exists());
            // The file is restored before Retry, so the retried download succeeds.
            server.files.put(BOOK, file);
            assertEquals("Retry", failed.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            ok(failed);
        } finally {
            // Restores the file even if an assertion above fails, so later tests still find it.
            server.files.put(BOOK, file);
        }
        // With no reader installed, the success dialog points to the OV folder instead of offering
        // to open the book.
        ok(dialogWith(host, "Java Fundamentals.acsm eBook file was downloaded to OV Folder."));
        assertTrue(ov("Java Fundamentals.acsm").exists());
        click(details, R.id.ivDownloadBook);
        // A second tap with the book already in OV only gives this toast.
        assertEquals("Please go to OV Folder in SD Card to open this eBook.", ShadowToast.getTextOfLatestToast());
    }
}
