/*
 * Builds one multiple-choice question of a given type, level and difficulty by creating the
 * matching generator and copying its answer index, option count and scoring. It then sizes the
 * question area and the option cells inside a 1200 x 800 design box. The generator is kept in a
 * type-specific private field, so getBitmap, getBitmaps and getLabel switch on type again to reach
 * it. buildBitmaps fills labels, drawing each option either as a picture or as a number label.
 */
package org.drasavel.iqtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Html;
import android.text.TextPaint;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

/**
 * One generated question. type picks the generator: 0 demo, 1 CubePuzzle, 2 PuzzleGenerator, 3
 * PuzzleRenderer, 4 IqQuestion. correctIndex, optionsPerRow, points and penalty come from that
 * generator.
 */
public class Question {
    public int type;
    public int level;
    public double difficulty;

    // attributes used by the application UI
    public int correctIndex = 3;
    public int optionsPerRow = 2;
    public int itemCount = 6;
    /**
     * -1 means no option has been picked yet.
     */
    public int chosenIndex = -1;
    public long[] values;// values of the choices
    public String[] labels;// labels of the choice cells

    public int points = 2;

    public int penalty = -1;

    public String expression = "";
    public String answerText = null;
    public String hint = null;

    private IqQuestion seriesTest;// used for type 4 only
    private PuzzleGenerator arithmeticTest; // used for type 2 only

    // design of graphics layout
    public int designWidth = 1200;
    public int designHeight = 800;
    public int expressionWidth;
    public int expressionHeight;
    public int cellWidth;
    public int cellHeight;
    public Boolean answerShown = false;
    private PuzzleRenderer cutLetterTest;// used for type 3 only
    private CubePuzzle foldingTest; // used for type 1 only

    /**
     * Each constructor branch sets its own limit; getTimeLimit returns it.
     */
    private int timeLimit = 60;// maximum time in seconds

    Question(int typeID, int lvl, double diff){
        type = typeID;
        level = lvl;
        difficulty = diff;
        if(type==0){ // Demo
            // generate a random number of specified digits
            values = new long[itemCount];
            correctIndex = TestUtil.randomInRange(0,itemCount-1);
            // For difficulty 2, N = 100 and M = 1000. The first itemCount entries of the shuffled
            // range become the options, so the range must hold at least itemCount values or
            // arraycopy throws.
            long N = (long) Math.pow(10.0, difficulty);
            long M = (long) Math.pow(10.0, difficulty + 1.0);
            long[] range = TestUtil.range(N, M);
            TestUtil.shuffle(range);
            System.arraycopy(range, 0, values, 0, itemCount);
            expression = values[correctIndex] + " ";
            // For d = 2 this gives penalty -2 and points 6 * 2 / 2 = 6.
            penalty = (int)(difficulty*-1.0);
            points = itemCount*-1*penalty/2;
            timeLimit = 61;
        }else if(type == 1){ // CubePuzzle
            // values and expression stay unset for this type; its options are drawn as bitmaps by
            // foldingTest.
            timeLimit = 120;
            foldingTest = new CubePuzzle();
            correctIndex = foldingTest.correctIndex;
            optionsPerRow = foldingTest.optionsPerRow;
            itemCount = foldingTest.count;
            points = foldingTest.points;
            penalty = foldingTest.penalty;
        }else if (type == 2){ // PuzzleGenerator
            // generate a sequence question
            itemCount = 6;
            arithmeticTest = new PuzzleGenerator(level,itemCount,difficulty);
            correctIndex = arithmeticTest.answerIndex;
            expression = arithmeticTest.expression;
            values = arithmeticTest.options;// choices
            penalty = arithmeticTest.getPenalty();
            points = arithmeticTest.getPoints();
            optionsPerRow = 2;
            // Read from QBook at construction, so a later change to maxTimePerTest does not affect
            // existing questions.
            timeLimit = QBook.maxTimePerTest;
        }else if (type == 3){ // PuzzleRenderer
            // generate a matrix question
            cutLetterTest = new PuzzleRenderer(8,difficulty);
            // difficulty is overwritten with the renderer's scaledLevel, so for type 3 the field
            // no longer holds the value passed in.
            difficulty = cutLetterTest.scaledLevel;
            correctIndex = cutLetterTest.correctIndex;
            optionsPerRow = cutLetterTest.optionsPerRow;
            itemCount = cutLetterTest.optionCount;
            points = cutLetterTest.points;
            penalty = cutLetterTest.penalty;
            timeLimit = 120;
        }else if (type == 4){ // IqQuestion
            timeLimit = 240;
            // difficulty is truncated to an int for this generator.
            seriesTest = new IqQuestion(6,(int)difficulty);
            correctIndex = seriesTest.correctIndex;
            expression = seriesTest.text;
            values = seriesTest.options;
            penalty = seriesTest.getPenalty();
            points = seriesTest.getPoints();
            optionsPerRow = 2;
            itemCount = seriesTest.optionCount;
            // answerText and hint are set only in this branch; every other type leaves them null.
            answerText = seriesTest.sequence.description;
            hint = seriesTest.sequence.title;
        }else {
            timeLimit = 123; // default time in seconds
        }
        // Sized only after the branch above has fixed itemCount.
        labels = new String[itemCount];
        // With the defaults: expressionWidth 800, expressionHeight 360, cellWidth 800 / 2 = 400,
        // cellHeight 720 / (6 / 2) = 240. optionsPerRow must be nonzero. itemCount / optionsPerRow
        // is integer division, so 7 items at 2 per row count as 3 rows.
        expressionWidth = designHeight;
        expressionHeight = (int)(designWidth*0.30);
        cellWidth = (int)(expressionWidth/(float)optionsPerRow);
        cellHeight = (int)(((float)designWidth*0.6/(itemCount/optionsPerRow)));
    }

    private Bitmap[] buildBitmaps(){
        Bitmap[] bitmapsList;
        // Types 1 and 3 draw their options as pictures and clear the labels. Every other type gets
        // null bitmaps and a four-wide, right-aligned number label from values[i].
        if(type==1) {
            bitmapsList = foldingTest.renderAllFaces();
            for (int i = 0; i < itemCount; i++) {
                labels[i] = null;
            }
        }else if(type==3){
            bitmapsList = new Bitmap[itemCount];
            // One font size, fitted to the first option, is used for every option so that all of
            // them render at the same scale.
            int fSize = fitTextSize(cutLetterTest.options[0] ,cellWidth,cellHeight,20,20);
            for (int i=0;i<itemCount;i++){
                bitmapsList[i] = Question.renderText(cutLetterTest.options[i]+" ",fSize,cellWidth);
                labels[i] = null;
            }
            if(QBook.debugMode)Log.d("AQuestion","fSize"+fSize+"choices: "+ Arrays.toString(cutLetterTest.options));
        }else{
            bitmapsList = new Bitmap[itemCount];
            for (int i=0;i<itemCount;i++){
                bitmapsList[i] = null;
                labels[i] = String.format(Locale.ENGLISH,"%4d",values[i]);
            }
        }
        return bitmapsList;
    }

    public static Bitmap renderText(String text, int size, int width){
        Rect bound = new Rect();
        TextPaint paint = new TextPaint();
        Bitmap bitmap = null;
        paint.setColor(Color.BLACK);
        paint.setTextSize(size);//px
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        // Null text, or text of one character or fewer, returns a null bitmap. Html.fromHtml
        // strips markup before measuring, so the measured and the drawn text agree.
        if(text != null && text.length()>1){
            text = Html.fromHtml(text).toString();
            paint.getTextBounds(text, 0, text.length(), bound);
            // The bitmap is twice the measured text height, with the baseline at one text height
            // and a 20 px left inset. For example, text 40 px high gives an 80 px bitmap drawn at
            // y = 40.
            bitmap = Bitmap.createBitmap(width, bound.height()*2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawText(text, 20.0f, (float)(bound.height()), paint);
        }
        return bitmap;
    }
    /**
     * Measures the text at size 10 and scales linearly so that twice its height plus two paddings
     * fits the box height, and its width plus two margins fits the box width. For a 400 x 240 cell
     * with margin and padding 20, text measuring 100 x 10 gives min(240/60, 400/140), about 2.857,
     * so the size is 28.
     */
    public int fitTextSize(String text, int boxWidth, int boxHeight, int margin, int padding){
        Rect bound = new Rect();
        TextPaint paint = new TextPaint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(10);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.getTextBounds(text, 0, text.length(), bound);
        float scale = Math.min(boxHeight/(bound.height()*2.0f+2*padding),(float)boxWidth/(bound.width()+2*margin));
        return (int)(scale*10.0f);
    }
    /**
     * Rebuilds the bitmaps and refills labels on every call.
     */
    public Bitmap[] getBitmaps(){
        return buildBitmaps();
    }
    /**
     * Returns null for type 4 and for unknown types; type 4 shows its question as text through
     * getLabel instead.
     */
    public Bitmap getBitmap(){
        Bitmap bitmap = null;
        if(type==0) {//demo
            // The fitted box is expressionWidth wide and expressionHeight high, 800 x 360 with the
            // defaults.
            int fSize = fitTextSize(expression, expressionWidth, expressionHeight, 60, 20);
            bitmap = renderText(expression, fSize, expressionWidth);
        }else if(type==1) {// cube pattern
            bitmap = foldingTest.renderStartBoard();

        }else if(type==2) {//sequence
            int fSize = fitTextSize(arithmeticTest.expression, expressionWidth, expressionHeight, 60, 20);
            bitmap = renderText(arithmeticTest.expression, fSize, expressionWidth);
        }else if(type==3){//matrix
            bitmap = cutLetterTest.renderPuzzle();
        }
        return bitmap;
    }
    public String getLabel(){
        String text;
        if(type==0)
            text = "Demo("+expression+")";
        else if(type==1)
            text = null;
        else if(type==2)
            text = null;
        else if(type==3)
            text = null;
        else if(type==4)
            text = seriesTest.text;
        else
            text = null;
        return text;
    }

    public int getTimeLimit(){
        return timeLimit;
    }
}
