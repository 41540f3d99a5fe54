/*
 * Builds one multiple-choice number-sequence question. The constructor picks a sequence type from
 * the level, and generate passes control to a make* factory. That factory draws random parameters
 * and hands them to a builder, which fills a Sequence term by term with int arithmetic. generate
 * then hides one term, writes the shown text, assembles the answer options around the hidden value
 * and derives the penalty and points from the type and difficulty. Factories that divide choose
 * their starting value so that every division comes out exact.
 */
package org.drasavel.iqtest;

import org.drasavel.iqtest.t.WeightedSampler;

public class IqQuestion {
    /** The generated sequence */
    public Sequence sequence;

    /** Number of answer options */
    public int optionCount = 6;

    /**
     * Type of sequence: 0 arithmetic, 1 geometric, 2 alternating arithmetic,
     * 3 alternating geometric, anything else recursive
     * */
    public int sequenceType = 0;

    /** Index of the correct answer within the options */
    public int correctIndex = 0;

    /** Points of a correct answer */
    private int points = 2;

    /** Points taken from a wrong answer */
    private int penalty = -1;

    /** 0: easiest */
    public double difficulty = 1;

    /** The representation of a sequence that is shown to the user */
    public String text = "";

    /** Answer options, one of which is the hidden number */
    public long[] options;

    /**
     * @param optionCount Number of answer options
     * @param level Difficulty level: 0 is easiest
     * @see Sequence
     * */
    public IqQuestion(int optionCount, int level) {
        // difficulty is floored at 0 and later cast back to int for generate, so a negative level
        // behaves like level 0.
        this.difficulty = TestUtil.max(level, 0);
        // The upper bound is level*2 clamped to 0..4, so low levels draw only the lower type
        // codes, and only level 2 or above can reach the recursive type.
        sequenceType = TestUtil.randomInRange(0, TestUtil.clamp(level * 2, 0, 4));
        this.optionCount = optionCount;
        generate((int)this.difficulty);
    }

    /**
     * Returns -x when a draw from 0 to opposFreq-1 hits the top value and x otherwise; with
     * opposFreq 3 one value in three flips the sign, and with 2 one in two does.
     */
    public static int randomSign(int x, int opposFreq) {
        opposFreq--;
        return TestUtil.randomInRange(0, opposFreq) == opposFreq ? -x : x;
    }

    /**
     * Draws the first step from 1..11 and the second from c1+1..c1+8 with equal weights, so the
     * two steps always differ in size before either is negated. The start range widens with level,
     * from 1..10 at level 1 to 1..30 at level 3 and above, and the length is 10 or 11.
     */
    public static Sequence makeAlternatingArithmetic(int level) {
        int min = 1;
        int max = 11;
        int positiveFreq = 1;
        int c1 = fromPairs(TestUtil.intRange(min, max), TestUtil.filledArray(max - min + 1, positiveFreq)).sample();
        min = c1 + 1;
        max = c1 + 8;
        positiveFreq = 1;
        int c2 = fromPairs(TestUtil.intRange(min, max), TestUtil.filledArray(max - min + 1, positiveFreq)).sample();
        c1 = randomSign(c1, 3);
        c2 = TestUtil.randomInRange(0, 1) == 1 ? -c2 : c2;

        min = 1;
        max = TestUtil.clamp(10 * level, 2, 30);
        positiveFreq = 1;
        int start = fromPairs(TestUtil.intRange(min, max), TestUtil.filledArray(max - min + 1, positiveFreq)).sample();
        start = randomSign(start, 3);
        int stop = TestUtil.randomInRange(10, 11);
        return alternatingArithmetic(start, c1, c2, stop);
    }

    /**
     * Fills stop terms by adding n each step, e.g. start 3, n -4, stop 4 gives 3, -1, -5, -9; an n
     * of zero or below is described as subtracting -n.
     */
    public static Sequence arithmeticSequence(int start, int n, int stop) {
        Sequence result = new Sequence(stop);
        result.values[0] = start;
        result.title = "Arithmetic Sequence";
        if(n>0)
            result.description = "Each time " + n + " is added to get the next number. X(n)=X(n-1)+" + n;
        else
            result.description = "Each time " + -n + " is subtracted to get the next number. X(n)=X(n-1)-" + (-n);

        for (int i = 1; i < stop; i++) {
            result.values[i] = result.values[i - 1] + n;
        }
        return result;
    }
    /**
     * Odd indices add n1 and even indices add n2, so start 1, n1 2, n2 -5 gives 1, 3, -2, 0, -5.
     */
    public static Sequence alternatingArithmetic(int start, int n1, int n2, int stop) {
        Sequence result = new Sequence(stop);
        result.values[0] = start;
        result.title = "Alternating Arithmetic Sequence";
        result.description = "Each time (" + n1 + ") or (" + n2 + ") is added alternatively to get the next number. " +
                "First : X(n) = X(n-1) + (" + n1 + ") \n" +
                "Then : X(n) = X(n-1) + (" + n2 + ")";
        for (int i = 1; i < stop; i++) {
            if (i % 2 == 1)
                result.values[i] = result.values[i - 1] + n1;
            else
                result.values[i] = result.values[i - 1] + n2;
        }
        return result;
    }

    /**
     * Needs stop of at least 2 to hold both seeds; each term is c1 times the previous term plus c2
     * times the one before, so seeds 1, 1 with c1 = c2 = 1 give 1, 1, 2, 3, 5.
     */
    public static Sequence recursiveSequence(int start1, int start2, int c1, int c2, int stop) {
        Sequence result = new Sequence(stop);
        result.values[0] = start1;
        result.values[1] = start2;
        for (int i = 2; i < stop; i++) {
            result.values[i] = result.values[i - 1] * c1 + result.values[i - 2] * c2;
        }
        // The formula starts as the plain sum and is replaced when a coefficient differs from 1;
        // formatSigned writes the sign of c2 in front of X(n-2).
        String text = "X(n) =   X(n-1) + X(n-2)";
        if (c2 != 1 & c1 != 1) {
            text = "X(n) = " + c1 + " X(n-1) " + formatSigned(c2) + " X(n-2)";
        } else if (c2 == 1 & c1 != 1) {
            text = "X(n) = " + c1 + " X(n-1) + X(n-2)";

        } else if (c2 != 1 & c1 == 1) {
            text = "X(n) =   X(n-1) " + formatSigned(c2) + " X(n-2)";

        }
        result.title = "A recursive sequence,  X(n) = a X(n-1) + b X(n-2) ";
        String description = "Add the current and previous numbers to get the next number";
        // The description follows the same coefficient cases and then gets the formula appended
        // after a colon.
        if (c1 != 1 & c2 != 1)
            description = "Multiply the current number by " + c1 + ", multiply the previous number by " + c2 + ", add the result together to get the next number";
        else if (c1 == 1 & c2 != 1)
            description = "Take the current number , multiply the previous number by " + c2 + ", add the result together to get the next number";
        else if (c2 == 1 & c1 != 1)
            description = "Multiply the current number by " + c1 + " and add it to the previous number to get the next number";

        result.description = description;
        result.description += ": " + text;

        return result;
    }
    /**
     * Odd indices use n1 and even indices use n2, each multiplying or dividing according to its
     * flag; division is integer division, so an inexact step truncates toward zero, and exactly
     * one of the four flag combinations sets the description.
     */
    public static Sequence alternatingGeometric(int start, int n1, int n2, int stop,boolean multiplyAtOdd,boolean multiplyAtEven) {
        Sequence result = new Sequence(stop);
        result.values[0] = start;
        for (int i = 1; i < stop; i++) {
            if (i % 2 == 1)
                result.values[i] = multiplyAtOdd ? result.values[i - 1] * n1 : result.values[i - 1] / n1;
            else
                result.values[i] = multiplyAtEven ? result.values[i - 1] * n2 : result.values[i - 1] / n2;
        }
        if (multiplyAtOdd & multiplyAtEven) {
            result.description = "Each time (" + n1 + ") or (" + n2 + ") is multiplied alternatively to get the next number. " +
                    "First : X(n) = X(n-1) * (" + n1 + ") \n" +
                    "Then : X(n) = X(n-1) * (" + n2 + ")";
        }
        if (!multiplyAtOdd & multiplyAtEven) {
            result.description = "Each time (" + n1 + ") is divided or (" + n2 + ") is multiplied alternatively to get the next number. " +
                    "First : X(n) = X(n-1) / (" + n1 + ") \n" +
                    "Then : X(n) = X(n-1) * (" + n2 + ")";
        }
        if (multiplyAtOdd & !multiplyAtEven) {
            result.description = "Each time (" + n1 + ") is multiplied or (" + n2 + ") is divided alternatively to get the next number. " +
                    "First : X(n) = X(n-1) * (" + n1 + ") \n" +
                    "Then : X(n) = X(n-1) / (" + n2 + ")";
        }
        if (!multiplyAtOdd & !multiplyAtEven) {
            result.description = "Each time (" + n1 + ") or (" + n2 + ") is divided alternatively to get the next number. " +
                    "First : X(n) = X(n-1) / (" + n1 + ") \n" +
                    "Then : X(n) = X(n-1) / (" + n2 + ")";
        }
        result.title = "Alternating geometric sequence";

        return result;
    }
    /**
     * Each step multiplies or integer-divides the previous term by n; the description is set
     * inside the loop, so a stop of 1 leaves it empty.
     */
    public static Sequence geometricSequence(int start, int n, int stop, boolean multiplication) {
        Sequence result = new Sequence(stop);
        result.values[0] = start;
        result.title = "Geometric sequence";
        for (int i = 1; i < stop; i++) {
            result.values[i] = multiplication ? result.values[i - 1] * n : result.values[i - 1] / n;
            if (multiplication)
                result.description = "The sequence starts with (" + start + ") and in each step (" + n + ") is multiplied to get the next number. X(n) = X(n-1) * " + n;
            else
                result.description = "The sequence starts with (" + start + ") and in each step the last number is divided by (" + n + ") to get the next number. X(n) = X(n-1) / " + n;

        }
        return result;
    }

    /**
     * Gives nums[i] the weight weights[i], so weights must be at least as long as nums.
     */
    public static WeightedSampler fromPairs(int[] nums, int[] weights) {
        WeightedSampler result = new WeightedSampler();
        for (int i = 0; i < nums.length; i++) {
            result.setWeight(nums[i], weights[i]);
        }
        return result;
    }

    /**
     * With length 8 there are four odd steps and three even steps, so a dividing side multiplies
     * the start by its factor to the fourth power to keep every division exact; start 2, c2 = 3
     * dividing and c3 = 2 multiplying give 162, 54, 108, 36, 72, 24, 48, 16.
     */
    public static Sequence makeAlternatingGeometric(int level) {
        boolean multiplyAtOdd = TestUtil.randomInRange(0, 1) != 0;
        boolean multiplyAtEven = TestUtil.randomInRange(0, 1) != 0;

        int min = 1;

        int max = TestUtil.clamp(level, 2, 5);

        int positiveFreq = 1;
        int c1 = fromPairs(TestUtil.intRange(min, max), TestUtil.filledArray(max - min + 1, positiveFreq)).sample();
        c1 = randomSign(c1, 3);

        min = 2;
        max = 5;
        positiveFreq = 1;
        int c2 = fromPairs(TestUtil.intRange(min, max), TestUtil.filledArray(max - min + 1, positiveFreq)).sample();
        min = 2;
        max = 5;

        positiveFreq = 1;
        // c3 comes from 2..5 with c2 removed, so the three remaining values each get weight 1 and
        // the two factors always differ.
        int c3 = fromPairs(TestUtil.removeValue(TestUtil.intRange(min, max), c2), TestUtil.filledArray(max - min, positiveFreq)).sample();
        if (!multiplyAtOdd)
            c1 = c1 * (int) Math.pow(c2, 4);
        if (!multiplyAtEven)
            c1 = c1 * (int) Math.pow(c3, 4);

        return alternatingGeometric(c1, c2, c3, 8, multiplyAtOdd, multiplyAtEven);
    }

    /**
     * The step is drawn from 1..11 and the start from a range that widens with level; either may
     * be negated, and the length is 8 to 11.
     */
    public static Sequence makeArithmetic(int level) {

        int min = 1;
        int max = 11;
        int positiveFreq = 1;
        int c1 = fromPairs(TestUtil.intRange(min, max), TestUtil.filledArray(max - min + 1, positiveFreq)).sample();
        c1 = randomSign(c1, 3);

        min = 1;
        max = TestUtil.clamp(10 * level, 2, 30);
        positiveFreq = 1;
        int start = fromPairs(TestUtil.intRange(min, max), TestUtil.filledArray(max - min + 1, positiveFreq)).sample();
        start = randomSign(start, 3);
        int stop = TestUtil.randomInRange(8, 11);
        return arithmeticSequence(start, c1, stop);
    }

    public static Sequence makeGeometric(int level) {
        // Division is chosen on one of the three draw values, multiplication on the other two.
        boolean multiplication = TestUtil.randomInRange(0, 2) != 2;

        int min = 2;
        int max = 5;
        int positiveFreq = 1;
        int c1 = fromPairs(TestUtil.intRange(min, max), TestUtil.filledArray(max - min + 1, positiveFreq)).sample();
        c1 = randomSign(c1, 3);

        min = 1;
        max = TestUtil.clamp(level, 2, 5);
        positiveFreq = 1;
        int start = fromPairs(TestUtil.intRange(min, max), TestUtil.filledArray(max - min + 1, positiveFreq)).sample();
        start = randomSign(start, 3);
        // Eight terms mean seven divisions, so the start is multiplied by c1^7; start 3 and c1 =
        // -2 give -384, 192, -96, 48, -24, 12, -6, 3.
        if (!multiplication)
            start = start * (int) Math.pow(c1, 7);
        return geometricSequence(start, c1, 8, multiplication);
    }

    /**
     * Redraws everything while the first two terms reappear as the third and fourth; c1 is always
     * 1 or 2, while c2 reaches up to 4 in size with either sign.
     */
    public static Sequence makeRecursive(int level) {

        int stop = TestUtil.randomInRange(9, 11);
        Sequence S = null;
        boolean same1;
        boolean same2;
        do {
            // Seeds range from 1..3 at levels 0 and 1 up to 1..9 at level 4 and above.
            int max = TestUtil.clamp(level * 2 + 1, 3, 9);
            int init1 = TestUtil.randomInRange(1, max);
            int init2 = TestUtil.randomInRange(1, max);
            init1 = randomSign(init1, 3);
            init2 = randomSign(init2, 3);
            int positiveFreq = 1;
            int maxCoeff1 = TestUtil.randomInRange(1, TestUtil.clamp(level, 1, 2));
            int c1 = fromPairs(TestUtil.intRange(1, maxCoeff1), TestUtil.filledArray(maxCoeff1, positiveFreq)).sample();

            positiveFreq = 1;
            int maxCoeff2 = TestUtil.randomInRange(1, TestUtil.clamp(level, 1, 4));
            int c2 = randomSign(fromPairs(TestUtil.intRange(1, maxCoeff2), TestUtil.filledArray(maxCoeff2, positiveFreq)).sample(), 2);

            // Flipping c2 here keeps c1 + c2 from being zero.
            if(c2==-c1) c2 = -c2;
            S = recursiveSequence(init1, init2, c1, c2, stop);

            // Seeds 2 and -2 with c1 = 1 and c2 = 2 give 2, -2, 2, -2, which this check rejects,
            // so the loop draws again.
            same1 = S.values[2] == S.values[0];
            same2 = S.values[3] == S.values[1];
        } while (same1 & same2);
        return S;
    }

    private void generate(int difficulty) {
        // An out-of-range type is pulled into 0..4, and 4 falls through to the recursive default.
        sequenceType = TestUtil.clamp(sequenceType, 0, 4);
        switch (sequenceType) {
            case 0:
                sequence = makeArithmetic(difficulty);
                break;
            case 1:
                sequence = makeGeometric(difficulty);
                break;
            case 2:
                sequence = makeAlternatingArithmetic(difficulty);
                break;
            case 3:
                sequence = makeAlternatingGeometric(difficulty);
                break;
            default:
                sequence = makeRecursive(difficulty);
        }
        // the hidden number is never at either end of the sequence
        int hiddenIndex = TestUtil.randomInRange(3, sequence.values.length - 2);
        // Terms are joined with ", " and the hidden one shows as a padded question mark; text is
        // appended to and never reset.
        for (int i = 0; i < sequence.values.length; i++) {
            String value = (i==hiddenIndex) ? "  ?  ":Integer.toString(sequence.values[i]);
            value = (i != 0) ? ", " + value : value;
            text += value;
        }

        // u1 and u2 both hold the hidden answer and serve as the upper and lower anchors of the
        // candidate range.
        int u1 = sequence.values[hiddenIndex];
        int u2 = sequence.values[hiddenIndex];
        // The range is at least optionCount wide, so the candidates outnumber the options even
        // after the answer is removed.
        int maxRange = optionCount;
        // The range also covers the gaps to both neighbours, which exist because the hidden index
        // stays off both ends.
        maxRange = Math.max(maxRange, Math.abs(sequence.values[hiddenIndex]-sequence.values[hiddenIndex-1]));
        maxRange = Math.max(maxRange, Math.abs(sequence.values[hiddenIndex]-sequence.values[hiddenIndex+1]));

        // toBounds splits the range between values below and above the answer; with answer 20,
        // maxRange 6 and toBounds 0.5, the candidates run 16..24 and, with 20 removed, number
        // eight.
        double toBounds = Math.random();
        long[] candidates = TestUtil.toLongArray(
                TestUtil.removeValue(
                TestUtil.intRange(u2-(int)((1-toBounds)*maxRange)-1, u1 + (int) (toBounds * maxRange)+1), sequence.values[hiddenIndex]));

        // pickRandom takes optionCount values from the candidates, none of which equals the
        // answer.
        options = TestUtil.pickRandom(
               candidates,
                optionCount);


        // The candidates exclude the answer, so the lookup finds it once, at its place in the
        // options that indexOf sorts.
        this.correctIndex = TestUtil.randomInRange(0, optionCount-1);
        // The answer overwrites one randomly chosen slot, so it appears exactly once among the
        // options.
        options[this.correctIndex] = sequence.values[hiddenIndex];
        correctIndex = TestUtil.indexOf(options,sequence.values[hiddenIndex]);
        // The base is sequenceType + 1 plus half the difficulty rounded down, raised to 1.6 and
        // truncated: type 0 at difficulty 0 gives -1, and type 4 at difficulty 2 gives base 6 and
        // -17.
        penalty = -(int) Math.pow(sequenceType + 1 + (int) (this.difficulty / 2), 1.6);
        // With 6 options, a penalty of -1 gives 3 points and a penalty of -17 gives 51.
        points = -optionCount * penalty / 2;

    }


    /** Formats a coefficient with an explicit sign */
    public static String formatSigned(int c) {
        // Zero gets no sign; -3 gives "-3" and 4 gives "+4".
        if (c == 0)return "0";
        if (c < 0) return Integer.toString(c);
        return "+" + c;
    }

    /**
     * A generated number sequence with its title and explanation.
     * */
    public static class Sequence {
        /**
         * values is sized once by the constructor and filled in place by a builder, while title
         * and description start empty until the builder sets them.
         */
        int[] values;
        String title;
        String description;

        public Sequence(int size) {
            values = new int[size];
            title = "";
            description = "";
        }
    }

    /**
     * The field default of 2 is always replaced, because the constructor runs generate.
     */
    public int getPoints() {
        return points;
    }

    /**
     * The penalty is at most -1, since the power base in generate is at least 1.
     */
    public int getPenalty() {
        return penalty;
    }
}
