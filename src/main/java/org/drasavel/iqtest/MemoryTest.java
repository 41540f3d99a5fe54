/*
 * Runs an adaptive sequence-memory test: a random run of digits, letters or picture tiles is shown
 * for a short countdown, then hidden, and the player re-enters it on a keypad. Control passes from
 * showStartScreen through startTest to showSequence, which adds the ready screen and the
 * questionTick countdown, then hideSequence and showKeypad. From there checkAnswers and
 * showNextButton lead either to another sequence or to finishTest. finishTest updates the running
 * mean and variance in SharedPreferences, appends a CSV row and posts the attempt data on a
 * background task whose reply refreshes the population stats. The methods share sequenceLength,
 * answerIndex, answerPhase and the answer arrays, and they find sequence cells and keypad keys by
 * the fixed view ids 1000 + i and 2000 + i. Both countdowns post on one Handler, and active and
 * paused flags keep each from being posted twice.
 */
package org.drasavel.iqtest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class MemoryTest extends AppCompatActivity {

    /**
     * Suffix for every SharedPreferences key and the CSV name; onCreate builds it from the symbol
     * set and alphabet size, e.g. "Mem_Num10" for ten digits.
     */
    private static String testId="";
    /**
     * JSON fragment of the current test: startTest resets it to " ", checkAnswers appends one
     * cai/uai pair per sequence, and finishTest wraps it into an object before SubmitTask reads
     * it.
     */
    private static String resultsJson ="test";
    /**
     * Running mean and variance of this player's finished test scores, loaded from
     * SharedPreferences in onCreate and updated in finishTest.
     */
    private  double meanScore, varianceScore = 4.0;
    /**
     * memTestType 0 selects digits, 1 selects letters, and any other value loads picture tiles;
     * runCount counts finished tests and drives the mean and variance formulas.
     */
    private int bestScore, runCount, memTestType;
    private static int lastScore;
    private String csvFileName;

    private TestStat populationStat;


    /**
     * Number of symbols on the keypad, replaced by the intent extra in onCreate; answers are
     * stored as positions 0..alphabetSize-1.
     */
    private int alphabetSize =10;

    /**
     * Score of the last checked sequence: its length when fully right, one less when any symbol
     * was wrong.
     */
    private int score;
    private int startMode;
    /**
     * columns is the keypad width in keys, rowLength the number of sequence cells per row before a
     * new row starts.
     */
    private int columns=3, sequenceLength=4,rowLength=8;
    private String[] symbols;
    /**
     * Maps an alphabet position to a symbol or bitmap index, so position p is drawn as
     * symbols[symbolIndices[p]] or bitmaps[symbolIndices[p]].
     */
    private int[] symbolIndices;
    private String alphabetName;
    /**
     * "0" comes last, so with alphabetSize 10 position 9 is drawn as "0", and with a smaller
     * alphabet the leading digits are used.
     */
    private static final String[] digits = {"1","2","3","4","5","6","7","8","9","0"};
    private static final String[] letters = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};


    private int[] userAnswers, correctAnswers;
    private int[] correctHistory = new int[100];
    private int[] answerHistory = new int[100];
    /**
     * remainingSeconds is the viewing countdown set by showSequence; endSeconds is the countdown
     * before the test closes by itself after its final mistake.
     */
    private int remainingSeconds = 9, endSeconds = 4;


    public int tickDelayMs = 1000;  // initial value
    /**
     * Next sequence cell the keypad writes into; showSequence resets it to 0 and the backspace key
     * moves it back.
     */
    private int answerIndex = 0;
    private int answerPhase = 0; //  0:after new question 1: after question shown and choices for answer, 2: after check answer
    /**
     * mHadRightSequence records that some sequence in this test was fully right; only after that
     * does a mistake set mEndingTest.
     */
    private Boolean mEndingTest = false, mHadRightSequence = false;
    /**
     * Lets finishTest record a checked result once: checkAnswers clears it, finishTest sets it, so
     * the Back button and the end countdown cannot both record the same score.
     */
    private Boolean answerSubmitted = false;
    private int attemptIndex = 0;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    private int largeTextSize=26,mediumTextSize=20;
    private int marginSide=8,marginVert=8,buttonPadding=8,gapSide=4,gapVert=4,cellPadding=4;
    /**
     * Static size of the start screen's root layout, captured by its layout listener;
     * computeHeight reads layoutHeight, so keypad height depends on the start screen having been
     * laid out first.
     */
    private static int layoutHeight,layoutWidth;
    /**
     * Values from the stats server reply keys rx, sh and n; serverRx equal to 1 means stats were
     * received, and showPopulationStat equal to 1 lets the mean be shown.
     */
    private static int serverRx,showPopulationStat,submissionCount;
    private static float populationVar,populationMean;
    /**
     * Wrong-answer count of the last checked sequence; -1 before any sequence and -2 after one is
     * abandoned, both of which leave the next length unchanged.
     */
    private int lastResult = -1;
    private Bitmap[] bitmaps;

    /**
     * Which screen is up; handleBack and onResume branch on it.
     */
    Screen screenState = Screen.startScreen;
    /**
     * Set when the age screen is opened, so onResume refreshes the stat texts on return.
     */
    private Boolean reloadStats=false;
    private Boolean questionPaused = false, endPaused = false;
    /**
     * Active means the countdown was started and not stopped; paused means onPause removed its
     * pending tick and onResume must run it again.
     */
    private Boolean questionTimerActive=false,endTimerActive=false;

    private Handler handler;

    private enum Screen {startScreen, questionScreen, answerScreen}

    private ProgressBar progressBar;

    private LinearLayout startLayout;

    RelativeLayout questionWrapper;

    RelativeLayout buttonWrapper;

    /**
     * Replaces the bottom area with a countdown bar at the top and a button at the bottom that
     * ends the viewing time early.
     */
    private void showReadyScreen() {

        //this function only operates on the "buttonWrapper"
        screenState = Screen.questionScreen;
        buttonWrapper.removeAllViews();

        // create progress bar
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);


        Button readyButton = new Button(this);
        readyButton.setText(getString(R.string.I_am_ready)+". "+getString(R.string.continue_)+"!");
        readyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize);

        RelativeLayout.LayoutParams lpButton = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        readyButton.setLayoutParams(lpButton);

        RelativeLayout.LayoutParams lpProgress = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBar.setLayoutParams(lpProgress);
        progressBar.setPadding(buttonPadding * 2, buttonPadding, buttonPadding * 2, buttonPadding);

        readyButton.setPadding(buttonPadding * 2, buttonPadding * 4 + 4, buttonPadding * 2, buttonPadding * 4 + 4);
        // showSequence has just set remainingSeconds, e.g. 5 for four symbols, so the maximum is 4
        // and a starting progress of 5 pins the bar full; each tick then lowers it by one.
        progressBar.setMax(remainingSeconds - 1);
        progressBar.setProgress(remainingSeconds);

        readyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the player skip the rest of the viewing time. Stopping first keeps a
                // pending tick from calling hideSequence a second time.
                stopQuestionTimer();
                hideSequence();
            }
        });

        // RelativeLayout rules pin the button to the bottom edge and the bar to the top so they
        // never overlap.
        RelativeLayout.LayoutParams readyParams = (RelativeLayout.LayoutParams) readyButton.getLayoutParams();
        readyParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        readyParams.setMargins(8,8,8,16);
        readyButton.setLayoutParams(readyParams);

        RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        progressParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        progressBar.setLayoutParams(progressParams);

        buttonWrapper.addView(progressBar);
        buttonWrapper.addView(readyButton);

    }

    /**
     * Adjusts the length from the last result, builds a new random sequence and lays it out as
     * bordered cells in questionWrapper before showing the ready screen.
     */
    private void showSequence() {
        /*   Set the new length  */
        if (lastResult == 0){
            sequenceLength++;
        }else if (lastResult > 0){
            sequenceLength--;
        }

        if (sequenceLength <1){
            sequenceLength=1;
        }

        /* Build new sequence */
        correctAnswers= new int[sequenceLength];
        userAnswers= new int[sequenceLength];
        // Values are alphabet positions in 0..alphabetSize-1 and may repeat within a sequence.
        Random rand = new Random();
        for (int i =0; i < sequenceLength;i++){
            correctAnswers[i]= rand.nextInt(alphabetSize);
        }

        questionWrapper.removeAllViews();

        answerIndex = 0;
        // One second per symbol plus one, so a 6-symbol sequence is shown for 7 seconds.
        remainingSeconds = 1 * sequenceLength + 1;

        int rowCount=1;


        // Cell width splits the full screen width into rowLength cells with gapSide on both sides
        // of each, e.g. 1080 px wide with gap 4 gives (1080 - 64) / 8 = 127.
        int cellWidth = computeWidth(rowLength, gapSide, 0);
        // create views for the sequence and place them in questionWrapper, one next to previous
        for (int i =0; i<sequenceLength;i++){
            View t=null;
            if (memTestType != 2) {
                t = new TextView(this);
                ((TextView) t).setText(" "+symbols[symbolIndices[correctAnswers[i]]]);
                ((TextView) t).setTextSize(TypedValue.COMPLEX_UNIT_SP,mediumTextSize);
            }else {

                t = new ImageView(this);

                ((ImageView) t).setImageBitmap(bitmaps[symbolIndices[correctAnswers[i]]]);
            }
            // Sequence cells use ids 1000 + i and keypad buttons use 2000 + i. checkAnswers,
            // hideSequence and the keypad listeners find views by these ids, so the two ranges
            // must stay apart.
            t.setId(i+1000);
            t.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
            t.setLayoutParams(new RelativeLayout.LayoutParams(cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            RelativeLayout.LayoutParams cellParams = (RelativeLayout.LayoutParams) t.getLayoutParams();

            //special case for first digit
            if( i == 0) {
                cellParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                cellParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            else {
                // rowLength * rowCount is the index that starts the next row: with 8 per row, cell
                // 8 goes below cell 0 at the left edge, and cell 9 goes right of cell 8 and below
                // cell 1.
                if (i == rowLength * rowCount) {
                    //special case for the placement on a new row
                    cellParams.addRule(RelativeLayout.BELOW, i - rowLength + 1000);
                    cellParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    rowCount++;


                }else {
                    //placement on the same row
                    cellParams.addRule(RelativeLayout.RIGHT_OF, i - 1 + 1000);

                    if(i>=rowLength){
                        //special case for the placement not on the first row

                        cellParams.addRule(RelativeLayout.BELOW, i - rowLength + 1000);

                    }else{
                        //first row but not the first button -> normal case
                        cellParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                    }

                }

            }

            cellParams.setMargins(gapSide, gapVert, gapSide, gapVert);
            t.setBackgroundResource(R.drawable.border1);
            t.setLayoutParams(cellParams);

            questionWrapper.addView(t);


        }
        // Also sets screenState to questionScreen, so Back from here abandons the sequence
        // unscored.
        showReadyScreen();


    }

    /**
     * Prefers the local stat file, with an age-specific mean when QBook.userAge is in range.
     * Otherwise it falls back to server stats, whose mean is shown only when sh was 1.
     */
    private void updatePopulationStats() {

        // Output uses one decimal place, or three in debug mode.
        TextView mPopulationStatTextView = findViewById(R.id.text_view_population_stat);

        String textPopulationStat;
        String populationStatDecimalFormat = "%.1f";
        if (QBook.debugMode) {
            populationStatDecimalFormat = "%.3f";
        }

        if (populationStat.loaded  ) {
            textPopulationStat = getString(R.string.Average_population_score)+": "+ String.format(populationStatDecimalFormat, populationStat.defaultMean);
            if(populationStat.isAgeInRange(QBook.userAge)){
                textPopulationStat += "\n" + getString(R.string.Average_population_score)+" "+getString(R.string.in_your_age) + "(" + QBook.userAge + "): " + String.format(populationStatDecimalFormat, populationStat.getMean(QBook.userAge));
            }else{
                textPopulationStat += "\n" +getString(R.string.You_have_not_entered_a_valid_age)+". "+ getString(R.string.Set_your_age_to_see)+".";
            }
            if(QBook.debugMode) {
                textPopulationStat += "\nOnly in Debug: score std from file" + String.format(populationStatDecimalFormat, populationStat.defaultStd)+"Std at age:"+String.format(populationStatDecimalFormat,populationStat.getStd(QBook.userAge));
            }

        } else {
            // serverRx is 0 until a reply with rx 1 has been stored, so only the hint to connect
            // is shown.
            if (serverRx != 1) {
                textPopulationStat = "\n"+getString(R.string.Connect_to_internet_to_update_pop_stat)+".";
            } else {
                if (showPopulationStat == 1){
                    textPopulationStat = getString(R.string.Average_population_score)+": "+ String.format(populationStatDecimalFormat, populationMean);
                }else{
                    textPopulationStat = "\n"+ getString(R.string.Performance_statistics_for_this_na)+".";
                    if(QBook.debugMode) {
                        textPopulationStat += "\nOnly in Debug:"+getString(R.string.Average_population_score)+": "+ String.format(populationStatDecimalFormat, populationMean) + "\n Number of submissions: " + submissionCount;
                    }

                }

            }
        }
        mPopulationStatTextView.setText(textPopulationStat);
    }

    private void updateUserStats(){
        // Shows the last, best and mean scores once at least one test is finished.
        TextView mUserScoreTextView = findViewById(R.id.text_view_user_score);


        String textUserScore;
        if (runCount > 0) {
            textUserScore = getString(R.string.Last_score)+": " + lastScore;
            textUserScore += "\n"+getString(R.string.Best_score)+": " + bestScore;
            textUserScore += "\n"+getString(R.string.Average_score)+": " + String.format("%.1f", meanScore);
            // The spread is shown only from the second run, because finishTest first computes a
            // variance when the second score arrives; before that varianceScore is still the
            // loaded value, 4 by default.
            if (runCount > 1) {
                textUserScore += "±" + String.format("%.1f", Math.sqrt(varianceScore));
            }
        } else {
            textUserScore = getString(R.string.Not_tried)+"!";
        }
            mUserScoreTextView.setText(textUserScore);


        TextView mUserScoreCompPopulationStat = findViewById(R.id.text_view_user_score_comp_population_stat);


        // Comparison text prefers the local stat file, passing the user's age or 0 for its default
        // figures, and squares the std into a variance; server stats are passed with age index -1.
        if((populationStat.loaded & (runCount>0))) {
                    /* Display stats relative to the stats from the age of the user (at the time of test)*/
            mUserScoreCompPopulationStat.setVisibility(View.VISIBLE);
            if(populationStat.isAgeInRange(QBook.userAge)) {
                mUserScoreCompPopulationStat.setText(formatStats(populationStat.getMean(QBook.userAge), Math.pow(populationStat.getStd(QBook.userAge), 2), meanScore, QBook.userAge));
                if (QBook.debugMode) {
                    Toast.makeText(getApplicationContext(), "Mean pop Score:" + populationStat.defaultMean, Toast.LENGTH_LONG).show();
                }
            } else {
                mUserScoreCompPopulationStat.setText(formatStats(populationStat.defaultMean,Math.pow(populationStat.defaultStd, 2), meanScore,0));
            }
        }else if  (serverRx == 1 & (runCount > 0)) { // stats received from server during initialization

            mUserScoreCompPopulationStat.setVisibility(View.VISIBLE);
            if(showPopulationStat == 1) {
                mUserScoreCompPopulationStat.setText(formatStats(populationMean,populationVar,meanScore,-1));
                if (QBook.debugMode) {
                    Toast.makeText(getApplicationContext(), "Mean pop Score from server:" + populationMean , Toast.LENGTH_LONG).show();
                }
            }else if(QBook.debugMode){
                mUserScoreCompPopulationStat.setText("Only in Debug:"+formatStats(populationMean,populationVar,meanScore,-1));

            } else{
                mUserScoreCompPopulationStat.setText("");
                mUserScoreCompPopulationStat.setVisibility(View.GONE);
            }
        }else { // no stats available
            mUserScoreCompPopulationStat.setVisibility(View.GONE);
        }
    }

    /**
     * Countdown for the viewing time: each run shows the seconds left in the title, reposts itself
     * while at least one second remains, then decrements. Starting from 5, the titles read 0:05
     * down to 0:00, and the run that sees 0 hides the sequence and stops without reposting.
     */
    private final Runnable questionTick = new Runnable() {
        @Override
        public void run() {

            int displayMinutes = remainingSeconds / 60, displaySeconds = remainingSeconds % 60;
            String timeReport = String.format("%d:%02d", displayMinutes, displaySeconds);
            setTitle(getString(R.string.time)+": " + timeReport);

            // Hiding happens before stopping, so hideSequence runs exactly once per countdown that
            // reaches zero.
            if(remainingSeconds <= 0) {
                hideSequence();
                stopQuestionTimer();
            }

            if (remainingSeconds >= 1) {
                handler.postDelayed(questionTick, tickDelayMs);
            }

            --remainingSeconds;
            if (progressBar != null) {
                progressBar.setProgress(remainingSeconds);
            }

        }
    };

    /**
     * Shows one button under the checked sequence: Next starts another sequence, Back ends the
     * test.
     */
    private void showNextButton() {

        //remove all buttons from bottom wrapper
        buttonWrapper.removeAllViews();

        //display a button to get to the next number sequence
        Button nextButton = new Button(this);
        if(mEndingTest) {
            nextButton.setText(getString(R.string.Back));
            // When mEndingTest is set the test ends after the 4-second end countdown unless Back
            // is pressed first.
            endSeconds = 4;
            startEndTimer();
        }else {
            nextButton.setText(getString(R.string.Next));
        }
        nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize);

        RelativeLayout.LayoutParams nbs = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nextButton.setLayoutParams(nbs);
        nextButton.setPadding(buttonPadding * 2, buttonPadding * 4, buttonPadding * 2, buttonPadding * 4);
        // The ending state is read at click time, so a test that is already ending goes to
        // finishTest rather than a new sequence.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEndingTest) {
                    finishTest();
                }else {
                    showSequence();
                    startQuestionTimer();
                }
            }
        });

        buttonWrapper.addView(nextButton);
    }

    /**
     * Key height fits rows into half of the start layout's height, with gapHeight above and below
     * each row: layoutHeight 1600, 4 rows, gap 8 give (800 - 64) / 4 = 184.
     */
    private int computeHeight(int nrOfRows, int gapHeight, int topPadding){
        // half the layout height minus top and bottom padding minus two gaps for each row divided by total number of rows
        Display mDisplay =getWindowManager().getDefaultDisplay();
        Point size = new Point();
        mDisplay.getSize(size);
        int width = size.x;
        int height = size.y;
        return (layoutHeight/2 - topPadding * 2 - nrOfRows * 2 * gapHeight) / nrOfRows;
    }

    /**
     * Passes the population mean and variance, the player's mean score and an age index (an age, 0
     * for default figures, or -1 for server stats) to TestUtil.describeAbility.
     */
    private String formatStats(double mean,double var,double testScore,int ageIndex){
        return TestUtil.describeAbility(
                getApplicationContext(),
                getString(R.string.working_memory),
                mean,
                var,
                testScore,
                ageIndex);
    }

    /**
     * Joins the values with commas and no trailing comma, adding no quoting; an empty array gives
     * an empty string.
     */
    private String joinCsv (String[] dataList){ // pure, no context dependence
        String csvString = "";
        for (int i=0; i<dataList.length;i++){
            csvString += dataList[i];
            if (i != (dataList.length -1)){
                csvString += ',';
            }
        }
        return (csvString);
    }

    /**
     * Appends to a private app file; an IOException is dropped and only logged in debug mode.
     */
    private void appendFile(Context context, String fileName, String data){  //will create the file, if it does not exist
        OutputStreamWriter outputStreamWriter;
        try{
            outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_APPEND));
            outputStreamWriter.append(data);
            outputStreamWriter.close();
        }
        catch (IOException e){
            if (QBook.debugMode) {
                android.util.Log.d("MemoryTest", "File append failed: " + e.toString());
            }

        }
    }

    /**
     * Writes the header only when it creates the file; later rows are prefixed with CRLF, so rows
     * stay separated and the file has no trailing line break.
     */
    private void appendCsvRow(Context context,String fileName, String[] fields, String[]data){
        String headerString = joinCsv (fields);
        String dataString =joinCsv(data);
        if (fileExists(context,fileName)) {
            appendFile(context, fileName, "\r\n" + dataString);

        }else {
            writeFile(context,fileName, headerString + "\r\n" + dataString);
        }


    }

    /**
     * Reads the rx, mean, var, n and sh fields of a stats reply into the static fields; only a
     * reply with rx equal to 1 is saved and shown.
     */
    private void parseStats (String response){
        serverRx = HttpUtils.readInt(response, "rx");
        populationMean = (float) HttpUtils.readDouble(response, "mean");
        populationVar = (float) HttpUtils.readDouble(response, "var");
        submissionCount = HttpUtils.readInt(response, "n");
        showPopulationStat = HttpUtils.readInt(response, "sh");
        if (QBook.debugMode) {
            android.util.Log.i("MemoryTest", response);
            android.util.Log.i("MemoryTest","rx:" + serverRx);
            android.util.Log.i("MemoryTest","Mean population score:" +  String.format("%.1f", populationMean));

        }

        // Storing the values lets onCreate show the last received stats without a connection.
        if (serverRx == 1){
            /*store the received stats in sharedPrefs*/

            prefsEditor.putFloat("mScoreMeanPopulation"+ testId, populationMean);
            prefsEditor.putFloat("mScoreVarPopulation"+ testId, populationVar);
            prefsEditor.putInt("mShowThePopulationStat"+ testId,showPopulationStat);
            prefsEditor.putInt("mRxFromServer"+ testId, serverRx);
            prefsEditor.commit();
            // The reply can arrive while another layout is showing; any exception from the refresh
            // is ignored.
            try {
                updateUserStats();
                updatePopulationStats();
            }catch (Exception e){

            }
        }

    }

    /**
     * Appends one CSV row per finished test with epoch seconds, local date and time, score, mean
     * and standard deviation.
     */
    private void logResult(String csvFileName, int score,float meanScore, float varianceScore){
        // the to-be-recorded data

        String[] headers = new String[5] ;
        String[] values = new String[5] ;
        Long tsLong = System.currentTimeMillis()/1000;
        String timeStampUTC = tsLong.toString();
        values[0]=timeStampUTC;
        headers[0]="UTIME";
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = df.format(c.getTime());
        headers[1]="DATE";
        values[1]=formattedDate;
        headers[2]="SCORE";
        values[2]=Integer.toString(score);
        headers[3]="MEAN SCORE";
        // Locale.US keeps the decimal separator a dot, so a comma locale cannot split these values
        // into extra CSV columns.
        values[3]=String.format(Locale.US,"%.2f",meanScore) ;
        headers[4]="STD SCORE";
        values[4]=String.format(Locale.US,"%.2f",Math.sqrt(varianceScore));



        appendCsvRow(getApplicationContext(),csvFileName, headers, values);

    }

    /**
     * Cell width splits the full screen width into nrOfCol columns, leaving sidePadding on each
     * edge and gapWidth on both sides of each column, e.g. 1080 px, 3 columns, gap 6 give (1080 -
     * 36) / 3 = 348.
     */
    private int computeWidth(int nrOfCol, int gapWidth, int sidePadding){
        // full size minus side padding minus two gaps for each column divided by total number of columns
        Display mDisplay =getWindowManager().getDefaultDisplay();
        Point size = new Point();
        mDisplay.getSize(size);
        int width = size.x;
        int height = size.y;
        return (width - sidePadding * 2 - nrOfCol * 2 * gapWidth) / nrOfCol;
    }

    /**
     * Creates or overwrites a private app file; an IOException is dropped and only logged in debug
     * mode.
     */
    private void writeFile(Context context,String fileName, String data){        //will create/overwrite the file
        OutputStreamWriter outputStreamWriter;
        try{
            outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();

        }
        catch (IOException e){
            if (QBook.debugMode) {
                android.util.Log.d("MemoryTest", "File write failed: " + e.toString());
            }
        }
    }

    /**
     * Each back press advances QBook.exitCount. On the start screen an interstitial is shown on
     * every QBook.interstitialInterval-th press if loaded; closing it also opens the list via the
     * listener set in onCreate. During a question the test is abandoned unscored, and lastResult
     * -2 keeps the length. On the answer screen the test is finished and recorded.
     */
    private void handleBack(){
        QBook.exitCount++;
        Screen screen = screenState;
        if (screen == Screen.startScreen){
            if (QBook.interstitialAd != null && QBook.interstitialAd.isLoaded() && QBook.testsVisible && (QBook.exitCount % QBook.interstitialInterval == 0)) {
                QBook.showAd();
            }else{
                openList();
            }
        }else{
            // Both countdowns are stopped first so no pending tick runs hideSequence or finishTest
            // after the screen changes.
            stopQuestionTimer();
            stopEndTimer();
            if(screen == Screen.questionScreen){
                lastResult = -2;
                showStartScreen();
            } else{
                finishTest();
            }
        }
    }

    // Marks correct and incorrect answers and returns the number of wrong ones
    private int checkAnswers(){
        // Requires every userAnswers entry to be filled; the keypad calls this only after the last
        // cell is entered.
        screenState= Screen.answerScreen;
        // compare answers with the correct set and color each one
        int wrongAnswers=0;
        for (int i = 0; i <  sequenceLength; i++) {
            if(userAnswers[i] == correctAnswers[i]) {
                findViewById(i + 1000).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.PaleGreen));
            }
            else
            {
                findViewById(i + 1000).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.PaleVioletRed));
                wrongAnswers++;
            }
        }

        // Phase 2 makes the keypad ignore further presses until the next hideSequence sets phase
        // 1.
        answerPhase = 2;

        // Records both arrays of this attempt, e.g. attempt 0 with correct [3, 1] and typed [3, 2]
        // appends ,"cai0":[3, 1],"uai0":[3, 2].
        resultsJson +=",\"cai"+attemptIndex+"\":" + Arrays.toString(correctAnswers);
        resultsJson +=",\"uai"+attemptIndex+"\":" + Arrays.toString(userAnswers);
        attemptIndex++;

        // A mistake scores one less than the current length, so failing at 6 symbols scores 5, and a
        // fully correct sequence scores its length. The first mistake after at least one fully
        // correct sequence in this test sets mEndingTest, which ends the test. Mistakes before any
        // success only shorten the next sequence.
        if (wrongAnswers>0) {
            score = sequenceLength - 1;
            if(mHadRightSequence){
                mEndingTest = true;
            }
        }else {
            score = sequenceLength;
            mEndingTest=false;
            mHadRightSequence=true;
        }
        // Clearing this arms finishTest for the score just set.
        answerSubmitted = false;
        showNextButton();
        return wrongAnswers;
    }

    /**
     * Records the current score once: best, running mean and variance, saved preferences, the CSV
     * row and a submission, then returns to the start screen.
     */
    private void finishTest() {
        stopEndTimer();
        if (answerSubmitted == false) {
            answerSubmitted = true;

            // The first run sets the best score even if it is below the loaded default of 3.
            if ((score > bestScore) | (runCount == 0)) {
                bestScore = score;
            }
            if (runCount == 0) {
                meanScore = score;
            } else {
                // Incremental mean: 2 earlier runs with mean 4 and a new score of 7 give (8 + 7) /
                // 3 = 5.
                meanScore = (meanScore * runCount + score) / (runCount + 1);
            }

            // Variance uses the already updated mean: on the third run with variance 1, new mean 5
            // and score 7 it becomes (1 * 1 + 4) / 2 = 2.5.
            if (runCount == 1) {
                varianceScore = (meanScore - score) * (meanScore - score);
            } else if (runCount > 1) {
                varianceScore = (varianceScore * (runCount - 1) + (meanScore - score) * (meanScore - score)) / runCount;
            }
            lastScore = score;
            runCount++;

            prefsEditor.putInt("mNRunMemTest" + testId, runCount);
            prefsEditor.putFloat("mMemScoreMean" + testId, (float) meanScore);
            prefsEditor.putFloat("mMemScoreVar" + testId, (float) varianceScore);
            prefsEditor.putInt("mMemScoreLast" + testId, lastScore);
            prefsEditor.putInt("mMemScoreBest" + testId, bestScore);
            prefsEditor.commit();

            logResult(csvFileName, lastScore, (float) meanScore, (float) varianceScore);

            // The result is {"indInAlphabet":[...],"alphabetName":"num" ,"cai0":...}, and the
            // leading comma of the first pair joins it to alphabetName.
            resultsJson="\"alphabetName\":\""+alphabetName+"\""+resultsJson;
            resultsJson="{\"indInAlphabet\":"+Arrays.toString(symbolIndices)+","+resultsJson+"}";
            // SubmitTask reads lastScore and resultsJson as it is constructed, so it must be
            // created after both are final.
            new MemoryTest.SubmitTask().execute("https://stats-server.example/submit");

            //go to the stats screen after submission
            showStartScreen();

        }
    }

    /**
     * Blanks each sequence cell and opens the keypad; phase 1 lets key presses fill the cells from
     * the start.
     */
    private void hideSequence() {
        answerPhase = 1;
        for(int i = 0 ; i < sequenceLength;i++) {
            if(memTestType==2){
                ((ImageView)findViewById(i+1000)).setImageBitmap(null);
            }else {
                ((TextView)findViewById(i + 1000)).setText("   ");
            }
        }

        showKeypad();
    }

    /**
     * Resets per-test state. With mHadRightSequence false, a mistake in the first sequence does not
     * end the test.
     */
    private void startTest(){

        screenState = Screen.questionScreen;
        // Replaces the start layout, so questionWrapper and buttonWrapper must be looked up afresh
        // from the new layout.
        setContentView(R.layout.activity_memory_test);

        for (int i =0; i < 100; i++){
            correctHistory[i] = 0;
            answerHistory[i] = 0;
        }
        resultsJson=" ";
        attemptIndex = 0;
        mHadRightSequence= false;
        mEndingTest= false;

        // create relative layout for question and answer screen
        questionWrapper = findViewById(R.id.question_wrapper);
        buttonWrapper = findViewById(R.id.button_wrapper);

        showSequence();

        startQuestionTimer();

    }

    /**
     * Rebuilds the start layout each time, so all listeners are set again and stat texts reflect
     * current values.
     */
    private void showStartScreen(){
        //launched after installation and whenever test is completed

        setContentView(R.layout.activity_memory_test_start);
        screenState = Screen.startScreen;
        setTitle(getString(R.string.Memory_test));
        FloatingActionButton buttonStart = findViewById(R.id.button_start);
        updateUserStats();
        updatePopulationStats();


        Button refreshBtn = findViewById(R.id.button_refresh_stat);
        Button uInfoBtn = findViewById(R.id.button_set_age);

        // With a local stat file the age button opens the age screen and refreshing is not needed;
        // without one, the refresh button asks the server for stats.
        if(populationStat.loaded){
            //remove refresh stat button
            refreshBtn.setVisibility(View.GONE);
            Intent intent = new Intent(this, uInfo.class);
            uInfoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadStats = true;
                    startActivity(intent);
                }
            });

        } else{
            uInfoBtn.setVisibility(View.GONE);
            refreshBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new  MemoryTest.StatTask().execute("https://stats-server.example/q_stat");
                }
            });
        }

        //View History button only if more than 5 runs have been completed.
        final Intent csvIntent = new Intent(this, CsvDisplay.class);

        Button viewHistoryButton = findViewById(R.id.button_history);

        // More than five finished runs enable the history button, which passes the CSV name to the
        // history screen.
        if (runCount > 5){
            viewHistoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    csvIntent.putExtra("csvFileName",csvFileName);
                    startActivity(csvIntent);
                }
            });
        }else{
            viewHistoryButton.setEnabled(false);
        }

        TextView testText = findViewById(R.id.text_view_mem_test_howto);
        testText.setText(getString(R.string.Memory_short_instr)+ ".\n"+ getString(R.string.Connect_to_internet_stat));
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMode = 1;
                startTest();

            }
        });

        startLayout = findViewById(R.id.layout_memtest_start);
        // The listener stays attached and stores the size after every layout pass, updating the
        // static fields computeHeight reads.
        startLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutHeight = startLayout.getHeight();
                layoutWidth = startLayout.getWidth();
            }
        });
    }


    /* Builds the answer keypad: one button per symbol of the alphabet plus a backspace key. */

    private void showKeypad(){

        screenState= Screen.questionScreen;
        //locate the space to put digit buttons. Should not overlay with next button
        buttonWrapper.removeAllViews();


        int keyHeight, keyWidth;
        int rows, marginWidth =marginSide, marginHeight =marginVert;




        // keyWidth uses the full screen width with marginSide around each key.
        keyWidth = computeWidth(columns, marginWidth, 0);
        // One extra key for backspace: 10 symbols and 3 columns need ceil(11 / 3) = 4 rows.
        rows = (int)Math.ceil((float)(alphabetSize+1)/columns);
        keyHeight = computeHeight(rows, marginHeight, 0);


        // create buttons from the symbols in a grid. The elements define a character in the alphabet
        if (QBook.debugMode) {
            android.util.Log.i("MemoryTest","button width:" + keyWidth +"button height:"+keyHeight +" Total Height: "+layoutHeight+"mTotal width: "+layoutWidth);
        }
        int rowCount=1;
        for (int i =0; i<alphabetSize+1;i++){
            View t=null;

            // The key after the last symbol is backspace, with id alphabetSize + 2000, e.g. 2010
            // for ten symbols.
            if(i==alphabetSize){
                t = new ImageButton(this);
                ((ImageButton)t).setImageResource(R.drawable.back_arrow);
                t.setId(i+2000);
                t.setLayoutParams(new RelativeLayout.LayoutParams(keyWidth, keyHeight));
            }else {
                if (memTestType == 2) {
                    t = new ImageButton(this);
                    ((ImageButton) t).setScaleType(ImageView.ScaleType.CENTER);
                    ((ImageButton) t).setAdjustViewBounds(true);
                    ((ImageButton) t).setImageBitmap(bitmaps[symbolIndices[i]]);
                    t.setPadding(4,4,4,4);
                } else {
                    t = new Button(this);
                    ((Button) t).setText(symbols[symbolIndices[i]]);
                    ((Button) t).setTextSize(TypedValue.COMPLEX_UNIT_SP, mediumTextSize);
                }
                t.setId(i+2000);
                t.setLayoutParams(new RelativeLayout.LayoutParams(keyWidth, keyHeight));
            }
            RelativeLayout.LayoutParams keyParams = (RelativeLayout.LayoutParams) t.getLayoutParams();

            //special case for first digit

            if( i == 0){
                keyParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                keyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }else {
                // Same row-wrapping scheme as the sequence cells, but with columns keys per row
                // and ids from 2000.
                if(i==columns*rowCount) {
                    keyParams.addRule(RelativeLayout.BELOW, i - columns + 2000);
                    keyParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    rowCount++;
                }else {
                    keyParams.addRule(RelativeLayout.RIGHT_OF, i - 1 + 2000);
                    if(i>=columns){
                        keyParams.addRule(RelativeLayout.BELOW, i - columns + 2000);
                    }else{
                        keyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    }
                }

            }


            // Picture keys get full vertical margins, text keys half a margin above and fixed
            // padding.
            if(memTestType==2) {
                keyParams.setMargins(marginSide, marginVert, marginSide, marginVert);
                t.setPadding(buttonPadding,buttonPadding,buttonPadding,buttonPadding);
            }else{
                keyParams.setMargins(marginSide, marginVert / 2, marginSide, marginVert);
                t.setPadding(buttonPadding, 8, buttonPadding, 8);
            }

            //Setting listeners for the generated buttons
            // Each button is a letter in the alphabet, or the delete key.
            final View target = t;
            View.OnClickListener listener;

            // Backspace moves answerIndex back one, never below 0, and blanks that cell; the old
            // userAnswers entry stays until the cell is filled again.
            if(i==alphabetSize){
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Presses count only in phase 1, between hideSequence and checkAnswers.
                        if (answerPhase == 1){
                            answerIndex--;
                            if(answerIndex<0) {
                                answerIndex=0;
                            }


                            if(memTestType==2) {
                                ((ImageView) findViewById(answerIndex + 1000)).setImageBitmap(null);
                            }else{
                                ((TextView) findViewById(answerIndex + 1000)).setText(" ");
                            }


                        }

                    }
                };


            }else {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (answerPhase == 1){
                            // The key's alphabet position comes from its id, e.g. id 2004 is
                            // position 4.
                            int position = target.getId()-2000;
                            if(memTestType==2) {
                                ((ImageView)findViewById(answerIndex+1000)).setImageBitmap(bitmaps[symbolIndices[position]]);

                            }else {
                                ((TextView) findViewById(answerIndex + 1000)).setText(symbols[symbolIndices[position]]);
                            }
                            userAnswers[answerIndex] = position;
                            // Filling the last cell checks the whole sequence; the increment after
                            // it does not matter because phase 2 now blocks input.
                            if (answerIndex == sequenceLength - 1) {

                                lastResult = checkAnswers();

                            }
                            answerIndex ++;
                        }
                    }};
            }



            t.setOnClickListener(listener);
            t.setLayoutParams(keyParams);
            buttonWrapper.addView(t);

        }

    }


    /**
     * True only when the private app file of that name exists.
     */
    public boolean fileExists(Context context,String fName){
        File file = context.getFileStreamPath(fName);
        return file != null && file.exists();
    }

    /**
     * Builds the stats request: the test id and a hash of the id and a fixed string, hashed twice.
     */
    public HashMap buildStatParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        String testID = testId;
        String tempHash = HttpUtils.hash(testID + "HASH_SALT_PLACEHOLDER");
        tempHash = HttpUtils.hash(tempHash);
        params.put("testID", testID);
        params.put("rHash",tempHash);
        return params;
    }

    /**
     * Builds the submission: test id, session key, result JSON, score and a double hash over all
     * of them plus a fixed string.
     */
    public HashMap buildSubmitParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        String uid = QBook.sessionKey;
        String abi = testId;
        String testRes = resultsJson;
        String score = Integer.toString(lastScore);
        String tempHash = HttpUtils.hash(abi + uid + testRes + score + "HASH_SALT_PLACEHOLDER");
        tempHash =HttpUtils.hash(tempHash);
        params.put("testID", abi);
        params.put("userID", uid);
        params.put("results", testRes);
        params.put("score", score);
        // Each byte of xyA is XORed with the byte of ndA at the same index, so ndA must be at
        // least as long as xyA or the loop throws.
        byte[] xyA = ("WZ"+ QBook.lastMessage +"PN").getBytes();
        byte[] ndA=("XOR_KEY_PLACEHOLDER_XOR_KEY_PLACEHOLDER_XOR_KEY_PLACEHOLDER_XOR_KEY_PLACEHOLDER_XOR_KEY_PLACE").getBytes();
        for (int i=0;i<xyA.length;i++){
            xyA[i]=(byte) (xyA[i]^ndA[i]);
        }
        params.put("u", new String(xyA));
        params.put("rHash",tempHash);
        return params;
    }

    /**
     * Removes the pending tick without clearing the active flag, so onResume can continue the same
     * countdown.
     */
    void pauseQuestionTimer(){
        if( (!questionPaused) & questionTimerActive){
            handler.removeCallbacks(questionTick);
            questionPaused = true;
        }
    }

    void pauseEndTimer(){
        if( (!endPaused) & endTimerActive){
            handler.removeCallbacks(endTick);
            endPaused = true;
        }
    }

    /**
     * Running the tick directly shows the second that was pending again and reposts the next one
     * after a full delay.
     */
    void resumeQuestionTimer(){
        if( questionPaused & questionTimerActive){
            questionTick.run();
            questionPaused = false;
        }
    }

    void resumeEndTimer(){
        if( endPaused & endTimerActive){
            endTick.run();
            endPaused = false;
        }
    }

    /**
     * Countdown before the test closes after its final mistake: from 4 it runs at 4, 3, 2, 1 and
     * 0, and the run at 0 calls finishTest about four seconds after it started.
     */
    private final Runnable endTick = new Runnable() {
        @Override
        public void run() {
            int displayMinutes = endSeconds / 60, displaySeconds = endSeconds % 60;
            String timeReport = String.format("%d:%02d", displayMinutes, displaySeconds);
            setTitle(getString(R.string.End_of_session));

            // finishTest stops this timer itself, and answerSubmitted keeps it from recording
            // twice if Back was pressed first.
            if(endSeconds <= 0) {
                finishTest();
            }

            if (endSeconds >= 1) {
                handler.postDelayed(endTick, tickDelayMs);
            }

            --endSeconds;
        }
    };

    /**
     * Opens the test list screen; used on Back from the start screen and when an interstitial
     * closes.
     */
    public void openList(){
        Intent i = new Intent(this, MemoryTestList.class);
        startActivity(i);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        memTestType = intent.getIntExtra("memTestType", 0);
        alphabetSize = intent.getIntExtra("memTestAlphabetSize", 10);

        Display mDisplay = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        mDisplay.getSize(size);
        int width = size.x;
        int height = size.y;


        // Sizes scale with screen width against 1440 px: at 1080 px, (int) 10.5 + 20 gives large
        // text 30 and medium round(30 * 20 / 26) = 23, margins 6, button padding 5 + 2 = 7 and
        // cell padding 3 + 4 = 7.
        largeTextSize = (int) (14  *width/1440f) + 12+8;
        mediumTextSize = (int) Math.round(largeTextSize*20.0/26.0);
        marginSide = Math.round(8f * width / 1440f);
        marginVert = Math.round(8f * width / 1440f);
        buttonPadding = Math.round(6f * width / 1440f)+2;
        gapSide = Math.round(4f * width / 1440f);
        gapVert = Math.round(4f * width / 1440f);
        cellPadding = Math.round(4f * width / 1440f) +4;


        if (QBook.debugMode) {
            android.util.Log.i("MemoryTest","Display Height:" + height + ", Display Width:" + width + ", Font Size Large:" + largeTextSize +", Font size medium:"+mediumTextSize);
        }




        handler = new Handler();
        prefs = getSharedPreferences("MemoryTest", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // The symbol set fixes testId, the CSV name and the alphabet name sent with results, so
        // each set and size keeps separate stats.
        if (memTestType == 0) {
            testId = "Mem_Num"+alphabetSize;
            csvFileName = "Log"+testId+".csv";
            symbols = digits;
            alphabetName = "num";
            symbolIndices = TestUtil.intRange(0,alphabetSize-1) ;
        }else if(memTestType ==1) {
            testId = "Mem_Eng"+alphabetSize;
            csvFileName = "Log"+testId+".csv";
            symbols = letters;
            alphabetName = "engAlph";
            symbolIndices = TestUtil.intRange(0,alphabetSize-1) ;
        }else {
            // Pictures come from one asset image cut into a 6 by 5 grid, and symbolIndices picks
            // alphabetSize of those tiles for this session.
            bitmaps= TestUtil.loadSubBitmaps(getApplicationContext().getAssets(),"animals_30.png", 6, 5,30);
            alphabetName = "pic_animal_30";
            testId = "Mem_Pic"+alphabetSize;
            csvFileName = "Log"+testId+".csv";
            symbols = letters;
            symbolIndices = TestUtil.randomIndices(alphabetSize,bitmaps.length);
        }

        QBook.initAds(getApplicationContext());
        if(QBook.adsEnabled) {
            QBook.requestAd();
        }

        // Closing the interstitial that handleBack shows continues to the test list.
        if(QBook.interstitialAd != null) {
            QBook.interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    openList();
                }
            });
        }


        // Defaults apply on first use: mean 3, variance 4, last and best 3, and no runs.
        meanScore = prefs.getFloat("mMemScoreMean"+ testId, 3);
        varianceScore = prefs.getFloat("mMemScoreVar"+ testId,4 );
        lastScore = prefs.getInt("mMemScoreLast"+ testId, 3);
        bestScore = prefs.getInt("mMemScoreBest"+ testId, 3);
        runCount = prefs.getInt("mNRunMemTest"+ testId,0);


        populationMean= prefs.getFloat("mScoreMeanPopulation"+ testId,0);
        populationVar= prefs.getFloat("mScoreVarPopulation"+ testId,0);
        serverRx = prefs.getInt("mRxFromServer"+ testId,0);
        showPopulationStat = prefs.getInt("mShowThePopulationStat"+ testId,0);


        if (QBook.debugMode) {
            android.util.Log.i("MemoryTest","mNRun"+runCount);
        }
        // A player with no finished runs starts at length 3 whatever mean was stored.
        if (runCount == 0) {
            meanScore = 3.0;
        }
        // The first sequence length is the floor of the mean, e.g. a mean of 5.7 starts at 5; the
        // first showSequence leaves it unchanged because lastResult is -1.
        sequenceLength = (int)Math.floor(meanScore);

        if(sequenceLength<1 ){
            sequenceLength=1;
        }

        AssetManager assetMan = getApplicationContext().getAssets();
        // Loads the local population stats for this test id from assets; its loaded flag chooses
        // local or server stats everywhere.
        populationStat = new  TestStat(testId,assetMan);
        if(! populationStat.loaded & QBook.debugMode) {
            Toast.makeText(getApplicationContext(), "Could not load the stat file for " + testId, Toast.LENGTH_LONG).show();
        }

        showStartScreen();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Only the first back event is handled here; held-key repeats go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            handleBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // Both countdowns are paused so no tick changes the screen while the activity is not
        // visible.
        pauseEndTimer();
        pauseQuestionTimer();

    }

    @Override
    public void onResume() {
        super.onResume();
        // On the start screen there is no timer to resume; only stats are refreshed after the age
        // screen.
        if (screenState == screenState.startScreen) {
            //Update the stats after returning from the user info page
            if(reloadStats) {
                updateUserStats();
                updatePopulationStats();
                if (QBook.debugMode) {
                    Toast.makeText(getApplicationContext(), "updating stat in on resume", Toast.LENGTH_LONG).show();
                }
            }



        } else {
            resumeEndTimer();
            resumeQuestionTimer();
        }
    }

    /**
     * The first tick runs at once, updating the title and posting the next one, before the flag is
     * set.
     */
    void startQuestionTimer(){

        if (  (!questionTimerActive)) {
            questionTick.run();
            questionTimerActive = true;
        }
    }

    void startEndTimer(){

        if ((!endTimerActive)) {
            endTick.run();
            endTimerActive = true;
        }
    }

    /**
     * Removing the callbacks cancels any pending tick; calling this when inactive does nothing.
     */
    void stopQuestionTimer(){
        if (questionTimerActive){
            handler.removeCallbacks(questionTick);
            questionTimerActive = false;
        }
    }

    void stopEndTimer(){
        if (endTimerActive){
            handler.removeCallbacks(endTick);
            endTimerActive = false;
        }
    }


    private class SubmitTask extends AsyncTask<String, Void, String> {
        // Built on the UI thread when the task is made, before startTest can reset resultsJson.
        private final HashMap<String, String> params = buildSubmitParams();

        @Override
        protected String doInBackground(String... urls) {
            // Runs off the UI thread and returns the raw reply text, which onPostExecute passes to
            // parseStats on the UI thread.
            String ret = HttpUtils.post(urls[0], params);
            if (QBook.debugMode) {
                android.util.Log.i("MemoryTest","Mem Test submission:" + params.keySet().toString());
            }

            return ret;
        }

        // onPostExecute when the return of doInBackground arrives
        @Override
        protected void onPostExecute(String result) {
            // The reply carries the same fields as a stats request, so a submission also refreshes
            // the population stats.
            parseStats(result);

        }
    }

    private class StatTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // Built in the background, which is fine because it reads only testId.
            HashMap<String, String> params = buildStatParams();
            String ret = HttpUtils.post(urls[0], params);
            if (QBook.debugMode) {
                android.util.Log.i("MemoryTest","Mem Test getStat:" + params.keySet().toString());
            }
            return ret;
        }

        // onPostExecute when the return of doInBackground arrives
        @Override
        protected void onPostExecute(String result) {
            parseStats(result);

        }
    }

}
