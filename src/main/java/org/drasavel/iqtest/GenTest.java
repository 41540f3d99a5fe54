/*
 * Runs a timed paper-folding quiz with three phases: a start screen showing the user's past
 * statistics, a test that shows one generated CubePuzzle at a time, and a review that steps
 * through the answered puzzles. The state field selects the phase, and onCreate, the back and up
 * keys and exitTest all branch on it. During a test, timer1Task counts down one time budget shared
 * by all questions. Picking an answer stops that countdown, and timer2Task waits a short pause,
 * builds the next question and restarts it. When the budget runs out or the user exits with
 * scoring, recordScore updates the statistics in SharedPreferences, appends a CSV log row and
 * posts the score in a background task, whose reply caches population statistics.
 */
package org.drasavel.iqtest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * One instance drives all three phases; each phase change calls setContentView, so view fields
 * such as questionWrapper refer only to the layout most recently set.
 */
public class GenTest extends AppCompatActivity {

    /**
     * Puzzles of the current or last run in the order shown; during a test the last element is the
     * open question, which the answer handler reads back at index size()-1.
     */
    private static ArrayList<CubePuzzle> questions;
    /**
     * Shared with ScoreSubmitTask, which as a static nested class can reach only static members;
     * onCreate sets it before any task can run.
     */
    static private SharedPreferences.Editor prefsEditor;
    /**
     * Suffix of every preference key and of the CSV log name, chosen in onCreate from the test id
     * ("PF_4" for id 1, "PF_5" otherwise), so each test variant keeps separate statistics.
     */
    static private String statsKey = "";
    static private int lastScore;
    /**
     * Sent as the "results" field; startTest sets it to a single space before each run.
     */
    static private String resultType = "test";

    static private SharedPreferences prefs;
    private LinearLayout startLayout;
    private Handler handler;

    private int currentScore;
    RelativeLayout questionWrapper;
    RelativeLayout buttonWrapper;
    private ProgressBar timerBar;
    private int testId = 0;
    private int score = 0;
    private int questionIndex = 0;
    /**
     * Phase selector: 0 start screen, 1 test running, 2 reviewing answers, and 3, a transient
     * value meaning leave without scoring, which exitTest turns back into 0.
     */
    private int state = 0;
    /**
     * Seconds left in the whole test, not per question; the start button reloads it, and
     * startTimer1 continues from whatever is left.
     */
    private int timer1Seconds = 60;
    /**
     * Seconds left in the pause after an answer; the answer handler reloads it from timer2Limit.
     */
    private int timer2Seconds = 4;
    private int debugTestSeconds= 30;
    /**
     * Length in seconds of the pause between questions.
     */
    private int timer2Limit= 1;
    /**
     * Population statistics from the last server reply, or from preferences where an earlier reply
     * with rx equal to 1 was stored.
     */
    static private float populationMean = 0.0f;
    static private float populationVariance = 0.0f;
    static private int showPopulationStat = 0;
    static private int populationRx = 0;
    /**
     * These stay true across onPause, so onResume knows which countdown to restart.
     */
    private Boolean timer1Running = false;
    private Boolean timer2Running = false;
    /**
     * Delay between timer ticks; both countdowns treat one tick as one second.
     */
    public int timerTickMs = 1000;
    /**
     * Running mean and variance of this user's scores, loaded from preferences in onCreate and
     * updated by recordScore.
     */
    private double mean = 0.0;
    private double variance = 4.0;
    private int bestScore = 0;
    private int runCount = 0;
    private String logFileName = "";
    /**
     * Set when a run is recorded, so recordScore writes at most once per run.
     */
    private Boolean finished = false;
    private int textSizeLarge = 26;
    private int textSizeMedium = 20;
    private int buttonMarginX = 8;
    private int buttonMarginY = 8;
    private int buttonPadding = 8;
    private int imagePadding = 4;
    /**
     * Answer buttons get the ids baseButtonId to baseButtonId+count-1. The layout rules use these
     * ids to refer to neighbouring buttons, and the click handler uses them to find every button
     * again.
     */
    private int baseButtonId = 2973;
    /**
     * Height of the start screen's layout, written by its global layout listener and used by
     * computeButtonHeight to size the answer grid.
     */
    static private int layoutHeight = 0;


    /**
     * Posts the last score in the background and caches the population statistics that the server
     * sends back.
     */
    private static class ScoreSubmitTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String ... params) {
            HashMap hashMap = buildSubmitParams();
            String response = HttpUtils.post(params[0], hashMap);
            if(QBook.debugMode) {
                Log.i("GenTest", "Mem Test submission:" + hashMap.toString());
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {

            populationRx = HttpUtils.readInt(result, "rx");
            populationMean = (float)HttpUtils.readDouble(result, "mean");
            populationVariance = (float)HttpUtils.readDouble(result, "var");
            showPopulationStat = HttpUtils.readInt(result, "sh");
            if(QBook.debugMode) {
            Log.i("GenTest", result);
            Log.i("GenTest", "rx:" + populationRx);
            Log.i("GenTest", "Mean population score:"+ String.format("%.1f", populationMean));
            }
            if(populationRx == 1)
            {
            // These keys are read back in onCreate, so the population figures survive a restart.
            prefsEditor.putFloat("mScoreMeanPopulation" + statsKey, populationMean);
            prefsEditor.putFloat("mScoreVarPopulation" + statsKey, populationVariance);
            prefsEditor.putInt("mShowThePopulationStat" + statsKey, showPopulationStat);
            prefsEditor.putInt("mRxFromServer" + statsKey, populationRx);
            prefsEditor.commit();
            }

        }
    }

    /**
     * Generates a new puzzle and appends it to questions. It then fills the question area with the
     * puzzle's start board and the button area with one image button per face, two per row.
     */
    private void buildQuestion()
    {
        Display display;
        Point size;
        int index;
        int buttonW, buttonH;
        questionWrapper.removeAllViews();
        buttonWrapper.removeAllViews();
        CubePuzzle puzzle = new CubePuzzle();
        if(QBook.debugMode)
        {
            Log.d("GenTest", ""+ Arrays.toString(puzzle.permutation));
        }
        questions.add(puzzle);
        Bitmap stemImage = puzzle.renderStartBoard();
        Bitmap[] optionImages = puzzle.renderAllFaces();

        ImageView stemImageView = new ImageView(this);
        stemImageView.setImageBitmap(stemImage);
        stemImageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        display = getWindowManager().getDefaultDisplay();
        size = new Point();
        display.getSize(size);
        final int stemImageWidth = size.x;
        // The stem image spans the display width at half that height; e.g. 1080 wide gives 540
        // high.
        final int stemImageHeight = stemImageWidth*3/6;
        stemImageView.setLayoutParams(new RelativeLayout.LayoutParams(stemImageWidth, stemImageHeight));

        questionWrapper.addView(stemImageView);

        // Two columns; the row count is count/2 rounded up, e.g. 5 faces give 3 rows.
        buttonW = computeButtonWidth(2, buttonMarginX, 0);
        buttonH  = computeButtonHeight(
                (int) Math.ceil(((float) puzzle.count)/2), buttonMarginY, 0);
        // Detects the first button of each new row. Layout rules anchor on the ids of earlier
        // buttons, so buttons must be added in index order.
        int rowCount = 1;
        for(int i=0; i < puzzle.count; i++) {
            // Each button's listener captures its own final copies of its position and the answer.
            final int clickedIndex = i;
            final int correctIndex = puzzle.correctIndex;
            ImageButton button = new ImageButton(this);
            button.setScaleType(ImageView.ScaleType.CENTER);
            button.setAdjustViewBounds(true);

            button.setImageBitmap(optionImages[i]);
            button.setPadding(4, 4, 4, 4);
            button.setId(baseButtonId + i);
            button.setLayoutParams(new RelativeLayout.LayoutParams(
                    buttonW, buttonH));
            RelativeLayout.LayoutParams p =
                    (RelativeLayout.LayoutParams) button.getLayoutParams();

            // With 4 faces: button 0 goes top-left, and 1 goes right of 0 at the top. Button 2
            // equals 2*rowCount (2), so it starts row two below 0. Button 3 goes right of 2 and
            // below 1.
            if (i == 0) {
                p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                p.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            } else if (i == (2 * rowCount)) {

                index = i - 2;
                p.addRule(RelativeLayout.BELOW, index + baseButtonId);
                p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rowCount++;
            } else {

                index = i - 1;
                p.addRule(RelativeLayout.RIGHT_OF, index + baseButtonId);
                if (i >= 2) {
                    index = i - 2;
                    p.addRule(RelativeLayout.BELOW, index + baseButtonId);
                } else {
                    p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
            }
            // Margins apply on all four sides, matching the 2*margin per button that
            // computeButtonWidth and computeButtonHeight subtract.
            p.setMargins(buttonMarginX, buttonMarginY, buttonMarginX, buttonMarginY);
            button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

            button.setOnClickListener(
                    new View.OnClickListener() {
                        // Colours the chosen button, updates the score, locks the grid, records
                        // the choice and swaps the test clock for the pause that leads to the next
                        // question.
                        public void onClick(View view) {
                            if (correctIndex == clickedIndex) {

                                view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.LightGreen));
                                // A correct choice adds the puzzle's points. A wrong one adds
                                // its penalty, and the total is clamped so it never drops
                                // below zero.
                                score += questions.get(questions.size()-1).points;
                            } else {
                                view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.LightPink));
                                score += questions.get(questions.size()-1).penalty;
                                if (score < 0) {
                                    score = 0;
                                }
                            }
                            // Lock all answer buttons once one has been chosen
                            for (int j=0; j < questions.get(questions.size()-1).count; j++) {
                                final int j2 = j;
                                // An empty listener leaves the buttons clickable but inert, so a
                                // second tap cannot change the score again.
                                GenTest.this.findViewById(baseButtonId + j2).setOnClickListener( new View.OnClickListener() {
                                    public void onClick(View view) { }
                                });
                            }
                            // showAnswers reads this to colour the question and treats -1 as no
                            // answer.
                            questions.get(questions.size()-1).selectedIndex = clickedIndex;
                            // The pause is reset before startTimer2 runs its first tick. Stopping
                            // timer1 first keeps the test clock from counting during the pause.
                            timer2Seconds = timer2Limit;
                            stopTimer1();
                            startTimer2();
                        }
                    }
            );
            button.setLayoutParams(p);
            buttonWrapper.addView(button);
        }
    }

    /**
     * Shows an example page from the HTML asset named by CubePuzzle.htmlFile in a WebView dialog;
     * does nothing when that name is empty.
     */
    private void showSampleDialog() {

        if(CubePuzzle.htmlFile.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.webview_dialog, null);
            WebView wv = layout.findViewById(R.id.test_desc_dialog_html);
            String htmlData = TestUtil.readAssetText(getApplicationContext().getAssets(), "html/" + CubePuzzle.htmlFile);
            // The asset folder is the base URL, so relative references inside the page resolve
            // against html/ in the assets.
            wv.loadDataWithBaseURL("file:///android_asset/html/", htmlData, null, "UTF-8", null);
            // Overview mode with a wide viewport scales the page down to fit the dialog width.
            wv.getSettings().setLoadWithOverviewMode(true);
            wv.getSettings().setUseWideViewPort(true);

            builder.setView(layout);
            builder.setTitle(getString(R.string.Sample_test) + ":");
            builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();

                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Redraws the review screen for questions[questionIndex] from scratch. The next and previous
     * buttons change the index and call this method again, so each page inflates the layout anew.
     */
    private void showAnswers() {
        int index;
        double scaled;
        setContentView(R.layout.activity_gen_test_answers);

        questionWrapper = this.findViewById(R.id.question_wrapper);
        buttonWrapper = this.findViewById(R.id.button_wrapper);
        TextView scoreBox = this.findViewById(R.id.text_view_score);
        ImageButton nextButton = this.findViewById(R.id.button_next);
        ImageButton previousButton = this.findViewById(R.id.button_previous);

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Both buttons clamp the index to the list, so going past either end just redraws
                // the same question.
                if (questionIndex < questions.size() - 1) {
                    questionIndex++;
                }
                showAnswers();
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                questionIndex--;
                if (questionIndex < 0) {
                    questionIndex = 0;
                }
                showAnswers();
            }
        });

        questionWrapper.removeAllViews();
        buttonWrapper.removeAllViews();
        // Question numbers are shown starting at 1.
        setTitle("Paper folding, Q: " +(questionIndex +1));

        Bitmap stemImage = questions.get(questionIndex).renderStartBoard();
        Bitmap[] optionImages = questions.get(questionIndex).renderAllFaces();

        ImageView stemImageView = new ImageView(this);
        stemImageView.setImageBitmap(stemImage);
        stemImageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        Display display = getWindowManager().getDefaultDisplay();
        Point  size = new Point();
        display.getSize(size);
        final int stemImageWidth = size.x;
        // Shorter than on the test screen; e.g. 1080 wide gives (int)(1080*2.7/6) = 486.
        final int stemImageHeight = (int)(stemImageWidth*2.7/6.0);
        stemImageView.setLayoutParams(new RelativeLayout.LayoutParams(
                stemImageWidth, stemImageHeight));

        questionWrapper.addView(stemImageView);
        int buttonW = computeButtonWidth(2, buttonMarginX, 0);
        int buttonH = computeButtonHeight(
                (int) Math.ceil(((float) questions.get(questionIndex).count)/2), buttonMarginY, 0);

        // Buttons shrink to 95% of the width and 90% of the height of the test grid; e.g. 524 by
        // 384 becomes 497 by 345.
        scaled = buttonW;
        scaled = scaled*0.95;
        buttonW = (int)scaled;
        scaled = buttonH;
        scaled = scaled*0.9;
        buttonH = (int)scaled;

        int rowCount = 1;
        for(int i=0; i < questions.get(questionIndex).count; i++) {

            final int correctIndex = questions.get(questionIndex).correctIndex;
            final int selectedIndex = questions.get(questionIndex).selectedIndex;
            ImageButton button = new ImageButton(this);
            button.setScaleType(ImageView.ScaleType.CENTER);
            button.setAdjustViewBounds(true);

            button.setImageBitmap(optionImages[i]);
            // There are three cases. A correct answer shows the points in green. A wrong
            // answer shows the penalty, with the choice in pink and the correct one in green.
            // An unanswered question shows 0, with the correct one in green and the rest in
            // yellow.
            if ((correctIndex == selectedIndex) & (i == selectedIndex)) {

                scoreBox.setText(TestUtil.capitalize(this.getString(R.string.score)) + ": " + questions.get(questionIndex).points);
                if (i == correctIndex) {
                    button.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.LightGreen));
                }
            }
            // Handles an answered but wrong choice. The score box is set on every loop pass, but
            // always to the same value for a given question.
            if ((correctIndex != selectedIndex) & (-1 != selectedIndex)) {

                scoreBox.setText(TestUtil.capitalize(this.getString(R.string.score)) + ": " + questions.get(questionIndex).penalty);
                if (i == selectedIndex) {
                    button.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.LightPink));
                }
                if (i == correctIndex) {
                    button.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.LightGreen));
                }
            }
            if (-1 == selectedIndex) {

                scoreBox.setText(TestUtil.capitalize(this.getString(R.string.score)) + ": " + 0);
                if (i == correctIndex) {
                    button.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.LightGreen));
                } else {
                    button.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.LightYellow));
                }
            }
            button.setPadding(4, 4, 4, 4);
            button.setId(baseButtonId + i);
            button.setLayoutParams(new RelativeLayout.LayoutParams(
                    buttonW, buttonH));
            RelativeLayout.LayoutParams p =
                    (RelativeLayout.LayoutParams) button.getLayoutParams();

            if (i == 0) {
                p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                p.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            } else if (i == (2 * rowCount)) {

                index = i - 2;
                p.addRule(RelativeLayout.BELOW, index + baseButtonId);
                p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rowCount++;
            } else {

                index = i - 1;
                p.addRule(RelativeLayout.RIGHT_OF, index + baseButtonId);
                if (i >= 2) {
                    index = i - 2;
                    p.addRule(RelativeLayout.BELOW, index + baseButtonId);
                } else {
                    p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
            }
            p.setMargins(buttonMarginX, buttonMarginY, buttonMarginX, buttonMarginY);
            button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
            button.setLayoutParams(p);
            buttonWrapper.addView(button);
        }
    }

    /**
     * Splits half of layoutHeight among the rows, after subtracting twice the padding and a top
     * and bottom margin per row. E.g. layoutHeight 1600, 2 rows and margin 8 give (800 - 32)/2 =
     * 384. The result depends on layoutHeight having been measured on the start screen.
     */
    private int computeButtonHeight(int numOfButtons, int margin, int padding) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return (this.layoutHeight/2 - padding*2 - numOfButtons * 2 * margin) / numOfButtons;
    }

    /**
     * Passes the spatial-ability label to TestUtil.describeAbility; the only caller passes -1 as
     * age.
     */
    private String formatStats(final double populationMean, final double populationVariance, final double userMean, int age) {
        return TestUtil.describeAbility(getApplicationContext(), "Spatial ability", populationMean, populationVariance, userMean, age);

    }

    /**
     * Splits the display width the same way; e.g. 1080 wide, 2 columns, margin 8 and padding 0
     * give (1080 - 32)/2 = 524.
     */
    private int computeButtonWidth(int numOfButtons, int margin, int padding) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return (size.x - padding*2 - numOfButtons * 2 * margin) / numOfButtons;
    }

    /**
     * Joins with commas and no trailing comma, e.g. {"a","b"} gives "a,b", and an empty array
     * gives an empty string. Nothing is quoted, so values must not contain commas.
     */
    private String join(String [] a)
    {
        StringBuilder b = new StringBuilder();
        for(int i = 0; i < a.length; i++)
        {
            b.append(a[i]);
            if(i != a.length - 1)
            b.append(',');
        }
        return(b.toString());
    }

    /**
     * Creates or overwrites a file in the app's private files directory; an IOException is
     * swallowed and logged only in debug mode.
     */
    private void writeFile(Context context, String fileName, String content) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(content);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            if(QBook.debugMode) {
                Log.d("GenTest", "File write failed: " + e.toString());
            }
        }
    }

    /**
     * Like writeFile, but MODE_APPEND adds to the end of an existing file.
     */
    private void appendToFile(Context context, String fileName, String content) {
        try {

            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_APPEND));
            outputStreamWriter.append(content);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            if(QBook.debugMode) {
                Log.d("GenTest", "File append failed: " + e.toString());
            }
        }
    }

    /**
     * Writes the header only when the file is new. Each later row is prefixed with CRLF, so the
     * file never ends with a line break and each row stays on its own line.
     */
    private void appendCsvRow(Context context, String fileName, String [] header, String [] values)
    {
        String headerStr = join(header), valueStr = join(values);
        if(fileExists(context, fileName)) {
            appendToFile(context, fileName,  "\r\n" + valueStr) ;
        }
        else
        {
            writeFile(context, fileName, headerStr + "\r\n" + valueStr);
        }
    }

    /**
     * Builds one CSV row: Unix time in seconds, local date and time, the score, the running mean,
     * and the standard deviation as the square root of the variance.
     */
    private void saveResultLog(String fileName, int score, float mean, float variance)
    {
        String headers [] = new String[5];
        String values [] = new String[5];
        String dateStr;
        Long tsLong = System.currentTimeMillis()/1000;
        headers[0] = "UTIME";
        values[0] = tsLong.toString();
        headers[1] = "DATE";
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateStr = df.format(c.getTime());
        values[1] = dateStr;
        headers[2] = "SCORE";
        values[2] = Integer.toString(score);
        headers[3] = "MEAN SCORE";
        // Locale.US forces a decimal point, since a decimal comma would split the number across
        // two CSV columns. E.g. variance 2.25 gives STD "1.50".
        values[3] = String.format(Locale.US,"%.2f", mean);
        headers[4] = "STD SCORE";
        values[4] = String.format(Locale.US, "%.2f", Math.sqrt(variance));
        appendCsvRow(getApplicationContext(), fileName, headers, values);
    }

    /**
     * Offers three ways out while a test is running. The dialog does not stop the timers, so the
     * countdown keeps going while it is open, and Resume only dismisses it.
     */
    private void showExitDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.Resume) + "/" + getString(R.string.Exit) + "?");
        builder.setMessage(getString(R.string.Do_you_want_to_exit_the_test_early));

        builder.setPositiveButton(getString(R.string.Exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // State 3 makes exitTest stop the timers and return to the start screen without
                // recording the run.
                state = 3;
                exitTest();
            }
        });

        builder.setNeutralButton(getString(R.string.Exit) + " " + getString(R.string.And) + " " + getString(R.string.score), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // State 1 makes exitTest record the score before returning to the start screen.
                state = 1;
                exitTest();
            }
        });

        builder.setNegativeButton(getString(R.string.Resume), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Acts on the current state. From the start screen it leaves for FirstPage, from a running
     * test it scores or discards the run, and from the review it returns to the start screen.
     */
    private void exitTest()
    {
        // The exit counter grows on every exit. An ad is shown only when the counter is a multiple
        // of QBook.interstitialInterval, which must therefore be nonzero.
        QBook.exitCount++;
        switch (state) {
            case 0:
                if ((QBook.interstitialAd  != null) &&QBook.interstitialAd.isLoaded()
                        && QBook.testsEnabled) {
                    if (QBook.exitCount % QBook.interstitialInterval == 0) {
                        // When the ad is shown, FirstPage is not opened here; the ad listener set
                        // in onCreate opens it when the ad closes.
                        QBook.showAd();
                        break;
                    }
                }
                openFirstPage();
                break;
            case 1:
                state = 0;
                stopTimer1();
                stopTimer2();
                // The timers stop before recording, so no later tick can record again or build
                // another question.
                recordScore();
                showStartScreen();
                break;
            case 2:
                state = 0;
                showStartScreen();
                break;
            case 3:
                state = 0;
                stopTimer1();
                stopTimer2();
                showStartScreen();
                break;
            default:
                openFirstPage();
                break;
        }
    }

    /**
     * Folds the finished run into the user's statistics, saves them, logs a CSV row and submits
     * the score.
     */
    private void recordScore() {
        // A run is recorded at most once. Both the timer running out and "Exit and score" lead
        // here, and only startTest clears the flag again.
        if (!finished) {
            finished = true;
            currentScore = score;
            // On the first run the score becomes the best even if it is 0.
            if (currentScore > bestScore | (runCount == 0)) {
                bestScore =  currentScore;
            }

            // The mean is updated incrementally: scores 4 then 6 give 4, then (4*1+6)/2 = 5.
            if (runCount == 0) {
                mean = currentScore;
            } else {
                mean = (mean*((double)runCount) + (double)(currentScore))/(((double)runCount) + 1.0);
            }

            // Variance is measured against the new mean: after 4 and 6 it is (5-6)^2 = 1. A third
            // score of 2 makes the mean (5*2+2)/3 = 4 and the variance (1*1 + (4-2)^2)/2 = 2.5. On
            // the first run the variance keeps its loaded value.
            if (runCount == 1) {
                variance = (mean - (double)(currentScore))*(mean - (double)(currentScore));
            } else if (runCount > 1) {
                variance = (variance*((double)(runCount-1)) + (mean - (double)(currentScore))*(mean - (double)(currentScore)))/((double)runCount);
            }
            lastScore = currentScore;
            runCount++;
            prefsEditor.putInt("mNRunGenTest" + statsKey, runCount);
            prefsEditor.putFloat("mScoreMean" + statsKey, (float)mean);
            prefsEditor.putFloat("mScoreVar" + statsKey, (float)variance);
            prefsEditor.putInt("mScoreLast" + statsKey, lastScore);
            prefsEditor.putInt("mScoreBest" + statsKey, bestScore);

            // commit writes the preferences synchronously, before the log and network steps.
            prefsEditor.commit();
            saveResultLog(logFileName, lastScore, (float)mean, (float)variance);
            // The task reads lastScore and statsKey when it runs, which is why they are set above.
            new ScoreSubmitTask().execute("https://scores.example/submit");

        }
    }

    /**
     * Starts a fresh run: clears the score and the recorded flag, shows the first question and
     * starts the test clock from timer1Seconds as the start button set it. After a restore from
     * saved state, timer1Seconds keeps its field default of 60.
     */
    private void startTest() {
        setContentView(R.layout.activity_gen_test);
        state = 1;
        finished = false;
        score = 0;
        // resultType is static, so this value is shared across instances and read by
        // buildSubmitParams.
        this.resultType = " ";

        questionWrapper = (RelativeLayout) GenTest.this.findViewById(R.id.question_wrapper);
        buttonWrapper = (RelativeLayout) GenTest.this.findViewById(R.id.button_wrapper);

        buildQuestion();
        startTimer1();

    }

    /**
     * Assembles the submission fields from static state: the test key, the session key as user id,
     * the result type and the last score, plus a hash the server can check them against.
     */
    private static HashMap buildSubmitParams() {

        HashMap queryParams = new HashMap();
        String userId = QBook.sessionKey;
        String moduleId = statsKey;
        String resultTypeF = resultType;
        String scoreStr = Integer.toString(lastScore);
        // The hash is taken twice over the concatenated fields and a fixed suffix, so a change to
        // any of those fields changes rHash.
        String newResultHash = HttpUtils.hash(
                HttpUtils.hash(moduleId + userId + resultTypeF + scoreStr + "HASH_SALT_PLACEHOLDER"));
        queryParams.put("testID", moduleId);
        queryParams.put("userID", userId);
        queryParams.put("results", resultTypeF);
        queryParams.put("score", scoreStr);
        // "u" carries QBook.lastMessage between fixed markers, and each byte is combined with the
        // key byte at the same position. The wrapped message must therefore be no longer than the
        // key's bytes.
        byte [] uString = ("WZ"+QBook.lastMessage + "PN").getBytes();
        byte [] mBytes = "PLACEHOLDER_XOR_KEY_PLACEHOLDER_XOR_KEY_PLACEHOLDER_XOR_KEY_PLACEHOLDER_XOR_KEY_PLACEHOLDER_X".getBytes();
        // XOR the value with the key before sending
        for (int i = 0; i < uString.length; i++) {
            uString[i] ^= mBytes[i];
        }
        // new String turns the combined bytes back into text using the platform default charset.
        queryParams.put("u", new String(uString));
        queryParams.put("rHash", newResultHash);

        return queryParams;
    }

    /**
     * This resets state. The finished flag stays set until the next run starts, so a run is
     * recorded once.
     */
    private void showStartScreen() {
        state = 0;
        setContentView(R.layout.activity_gen_test_start);
        ImageButton startButton = findViewById(R.id.button_start);
        Button seeHistory = findViewById(R.id.button_history);
        Button seeAnswers = this.findViewById(R.id.button_view_answers);
        TextView statusTextView = (TextView) GenTest.this.findViewById(R.id.text_view_user_score);
        TextView moreInstruction = (TextView) GenTest.this.findViewById(R.id.more_instruction);
        TextView howToText = this.findViewById(R.id.text_view_mem_test_howto);
        String userStats = "";
        this.setTitle("Paper folding");

        // The review needs at least one puzzle, either from an earlier run in this process or
        // restored from saved state.
        boolean isSeeAnswersDisabled = (questions != null)? questions.size() == 0:true;
        if (runCount >0) {
            userStats = "Last score: " + lastScore ;
            userStats += "\nBest Score: " + bestScore;
            if (runCount > 0)
                userStats +=("\nAverage Score: "  + String.format("%.1f", mean));
            // The spread is shown only from the second run on, since one run gives none.
            if (runCount > 1)
                userStats +=("±"  + String.format("%.1f", Math.sqrt(variance)));


            {
                // Population figures appear when the server allowed it or in debug mode, and then
                // only after a reply with rx equal to 1.
                if((showPopulationStat == 1) | (QBook.debugMode)) {
                    if (populationRx == 1) {
                        userStats += "\nAverage population Score: " + String.format("%.1f", populationMean);
                        userStats += "\n" + formatStats(populationMean, populationVariance, mean, -1);
                    }
                } else {
                    userStats += "\nPerformance statistics for this test is not available yet.";
                }
            }
        }
        else {
            userStats = "Not tried yet!";
        }
        statusTextView.setText(userStats);
        howToText.setText("Fold the paper inward and choose the correct 3 dimensional object.\nConnect to internet and repeat the test several times to compare your performance to others.");

        // The history intent is built once and later given the CSV log name, so CsvDisplay shows
        // this variant's log.
        final Intent intent = new Intent(GenTest.this, CsvDisplay.class);
        moreInstruction.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        showSampleDialog();
                    }
                }
        );

        // The test length is set before startTest, and the old run's puzzles are cleared so the
        // review covers only the new run.
        startButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        state = 1;
                        if (QBook.debugMode) {
                            timer1Seconds = debugTestSeconds;
                        } else {
                            timer1Seconds = CubePuzzle.testSeconds;
                        }
                        questions.clear();
                        startTest();
                    }
                }
        );

        if (!isSeeAnswersDisabled) {
            seeAnswers.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            state = 2;
                            questionIndex = 0;
                            showAnswers();
                        }
                    }
            );
        } else {
            seeAnswers.setEnabled(false);
        }
        // History opens only after five or more recorded runs.
        if (runCount > 4) {
            seeHistory.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            intent.putExtra("csvFileName", logFileName);
                            startActivity(intent);
                        }
                    }
            );
        } else {
            seeHistory.setEnabled(false);
        }
        startLayout = findViewById(R.id.layout_memtest_start);
        // Get the layout dimensions after the content has been drawn
        ViewTreeObserver viewTreeObserver = startLayout.getViewTreeObserver();
        // The listener stays registered, so layoutHeight is refreshed on every layout pass of this
        // screen; being static, the value carries into later screens and instances.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                GenTest.this.layoutHeight = GenTest.this.startLayout.getHeight();
                int width = GenTest.this.startLayout.getWidth();
            }
        });
    }

    /**
     * getFileStreamPath resolves the name inside the app's private files directory, where
     * openFileOutput writes.
     */
    public boolean fileExists(Context context, String filename) {
        File file = context.getFileStreamPath(filename);
        if (file == null || !file.exists()) {
            return false;
        }
        return true;
    }

    /**
     * Opens FirstPage as a new activity; this activity is not finished here.
     */
    public void openFirstPage() {
        Intent intent = new Intent(this, FirstPage.class);
        startActivity(intent);
    }

    /**
     * One tick of the test clock: it shows the remaining time and score in the title, ends the run
     * at zero, and otherwise schedules the next tick and counts down. With 2 seconds left it shows
     * 0:02 and 0:01, then at 0:00 records the score and returns to the start screen.
     */
    Runnable timer1Task = new Runnable() {
        public void run() {
            String timeStr = null;
            int min = timer1Seconds/60;
            int sec = timer1Seconds%60;
            timeStr = String.format("%d:%02d", min, sec);
            setTitle("  Time: " + timeStr +", Score:" + score);
            // The end check comes before the reschedule check, so at zero nothing is scheduled and
            // the count drops to -1.
            if(timer1Seconds <= 0) {
                stopTimer1();
                recordScore();
                showStartScreen();
            }
            if (timer1Seconds >=1) {
                handler.postDelayed(timer1Task, timerTickMs);
            }
            // The count drops after the display, so the first call from startTimer1 shows the
            // remaining time at once.
            timer1Seconds--;
            // Progress is updated only when a bar is attached.
            if (timerBar != null) {
                timerBar.setProgress(timer1Seconds);
            }
        }
    };

    /**
     * One tick of the pause: at zero it builds the next question and resumes the test clock. With
     * timer2Limit 1, the first tick runs at once, and the next, a second later, ends the pause.
     */
    Runnable timer2Task = new Runnable() {
        public void run() {
            String timeStr = null;
            int min = timer2Seconds/60;
            int sec = timer2Seconds%60;
            timeStr = String.format("%d:%02d", min, sec);
            if(timer2Seconds <= 0) {
                stopTimer2();
                buildQuestion();
                startTimer1();
            }
            if (timer2Seconds >=1) {
                handler.postDelayed(timer2Task, timerTickMs);
            }
            timer2Seconds--;
        }
    };

    void startTimer1() {
        // A chain already scheduled (onCreate's test, then onResume) is dropped, so one runs.
        handler.removeCallbacks(timer1Task);
        timer1Running = true;
        timer1Task.run();
    }

    void startTimer2() {
        // The flag is set first: a last tick that ends the pause clears it again.
        timer2Running = true;
        timer2Task.run();
    }

    /**
     * Removes any pending tick, so a stopped countdown cannot fire later.
     */
    void stopTimer1() {
        handler.removeCallbacks(timer1Task);
        timer1Running = false;
    }

    void stopTimer2() {
        handler.removeCallbacks(timer2Task);
        timer2Running = false;
    }

    /**
     * Sets up sizes, preferences, ads and statistics for the selected test, then restores the
     * phase from saved state or shows the start screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // questions is static, so the list lives on across activity recreation within the same
        // process. A saved state brings it back after the process was killed.
        if(questions == null) {
            questions = new ArrayList<>();
        }
        Intent intent = getIntent();
        testId = intent.getIntExtra("paperFoldingTestID", 1);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int width = size.x;
        final int height = size.y;
        final float dX = size.x;
        int textSizeXL;
        final float baseW = 1440.0f;
        double margin;
        int marginX, marginY;
        final double buttonDefaultMargin = 8.0;
        // Sizes scale from a 1440-pixel-wide reference. For 1080 wide: textSizeLarge (int)10.5+20
        // = 30, textSizeMedium round(30*20/26) = 23, margins round(6) = 6, buttonPadding
        // 2+round(4.5) = 7, imagePadding 4+3 = 7.
        textSizeXL = (int)(width*14.0/baseW) + 20;
        textSizeLarge = textSizeXL;
        textSizeXL = (int) Math.round((float)textSizeLarge*20.0/26.0);
        textSizeMedium = textSizeXL;
        textSizeXL = (int) Math.round((float)textSizeLarge*16.0/26.0);
        margin = Math.round(buttonDefaultMargin*dX/baseW);
        marginX = (int)margin;
        marginY = (int)margin;
        buttonMarginX = marginX;
        buttonMarginY = marginY;
        margin = 6.0*dX/baseW;
        margin = 2 + Math.round(margin);
        buttonPadding = (int)margin;
        margin = Math.round(4.0*dX/baseW);
        imagePadding = 4 + (int)margin;
        if(QBook.debugMode)
            Log.i("GenTest", "Display Height:"+height+ ", Display Width:"+width+ ", Font Size Large:"+textSizeLarge + ", Font size medium:"+ textSizeMedium);

        handler = new Handler();
        prefs = getSharedPreferences("GenTest", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        QBook.initAds(getApplicationContext());
        if(QBook.adsEnabled) {
            QBook.requestAd();
        }
        if (QBook.interstitialAd != null) {
            // Pairs with exitTest, which skips openFirstPage when it shows the ad.
            QBook.interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    openFirstPage();
                }
            });
        }
        // Any id other than 1 selects the second variant.
        if(testId == 1) {
            statsKey = "PF_4";
        }
        else  {
            statsKey = "PF_5";
        }
        logFileName = "Log" + statsKey + ".csv";
        // Defaults apply when nothing is stored yet: mean 3, variance 4, last and best 3.
        mean = prefs.getFloat("mScoreMean" + statsKey, 3.0f);
        variance = prefs.getFloat("mScoreVar" + statsKey, 4.0f);
        lastScore = prefs.getInt("mScoreLast" + statsKey, 3);
        bestScore = prefs.getInt("mScoreBest" + statsKey, 3);
        runCount = prefs.getInt("mNRunGenTest" + statsKey, 0);
        populationMean = prefs.getFloat("mScoreMeanPopulation" + statsKey, 0);
        populationVariance = prefs.getFloat("mScoreVarPopulation" + statsKey, 0);
        populationRx = prefs.getInt("mRxFromServer" + statsKey, 0);
        showPopulationStat = prefs.getInt("mShowThePopulationStat" + statsKey, 0);

        if(QBook.debugMode)
            Log.i("GenTest", "mNRun" + runCount);

        // With no recorded runs, the mean is reset to 3 even if a value was stored.
        if(runCount == 0)
            mean = 3.0;

        state = 0;


        // A saved bundle restores the phase, review position and puzzle list. A running test is
        // then started afresh rather than resumed.
        if (savedInstanceState == null) {
            state = 0;
        } else {
            state = savedInstanceState.getInt("mState");
            questionIndex = savedInstanceState.getInt("mQuestionIndex");
            questions = savedInstanceState.getParcelableArrayList("cqL");
        }
        switch(state) {
            case 1: startTest();
                break;
            case 2: showAnswers();
                break;
            case 0:
                showStartScreen();
                break;
            default:
                showStartScreen();
        }

    }

    /**
     * Repeated key events are ignored, and returning true consumes the key so the default back
     * handling does not finish the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {//This is the hardware ("back" key)
        if ((keyCode == KeyEvent.KEYCODE_BACK)  && ( event.getRepeatCount() == 0)) {
            if(state == 1) {
                showExitDialog();

            } else {
                exitTest();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action bar's up button behaves like the back key.
            case android.R.id.home:
                if(state == 1) {
                    showExitDialog();

                } else {
                    exitTest();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if(QBook.debugMode)
            Log.i("GenTest", "on Pause");
        // stopTimer clears the running flag, so it is set back to true here to let onResume
        // restart the same countdown.
        if (timer1Running) {
            stopTimer1();
            timer1Running = true;
        }
        if (timer2Running) {
            stopTimer2();
            timer2Running = true;
        }
    }

    /**
     * The bundle is read in onCreate, so nothing further is restored here.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(QBook.debugMode)
            Log.i("GenTest", "on Resume, mState: " + state + "mIsTimer1Running: " + timer1Running);
        // Timers restart only during a test, and startTimer1 continues from the remaining seconds.
        if (state == 1) {
            if (timer1Running) {
                startTimer1();
            }
            if (timer2Running) {
                startTimer2();
            }
        }
    }

    /**
     * Saves the phase, review index and puzzle list for onCreate to read back; CubePuzzle must be
     * Parcelable for this.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("mState", state);
        savedInstanceState.putInt("mQuestionIndex", questionIndex);
        savedInstanceState.putParcelableArrayList("cqL", questions);
        super.onSaveInstanceState(savedInstanceState);
    }

}
