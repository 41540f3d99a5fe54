/*
 * Checks the generators GenTest2 relies on and the bitmap helpers used to cut and trim pictures.
 * For sixty difficulties from 0 to 5.9, it builds one arithmetic puzzle, one cut-letters puzzle
 * and one number series each time. It recomputes each one's answer from its visible text and
 * requires the answer index to point at it among options that are all distinct. A digit round-trip
 * on a large product and the split and trim helpers are checked on small bitmaps of known size.
 */
package org.drasavel.iqtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The rule GenTest2 scores by: each generator's answer index points at the answer among distinct
 * options; and the helpers that cut the pictures into cells and trim them.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneratorTest {

    static void assertDistinct(Object[] options) {
        // A HashSet drops duplicates, so its size equals the length only when all options differ;
        // the message prints the whole array.
        Set<Object> seen = new HashSet<>(Arrays.asList(options));
        assertEquals(Arrays.toString(options), options.length, seen.size());
    }

    /**
     * assertDistinct takes an Object[], and a long[] is not one, so the values are boxed to Long,
     * which compares by value.
     */
    static Long[] boxed(long[] values) {
        Long[] boxed = new Long[values.length];
        for (int i = 0; i < values.length; i++) boxed[i] = values[i];
        return boxed;
    }

    @Test
    public void eachGeneratorsAnswerIndexPointsAtTheAnswerAmongItsOptions() {
        for (int round = 0; round < 60; round++) {
            // round / 10.0 runs the difficulty from 0.0 to 5.9.
            double difficulty = round / 10.0;

            // mental arithmetic: addition, subtraction, multiplication, division, all four
            PuzzleGenerator sum = new PuzzleGenerator(round % 5, 6, difficulty);
            // The expression is "a op b" with single spaces, so the split gives the operand, the
            // operator and the operand.
            String[] terms = sum.expression.split(" ");
            long a = Long.parseLong(terms[0]), b = Long.parseLong(terms[2]);
            // Division is integer division here; the next assertion requires it to be exact, so
            // the computed result is the true quotient.
            long result = terms[1].equals("+") ? a + b : terms[1].equals("-") ? a - b
                    : terms[1].equals("*") ? a * b : a / b;
            assertTrue(sum.expression, !terms[1].equals("/") || a % b == 0);
            assertEquals(6, sum.options.length);
            assertDistinct(boxed(sum.options));
            assertEquals(sum.expression, result, sum.options[sum.answerIndex]);

            // cut letters: the characters the pieces make
            PuzzleRenderer letters = new PuzzleRenderer(8, difficulty);
            assertEquals(8, letters.options.length);
            assertDistinct(letters.options);
            assertEquals(letters.answer, letters.options[letters.correctIndex]);

            // number series: the term hidden behind "?"
            IqQuestion series = new IqQuestion(6, (int) difficulty);
            // The hidden term is the piece equal to "  ?  ", spaces included; indexOf gives -1 if
            // it is missing, which fails the next check.
            int hidden = Arrays.asList(series.text.split(", ")).indexOf("  ?  ");
            // The hidden term is never the first or the last of the sequence.
            assertTrue(series.text, hidden > 0 && hidden < series.sequence.values.length - 1);
            assertEquals(6, series.options.length);
            assertDistinct(boxed(series.options));
            assertEquals(series.text, series.sequence.values[hidden], series.options[series.correctIndex]);
        }
        // The product is about 1.2 × 10^16, within a long, so it survives the split into digits
        // and the rebuild from them.
        long product = 123456789L * 98765432L;
        int digits = PuzzleGenerator.digitCount(product);
        assertEquals(product, PuzzleGenerator.digitsToNumber(PuzzleGenerator.toDigits(product, digits)));
    }

    @Test
    public void theImageHelpersCutEveryCellAndTrimSmallAndBlankImages() {
        Bitmap one = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Splitting into one cell returns the very same bitmap object, not a copy.
        assertSame(one, TestUtil.splitBitmap(one, 1, 1, 1)[0]);
        // A 60 × 50 bitmap asked for 6 by 5 cells gives all 30 of them.
        assertEquals(30, TestUtil.splitBitmap(Bitmap.createBitmap(60, 50, Bitmap.Config.ARGB_8888), 6, 5, 30).length);

        Bitmap small = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        small.eraseColor(Color.WHITE);
        // Black pixels at (3,4) and (6,5) bound a box from x 3 to 6 and y 4 to 5, so the trim is 4
        // wide and 2 high.
        small.setPixel(3, 4, Color.BLACK);
        small.setPixel(6, 5, Color.BLACK);
        Bitmap trimmed = TestUtil.trimBorder(small);
        assertEquals(4, trimmed.getWidth());
        assertEquals(2, trimmed.getHeight());
        Bitmap blank = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // An all-white image keeps its full 30 px width rather than being trimmed to nothing.
        assertEquals(30, TestUtil.trimBorder(blank).getWidth());
    }
}
