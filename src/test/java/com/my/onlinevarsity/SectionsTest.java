/*
 * Drives the app's section screens under Robolectric against a replacement server: the events list
 * and its brand filter, creating and editing notes, the quiz instructions, the SWF viewer, and the
 * empty-list messages. Each test reaches a section through navigation menu clicks, then polls
 * host.runUntil until the expected text is visible or WAIT runs out. Server call counters taken
 * just before an action show whether that action fetched again. Tests that empty or alter the
 * server's static data put it back in a finally block, and the @After hook clears the system
 * property one test sets.
 */
package com.my.onlinevarsity;

import static com.my.onlinevarsity.AccountsTest.WAIT;
import static com.my.onlinevarsity.AccountsTest.click;
import static com.my.onlinevarsity.AccountsTest.dialogWith;
import static com.my.onlinevarsity.AccountsTest.logIn;
import static com.my.onlinevarsity.AccountsTest.ok;
import static com.my.onlinevarsity.AccountsTest.signIn;
import static com.my.onlinevarsity.AccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.fragments.Fragment_Events;
import com.my.onlinevarsity.fragments.Fragment_Quiz;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.Content;
import server.Events;
import server.Library;
import server.ReplacementServer;

/** Events, My Notes with EditNote, the quiz instructions, the SWF viewer, and each list's empty message. */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own Host.
     */
    private final Host host = new Host();

    /**
     * Gets the server from ReplacementServer.start() and reads how many requests it has counted
     * for one endpoint, giving 0 for an endpoint never called.
     */
    private int calls(String endpoint) throws Exception {
        return ReplacementServer.start().calls.getOrDefault(endpoint, 0);
    }

    /** Opens My Notes as a user would and waits until its list is fetched. */
    private void openNotes(MainActivity main) throws Exception {
        // Without the wait, a following click on btnAdd could run before the list has been
        // fetched.
        shadowOf(main).clickMenuItem(R.id.nav_notes);
        // Both conditions are needed: the add button shows when the screen is built, and the
        // loading text stays until the fetch ends.
        assertTrue(host.runUntil(() -> main.findViewById(R.id.btnAdd) != null
                && !host.texts().contains("Please wait while loading..."), WAIT));
    }

    @Test
    public void eventsShowDatesAndTimesAndFilterByBrand() throws Exception {
        MainActivity main = signIn(host);
        shadowOf(main).clickMenuItem(R.id.nav_events);
        // The first event title marks the end of the fetch; the later checks read the texts only
        // after it.
        assertTrue(host.runUntil(() -> host.texts().contains("Cloud Computing Workshop"), WAIT));
        // A one-day event shows one date and a time range, as in "15 Jan 2027, 09:30 AM - 01:00
        // PM". A several-day event shows the date range before the times, as in "03 Feb 2027 - 05
        // Feb 2027, 10:00 AM - 05:30 PM".
        assertTrue(host.texts().containsAll(List.of("Java Career Day", "15 Jan 2027, 09:30 AM - 01:00 PM",
                "Animation Film Festival", "03 Feb 2027 - 05 Feb 2027, 10:00 AM - 05:30 PM")));
        ListView list = main.findViewById(R.id.events_list);
        Spinner brands = main.findViewById(R.id.spin1);
        // Spinner position 2 is "Arena", which leaves exactly one event. Position 1 leaves two,
        // and the festival is not one of them.
        brands.setSelection(2);
        assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 1, WAIT));
        assertEquals("Arena", brands.getSelectedItem());
        assertTrue(host.texts().contains("Animation Film Festival"));
        brands.setSelection(1);
        assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 2, WAIT));
        assertFalse(host.texts().contains("Animation Film Festival"));

        // A push message about events opens them, fetched again, at the next start.
        new DBAdapter(host.app).open().insert8("1", "2");
        int asked = calls("get_events.php");
        MainActivity notified = (MainActivity) host.launch(MainActivity.class);
        assertTrue(host.runUntil(() -> host.texts().contains("Java Career Day"), WAIT));
        // The title shows the new activity opened straight into Events, not its default section.
        assertEquals("Events", notified.getTitle());
        assertEquals(asked + 1, calls("get_events.php"));
    }

    @Test
    public void eventsLoadOnRetryAfterAFailedFetchAndComeBackWhenRecreated() throws Exception {
        MainActivity main = signIn(host);
        assertTrue(host.runUntil(() -> host.texts().contains("Java Fundamentals"), WAIT));
        // The user's record is copied before the stop and put back after the restart, so the new
        // server knows the user who is still signed in.
        Map<String, String> user = ReplacementServer.start().accounts.users.get("asha");
        ReplacementServer.stop();
        shadowOf(main).clickMenuItem(R.id.nav_events);
        // With the server stopped, the events fetch fails and the error dialog must mention the
        // refused connection.
        Dialog failed = dialogWith(host, "refused");
        ReplacementServer.start().accounts.users.put("asha", user);
        // Pressing OK on the failure dialog is what makes the fetch run again, now against the
        // restarted server.
        ok(failed);
        assertTrue(host.runUntil(() -> host.texts().contains("Cloud Computing Workshop"), WAIT));

        // Saving the state and building a fresh MainActivity from that bundle checks that the
        // Events fragment comes back in the container, and not the default section.
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Fragment_Events);
    }

    /** Empties a list of the server's items, and returns what puts them back. */
    private static <T> Runnable emptied(List<T> items) {
        List<T> kept = new ArrayList<>(items);
        items.clear();
        return () -> items.addAll(kept);
    }

    @Test
    public void eachListGivenNoItemsShowsItsMessage() throws Exception {
        AccountsTest.registered(host).put("uid", "101"); // a new user, who has no notes yet
        List<Runnable> restore = List.of(emptied(Library.books), emptied(Events.events),
                emptied(Content.videos.getAsJsonArray("videos").asList()),
                emptied(Content.blogs.getAsJsonArray("blogs").asList()),
                emptied(Content.articles.getAsJsonArray("articles").asList()));
        try {
            // The eBooks message is awaited first because it appears after login with no menu
            // click.
            MainActivity main = logIn(host);
            assertTrue(host.runUntil(() -> host.texts().contains("Sorry, No eBooks Found."), WAIT));
            // Each row pairs a navigation item with the message its empty list must show.
            Object[][] lists = {{R.id.nav_notes, "Sorry, No Notes Found."}, {R.id.nav_videos, "Sorry, No Videos Found."},
                    {R.id.nav_blogs, "Sorry, No Blogs Found."}, {R.id.nav_articles, "Sorry, No Articles Found."},
                    {R.id.nav_events, "Sorry, No Events Found."}};
            // The misses are collected instead of asserted inside the loop, so one failure reports
            // every section whose message did not appear.
            List<Object> missing = new ArrayList<>();
            for (Object[] list : lists) {
                shadowOf(main).clickMenuItem((int) list[0]);
                if (!host.runUntil(() -> host.texts().contains(list[1]), WAIT)) missing.add(list[1]);
            }
            assertEquals(List.of(), missing);
        } finally {
            // The restore runs even when an assertion fails, so later tests still see the server's
            // full static data.
            restore.forEach(Runnable::run);
        }
    }

    @After
    public void exportFlagsUnchecked() {
        // Clearing the property keeps the receiver export-flag check from reaching tests that did
        // not ask for it.
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    @Test
    public void notesAreAddedAndEditedAndTheListFetchesAgain() throws Exception {
        // From Android 14, a receiver registered at run time must say whether other apps may reach
        // it (Robolectric checks it only when asked, and then also for system-only receivers).
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        MainActivity main = signIn(host);
        openNotes(main);
        click(main, R.id.btnAdd);
        // Saving from EditNote returns to MainActivity, so every step waits on whichever activity
        // is on top.
        assertTrue(host.runUntil(() -> host.top() instanceof EditNote, WAIT));
        Activity edit = host.top();
        type(edit, R.id.etTitle, "Streams");
        type(edit, R.id.etBody, "map, filter, reduce");
        click(edit, R.id.btnSave);
        // Waiting for MainActivity alone is not enough: the check passes only once the refetched
        // list contains the new note.
        assertTrue(host.runUntil(() -> host.top() == main && host.texts().contains("Streams"), WAIT));
        assertTrue(host.texts().contains("map, filter, reduce"));

        ListView list = main.findViewById(R.id.notes_list);
        // Clicking the last row opens the note just saved, as the title check below confirms.
        list.getChildAt(list.getChildCount() - 1).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof EditNote, WAIT));
        Activity again = host.top();
        assertEquals("Streams", ((EditText) again.findViewById(R.id.etTitle)).getText().toString());
        type(again, R.id.etTitle, "Java streams");
        // The counter is read just before the save, so the +1 below shows that the list was
        // fetched exactly once after the edit.
        int asked = calls("get_notes.php");
        click(again, R.id.btnSave);
        assertTrue(host.runUntil(() -> host.top() == main && host.texts().contains("Java streams"), WAIT));
        // texts() holds whole strings, so this exact match for "Streams" is not satisfied by "Java
        // streams".
        assertFalse(host.texts().contains("Streams"));
        assertEquals(asked + 1, calls("get_notes.php"));
    }

    @Test
    public void quizInstructionsInTheirFontsAcceptOpensTheQuizAndUpCloses() throws Exception {
        MainActivity main = signIn(host);
        shadowOf(main).clickMenuItem(R.id.nav_quiz);
        assertTrue(host.runUntil(() -> host.top() instanceof Fragment_Quiz, WAIT));
        Fragment_Quiz quiz = (Fragment_Quiz) host.top();
        // The action bar title is a Spanned carrying the app's TypefaceSpan. Applying that span to
        // a fresh TextPaint shows that it sets a typeface.
        CharSequence title = quiz.getSupportActionBar().getTitle();
        assertEquals("INSTRUCTIONS", title.toString());
        TextPaint paint = new TextPaint();
        ((Spanned) title).getSpans(0, title.length(), TypefaceSpan.class)[0].updateDrawState(paint);
        assertNotNull(paint.getTypeface());
        // The instructions body must use a font other than the platform default.
        assertNotSame(Typeface.DEFAULT, ((TextView) quiz.findViewById(R.id.ins_body)).getTypeface());
        click(quiz, R.id.accept_btn);
        assertTrue(host.runUntil(() -> host.top() instanceof ViewQuizHome, WAIT));
        // Accept both opens ViewQuizHome and finishes the instructions screen, so the back stack
        // does not return to it.
        assertTrue(quiz.isFinishing());

        // Finishing the quiz home leads back to MainActivity. The instructions are then opened
        // again to check that Up closes them as well.
        host.top().finish();
        assertTrue(host.runUntil(() -> host.top() == main, WAIT));
        shadowOf(main).clickMenuItem(R.id.nav_quiz);
        assertTrue(host.runUntil(() -> host.top() instanceof Fragment_Quiz, WAIT));
        shadowOf(host.top()).clickMenuItem(android.R.id.home);
        assertTrue(host.runUntil(() -> host.top() == main, WAIT));
    }

    @Test
    public void swfViewerLoadsItsUrl() throws Exception {
        Activity viewer = host.launch(SWFViewerActivity.class);
        // The WebView is the first child of the activity's content view, and the shadow reports
        // the last URL it loaded.
        WebView web = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://www.learnsphere.example/sites/default/files/books/DBPJ/SM/Workshop_SM.swf",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void anEmptyNoteTitleIsRefusedAndServerErrorsAreShown() throws Exception {
        MainActivity main = signIn(host);
        openNotes(main);
        click(main, R.id.btnAdd);
        assertTrue(host.runUntil(() -> host.top() instanceof EditNote, WAIT));
        Activity edit = host.top();
        // An empty title is refused before any request, so the save endpoint's count must not
        // change.
        int saves = calls("save_note.php");
        click(edit, R.id.btnSave);
        ok(dialogWith(host, "Please enter the title"));
        assertEquals(saves, calls("save_note.php"));

        // Changing the stored token on the server makes the app's next request fail as an invalid
        // user. The editor stays open after the dialog is dismissed.
        ReplacementServer.start().accounts.users.get("asha").put("user_token", "expired");
        type(edit, R.id.etTitle, "Regex");
        click(edit, R.id.btnSave);
        ok(dialogWith(host, "Invalid user. Please log in again."));
        assertEquals(edit, host.top());
        edit.finish();
        assertTrue(host.runUntil(() -> host.top() == main, WAIT));
        shadowOf(main).clickMenuItem(R.id.nav_events);
        // dialogWith is called only to require the dialog, showing that other sections also report
        // the rejected token after the editor closes.
        dialogWith(host, "Invalid user. Please log in again.");
    }
}
