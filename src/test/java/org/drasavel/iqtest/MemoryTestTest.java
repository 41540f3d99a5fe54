/*
 * Drives MemoryTest the way a user does and checks the sequence, the keypad, the adaptive length
 * and the scores kept. The shown cells have view ids from 1000 and the keypad keys from 2000, with
 * backspace at 2010. cells, keyOf and shown read those views back as text or bitmaps. startAndWait
 * and waitOut idle the main looper through the viewing time before answer taps the keys. The end
 * of a run is checked in the "MemoryTest" preferences and in the CSV logs written to app files.
 * The @Before step clears QBook's statics, so each test starts with no stored tests, no exits and
 * debug mode off.
 */
package org.drasavel.iqtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The memory tests as a user reaches them: FirstPage, "Memory test", MemoryTestList, one of its
 * three buttons, then MemoryTest's start button, the sequence, the keypad and the end.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoryTestTest {

    /**
     * The position in this array is the memTestType the list passes on: 0 digits, 1 letters, 2
     * pictures.
     */
    private static final int[] TYPE_BUTTONS =
            {R.id.button_numerical, R.id.button_alphabetical, R.id.button_picture_seq};

    @Before
    public void reset() {
        QBook.tests = null;
        QBook.exitCount = 0;
        QBook.debugMode = false;
        QBook.userAge = 0;
    }

    /** FirstPage, its "Memory test" button, then the list's button for this type. */
    static MemoryTest open(int type) {
        MemoryTestList list = Screens.open(Screens.firstPage(), "Memory test", MemoryTestList.class);
        MemoryTest test = Screens.open(list, list.findViewById(TYPE_BUTTONS[type]), MemoryTest.class);
        // The list's button must start MemoryTest with its own position as the memTestType extra.
        assertEquals(type, test.getIntent().getIntExtra("memTestType", -1));
        return test;
    }

    /** What a cell or key shows: its text, or its picture. */
    private static Object shown(View v) {
        // Text cells compare by trimmed text and picture cells by their Bitmap; an empty picture
        // cell gives null.
        if (v instanceof TextView) return ((TextView) v).getText().toString().trim();
        Drawable d = ((ImageView) v).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static List<Object> cells(Activity a) {
        List<Object> shown = new ArrayList<>();
        // It counts up from id 1000 until a view is missing, so the list's length is the number of
        // cells on screen.
        for (int i = 0; a.findViewById(1000 + i) != null; i++) shown.add(shown(a.findViewById(1000 + i)));
        return shown;
    }

    /** The keypad key that shows this symbol; 10 keys and the backspace key at 10. */
    private static int keyOf(Activity a, Object symbol) {
        // Only the ten symbol keys are searched, so backspace at 2010 never matches; a symbol on
        // no key fails the test.
        for (int k = 0; k < 10; k++) {
            if (symbol.equals(shown(a.findViewById(2000 + k)))) return k;
        }
        throw new AssertionError("no key shows " + symbol);
    }

    /** Starts a sequence from the start screen and waits out its viewing time; returns it. */
    private static List<Object> startAndWait(MemoryTest a) {
        a.findViewById(R.id.button_start).performClick();
        Screens.idle();
        return waitOut(a);
    }

    private static List<Object> waitOut(MemoryTest a) {
        List<Object> seq = cells(a);
        // During the viewing time the keypad is absent.
        assertNull(a.findViewById(2000));
        // The viewing time is waited out as one second per cell plus one: 3 cells wait 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seq.size() + 1));
        assertNotNull("the keypad shows after the viewing time", a.findViewById(2000 + 10));
        return seq;
    }

    /** Enters the sequence, right or with its first symbol wrong. */
    private static void answer(MemoryTest a, List<Object> seq, boolean right) {
        for (int i = 0; i < seq.size(); i++) {
            int key = keyOf(a, seq.get(i));
            // For a wrong answer only the first symbol is wrong, using the next key with wrapping,
            // so only cell 0 is marked as a mistake.
            a.findViewById(2000 + (i == 0 && !right ? (key + 1) % 10 : key)).performClick();
        }
        Screens.idle();
    }

    private static int cellColour(Activity a, int i) {
        // The cast requires the cell's background to be a plain ColorDrawable.
        return ((ColorDrawable) a.findViewById(1000 + i).getBackground()).getColor();
    }

    private static void clickText(Activity a, int stringId) {
        // The button is found by the text it shows, taken from the string resource.
        Screens.withText(a.getWindow().getDecorView(), a.getString(stringId)).performClick();
        Screens.idle();
    }

    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Screens.idle();
    }

    private static List<String> csvLines(Context context, String name) throws Exception {
        List<String> lines = new ArrayList<>();
        // The log is read from the app's own private file storage by name.
        BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(name)));
        for (String line; (line = in.readLine()) != null; ) lines.add(line);
        in.close();
        return lines;
    }

    /** Digits: the sequence shows digits, then the keypad takes them and backspace takes one back. */
    @Test
    public void digitsShowTheSequenceThenTheKeypadWithBackspace() {
        MemoryTest a = open(0);
        a.findViewById(R.id.button_start).performClick();
        Screens.idle();
        List<Object> seq = cells(a);
        // With no stored runs, the first sequence has length 3.
        assertEquals("a first run starts at 3", 3, seq.size());
        for (Object s : seq) assertTrue(((String) s).matches("[0-9]"));
        waitOut(a);
        // After the viewing time the cells are emptied for entry; a key fills the first cell, and
        // backspace clears it again.
        assertEquals("", cells(a).get(0));
        a.findViewById(2000 + keyOf(a, "7")).performClick();
        assertEquals("7", cells(a).get(0));
        a.findViewById(2000 + 10).performClick();
        assertEquals("", cells(a).get(0));
        a.findViewById(2000 + keyOf(a, "0")).performClick();
        assertEquals("0", cells(a).get(0));
    }

    @Test
    public void lettersShowTheSequenceThenTheKeypad() {
        MemoryTest a = open(1);
        List<Object> seq = startAndWait(a);
        // Letter sequences use only A to J.
        for (Object s : seq) assertTrue(((String) s).matches("[A-J]"));
        a.findViewById(2000 + keyOf(a, seq.get(0))).performClick();
        assertEquals(seq.get(0), cells(a).get(0));
    }

    /** Pictures: ten of the thirty animals, each a 100 x 100 cell of the 600 x 500 sheet. */
    @Test
    public void picturesShowTheSequenceThenTheKeypad() {
        MemoryTest a = open(2);
        List<Object> seq = startAndWait(a);
        for (Object s : seq) {
            assertEquals(100, ((android.graphics.Bitmap) s).getWidth());
            assertEquals(100, ((android.graphics.Bitmap) s).getHeight());
        }
        // Before any key is pressed, the first picture cell has no bitmap.
        assertNull(cells(a).get(0));
        a.findViewById(2000 + keyOf(a, seq.get(0))).performClick();
        assertEquals(seq.get(0), cells(a).get(0));
        a.findViewById(2000 + 10).performClick();
        assertNull(cells(a).get(0));
    }

    /** A right answer is coloured green and the next sequence is one longer. */
    @Test
    public void aRightAnswerGrowsTheLength() {
        MemoryTest a = open(0);
        List<Object> seq = startAndWait(a);
        answer(a, seq, true);
        // All three cells of a right answer turn PaleGreen.
        for (int i = 0; i < 3; i++) assertEquals(a.getColor(R.color.PaleGreen), cellColour(a, i));
        clickText(a, R.string.Next);
        // After a right answer of length 3, the next sequence has 4 cells.
        assertEquals(4, waitOut(a).size());
    }

    /** A wrong answer is coloured red where it is wrong and the next sequence is one shorter. */
    @Test
    public void aWrongAnswerShrinksTheLength() {
        MemoryTest a = open(1);
        List<Object> seq = startAndWait(a);
        answer(a, seq, false);
        // Only the first cell, the wrong one, is PaleVioletRed; the rest stay green.
        assertEquals(a.getColor(R.color.PaleVioletRed), cellColour(a, 0));
        assertEquals(a.getColor(R.color.PaleGreen), cellColour(a, 1));
        clickText(a, R.string.Next);
        // After a wrong answer of length 3, the next sequence has 2 cells.
        assertEquals(2, waitOut(a).size());
    }

    /**
     * A mistake after a right answer ends the test after the end countdown: the score, one less
     * than the failed length, goes to the preferences and to a line of the CSV log.
     */
    @Test
    public void theEndKeepsTheScoresAndLogsThem() throws Exception {
        MemoryTest a = open(0);
        // Right at length 3, then wrong at length 4; the wait of 5 s covers the end countdown,
        // giving a score of 4 - 1 = 3.
        answer(a, startAndWait(a), true);
        clickText(a, R.string.Next);
        answer(a, waitOut(a), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull("back on the start screen", a.findViewById(R.id.button_start));

        SharedPreferences prefs = a.getSharedPreferences("MemoryTest", 0);
        assertEquals(1, prefs.getInt("mNRunMemTestMem_Num10", 0));
        assertEquals(3, prefs.getInt("mMemScoreLastMem_Num10", 0));
        assertEquals(3, prefs.getInt("mMemScoreBestMem_Num10", 0));
        // With one run, the mean equals that run's score.
        assertEquals(3f, prefs.getFloat("mMemScoreMeanMem_Num10", 0), 0);
        List<String> csv = csvLines(a, "LogMem_Num10.csv");
        assertEquals("UTIME,DATE,SCORE,MEAN SCORE,STD SCORE", csv.get(0));
        assertEquals(2, csv.size());
        String[] row = csv.get(1).split(",");
        assertEquals("3", row[2]);
        // The mean is written with two decimals in the fourth column.
        assertEquals("3.00", row[3]);
    }

    /** A right answer, then back on the answer screen: the run scores its length and sends JSON. */
    @Test
    public void aRightAnswerThenBackScoresItsLengthAndSendsTheResultsAsJson() throws Exception {
        MemoryTest a = open(0);
        answer(a, startAndWait(a), true);
        // Leaving from the answer screen ends the run with the length just answered right.
        back(a);
        assertEquals(3, a.getSharedPreferences("MemoryTest", 0).getInt("mMemScoreLastMem_Num10", 0));
        // resultsJson is read from a static field: one array has 10 entries and the other has the
        // sequence's 3.
        JSONObject sent = new JSONObject((String) Screens.field(MemoryTest.class, null, "resultsJson"));
        assertEquals(10, sent.getJSONArray("indInAlphabet").length());
        assertEquals(3, sent.getJSONArray("uai0").length());
    }

    /** Wrong at each length, then back on the answer screen: the run ends with that score. */
    static void failAndLeave(MemoryTest a) {
        answer(a, startAndWait(a), false);
        back(a);
    }

    /**
     * History: it opens only after more than 5 runs, and then its chart gets the scores logged by
     * the runs, in order.
     */
    @Test
    public void theHistoryChartsTheLoggedScores() {
        MemoryTest a = open(0);
        for (int run = 0; run < 6; run++) {
            // The history button stays disabled through the first five runs and is checked before
            // each one.
            assertFalse(a.findViewById(R.id.button_history).isEnabled());
            failAndLeave(a);
        }
        Activity history = Screens.open(a, a.findViewById(R.id.button_history), CsvDisplay.class);
        LineChart chart = (LineChart) history.findViewById(R.id.chart);
        List<Entry> points = chart.getData().getDataSets().get(0).getEntries();
        // Each run fails at its start length, scoring that length minus 1, and starts at the floor
        // of the mean so far: 3 gives 2, mean 2 gives 1, mean 1.5 gives 0, mean 1 gives 0, and
        // mean 0.75 is held at 1 and gives 0.
        float[] scores = {2, 1, 0, 0, 0, 0};
        assertEquals(scores.length, points.size());
        for (int i = 0; i < scores.length; i++) assertEquals(scores[i], points.get(i).getY(), 0);
    }

    private static SharedPreferences.Editor stored() {
        // These are the same preferences the activity reads, so values committed here are seen
        // when it opens.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MemoryTest", 0).edit();
    }

    /**
     * The adaptive length: a session starts at the floor of the stored mean, leaving a sequence
     * unanswered keeps its length, and a wrong answer takes one off but never below 1.
     */
    @Test
    public void theLengthStartsAtTheMeanAndNeverDropsBelowOne() {
        // A stored mean of 3.9 has a floor of 3, so the first sequence has 3 cells.
        stored().putInt("mNRunMemTestMem_Num10", 1).putFloat("mMemScoreMeanMem_Num10", 3.9f).commit();
        MemoryTest a = open(0);
        List<Object> seq = startAndWait(a);
        assertEquals(3, seq.size());
        answer(a, seq, false);
        clickText(a, R.string.Next);
        // The wrong answer shortens the next sequence to 2; it is counted before its viewing time
        // ends.
        assertEquals(2, cells(a).size());
        // Leaving during viewing leaves that sequence unanswered, so the next start keeps length
        // 2.
        back(a);
        answer(a, seq = startAndWait(a), false);
        assertEquals(2, seq.size());
        clickText(a, R.string.Next);
        answer(a, seq = waitOut(a), false);
        assertEquals(1, seq.size());
        clickText(a, R.string.Next);
        // A wrong answer at length 1 keeps the next sequence at 1.
        assertEquals(1, cells(a).size());
    }

    /**
     * The running mean and variance over the stored runs: after 2 runs with mean 4.5 and variance
     * 2, a score of 3 gives mean (4.5 * 2 + 3) / 3 = 4 and variance (2 * 1 + (4 - 3)^2) / 2 = 1.5;
     * the best score stays.
     */
    @Test
    public void aRunUpdatesTheRunningMeanAndVariance() throws Exception {
        // Letters use the Eng10 keys; the stored best of 5 is above this run's score of 3, so it
        // must stay 5.
        stored().putInt("mNRunMemTestMem_Eng10", 2).putFloat("mMemScoreMeanMem_Eng10", 4.5f)
                .putFloat("mMemScoreVarMem_Eng10", 2f).putInt("mMemScoreBestMem_Eng10", 5).commit();
        MemoryTest a = open(1);
        failAndLeave(a);
        SharedPreferences prefs = a.getSharedPreferences("MemoryTest", 0);
        assertEquals(3, prefs.getInt("mNRunMemTestMem_Eng10", 0));
        assertEquals(3, prefs.getInt("mMemScoreLastMem_Eng10", 0));
        assertEquals(5, prefs.getInt("mMemScoreBestMem_Eng10", 0));
        assertEquals(4f, prefs.getFloat("mMemScoreMeanMem_Eng10", 0), 1e-6);
        assertEquals(1.5f, prefs.getFloat("mMemScoreVarMem_Eng10", 0), 1e-6);
        String[] row = csvLines(a, "LogMem_Eng10.csv").get(1).split(",");
        assertEquals("4.00", row[3]);
        // The fifth column is the standard deviation, the square root of the variance: √1.5 ≈
        // 1.2247 is written as 1.22.
        assertEquals("1.22", row[4]);
    }
}
