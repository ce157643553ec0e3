/*
 * Drives the videos, blogs and articles screens end to end under Robolectric, against the local
 * ReplacementServer, signing in through AccountsTest's helpers. Each step polls the shared Host
 * until the expected list state or top activity appears. Lists are read through titles, which
 * renders every adapter row. tap scrolls a title into view and clicks its laid-out row. opened and
 * back wait on Host's top activity, so each step starts only after the previous screen change has
 * happened. JUnit builds a new instance for each test, so each test gets its own Host.
 */
package com.my.onlinevarsity;

import static com.my.onlinevarsity.AccountsTest.WAIT;
import static com.my.onlinevarsity.AccountsTest.click;
import static com.my.onlinevarsity.AccountsTest.dialogWith;
import static com.my.onlinevarsity.AccountsTest.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.fragments.Fragment_Blogs2;
import com.my.onlinevarsity.ralronia.OnlinePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import server.ReplacementServer;

/** The videos, blogs and articles sections, their players and viewers. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * Base address of the replacement server, used to build every expected media, player and file
     * URL below.
     */
    private static final String SERVER = ReplacementServer.BASE;
    private final Host host = new Host();

    /** The titles of the rows the list holds, as its adapter shows them. */
    private static List<String> titles(Activity activity) {
        // Reads the adapter rather than the ListView's children, so rows scrolled off screen are
        // counted too; the loop rechecks for a null adapter, so a list with no adapter yields an
        // empty result.
        ListView list = activity.findViewById(R.id.videos_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.e_tv1)).getText().toString());
        }
        return titles;
    }

    /** Scrolls the list to the row with the title and taps it. */
    private void tap(Activity activity, String title) throws Exception {
        ListView list = activity.findViewById(R.id.videos_list);
        // Only visible rows exist as children, so the selection scrolls the title's row into view
        // before the wait below searches the children for it.
        list.setSelection(titles(activity).indexOf(title));
        // A one-element array, because the lambda can only capture effectively final locals but
        // must hand the found row back; if two visible rows share the title, the later one is
        // kept.
        View[] row = new View[1];
        // The title is the failure message, so a row that never appears names itself.
        assertTrue(title, host.runUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.e_tv1);
                if (text.getText().toString().equals(title)) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        }, WAIT));
        row[0].performClick();
    }

    /** Asserts that the top screen shows each text (trimmed, as a paragraph's lines end). */
    private void shows(String... texts) {
        List<String> shown = new ArrayList<>();
        host.texts().forEach(text -> shown.add(text.trim()));
        // containsAll ignores order and extra texts; the failure message lists everything that was
        // shown.
        assertTrue(shown.toString(), shown.containsAll(List.of(texts)));
    }

    private void select(Activity activity, int spinner, int position) throws Exception {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // Runs the Host for 300 ms so the work started by the selection settles before the caller
        // reads the list.
        host.runFor(Duration.ofMillis(300));
    }

    /**
     * Signs in, picks the drawer item for the section and waits until exactly that many titles are
     * listed.
     */
    private MainActivity open(int section, int rows) throws Exception {
        MainActivity main = signIn(host);
        shadowOf(main).clickMenuItem(section);
        assertTrue(host.runUntil(() -> titles(main).size() == rows, WAIT));
        return main;
    }

    private <T extends Activity> T opened(Class<T> type) throws Exception {
        assertTrue(host.runUntil(() -> type.isInstance(host.top()), WAIT));
        return type.cast(host.top());
    }

    private void back(Activity activity, Activity below) throws Exception {
        // Presses Back on the activity, then fails unless the given activity is on top within
        // WAIT.
        activity.onBackPressed();
        assertTrue(host.runUntil(() -> host.top() == below, WAIT));
    }

    @Test
    public void videosFromAPushThenPagesFilterRefreshAndTheYoutubePlayer() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        // Stored before sign-in so the row is present when MainActivity starts; the title check
        // below shows that sign-in then lands on the Videos section.
        new DBAdapter(host.app).open().insert8("1", "1");
        MainActivity main = signIn(host);
        // Page one holds 10 of the 12 videos; the second page button below shows the other 2.
        assertTrue(host.runUntil(() -> titles(main).size() == 10, WAIT));
        assertEquals("Videos", main.getTitle());
        assertEquals(List.of("Java basics: variables", "Java basics: loops"), titles(main).subList(0, 2));
        RadioGroup pages = main.findViewById(R.id.linear_scroll);
        // Two page buttons for 12 rows at 10 a page: 10 + 2.
        assertEquals(2, pages.getChildCount());
        pages.getChildAt(1).performClick();
        assertEquals(List.of("Routing basics", "Wi-Fi security"), titles(main));
        // Position 5 of spin3 shows all 12 rows at once, so the page buttons are removed.
        select(main, R.id.spin3, 5);
        assertEquals(12, titles(main).size());
        assertEquals(0, pages.getChildCount());
        select(main, R.id.spin2, 2);
        assertEquals(List.of("Colour theory", "Typography walkthrough", "Sketching interfaces", "Design studio tour"), titles(main));

        // Opened again, the section shows what it keeps; Refresh replaces it with the server's list.
        int fetches = server.calls.get("get_videos.php");
        // A row the server does not list. Fetches is compared as fetches + 1 only after Refresh,
        // so reopening the section must show the stored rows, this one included, without calling
        // get_videos.php.
        new DBAdapter(host.app).open().insert3("", "99", "12", "Withdrawn video", SERVER + "media/intro.mp4", "",
                "1800000000", "2", "Design", "1", null, null);
        shadowOf(main).clickMenuItem(R.id.nav_videos);
        assertTrue(host.runUntil(() -> titles(main).contains("Withdrawn video"), WAIT));
        click(main, R.id.btnRefresh);
        // Refresh drops the stored-only row and shows the server's first page of 10 again.
        assertTrue(host.runUntil(() -> !titles(main).contains("Withdrawn video") && titles(main).size() == 10, WAIT));
        assertEquals(fetches + 1, (int) server.calls.get("get_videos.php"));

        tap(main, "Python in ten minutes");
        // The YouTube screen's WebView is the first child of its content frame; see findWebView.
        WebView page = findWebView(opened(YoutubeActivity.class));
        assertEquals("https://www.youtube.com/watch?v=onlinevarsity", shadowOf(page).getLastLoadedUrl());
        back(host.top(), main);
        // This video opens OnlinePlayerActivity, which must receive non-empty otp and playbackInfo
        // extras.
        tap(main, "IP addressing");
        android.content.Intent player = opened(OnlinePlayerActivity.class).getIntent();
        assertTrue(player.getStringExtra("otp").length() > 0 && player.getStringExtra("playbackInfo").length() > 0);
    }

    @Test
    public void vedioplayPlaysAnMp4KeepingItsPlaceOpensWebPlayersAndRefusesOtherUrls() throws Exception {
        MainActivity main = open(R.id.nav_videos, 10);
        tap(main, "Java basics: variables");
        Vedioplay play = opened(Vedioplay.class);
        // The VideoView is the first child of the FrameLayout whose id is R.id.VideoView.
        VideoView video = (VideoView) ((FrameLayout) play.findViewById(R.id.VideoView)).getChildAt(0);
        ShadowVideoView system = shadowOf(video);
        assertEquals(SERVER + "media/intro.mp4", system.getVideoURIString());
        // Playback is started at once, with the loading indicator shown until the media is
        // prepared.
        assertEquals(ShadowVideoView.START, system.getCurrentVideoState());
        View loading = play.findViewById(R.id.loading_indicator);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The media system prepares the video and plays it for 1.2 s.
        system.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, loading.getVisibility());
        // Seeking to 1200 ms stands for 1.2 s of playback.
        video.seekTo(1200);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(play);
        // Pausing the screen pauses the video, and the screen must keep the 1200 ms position
        // itself.
        assertEquals(ShadowVideoView.PAUSE, system.getCurrentVideoState());
        video.seekTo(0); // the surface goes while the player is away, and the position with it
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(play);
        assertEquals(ShadowVideoView.START, system.getCurrentVideoState());
        // After resume the screen seeks back to the kept 1200 ms and starts playing again.
        assertEquals(1200, video.getCurrentPosition());
        assertTrue(host.runUntil(() -> loading.getVisibility() == View.GONE, WAIT));
        // Completion must close the player and return to the list.
        system.getOnCompletionListener().onCompletion(null);
        assertTrue(host.runUntil(() -> host.top() == main, WAIT));

        // A video whose URL is a web player page is shown in the WebView with that page loaded.
        tap(main, "Typography walkthrough");
        play = opened(Vedioplay.class);
        WebView web = play.findViewById(R.id.WebView);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(SERVER + "ralronia/player.html?v=typography", shadowOf(web).getLastLoadedUrl());
        back(play, main);

        // A URL that is neither a video file nor a player page gives a toast and leaves both views
        // invisible.
        tap(main, "Design studio tour");
        play = opened(Vedioplay.class);
        assertEquals("This video url is not supported", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, play.findViewById(R.id.VideoView).getVisibility());
        assertEquals(View.INVISIBLE, play.findViewById(R.id.WebView).getVisibility());
    }

    @Test
    public void vedioplayStopsWaitingForPlaybackOnceClosed() throws Exception {
        MainActivity main = open(R.id.nav_videos, 10);
        tap(main, "Java basics: variables");
        Vedioplay play = opened(Vedioplay.class);
        // Prepares the video so playback is underway before the pause and resume below.
        shadowOf((VideoView) ((FrameLayout) play.findViewById(R.id.VideoView)).getChildAt(0)).getOnPreparedListener().onPrepared(null);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(play);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(play); // still at 0 s
        back(play, main);
        // Scans every JVM thread's stack for frames of Vedioplay's nested or anonymous classes
        // ("Vedioplay$"), polling until no such thread is left after the screen closed.
        assertTrue(host.runUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("Vedioplay$")), WAIT));
    }

    @Test
    public void olderBlogsListStartsOnEveryBrandAndKeepsTheBrandInACategory() throws Exception {
        MainActivity main = signIn(host);
        DBAdapter db = new DBAdapter(host.app).open();
        // Two Others posts, one per brand, stored directly so the fragment lists exactly these
        // two.
        db.insert6("", "31", "23", "Ace post", "", "", "", "[]", "1717000002", "1", "Others", "", "1");
        db.insert6("", "32", "23", "Arena post", "", "", "", "[]", "1717000001", "2", "Others", "", "1");
        // commitNow attaches the fragment at once, before the wait for its rows.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, new Fragment_Blogs2(0)).commitNow();
        assertTrue(host.runUntil(() -> titles(main).size() == 2, WAIT));
        Spinner brands = main.findViewById(R.id.spin1);
        assertEquals(3, brands.getCount()); // All Categories, Ace, Arena
        // Position 2 is Arena, per the order noted above; choosing the category afterwards must
        // keep that brand filter, leaving one post.
        brands.setSelection(2);
        select(main, R.id.spin2, 17); // Others
        assertEquals(List.of("Arena post"), titles(main));
    }

    @Test
    public void blogsFilterAndABlogShowsItsPdfAndComments() throws Exception {
        MainActivity main = open(R.id.nav_blogs, 3);
        assertEquals(List.of("How to plan your week", "Taking notes that last", "Your first interview"), titles(main));
        // Position 2 narrows the list to one blog; position 0 restores all three before the tap.
        select(main, R.id.spin2, 2);
        assertEquals(List.of("Your first interview"), titles(main));
        select(main, R.id.spin2, 0);
        tap(main, "How to plan your week");
        ViewBlog blog = opened(ViewBlog.class);
        // Checks the title, body, PDF name and comment count on the blog's screen.
        shows("Blog", "How to plan your week", "Block out two hours a day for one subject and review it on Sunday.",
                "study-planner.pdf", "Comments (2)");
        assertEquals("1717300000", blog.getIntent().getStringExtra("TIMESTAMP"));
        // Tapping the PDF name sends the file's encoded URL to the Google Docs viewer as an
        // outside intent.
        click(blog, R.id.ev_tv3);
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), WAIT));
        assertEquals("http://drive.google.com/viewer?url=" + Uri.encode(SERVER + "sites/default/files/study-planner.pdf"),
                host.outside.get(host.outside.size() - 1).getDataString());
        click(blog, R.id.btnComments);
        opened(ViewBlogComments.class);
        // Each comment shows its author and text on separate lines of one view.
        shows("Asha\nThe Sunday review works for me.", "Ravi\nTwo hours is a lot on work days.");
        back(host.top(), blog);
        back(blog, main);

        tap(main, "Taking notes that last");
        blog = opened(ViewBlog.class);
        // A blog without a PDF hides the whole PDF card.
        assertEquals(View.GONE, blog.findViewById(R.id.pdfCard).getVisibility());
        shows("Comments (1)");
    }

    @Test
    public void articlesOfACategoryOpenWithTheirOwnPdf() throws Exception {
        MainActivity main = open(R.id.nav_articles, 3);
        select(main, R.id.spin2, 2);
        assertEquals(List.of("Network basics"), titles(main));
        tap(main, "Network basics");
        ViewArticle article = opened(ViewArticle.class);
        shows("Article", "Network basics", "Addresses, routes and the layers between them.", "network basics.pdf");
        click(article, R.id.ev_tv3);
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), WAIT));
        Intent pdf = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        // The space in the file name is sent as %20, while the server's files map is keyed by the
        // raw name below.
        assertEquals(SERVER + "sites/default/files/network%20basics.pdf", pdf.getDataString());
        try (InputStream in = new URL(pdf.getDataString()).openStream()) {
            // The bytes read from the intent's URL must equal the file the server holds.
            assertArrayEquals(ReplacementServer.start().files.get("sites/default/files/network basics.pdf"), in.readAllBytes());
        }
    }

    @Test
    public void listErrorsShowTheServersTextWithRetryAndOfflineIsToldSo() throws Exception {
        MainActivity main = signIn(host);
        Map<String, String> user = ReplacementServer.start().accounts.users.get("asha");
        // A different token makes the signed-in token stale, so the list request is refused with
        // the server's own message; put returns the old token for restoring.
        String token = user.put("user_token", "a-newer-sign-in");
        shadowOf(main).clickMenuItem(R.id.nav_videos);
        AlertDialog error = (AlertDialog) dialogWith(host, "Invalid user. Please log in again.");
        // Behind the dialog the section shows its empty-list text.
        shows("Sorry, No Videos Found.");
        user.put("user_token", token);
        // Retry repeats the request, which succeeds now that the token is restored.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> titles(main).size() == 10, WAIT));

        // No active network counts as offline.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(main, R.id.btnRefresh);
        assertEquals("No internet connection!", ShadowToast.getTextOfLatestToast());
        // Tapping a video while offline gives its own toast and does not leave the list.
        tap(main, "Java basics: loops");
        host.runFor(Duration.ofMillis(300));
        assertEquals("No internet connection found.", ShadowToast.getTextOfLatestToast());
        assertEquals(main, host.top());
    }

    private static WebView findWebView(Activity activity) {
        // Expects the activity to have set a WebView as its whole content view, the first child of
        // the content frame.
        return (WebView) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
