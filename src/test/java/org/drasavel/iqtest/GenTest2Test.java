/*
 * Runs GenTest2 under Robolectric for mental arithmetic (type 2), cut letters (3) and number
 * series (4). Each test reaches the screen from FirstPage through genTest2 and taps start. It then
 * answers through answer, which reads the last entry of GenTest2's static questions list by
 * reflection to learn the right option index. The score is read back from the title and the
 * difficulty from a private field, and idleFor moves the clock on until the run's time is up. The
 * @Before step puts QBook's static duration and exit count back, so each test starts from a 120 s
 * run.
 */
package org.drasavel.iqtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.drasavel.iqtest.Screens.coloured;
import static org.drasavel.iqtest.Screens.field;
import static org.drasavel.iqtest.Screens.firstPage;
import static org.drasavel.iqtest.Screens.idleFor;
import static org.drasavel.iqtest.Screens.open;
import static org.drasavel.iqtest.Screens.option;
import static org.drasavel.iqtest.Screens.text;
import static org.drasavel.iqtest.Screens.titleScore;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** GenTest2's mental arithmetic (type 2), cut letters (3) and number series (4). */
@RunWith(RobolectricTestRunner.class)
public class GenTest2Test {

    @Before
    public void freshApp() {
        // The T120 in the preference and log names checked below, and the 100 s plus 60 s waits
        // for time up, all depend on this 120 s duration.
        QBook.maxTimePerTest = 120;
        QBook.exitCount = 0;
    }

    /** GenTest2 of this type, reached from FirstPage. */
    static GenTest2 genTest2(int type) {
        FirstPage first = firstPage();
        // Cut letters and number series have their own FirstPage buttons; any other type goes
        // through MentalArtTestList and its addition button, so type 2 here always means addition.
        if (type == 3) return open(first, "Cut letters", GenTest2.class);
        if (type == 4) return open(first, "Number series", GenTest2.class);
        MentalArtTestList list = open(first, "Mental arithmetic", MentalArtTestList.class);
        return open(list, list.findViewById(R.id.button_addition), GenTest2.class);
    }

    /** The question on the screen: GenTest2 keeps its questions in a static list, the last shown. */
    static Question shown() throws Exception {
        // A null target makes field read the static list; questions.get below throws on an empty
        // list, so this is only valid after start has been tapped.
        List<Question> questions = field(GenTest2.class, null, "questions");
        return questions.get(questions.size() - 1);
    }

    static double difficulty(GenTest2 run) throws Exception {
        return field(GenTest2.class, run, "difficulty");
    }

    /** Taps the right option, or another one, and waits out the pause before the next question. */
    static Question answer(GenTest2 run, boolean right) throws Exception {
        Question q = shown();
        // The wrong choice is the next index, wrapping: with 6 items and the right one at 5 it
        // taps 0. It differs from the right one whenever itemCount is above 1.
        option(run, right ? q.correctIndex : (q.correctIndex + 1) % q.itemCount).performClick();
        idleFor(1);
        // The question returned is the one just answered; after the pause, shown() already gives
        // the next one.
        return q;
    }

    @Test
    public void eachTypeShowsItsOptionsAndTheAnswersMoveScoreAndDifficulty() throws Exception {
        // Each pass opens a fresh screen for its type, so scores and difficulty start again from
        // zero.
        for (int type = 2; type <= 4; type++) {
            GenTest2 run = genTest2(type);
            run.findViewById(R.id.button_start).performClick();
            Question q = shown();
            assertEquals(type, q.type);
            ViewGroup options = (ViewGroup) run.findViewById(R.id.button_wrapper);
            assertEquals(q.itemCount, options.getChildCount());
            for (int i = 0; i < q.itemCount; i++) {
                // Cut-letter options are image buttons holding a drawable; the other types use
                // buttons whose trimmed text parses to the option's value.
                if (type == 3) {
                    assertNotNull(((ImageButton) options.getChildAt(i)).getDrawable());
                } else {
                    assertEquals(q.values[i], Long.parseLong(((Button) options.getChildAt(i)).getText().toString().trim()));
                }
            }
            // Number series put the question label in the text view; the other two types draw
            // their question into a bitmap in question_wrapper's first child.
            if (type == 4) {
                assertTrue(text(run, R.id.gen_test_question).contains(q.getLabel()));
            } else {
                ImageView picture = (ImageView) ((ViewGroup) run.findViewById(R.id.question_wrapper)).getChildAt(0);
                assertTrue(picture.getDrawable() instanceof BitmapDrawable);
            }

            answer(run, true);
            // From a zero score, the first right answer leaves the title score equal to that
            // question's points.
            assertEquals(q.points, titleScore(run));
            // One right answer raises the difficulty from 0 by 0.3.
            assertEquals(0.3, difficulty(run), 1e-9);
            int before = titleScore(run);
            q = answer(run, false);
            // The penalty is negative and the score is held at zero or above: 5 points with a
            // penalty of -2 give 3, and 1 point with -2 gives 0.
            assertEquals(Math.max(0, before + q.penalty), titleScore(run));
            assertTrue(q.penalty < 0 && titleScore(run) < before);
            // A wrong answer sends the difficulty from 0.3 back to 0.
            assertEquals(0.0, difficulty(run), 1e-9);
        }
        // a long division, as a high difficulty gives, is drawn whole across the picture's width
        Question longSum = new Question(2, 3, 20);
        Paint fitted = new Paint();
        // The fitted size goes into a Paint so the expression's drawn width can be measured
        // against the bitmap.
        fitted.setTextSize(longSum.fitTextSize(longSum.expression, longSum.expressionWidth, longSum.expressionHeight, 60, 20));
        // The margin of 20 added to the measured width is the same number as the last argument
        // passed to fitTextSize.
        assertTrue(longSum.expression, 20 + fitted.measureText(longSum.expression) <= longSum.getBitmap().getWidth());
    }

    @Test
    public void timeUpEndsTheRunAndKeepsAndLogsTheScore() throws Exception {
        GenTest2 run = genTest2(3);
        run.findViewById(R.id.button_start).performClick();
        answer(run, true);
        int score = titleScore(run);
        // 100 s is still inside the 120 s run, so the start button has not come back yet.
        idleFor(100);
        assertNull("still running", run.findViewById(R.id.button_start));
        // the clock also moves 15 ms with each frame that Robolectric draws: the 120 s run ends later
        idleFor(60);

        assertNotNull(run.findViewById(R.id.button_start));
        // The start screen's score text opens with the last score followed by a newline.
        assertTrue(text(run, R.id.text_view_user_score).startsWith("Last score: " + score + "\n"));
        SharedPreferences kept = run.getSharedPreferences("GenTest", 0);
        // The run count is 1 after one run, and the last score kept matches the title score.
        assertEquals(score, kept.getInt("mScoreLastCL_T120_0", -1));
        assertEquals(1, kept.getInt("mNRunGenTestCL_T120_0", 0));
        List<String> log = Files.readAllLines(run.getFileStreamPath("LogCL_T120_0.csv").toPath());
        assertEquals(2, log.size());
        // The log's second line holds the run, and its third comma-separated field is the score.
        assertEquals(Integer.toString(score), log.get(1).split(",")[2]);

        // a cut-letters question has no hint and no answer text: the review hides both
        run.findViewById(R.id.button_view_answers).performClick();
        assertEquals(View.GONE, run.findViewById(R.id.hint).getVisibility());
        assertEquals(View.GONE, run.findViewById(R.id.answer).getVisibility());
    }

    /**
     * A turned screen restarts the run with one clock, not two; time running out under the exit
     * dialog ends the run, and its "Exit and score" then scores nothing more.
     */
    @Test
    public void aTurnedScreenKeepsOneClockAndTimeUpUnderTheExitDialogScoresTheRunOnce() throws Exception {
        // The activity is built with the intent of a screen reached through FirstPage, so it has
        // the same extras; setup takes it to resumed.
        ActivityController<GenTest2> screen = Robolectric.buildActivity(GenTest2.class, genTest2(3).getIntent()).setup();
        screen.get().findViewById(R.id.button_start).performClick();
        // recreate stands in for a turned screen; the test taps start before it, so the recreated
        // activity is the one timed.
        GenTest2 run = screen.recreate().get();
        double before = field(GenTest2.class, run, "timeRemaining");
        idleFor(10);
        double spent = before - (double) field(GenTest2.class, run, "timeRemaining");
        // 10 s idled must take 8 to 12 s off timeRemaining; two clocks running would take about
        // 20.
        assertTrue("spent " + spent, spent > 8 && spent < 12);

        Screens.timeUpUnderTheExitDialog(run, 80);
        // Exactly one run is counted and the log has one row after its header line, so "Exit and
        // score" after time up added nothing.
        assertEquals(1, run.getSharedPreferences("GenTest", 0).getInt("mNRunGenTestCL_T120_0", 0));
        assertEquals(2, Files.readAllLines(run.getFileStreamPath("LogCL_T120_0.csv").toPath()).size());
    }

    @Test
    public void theReviewStepsThroughTheQuestionsWithHintAndAnswer() throws Exception {
        GenTest2 run = genTest2(4);
        run.findViewById(R.id.button_start).performClick();
        Question right = answer(run, true);
        Question wrong = answer(run, false);
        // 300 s is well past the run's time, so the start screen and its review button are back.
        idleFor(300);

        run.findViewById(R.id.button_view_answers).performClick();
        // Review titles number the questions from 1, in the order they were asked.
        assertEquals("Number series: 1", run.getTitle().toString());
        assertEquals("score: " + right.points, text(run, R.id.text_view_score));
        assertTrue(coloured(option(run, right.correctIndex), R.color.LightGreen));
        run.findViewById(R.id.hint).performClick();
        // The hint button shows the question's hint as a toast.
        assertEquals(right.hint, ShadowToast.getTextOfLatestToast());
        run.findViewById(R.id.answer).performClick();
        // The answer button appends "Answer:" and the answer text to the question text.
        assertTrue(text(run, R.id.gen_test_question).endsWith("Answer:\n\n" + right.answerText));

        run.findViewById(R.id.button_next).performClick();
        assertEquals("Number series: 2", run.getTitle().toString());
        // A wrong answer's review score is its penalty, with its minus sign.
        assertEquals("score: " + wrong.penalty, text(run, R.id.text_view_score));
        // The chosen wrong option is pink and the right one green, both on the same screen.
        assertTrue(coloured(option(run, wrong.chosenIndex), R.color.LightPink));
        assertTrue(coloured(option(run, wrong.correctIndex), R.color.LightGreen));
        run.findViewById(R.id.button_previous).performClick();
        assertEquals("Number series: 1", run.getTitle().toString());
    }

    @Test
    public void moreInstructionsOpensTheDescriptionChapter() {
        // Mental arithmetic hides the more-instructions button; only the other two types open a
        // chapter.
        assertEquals(View.GONE, genTest2(2).findViewById(R.id.more_instruction).getVisibility());
        String[][] chapters = {{"3", "cut_letter_test_desc.json", "Cut letters"},
                {"4", "num_seq_test_desc.json", "Number series"}};
        for (String[] chapter : chapters) {
            GenTest2 start = genTest2(Integer.parseInt(chapter[0]));
            ContentViewer viewer = open(start, start.findViewById(R.id.more_instruction), ContentViewer.class);
            assertEquals(chapter[1], viewer.getIntent().getStringExtra("content"));
            assertEquals(chapter[2], viewer.getTitle().toString());
            // More than one child in content_holder shows that the chapter's content was laid out,
            // not just an empty holder.
            assertTrue(((ViewGroup) viewer.findViewById(R.id.content_holder)).getChildCount() > 1);
        }
    }

    @Test
    public void theDifficultyStaysAtZeroClimbsWithRightAnswersAndCarriesToTheNextRun() throws Exception {
        GenTest2 run = genTest2(2);
        run.findViewById(R.id.button_start).performClick();
        // A wrong first answer keeps the score at 0 and the difficulty at 0.
        answer(run, false);
        assertEquals(0, titleScore(run));
        assertEquals(0.0, difficulty(run), 1e-9);
        List<String> sums = new ArrayList<>();
        // Each expression is recorded before it is answered, so sums holds the eleven questions in
        // the order asked.
        for (int i = 0; i < 11; i++) sums.add(answer(run, true).expression);
        // Eleven right answers at 0.3 each give 3.3.
        assertEquals(3.3, difficulty(run), 1e-9);
        // The first ten questions, asked at difficulties 0 to 2.7, are single digit plus single
        // digit; the eleventh, asked at 3.0, is not checked.
        for (String sum : sums.subList(0, 10)) assertTrue(sum, sum.matches("\\d \\+ \\d"));
        // The question now shown was made at 3.3 and has a two-digit first term.
        assertTrue(shown().expression, shown().expression.matches("\\d\\d \\+ \\d"));
        // 160 s ends the 120 s run, and the difficulty reached is carried to the next screen.
        idleFor(160);

        GenTest2 next = genTest2(2);
        // The difficulty is read before start, so it is the value the new screen loaded.
        assertEquals(3.3, difficulty(next), 1e-6);
        next.findViewById(R.id.button_start).performClick();
        assertTrue(shown().expression.matches("\\d\\d \\+ \\d"));
    }
}
