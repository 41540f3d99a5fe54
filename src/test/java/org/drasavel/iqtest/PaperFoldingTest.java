/*
 * Runs the paper-folding GenTest from FirstPage through a timed run, the answer review and the
 * sample dialog. answer reads the last CubePuzzle from GenTest's static questions list by
 * reflection to tap the right or a wrong option. It then idles through the pause before the next
 * puzzle. The score is read from the title, kept preferences and the CSV log. A saved-state round
 * trip through a Parcel, with the static list cleared, shows the review comes back from the Bundle
 * alone.
 */
package org.drasavel.iqtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.drasavel.iqtest.Screens.coloured;
import static org.drasavel.iqtest.Screens.field;
import static org.drasavel.iqtest.Screens.firstPage;
import static org.drasavel.iqtest.Screens.idle;
import static org.drasavel.iqtest.Screens.idleFor;
import static org.drasavel.iqtest.Screens.open;
import static org.drasavel.iqtest.Screens.option;
import static org.drasavel.iqtest.Screens.text;
import static org.drasavel.iqtest.Screens.titleScore;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.util.List;

/** Paper folding (GenTest): the timed run, the answer review, the sample dialog. */
@RunWith(RobolectricTestRunner.class)
public class PaperFoldingTest {

    @Before
    public void freshApp() {
        // Only the exit count is reset; the run uses GenTest's own time limit, which ends between
        // 100 s and 140 s.
        QBook.exitCount = 0;
    }

    static GenTest paperFolding() {
        GenTest start = open(firstPage(), "Paper folding", GenTest.class);
        // The "Paper folding" button starts GenTest with paperFoldingTestID 1.
        assertEquals(1, start.getIntent().getIntExtra("paperFoldingTestID", 0));
        return start;
    }

    /** Taps the right option, or another one, and waits out the pause before the next puzzle. */
    static CubePuzzle answer(GenTest run, boolean right) throws Exception {
        List<CubePuzzle> puzzles = field(GenTest.class, null, "questions");
        CubePuzzle shown = puzzles.get(puzzles.size() - 1);
        // The wrong choice is the next option index, wrapping at count, so it never equals the
        // right one.
        option(run, right ? shown.correctIndex : (shown.correctIndex + 1) % shown.count).performClick();
        // Paper folding waits 2 s between puzzles.
        idleFor(2);
        return shown;
    }

    @Test
    public void theTimedRunScoresTheAnswersKeepsTheScoreAndTheReviewMarksThem() throws Exception {
        GenTest run = paperFolding();
        assertEquals("Not tried yet!", text(run, R.id.text_view_user_score));
        run.findViewById(R.id.button_start).performClick();
        ViewGroup options = (ViewGroup) run.findViewById(R.id.button_wrapper);
        // Each puzzle shows four options as image buttons with drawables.
        assertEquals(4, options.getChildCount());
        assertNotNull(((ImageButton) options.getChildAt(3)).getDrawable());
        CubePuzzle first = answer(run, true);
        // A right answer scores 2 and a wrong one takes 1 off: 2 then 1.
        assertEquals(2, titleScore(run));
        CubePuzzle second = answer(run, false);
        assertEquals(1, titleScore(run));
        idleFor(100);
        // At 100 s the run is still going; a further 40 s ends it.
        assertNull("still running", run.findViewById(R.id.button_start));
        idleFor(40);

        // After the first run, the last and the best scores are both 1.
        assertTrue(text(run, R.id.text_view_user_score).startsWith("Last score: 1\nBest Score: 1"));
        SharedPreferences kept = run.getSharedPreferences("GenTest", 0);
        assertEquals(1, kept.getInt("mScoreLastPF_4", -1));
        List<String> log = Files.readAllLines(run.getFileStreamPath("LogPF_4.csv").toPath());
        assertEquals("1", log.get(1).split(",")[2]);

        run.findViewById(R.id.button_view_answers).performClick();
        assertEquals("Paper folding, Q: 1", run.getTitle().toString());
        // The review shows each puzzle's own score: +2 for the right one, -1 for the wrong one.
        assertEquals("Score: 2", text(run, R.id.text_view_score));
        assertTrue(coloured(option(run, first.correctIndex), R.color.LightGreen));
        run.findViewById(R.id.button_next).performClick();
        assertEquals("Paper folding, Q: 2", run.getTitle().toString());
        assertEquals("Score: -1", text(run, R.id.text_view_score));
        // The wrongly chosen option is pink and the right one green.
        assertTrue(coloured(option(run, second.selectedIndex), R.color.LightPink));
        assertTrue(coloured(option(run, second.correctIndex), R.color.LightGreen));
        run.findViewById(R.id.button_previous).performClick();
        assertEquals("Paper folding, Q: 1", run.getTitle().toString());
    }

    /**
     * Time running out under the exit dialog ends the run, and its "Exit and score" then scores
     * nothing more; the review comes back from the saved state after the process was killed.
     */
    @Test
    public void timeUpUnderTheExitDialogScoresOnceAndTheReviewSurvivesAKilledProcess() throws Exception {
        ActivityController<GenTest> screen = Robolectric.buildActivity(GenTest.class, paperFolding().getIntent()).setup();
        GenTest run = screen.get();
        run.findViewById(R.id.button_start).performClick();
        CubePuzzle first = answer(run, true);
        Screens.timeUpUnderTheExitDialog(run, 140);
        // One run is counted even though time ran out while the exit dialog was open.
        assertEquals(1, run.getSharedPreferences("GenTest", 0).getInt("mNRunGenTestPF_4", 0));

        run.findViewById(R.id.button_view_answers).performClick();
        Bundle saved = new Bundle();
        // The state is saved on the review screen, then the activity is torn down fully.
        screen.saveInstanceState(saved).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle to a Parcel and reading it back makes every saved value go through
        // real serialization, as after a killed process.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        java.lang.reflect.Field questions = GenTest.class.getDeclaredField("questions");
        questions.setAccessible(true);
        // The static questions list is cleared, so the restored review must rebuild itself from
        // the Bundle.
        questions.set(null, null);
        GenTest again = Robolectric.buildActivity(GenTest.class, run.getIntent())
                .setup(parcel.readBundle(GenTest.class.getClassLoader())).get();
        assertEquals("Paper folding, Q: 1", again.getTitle().toString());
        assertTrue(coloured(option(again, first.correctIndex), R.color.LightGreen));
    }

    @Test
    public void moreInstructionsShowsTheCubeSample() {
        GenTest start = paperFolding();
        start.findViewById(R.id.more_instruction).performClick();
        idle();
        AlertDialog sample = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(sample.isShowing());
        assertEquals("Sample test:", shadowOf(sample).getTitle().toString());
        WebView page = (WebView) sample.findViewById(R.id.test_desc_dialog_html);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        // Relative image sources in the sample HTML load from the app's html assets folder.
        assertEquals("file:///android_asset/html/", loaded.baseUrl);
        assertTrue(loaded.data.contains("<img src=\"spt3_cube_sample.png\""));
        // The dialog's positive button closes it.
        sample.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(sample.isShowing());
    }
}
