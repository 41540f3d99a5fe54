package org.drasavel.iqtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Html;
import android.text.TextPaint;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

/**
 * One generated question. type picks the generator: 0 demo, 1 CubePuzzle, 2 PuzzleGenerator, 3
 * PuzzleRenderer, 4 IqQuestion. columnCount, rowCount, margin and precision carry each generator's
 * own values, so their meaning depends on type.
 */
public class Question {
    public int type;
    public int level;
    public double difficulty;

    // attributes used by the application UI
    public int columnCount = 3;
    public int rowCount = 2;
    public int itemCount = 6;
    public int answerIndex = -1;
    public long[] values;// values of the choices
    public String[] labels;// labels of the choice cells

    public int margin = 2;

    public int precision = -1;

    public String expression = "";
    public String prompt = null;
    public String suffix = null;

    private IqQuestion rotationTest;// used for type 4 only
    private PuzzleGenerator sequenceTest; // used for type 2 only

    // design of graphics layout
    public int designWidth = 1200;
    public int designHeight = 800;
    public int maxWidth;
    public int cellWidth;
    public int cellSize;
    public int cellHeight;
    public Boolean showHint = false;
    private PuzzleRenderer matrixTest;// used for type 3 only
    private CubePuzzle patternTest; // used for type 1 only

    /**
     * Every constructor branch overwrites this default.
     */
    private int timeLimit = 60;// maximum time in seconds

    Question(int typeID, int lvl, double diff){
        type = typeID;
        level = lvl;
        difficulty = diff;
        if(type==0){ // Demo
            // generate a random number of specified digits
            values = new long[itemCount];
            // Picks which of the values becomes the shown expression.
            columnCount = TestUtil.randomInRange(0,itemCount-1);
            // Difficulty d sets the digit span. For example, d = 2 gives N = 100 and M = 1000. The
            // shuffled range must hold at least itemCount values for the copy below.
            long N = (long) Math.pow(10.0, difficulty);
            long M = (long) Math.pow(10.0, difficulty + 1.0);
            long[] range = TestUtil.range(N, M);
            TestUtil.shuffle(range);
            System.arraycopy(range, 0, values, 0, itemCount);
            expression = values[columnCount] + " ";
            // For d = 2 this gives precision -2 and margin 6 * 2 / 2 = 6.
            precision = (int)(difficulty*-1.0);
            margin = (int) (itemCount*-1*precision/2);
            timeLimit = 61;
        }else if(type == 1){ // CubePuzzle
            timeLimit = 120;
            patternTest = new CubePuzzle();
            columnCount = patternTest.specialIndex;
            rowCount = patternTest.mode;
            itemCount = patternTest.count;
            margin = patternTest.stage;
            precision = patternTest.answer;
            String htmlFile = CubePuzzle.htmlFile;
        }else if (type == 2){ // PuzzleGenerator
            // generate a sequence question
            itemCount = 6;
            sequenceTest = new PuzzleGenerator(level,itemCount,difficulty);
            columnCount = sequenceTest.answerIndex;
            expression = sequenceTest.expression;
            values = sequenceTest.options;// choices
            precision = sequenceTest.getDifficulty();
            margin = sequenceTest.getOffset();
            rowCount = 2;
            timeLimit = QBook.maxTimePerTest;
        }else if (type == 3){ // PuzzleRenderer
            // generate a matrix question
            matrixTest = new PuzzleRenderer(8,difficulty);
            difficulty = matrixTest.scaledLevel;
            columnCount = matrixTest.correctIndex;
            rowCount = matrixTest.spacing;
            itemCount = matrixTest.size;
            margin = matrixTest.padding;
            precision = matrixTest.shift;
            timeLimit = 120;
        }else if (type == 4){ // IqQuestion
            timeLimit = 240;
            // The difficulty is truncated to an int here.
            rotationTest = new IqQuestion(6,(int)difficulty);
            columnCount = rotationTest.missingIndex;
            expression = rotationTest.text;
            values = rotationTest.hints;
            precision = rotationTest.getPenalty();
            margin = rotationTest.getPoints();
            rowCount = 2;
            itemCount = rotationTest.length;
            prompt = rotationTest.sequence.description;
            suffix = rotationTest.sequence.title;
        }else {
            timeLimit = 123; // default time in seconds
        }
        // labels is sized only after the branch above has set itemCount.
        labels = new String[itemCount];
        // With the defaults: maxWidth 800, cellWidth 360, cellSize 800 / 2 rows = 400, cellHeight
        // 720 / (6 / 2) = 240. rowCount must be nonzero. itemCount / rowCount is integer division,
        // so 7 items in 2 rows count as 3 per row.
        maxWidth = designHeight;
        cellWidth = (int)(designWidth*0.30);
        cellSize = (int)(maxWidth/(float)rowCount);
        cellHeight = (int)(((float)designWidth*0.6/(itemCount/rowCount)));
    }

    private Bitmap[] buildBitmaps(){
        Bitmap[] bitmapsList;
        // Types 1 and 3 show choices as images with null labels. Other types show values as 4-wide
        // numbers with null bitmaps, so values must hold itemCount entries.
        if(type==1) {
            bitmapsList = patternTest.renderAllFaces();
            for (int i = 0; i < itemCount; i++) {
                labels[i] = null;
            }
        }else if(type==3){
            bitmapsList = new Bitmap[itemCount];
            // The font size fitted to the first option is reused for all options.
            int fSize = fitTextSize(matrixTest.options[0] ,cellSize,cellHeight,20,20);
            for (int i=0;i<itemCount;i++){
                bitmapsList[i] = Question.renderText(matrixTest.options[i]+" ",fSize,cellSize);
                labels[i] = null;
            }
            if(QBook.debugMode)Log.d("AQuestion","fSize"+fSize+"choices: "+ Arrays.toString(matrixTest.options));
        }else{
            bitmapsList = new Bitmap[itemCount];
            for (int i=0;i<itemCount;i++){
                bitmapsList[i] = null;
                labels[i] = String.format(Locale.ENGLISH,"%4d",values[i]);
            }
        }
        return bitmapsList;
    }

    /**
     * Returns null for null or one-character text. Text is drawn 20 px from the left into a fixed
     * width, and the bitmap is twice the text height.
     */
    public static Bitmap renderText(String text, int size, int width){
        Rect bound = new Rect();
        TextPaint paint = new TextPaint();
        Bitmap bitmap = null;
        int textColor = 0xFF000000;// black
        paint.setColor(textColor);
        paint.setTextSize(size);//px
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        if(text != null && text.length()>1){
            text = Html.fromHtml(text).toString();
            paint.getTextBounds(text, 0, text.length(), bound);
            bitmap = Bitmap.createBitmap(width, bound.height()*2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawText(text, 20.0f, (float)(bound.height()), paint);
        }
        return bitmap;
    }
    /**
     * Measures at size 10 and scales linearly. For example, bounds of 80x10 in a 400x240 box with
     * margin and padding 20 give min(240/60, 400/120) = 3.33, so size 33.
     */
    public int fitTextSize(String text, int boxWidth, int boxHeight, int margin, int padding){
        Rect bound = new Rect();
        TextPaint paint = new TextPaint();
        int textColor = 0xFF000000;// black
        paint.setColor(textColor);
        paint.setTextSize(10);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.getTextBounds(text, 0, text.length(), bound);
        float scale = Math.min(boxHeight/(bound.height()*2.0f+2*padding),(float)boxWidth/(bound.width()+2*margin));
        return (int)(scale*10.0f);
    }
    /**
     * Builds new bitmaps on every call.
     */
    public Bitmap[] getBitmaps(){
        return buildBitmaps();
    }
    /**
     * Types 4 and above get null here.
     */
    public Bitmap getBitmap(){
        Bitmap bitmap = null;
        if(type==0) {//demo
            // The fitted box is maxWidth wide and cellWidth high, 800 x 360 with the defaults.
            int fSize = fitTextSize(expression, maxWidth, cellWidth, 60, 20);
            bitmap = renderText(expression, fSize, maxWidth);
        }else if(type==1) {// cube pattern
            bitmap = patternTest.renderStartBoard();

        }else if(type==2) {//sequence
            int fSize = fitTextSize(sequenceTest.expression, maxWidth, cellWidth, 60, 20);
            bitmap = renderText(sequenceTest.expression, fSize, maxWidth);
        }else if(type==3){//matrix
            bitmap = matrixTest.renderPuzzle();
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
            text = rotationTest.text;
        else
            text = null;
        return text;
    }

    public int getTimeLimit(){
        return timeLimit;
    }
}
