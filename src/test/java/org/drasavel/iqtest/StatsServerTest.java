/*
 * Checks that scores from finished runs reach a local StatsServer and that the averages it returns
 * reach the screen. The server keeps uploaded scores per key in scores and group results in
 * results, and the tests read, seed and alter those lists directly. Network work runs beside the
 * test thread, so shownAfter waits until the server holds the expected data and then idles the
 * main looper repeatedly until the replies have been shown.
 */
package org.drasavel.iqtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StatsServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The population statistics against the replacement server in stubs/, started on a free local
 * port, with the iqtest.server setting pointing the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsServerTest {
    private StatsServer server;

    @Before
    public void startServer() throws Exception {
        QBook.tests = null;
        // Port 0 asks the system for any free port; port() reports the one taken, which goes into
        // the URL.
        server = new StatsServer(0);
        System.setProperty("iqtest.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        // Clearing the property keeps later test classes away from a server that is about to stop.
        System.clearProperty("iqtest.server");
        server.stop();
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for at most 100 tries, about five seconds, and returns quietly on
        // timeout, so a missing upload shows up as a failed assertion afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

    static String shownAfter(Activity screen, int textId, java.util.function.BooleanSupplier done)
            throws InterruptedException {
        waitFor(done);
        for (int i = 0; i < 50 && screen.findViewById(textId) == null; i++) Thread.sleep(20);
        // A fixed 100 rounds of idle and a 20 ms sleep, about two seconds, give background replies
        // time to post to the main thread and their screen updates time to run.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ((TextView) screen.findViewById(textId)).getText().toString();
    }

    @Test
    public void memoryRunsReachTheServerAndTheStartScreenShowsItsAverage() throws Exception {
        MemoryTest memory = MemoryTestTest.open(0);
        // Three failed runs, each one left, make three uploads under Mem_Num10.
        for (int run = 0; run < 3; run++) MemoryTestTest.failAndLeave(memory);
        String shown = shownAfter(memory, R.id.text_view_population_stat,
                () -> server.scores.get("Mem_Num10") != null && server.scores.get("Mem_Num10").size() == 3);
        List<Double> kept = server.scores.get("Mem_Num10");
        double mean = (kept.get(0) + kept.get(1) + kept.get(2)) / 3;
        assertTrue(shown, shown.contains(String.format("%.1f", mean)));

        // Adding mean + 4 makes the average of four (3·mean + mean + 4)/4 = mean + 1; for scores
        // 2, 3 and 7 that is 4.0 before and 5.0 after, which the refresh must show.
        kept.add(mean + 4);
        memory.findViewById(R.id.button_refresh_stat).performClick();
        shown = shownAfter(memory, R.id.text_view_population_stat, () -> true);
        assertTrue(shown, shown.contains(String.format("%.1f", mean + 1)));
    }

    static String average(List<Double> kept) {
        double sum = 0;
        for (double score : kept) sum += score;
        // Formats as the screen does: 4.0, 8.0 and 6.0 give "6.0".
        return String.format("%.1f", sum / kept.size());
    }

    @Test
    public void aMentalArithmeticRunReachesTheServerAndTheStartScreenShowsItsAverage() throws Exception {
        // Two earlier scores are seeded, so the shown value is the mean of three, only one of
        // which the run produced.
        server.scores.put("MART_T120_0", new ArrayList<>(Arrays.asList(4.0, 8.0)));
        QBook.maxTimePerTest = 120;
        GenTest2 run = GenTest2Test.genTest2(2);
        run.findViewById(R.id.button_start).performClick();
        GenTest2Test.answer(run, true);
        // Moving the clock 160 seconds, past the 120 set above, lets the run end and send its
        // score.
        Screens.idleFor(160);
        String shown = shownAfter(run, R.id.text_view_population_stat,
                () -> server.scores.get("MART_T120_0").size() == 3);
        assertTrue(shown, shown.contains(average(server.scores.get("MART_T120_0"))));
    }

    @Test
    public void aPaperFoldingRunReachesTheServerAndTheStartScreenShowsItsAverage() throws Exception {
        server.scores.put("PF_4", new ArrayList<>(Arrays.asList(1.0, 3.0)));
        GenTest run = PaperFoldingTest.paperFolding();
        run.findViewById(R.id.button_start).performClick();
        PaperFoldingTest.answer(run, true);
        Screens.idleFor(140);
        shownAfter(run, R.id.text_view_user_score, () -> server.scores.get("PF_4").size() == 3);
        // The average is read from a newly opened paper-folding screen, not from the run that was
        // waited on.
        String shown = Screens.text(PaperFoldingTest.paperFolding(), R.id.text_view_user_score);
        assertTrue(shown, shown.contains("Average population Score: " + average(server.scores.get("PF_4"))));
    }

    @Test
    public void withoutAServerTheStatisticsAreNotAvailable() throws Exception {
        // With the server stopped before the run, nothing answers the upload or the fetch, and the
        // screen must show the connect-to-internet text.
        server.stop();
        MemoryTest memory = MemoryTestTest.open(1);
        MemoryTestTest.failAndLeave(memory);
        String shown = shownAfter(memory, R.id.text_view_population_stat, () -> true);
        assertTrue(shown, shown.contains(memory.getString(R.string.Connect_to_internet_to_update_pop_stat)));
    }

    @Test
    public void aFinishedTestGroupsResultsReachTheQuizServer() throws Exception {
        // FirstPage is started first so that QBook.tests holds the groups before a choice is set
        // on group 3.
        TestGroupJobsTest.start(FirstPage.class, null);
        // Only the first question's choice is set and the others stay 0, which is why the expected
        // results are "2,0,0".
        QBook.tests[3].userChoices[0] = 2;
        ShowTest test = TestGroupJobsTest.start(ShowTest.class, new Intent().putExtra("testNumber", 3));
        test.findViewById(R.id.button_finish).performClick();
        TestGroupJobsTest.follow(test, ShowGrade.class);
        FirstPage first = TestGroupJobsTest.start(FirstPage.class, null);
        // The result upload is awaited after a category is opened from a new FirstPage following
        // the grade.
        TestGroupJobsTest.click(first, QBook.categories.get(1));
        TestGroupJobsTest.follow(first, ShowTestList.class);
        waitFor(() -> !server.results.isEmpty());
        assertEquals(1, server.results.size());
        assertEquals("104", server.results.get(0).get("testID"));
        assertEquals("2,0,0", server.results.get(0).get("results"));
    }
}
