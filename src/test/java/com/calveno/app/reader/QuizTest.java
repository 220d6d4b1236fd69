/*
 * Exercises quiz files in the reader. A quiz's JSON text is saved as the user's own document and
 * opened in DocumentReaderActivity, whose card shows the quiz name, a start button and a
 * description; the start button launches QuizActivity. The first test takes one attempt through
 * saving, resuming, submitting, the server upload, the attempt sync and the report links that open
 * WebActivity. The second checks that a wrong domain, a closed time window or a missing quiz id is
 * described on the card and starts nothing. Both tests build quiz text with quiz, whose times come
 * from time.
 */
package com.calveno.app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.WebActivity;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.calveno.app.qreader.QuizActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class QuizTest {

    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("quiz");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    // Renders milliseconds as "yyyy-MM-dd HH:mm:ss" in the Asia/Kolkata zone; the "Quiz will start
    // at" case builds its expected message with this same helper, so it matches only if the app
    // prints the time the same way.
    private static String time(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return f.format(new Date(ms));
    }

    /** A quiz file as the site hands it out, with two questions. */
    private static String quiz(long id, String domain, int enableStart, long start, int enableEnd, long end, int attempts) {
        // The enable flags are written as 0 or 1 beside start_time and end_time; the test answers
        // q1, which has three options, with a radio choice and answers q2, which has none, by
        // typing.
        return "{\"quiz\":{\"quiz_id\":" + id + ",\"quiz_name\":\"Optics quiz " + id + "\",\"enable_start_time\":" + enableStart
                + ",\"enable_end_time\":" + enableEnd + ",\"start_time\":\"" + time(start) + "\",\"end_time\":\"" + time(end)
                + "\",\"number_of_attempt\":" + attempts + ",\"domain\":\"" + domain + "\"},\"questions\":["
                + "{\"question_id\":\"q1\",\"question\":\"Light travels fastest in?\",\"options\":[\"Glass\",\"Vacuum\",\"Water\"]},"
                + "{\"question_id\":\"q2\",\"question\":\"The unit of the power of a lens?\"}]}";
    }

    private static Button card(ActivityController<DocumentReaderActivity> reader, int id) {
        return reader.get().findViewById(id);
    }

    // The click only queues an intent; the quiz screen is then built from that intent, so it gets
    // the extras the reader set.
    private static ActivityController<QuizActivity> startQuiz(ActivityController<DocumentReaderActivity> reader) {
        card(reader, R.id.quiz_start).performClick();
        Intent start = TestSupport.nextStarted(QuizActivity.class);
        return Robolectric.buildActivity(QuizActivity.class, start).setup();
    }

    @Test
    public void attemptsAreSavedResumedSubmittedAndReported() {
        CalvenoFunction qf = ReaderSupport.signIn();
        String domain = server.websiteUrl().substring("https://".length());
        long now = System.currentTimeMillis();
        // An open window from one hour (3600000 ms) before now to one hour after, with both bounds
        // enabled and one attempt allowed.
        String file = ReaderSupport.ownDocument(qf, "optics.qquiz", quiz(101, domain, 1, now - 3600000, 1, now + 3600000, 1)).getLocationLocal();
        ActivityController<DocumentReaderActivity> reader = ReaderSupport.open(file);
        assertEquals("Optics quiz 101", ((TextView) reader.get().findViewById(R.id.quiz_name)).getText().toString());
        assertEquals("Start Attempt", card(reader, R.id.quiz_start).getText().toString());

        // the first answer is kept when the quiz is left, and the attempt resumes with it
        ActivityController<QuizActivity> attempt = startQuiz(reader);
        LinearLayout questions = attempt.get().findViewById(R.id.quiz_question_container);
        ((RadioButton) ReaderSupport.find(questions, RadioGroup.class).getChildAt(1)).setChecked(true);
        // Tearing down QuizActivity leaves the attempt unsubmitted; pausing and resuming the
        // reader refreshes the card so it reads "Resume Attempt".
        attempt.pause().stop().destroy();
        reader.pause().resume();
        assertEquals("Resume Attempt", card(reader, R.id.quiz_start).getText().toString());
        attempt = startQuiz(reader);
        questions = attempt.get().findViewById(R.id.quiz_question_container);
        assertTrue(((RadioButton) ReaderSupport.find(questions, RadioGroup.class).getChildAt(1)).isChecked());
        ReaderSupport.find(questions, EditText.class).setText("Dioptre");
        attempt.get().findViewById(R.id.quiz_submit).performClick();
        // Submitting asks for confirmation, and the positive button confirms it.
        ReaderSupport.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(attempt.get().isFinishing());
        // The upload runs off the main thread, so the test polls the server's quizzes table for a
        // submitted row whose json_data holds both answers keyed by question id.
        TestSupport.await("the attempt on the server", () -> ReaderSupport.serverRows(server, "quizzes").stream().anyMatch(
                row -> ((Number) row.get("is_submitted")).intValue() == 1
                        && "{\"answers\":{\"q1\":\"Vacuum\",\"q2\":\"Dioptre\"}}".equals(row.get("json_data"))));

        // one attempt allowed: the card refuses another; the graded attempt's report opens
        ReaderSupport.background("the attempt sync", qf::DocumentQuizSync);
        reader.pause().resume();
        assertEquals("Invalid", card(reader, R.id.quiz_start).getText().toString());
        assertEquals("Maximum attempt limit has reached", ((TextView) reader.get().findViewById(R.id.quiz_description)).getText().toString());
        card(reader, R.id.report_list_btn).performClick();
        // The list link carries quiz_id 101 and the signed-in user's remember-me code.
        assertEquals(server.websiteUrl() + "/user/attempt.php?method=list_attempts&quiz_id=101&rememberme=" + qf.getRemembermeCode(),
                TestSupport.nextStarted(WebActivity.class).getStringExtra("url"));
        RecyclerView attempts = reader.get().findViewById(R.id.report_list);
        // The RecyclerView creates its rows only after measure and layout; without them,
        // getChildAt(0) would find no row.
        attempts.measure(1000, 1000);
        attempts.layout(0, 0, 1000, 1000);
        attempts.getChildAt(0).findViewById(R.id.card_list_item_text).performClick();
        String report = TestSupport.nextStarted(WebActivity.class).getStringExtra("url");
        // Only the prefix is compared, since the attempt id comes from the server.
        assertTrue(report.startsWith(server.websiteUrl() + "/user/attempt.php?method=view_attempt&attempt_id="));
    }

    @Test
    public void quizzesOfAnotherSiteOrOutsideTheirWindowAreRefused() {
        CalvenoFunction qf = ReaderSupport.signIn();
        String domain = server.websiteUrl().substring("https://".length());
        long now = System.currentTimeMillis();
        // The cases are a quiz of another domain with its window flags off, a window that ended an
        // hour ago, one that starts in an hour, and a file with no quiz_id.
        String[][] cases = {
                {quiz(201, "quiz.other-school.example", 0, now, 0, now, 0), "The Quiz file Belongs to a different Domain. This will not work"},
                {quiz(202, domain, 1, now - 7200000, 1, now - 3600000, 0), "This Quiz has Expired. Please contact your administrator"},
                {quiz(203, domain, 1, now + 3600000, 1, now + 7200000, 0), "Quiz will start at " + time(now + 3600000)},
                {"{\"quiz\":{\"quiz_name\":\"No id\"}}", "The Quiz File is invalid. Please delete and download again"},
        };
        for (String[] c : cases) {
            ActivityController<DocumentReaderActivity> reader = ReaderSupport.open(ReaderSupport.ownDocument(qf, "q.qquiz", c[0]).getLocationLocal());
            assertEquals(c[1], ((TextView) reader.get().findViewById(R.id.quiz_description)).getText().toString());
            card(reader, R.id.quiz_start).performClick();
            // No QuizActivity intent was queued, so the start button refused the quiz.
            assertEquals(null, TestSupport.nextStarted(QuizActivity.class));
        }
    }
}
