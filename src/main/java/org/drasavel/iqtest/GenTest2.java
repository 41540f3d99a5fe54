/*
 * Runs a timed multiple-choice test of one of several kinds, picked by the intent's type extras,
 * inside one activity that swaps between a start screen, a question screen and an answer review
 * with setContentView, while the integer state records which is shown. Each question is generated
 * at a difficulty that rises after right answers and falls after wrong ones. A repeating Handler
 * tick counts the run down, and a second short tick pauses after each answer before the next
 * question. When a run ends, finishRun folds the score into a running mean, variance and best
 * score kept in shared preferences under keys suffixed with the test id, appends a CSV line and
 * posts the result. StatFetchTask and SubmitTask both pass the server's reply to loadStatResponse.
 * The question list, the preferences and the population figures are static, so they outlive a
 * recreated activity.
 */
package org.drasavel.iqtest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

// General cognitive test activity with its own storage and remote population statistics.

public class GenTest2 extends AppCompatActivity{
	/**
	 * Set from the intent in onCreate. Values 1 to 4 pick a known test, and any other value gets
	 * the demo settings and is reset to 0. It is also stored in each generated Question and picks
	 * the screen that openNextScreen opens.
	 */
	private int testType = 0;
	private int testSubType = 0;
	/**
	 * Points of the current run, added to by the option click handler and reset to 0 by startTest.
	 * It reaches runScore and the saved statistics only through finishRun.
	 */
	private int  score =0;
	/**
	 * Static because buildSubmitParams sends it as the score field. finishRun sets it before it
	 * starts SubmitTask.
	 */
	private static int lastScore;
	private int runScore;
	/**
	 * Running mean over all finished runs. It is restored from preferences in onCreate and updated
	 * incrementally in finishRun.
	 */
	private double scoreMean;
	/**
	 * Spread estimate for the user's own runs. The default of 4 applies only until preferences
	 * supply a value.
	 */
	private double scoreVariance = 4.0;
	private int bestScore;
	/**
	 * Count of finished runs, saved as mNRunGenTest plus the test id. It picks the update formulas
	 * in finishRun, gates the score text, and enables the history button only from 5 runs up.
	 */
	private int runCount;
	/**
	 * Position in questions during review. It is kept across recreation through the saved instance
	 * state.
	 */
	private int questionIndex=0;
	/**
	 * 0 means start screen, 1 a running test and 2 answer review. 3 is set only by the exit
	 * dialog, to leave without scoring. The back key, onResume and onExitRequested all branch on
	 * it.
	 */
	private int state = 0;
	/**
	 * Seconds left in the run, lowered by tickMillis/1000 on each timer tick. The start button
	 * reloads it from the question generator's time limit.
	 */
	private double timeRemaining = 60.0;
	/**
	 * Countdown of the pause after an answer. Each click resets it to answerTimeLimit, so 0.5
	 * gives roughly half a second of coloured feedback.
	 */
	private double answerTimeRemaining = 4.0;
	private double answerTimeLimit = 0.5;
	/**
	 * Built in onCreate as "Log" + testId + ".csv", so each test type and subtype keeps its own
	 * history file.
	 */
	private String csvFileName = "";
	/**
	 * Every question shown in the current run, in order; the last entry is the one on screen. It
	 * is static, so a recreated activity can still review it, and the start button clears it.
	 */
	private static ArrayList <Question> questions;
	/**
	 * One preferences file named "GenTest" serves all test types; the keys are told apart by the
	 * testId suffix.
	 */
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor prefsEditor;
	/**
	 * Flags read by onResume to restart the tick chains that onPause stopped.
	 */
	private Boolean timerRunning = false;
	private Boolean answerTimerRunning = false;
	private Handler handler;
	Runnable timerRunnable;
	Runnable answerTimerRunnable;
	/**
	 * Tick period in milliseconds for both runnables. Each tick subtracts tickMillis/1000 seconds,
	 * so 100 gives 0.1 s steps.
	 */
	public int tickMillis = 100;
	/**
	 * Sent as the results field of a submission. startTest sets it to a single space.
	 */
	private static String results = "test";
	/**
	 * Suffix for every preference key and the CSV name, and sent as testID. For type 1, subtype 0
	 * it is "PF_0".
	 */
	private static String testId = "";
	/**
	 * Built once in onCreate at difficulty 3. Here it supplies only the time limit used for the
	 * run and in the test id.
	 */
	private Question questionGenerator;
	/**
	 * Last population figures from the server, also cached in preferences under testId keys.
	 */
	private static float populationMeanScore;
	private static float populationVarScore;
	/**
	 * Guard that lets finishRun score a run once.
	 */
	private Boolean finished = false;

	/**
	 * Scaled from the screen width in onCreate.
	 */
	private int largeFontSize = 26;
	private int mediumFontSize = 20;
	private int buttonMargin = 8;
	private int buttonMarginVertical = 8;
	private int buttonPadding = 8;
	private int imagePadding = 4;
	/**
	 * Option button i gets id buttonIdBase+i, so the RelativeLayout rules and the click handler
	 * can find buttons by index.
	 */
	private int buttonIdBase = 2973;

	/**
	 * Added to difficulty after a right answer (correctScoreStep) or a wrong one (wrongScoreStep).
	 * The demo test uses ±1.
	 */
	private double correctScoreStep = 0.3;
	private double wrongScoreStep =-0.3;

	private String title;
	private String descriptionFile;
	private String instructions;
	private String questionText;
	private String subjectText;
	private TestStat stat;
	/**
	 * Fields parsed from the server reply in loadStatResponse. rx 1 marks a usable reply, and sh 1
	 * allows the mean to be shown.
	 */
	private static int numberOfEntriesInServer;
	private static int showPopulationStat;
	private static int rxFromServer;
	/**
	 * Height of the start screen's scroll view, set by its layout listener. It stays 0 until that
	 * screen has been laid out once.
	 */
	private static int displayHeight;
	/**
	 * Set when the age screen is opened, so onResume refreshes the statistics text on return.
	 */
	private Boolean returnedFromAgeSet = false;
	/**
	 * Looked up again after every setContentView, because each layout has its own wrappers.
	 */
	RelativeLayout questionWrapper;
	RelativeLayout buttonWrapper;
	// variables to set the layout
  private NestedScrollView scrollLayout;
	/**
	 * Adaptive difficulty, saved per test. showQuestion maps it to sqrt(difficulty+1)-1 for the
	 * generator.
	 */
	private double difficulty;
	
	// Submits the result and receives the population statistics
   private class SubmitTask extends AsyncTask<String, Void, String>
  {
	  	@Override
	  	protected String doInBackground(String... url) {
	  		// Runs off the main thread. It builds the submission fields and posts them to the URL
	  		// given to execute.
	  		String response;
	  		
	  		HashMap<String, String> p;
	  		p =buildSubmitParams();
 		 	response = HttpUtils.post(url[0], p);
 		 	
 		 	if(QBook.debugMode) Log.i("GenTest2","Gen Test submission:"+p.toString());
	        return response;
	      }
	  

	  	@Override
	  	protected void onPostExecute(String response) {
	  		// onPostExecute runs on the main thread, so loadStatResponse may update views.
	  		loadStatResponse(response);
	  	}

   }
  
  /**
   * Fetches population statistics without sending a score. It posts only the test id and its hash.
   */
  private class StatFetchTask extends AsyncTask<String, Void, String>
  {
  	
      @Override
	  protected String doInBackground(String... url) {
      	String response;
      	
    	HashMap<String, String> p;
  		p =buildStatParams();
		response = HttpUtils.post(url[0], p);
			if(QBook.debugMode) Log.i("GenTest2","Mem Test getStat:"+p.toString());
		return response;
      	}
      

      @Override
      protected void onPostExecute(String response) {
		  loadStatResponse(response);
      }

  }
  
  /**
   * The height comes from the static displayHeight, which the start screen's layout listener sets.
   * It stays 0 until that screen has been laid out once. Half the scroll height is split over
   * rowCount rows. For example, displayHeight 1600, rowCount 2,
   * leftMargin 8 and rightMargin 0 give (800-32)/2 = 384.
   */
  private int getLayoutButtonHeight(int rowCount, int leftMargin, int rightMargin){
	  return (displayHeight/2 - rightMargin*2 - leftMargin*2 *rowCount )/ rowCount ;
  }
  
  private String buildPopulationText(double populationMean, double populationVar, double userMean, int age){
	  // The age argument is passed through unchanged: updateUserScore gives the user's age, 0 when
	  // that age is outside the bundled range, and -1 for server figures.
	  return TestUtil.describeAbility(getApplicationContext(), subjectText, populationMean, populationVar, userMean, age);
  }
  
  // CSV tools
  private String joinCsvFields(String[] labels){
	// Fields are joined with commas and no quoting. An empty array gives an empty string.
	StringBuilder b;
	b=new StringBuilder();
	
  	for(int i=0; i<labels.length; i++){
  	   b.append(labels[i]);
  	   if(i!=labels.length-1){
  	   		b.append(',');
  	   	}
  	}
  	return b.toString();
  }


  private void appendToFile(Context c, String filename, String s){
		
		try {

		  	// MODE_APPEND keeps the existing content. An IOException is only logged, and only in
		  	// debug mode.
		  	OutputStreamWriter f = new OutputStreamWriter(c.openFileOutput(filename, Context.MODE_APPEND));
		  	f.append(s);
		  	f.close();

		  } catch (IOException e) {
		    if(QBook.debugMode) Log.d("GenTest2","File append failed: " + e.toString());
		  } 
  }
  
  private void writeCsvRecord(Context c, String filename, String[] labels, String[] values ){
	  String str =joinCsvFields(labels);
	  String vstr =joinCsvFields(values);
	  
	  
	  // The header is written only when the file is new. Each later record is preceded by CRLF, so
	  // the file never ends with a line break.
	  if(fileExists(c,filename))
	  {
		  appendToFile(c,filename,"\r\n"+vstr);
	  }
	  else
	  {
		  writeToFile(c,filename,str+"\r\n"+vstr);
	  }
	  
  }


 
  private void loadStatResponse(String response){
		// Every field is parsed before rx is checked. The static fields therefore change even when
		// rx is not 1, but only a reply with rx 1 is saved to preferences.
		rxFromServer=HttpUtils.readInt(response,"rx");
		populationMeanScore = (float) HttpUtils.readDouble(response,"mean");
		populationVarScore = (float) HttpUtils.readDouble(response,"var");
		numberOfEntriesInServer=HttpUtils.readInt(response, "n");
		showPopulationStat=HttpUtils.readInt(response, "sh");
		
		if(QBook.debugMode) Log.i("GenTest2",response);
		if(QBook.debugMode) Log.i("GenTest2","rx:"+rxFromServer);
		if(QBook.debugMode) Log.i("GenTest2","Mean population score:"+String.format("%.1f", populationMeanScore));
        
		//Save the fetched values
        if(rxFromServer==1){
        	// Caches the figures under testId keys so onCreate can show them before the next fetch
        	// returns.
        	prefsEditor.putFloat("mScoreMeanPopulation"+testId, populationMeanScore);
        	prefsEditor.putFloat("mScoreVarPopulation"+testId, populationVarScore);
        	prefsEditor.putInt("mShowThePopulationStat"+testId,showPopulationStat);
        	prefsEditor.putInt("mRxFromServer"+testId, rxFromServer);
        	prefsEditor.putInt("mNumberOfEntryInServer"+testId, numberOfEntriesInServer);
        	prefsEditor.commit();
        	
        	// The text views are refreshed only after the commit. Any exception during the refresh
        	// is caught and dropped, and the values stay saved.
        	try {
				updateUserScore();
				updatePopulationStat();
		} catch (Exception e) {
		}
        } 
  }
	
  private  void saveResultLog(String fileName, int currentScore, float sME, float sVE){
	    // Save the results
	    	Long tsLong;
		    // The record has five fixed columns, matching the five labels.
		    String [] labels = new String [5];
	    	String [] values = new String [5];
	    	
	        // Whole seconds since the Unix epoch.
	        tsLong = System.currentTimeMillis()/1000; //milli  to seconds
	        labels[0]="UTIME";
	        values[0]=tsLong.toString();

	        labels[1]="DATE";
	        Calendar cal = Calendar.getInstance();
	        // Local time from the device's default time zone and locale.
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        values[1]=sdf.format(cal.getTime());

	        labels[2]="SCORE";

	        values[2]=Integer.toString(currentScore);
	        
	        labels[3]="MEAN SCORE";
	        // Locale.US keeps the decimal point a dot, so the decimal does not add a comma to the
	        // comma-separated line.
	        values[3]=String.format(Locale.US,"%.2f",sME);
	       
	    	labels[4]="STD SCORE";
	    	// The STD column holds the square root of the variance. For example, a variance of 2.5
	    	// is written as 1.58.
	    	values[4]=String.format(Locale.US,"%.2f",Math.sqrt(sVE));
	    	
	    	writeCsvRecord(getApplicationContext(),fileName,labels,values);
  }
  
  /**
   * The screen width is split into perRow columns, and each button gets leftMargin on both
   * sides. For example, width 1440, perRow 3 and margin 8 give (1440-48)/3 = 464. perRow must
   * be positive.
   */
  private int getDisplayButtonWidth(int perRow, int leftMargin, int rightMargin){
	  Display display = getWindowManager().getDefaultDisplay();
      Point size = new Point();
	  display.getSize(size);
	  return (size.x - rightMargin*2 - leftMargin*2 *perRow )/ perRow ;
  }
  
  private void writeToFile(Context c, String filename, String s){
		
	  try {
		  
		  // MODE_PRIVATE replaces any existing file, so it is used only when fileExists reports
		  // none.
		  OutputStreamWriter f = new OutputStreamWriter(c.openFileOutput(filename, Context.MODE_PRIVATE));
		  f.write(s);
		  f.close();

		  } catch (IOException e) {
		    if(QBook.debugMode) Log.d("GenTest2","File write failed: " + e.toString());
		  } 
 }
  
  private void showExitDialog(){
	  // Offers exit without scoring (state 3), exit with scoring (state 1) and resume.
	  // onExitRequested then acts on the state set here.
	  AlertDialog.Builder menu = new AlertDialog.Builder(this);
	  
	  menu.setTitle(getString(R.string.Resume)+"/"+
			  getString(R.string.Exit)+"?");
      menu.setMessage(getString(R.string.Do_you_want_to_exit_the_test_early));
      menu.setPositiveButton(getString(R.string.Exit), new DialogInterface.OnClickListener() {
	      @Override
		public void onClick(DialogInterface dialog, int which){
	      dialog.dismiss();
	 	  // State 3 makes onExitRequested stop the timers and return to the start screen without
	 	  // calling finishRun.
	 	  state = 3;
	 	  onExitRequested();
		  }
      });
      
      menu.setNeutralButton(getString(R.string.Exit)+" "+
    		  getString(R.string.And)+" "+
    		  getString(R.string.score), new DialogInterface.OnClickListener() {
	      @Override
		public void onClick(DialogInterface dialog, int which){
	      dialog.dismiss();
	 	  // State 1 makes onExitRequested score the partial run through finishRun before showing
	 	  // the start screen.
	 	  state = 1;
	 	  onExitRequested();
		  }
      });
      menu.setNegativeButton(getString(R.string.Resume), new DialogInterface.OnClickListener() {
          @Override
		public void onClick(DialogInterface dialog, int which)
          {
          	dialog.dismiss();
          }
      });
      AlertDialog alert = menu.create();
      alert.show();
  }
  
  /**
   * Every exit request adds one to QBook.exitCount. In state 0 an interstitial is shown when that
   * count is a multiple of QBook.interstitialInterval. The method then returns, and the ad's onAdClosed
   * listener opens the next screen.
   */
  private void onExitRequested(){
	  
	  ++QBook.exitCount;

	  // Only state 0 leaves the activity. The other states return to the start screen and skip the
	  // ad check.
	  switch(state){
	  		case 0:
	  			if(QBook.interstitialAd!=null && 
	  			   QBook.interstitialAd.isLoaded() &&
	  			   QBook.testsEnabled &&
	  			   (QBook.exitCount%QBook.interstitialInterval)==0){
	  				QBook.showAd();
	  				return;
	  			}
	  			break;
	  			
	  		// The timers are stopped before finishRun, so a tick cannot finish the same run again.
	  		case 1:
	  			state=0;
	  			stopTimer();
	  			stopAnswerTimer();
	  			finishRun();
	  			showStartScreen();
	  			return;
	  			
	  		// Back from the review goes to the start screen.
	  		case 2:
	  			state=0;
	  			showStartScreen();
	  			return;
	  			
	  		case 3:
	  			state=0;
	  			stopTimer();
	  			stopAnswerTimer();
	  			showStartScreen();
	  			return;
	  		
	  		default:
	  			break;
	  }
	  
	  // Reached from state 0 when no ad is shown, and from any state value not listed.
	  openNextScreen();
   }
  
  private HashMap buildSubmitParams(){
	HashMap<String,String> h;
  	
	h = new HashMap<String,String>();

	// The check value is HttpUtils.hash applied twice to the test id, session key, results and
	// score joined with a fixed suffix. Changing any field without recomputing it gives a
	// different rHash.
	String myID = QBook.sessionKey;
	String myCTid = testId;
	String myResult = results; 
	String myScore = Integer.toString(lastScore); 
	String m = myCTid + myID + myResult + myScore + "HASH_SALT";
	String rHash = HttpUtils.hash(HttpUtils.hash(m));

    
    h.put("testID",myCTid);
    h.put("userID",myID );
    h.put("results",myResult);
    h.put("score",myScore);
    
    // Each byte of the wrapped message is XORed with the byte at the same index of the second
    // array. The result is rebuilt as a String with the default charset and sent as u.
    byte [] aStr = ("WZ"+QBook.lastMessage+"PN").getBytes(); 
    byte [] bStr = "XOR_KEY_PLACEHOLDER".getBytes();
    // XOR aStr with bStr
    for (int i = 0; i < aStr.length; i++) {
	    aStr[i] ^= bStr[i];
	}
    String adulteratedUserID = new String(aStr);
   	h.put("u",adulteratedUserID );

    h.put("rHash",rHash);
    
    return h;
  }

  private HashMap buildStatParams(){
	HashMap<String,String> h;
  	
	h = new HashMap<String,String>();

	String myCTid = testId;
	
	// Only the test id goes into the hash here, because the stat request sends no user data.
	String m = myCTid + "HASH_SALT";
	String rHash = HttpUtils.hash(HttpUtils.hash(m));

	h.put("testID",myCTid);
    h.put("rHash",rHash);
    
    return h;
  }
  
  /**
   * The finished flag makes this run once per test. startTest clears it. Both the timer
   * expiry and the exit dialog can reach this method.
   */
  private void finishRun(){
 	 // Both the timer expiry and the exit dialog can reach this, and the flag makes the second
 	 // call do nothing.
 	 if(!finished){
 	  finished = true;
 	  runScore = score;
 	  
 	  // Update the User score
 	  if( (runCount == 0) | (runScore > bestScore)){
 		 // On the first run any score becomes the best. After that, only a strictly higher score
 		 // replaces it.
 		 bestScore = runScore;
 	  }
 	  if(runCount == 0){
 		 // For example, the first run scoring 5 sets the mean to 5.
 		 scoreMean = runScore;
 	  }
 	  else{ 
 	  	 // Incremental mean over runCount+1 runs. With a mean of 6 over 2 runs and a new score of
 	  	 // 3 it gives (12+3)/3 = 5.
 	  	 scoreMean = (scoreMean *(double)runCount + (double) runScore)/
 	  				(double) (runCount +1);
 	  }
 	  if(runCount==1){
 	    // With two runs, the variance is the squared gap between the new mean and the new score.
 	    // For example, runs of 5 and 7 give a mean of 6 and a variance of 1.
 	    scoreVariance = (scoreMean - (double) runScore)*
 	    		        (scoreMean - (double) runScore);
 	  }
 	  else if (runCount>1){
 	    // Weights the old variance by runCount-1 and adds the squared gap to the new mean, divided
 	    // by runCount. Old variance 1 with runCount 2, new mean 5 and score 3 gives (1+4)/2 = 2.5.
 	    scoreVariance = (scoreVariance *(double)(runCount -1) + 
 	    		         (scoreMean - (double) runScore)*(scoreMean - (double) runScore))
 	    		        /((double) runCount); 
 	  }
	   lastScore =runScore;

 	  // Save the User score
 	  runCount++;
 	  // runCount is raised before saving, so the stored count includes this run.
 	  prefsEditor.putInt("mNRunGenTest"+testId,runCount);
 	  prefsEditor.putFloat("mScoreMean"+testId, (float)scoreMean);
 	  prefsEditor.putFloat("mScoreVar"+testId, (float)scoreVariance);
 	  prefsEditor.putInt("mScoreLast"+testId, lastScore);
 	  prefsEditor.putInt("mScoreBest"+testId, bestScore);
 	  prefsEditor.putFloat("mDifficulty"+testId, (float)difficulty);
	  prefsEditor.commit();

 	  // The CSV line gets the updated mean and variance, so each row shows the statistics after
 	  // that run.
 	  saveResultLog(csvFileName,lastScore,(float)scoreMean,(float)scoreVariance);
 	  
 	  // Runs after lastScore is set, because buildSubmitParams reads it.
 	  new SubmitTask().execute("https://stats.example/submit");

	}
  }
    
  private void startTest(){	
	  	  // The test layout has to be set before the wrappers are looked up and showQuestion fills
	  	  // them.
	  	  setContentView(R.layout.activity_gen_test);
	      state = 1;
	      finished=false;
	      score = 0;

	      // Resets the submitted results field to a single space for the new run.
	      results=" ";
	      questionWrapper = findViewById(R.id.question_wrapper);
	      buttonWrapper = findViewById(R.id.button_wrapper);
	      showQuestion();
	      // The first question is on screen before the countdown starts. startTimer also removes
	      // any pending tick, so a repeat call does not double the speed.
	      startTimer();
	    
  }
  
  /**
   * The start screen leaves finished set until the next run starts, so a run is scored once.
   */
  private void showStartScreen(){
	  	// Sets state 0 directly, because both timer expiry and the exit paths land here.
	  	state = 0;
	  	setContentView(R.layout.activity_gen_test_start_wrapper);
		ImageButton startImageButton = findViewById(R.id.button_start);
	  	Button historyButton = findViewById(R.id.button_history);
	  	Button refreshStatButton = findViewById(R.id.button_refresh_stat);
	  	Button viewAnswersButton = findViewById(R.id.button_view_answers);
	  	Button setAgeButton = findViewById(R.id.button_set_age);
	    TextView mainInstructions = findViewById(R.id.text_view_mem_test_howto);
	    TextView moreInstructions = findViewById(R.id.more_instruction);
	    
	    setTitle(title);
	    
		// Both refreshes need the views of the layout just set.
		updateUserScore();
	  	updatePopulationStat();

		// Bundled statistics make the manual refresh unneeded but allow an age-specific
		// comparison, so the age button is shown only then.
		if(stat.loaded){
			refreshStatButton.setVisibility(View.GONE);
			
  			// The flag is set before starting the age screen, so onResume refreshes the text on
  			// return.
  			final Intent openAgeSetup = new Intent(this, uInfo.class);

			setAgeButton.setOnClickListener(new View.OnClickListener() {
	  	        public void onClick(View v) {
	  	        	returnedFromAgeSet=true;
	  	        	startActivity(openAgeSetup);
	  	        }
	  	    });

		}
		else{
		  setAgeButton.setVisibility(View.GONE);
		  // Without bundled statistics, the refresh button starts a new fetch that updates the
		  // text through loadStatResponse.
		  refreshStatButton.setOnClickListener(new View.OnClickListener() {
	  	        public void onClick(View v) {
	  	        	(new StatFetchTask()).execute("https://stats.example/q_stat");
	  	        }
	  	    });
		  
		}
		
    	mainInstructions.setText(instructions+"."+"\n"+getString(R.string.Connect_to_internet_stat)+".");
    	
    	// An empty descriptionFile (mental arithmetic and demo) hides the more-instructions link.
    	if(descriptionFile.length()>0){
	    	moreInstructions.setOnClickListener(new View.OnClickListener() {
		  	        public void onClick(View v) {
		  	        		openDescription();
		  	        	}
		  	    }
		  	);
    	}
    	else{
    		moreInstructions.setVisibility(View.GONE);
    	}
		    
	    
	    startImageButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {	   
		        	
		        	state=1;
		        	// Reloads the run length here, because a restored run started from onCreate
		        	// keeps the field's initial 60 s.
		        	timeRemaining = questionGenerator.getTimeLimit();
		        	
		        	// The old run's questions are dropped before startTest adds the first new one.
		        	questions.clear();
		        	
		        	startTest();
		        	
		           }});
		    
		 // Review is offered only when a run has left questions in the list.
		 if(questions!=null && questions.size()!= 0)
			{

			    viewAnswersButton.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	state=2;
				        questionIndex=0;
				        showAnswers();
		           	}
		        });
		}
  		else {	
  			viewAnswersButton.setEnabled(false);
		 }  
		    
	    final Intent csvIntent = new Intent(this,CsvDisplay.class);	 
	    // History opens only from the fifth finished run on. The CSV name is passed as an extra.
	    if(runCount >4){
	    historyButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	csvIntent.putExtra("csvFileName", csvFileName );
		        startActivity(csvIntent);
	        	}
	    });
	    	    
	    	    
	    }
	    else{
	    	historyButton.setEnabled(false);
	    }
	    // The listener below fills the static displayHeight that getLayoutButtonHeight reads on
	    // the next question screens.
	    scrollLayout = findViewById(R.id.layout_memtest_start);
	    // Records the scroll view height for getLayoutButtonHeight. The listener fires on every
	    // layout pass.
	    scrollLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					displayHeight = scrollLayout.getHeight();
				}
			});

  }
  
  private void showQuestion(){
	  	// Views from the previous question are removed before a new one is built.
	  	questionWrapper.removeAllViews();
	  	buttonWrapper.removeAllViews();
	  	int displayWidth;
	  	int displayHeight;
	  	
	  	// Set up display dependent sizes
	    Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    
	    displayWidth=size.x;
	    // This local displayHeight hides the static field and sizes only the question image: half
	    // the width, so a width of 1440 gives 720.
	    displayHeight = (int) (displayWidth*3/6.0);
	    
		Question question;
	
		// Maps the stored difficulty to sqrt(d+1)-1, so 0 stays 0, 3 gives 1 and 8 gives 2, which
		// slows the climb at higher levels.
		question = new Question(testType, testSubType, Math.sqrt(difficulty+1.0)-1.0)   ;
		
		if(QBook.debugMode){
			Log.d("GenTest2","mOptionCodes"+ Arrays.toString(question.values)+
					", Dificulty"+ difficulty +
					"AQ Diff" + question.difficulty);
			Toast.makeText(this, "Difficulty"+question.difficulty, Toast.LENGTH_LONG).show();
		}

		// Added before the click handler can run, so the handler's questions.size()-1 always
		// points at this question.
		questions.add(question);
		
		Bitmap bitmap = question.getBitmap();
		String suffix = question.getLabel();
	    Bitmap buttonImages[] = question.getBitmaps();

		TextView t = findViewById(R.id.gen_test_question);
		t.setText(questionText);
		t.setTextSize(18);
		SpannableString s;
		
		// With a label, the question text is followed by the label at 1.5 times the size in black.
		// Otherwise the plain text set above stays.
		if(suffix!=null && suffix.length()>=1 ){
			s=new SpannableString(questionText);
			s.setSpan(new RelativeSizeSpan(1f), 0, s.length(), 0);
		
			SpannableString ss=new SpannableString(suffix);
			ss.setSpan(new RelativeSizeSpan(1.5f), 0, ss.length(), 0);
			ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss.length(), 0);
		
		    t.setText(TextUtils.concat(s,"\n\n ",ss));

		}

		// Without an image, the question area is collapsed to weight 0 and the option grid gets
		// weight 1.5, so the buttons use the freed space.
		if(bitmap !=null){
	        ImageView imageView = new ImageView(this); 
	        imageView.setImageBitmap(bitmap);

	        imageView.setPadding(imagePadding,imagePadding,imagePadding,imagePadding);
	        
	        imageView.setLayoutParams(new RelativeLayout.LayoutParams(
	        		displayWidth,
	        		displayHeight));

	        RelativeLayout.LayoutParams iParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
	        iParams.addRule(RelativeLayout.BELOW, R.id.gen_test_question);
	        imageView.setLayoutParams(iParams);
	        questionWrapper.addView(imageView);

		}
		else{
			LinearLayout.LayoutParams qLayoutParams;
			qLayoutParams=(LinearLayout.LayoutParams) questionWrapper.getLayoutParams();
			qLayoutParams.weight =0;
			questionWrapper.setLayoutParams(qLayoutParams);
			questionWrapper.setVisibility(View.GONE);
			
			LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)buttonWrapper.getLayoutParams();
			lParams.weight =1.5f;
			buttonWrapper.setLayoutParams(lParams);
			
		}
		
		// correctIndex is copied to a local so the click handler can capture it.
		int perRow = question.optionsPerRow;
		int correctIndex = question.correctIndex;
		
		int nextRow =1;
		
		int buttonLayoutWidth;
		int buttonLayoutHeight;
	    
		buttonLayoutWidth = getDisplayButtonWidth(perRow,buttonMargin,0);
	    // The row count is itemCount/perRow rounded up. For example, 5 options at 3 per row need 2
	    // rows.
	    buttonLayoutHeight = getLayoutButtonHeight((int) Math.ceil((float)question.itemCount/(float)perRow),buttonMarginVertical,0);
		
	    for (int i = 0; i < question.itemCount; i++) {
		    //set the properties for button
	    	RelativeLayout.LayoutParams layoutParams;
	    	
	        Button button = null;
	        ImageButton iButton =  null;
	        
	        View currentButton = null;
	        
	        // An option with a bitmap becomes an ImageButton, and the rest become text buttons.
	        if(buttonImages[i]!=null){
	            iButton =  new ImageButton(this); 
	            currentButton = iButton;
	            iButton.setScaleType(ImageView.ScaleType.CENTER);
	            iButton.setAdjustViewBounds(true);
	            iButton.setImageBitmap(buttonImages[i]);
	        }
	        else{
	            button = new Button(this);
	            currentButton = button;
	            button.setText(question.labels[i] );
	            // Labels longer than 7 characters use 18 instead of 24, so they fit the button
	            // width.
	            if(question.labels[i].length()>7){
	                button.setTextSize(18);
	            }
	            else{
	                button.setTextSize(24); 
	            }
	            
	        }
	        
	        currentButton.setPadding(4,4,4,4);
	        // The ids have to be set before later buttons refer to them in BELOW and RIGHT_OF
	        // rules.
	        currentButton.setId(buttonIdBase+i);
	        currentButton.setLayoutParams(new RelativeLayout.LayoutParams(
	                buttonLayoutWidth, buttonLayoutHeight));


	        layoutParams = (RelativeLayout.LayoutParams)currentButton.getLayoutParams();
	        // The grid is laid out row by row. Button 0 is at the top left. Every index that is a
	        // multiple of perRow starts a new row below the button perRow places earlier. The
	        // others sit right of their predecessor. With perRow 3, button 3 goes below 0 and
	        // button 4 right of 3 and below 1.
	        if(i==0){
	        	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        	
	        }
	        else if(i == nextRow*perRow){
	            layoutParams.addRule(RelativeLayout.BELOW, i-perRow+buttonIdBase);
	        	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        	++nextRow;

	        }
	        else{
	           layoutParams.addRule(RelativeLayout.RIGHT_OF, i-1+buttonIdBase);
	           if(i>=perRow){
	             layoutParams.addRule(RelativeLayout.BELOW,i-perRow+buttonIdBase);
	           }
	           else{
	             layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	           }
	        }
	        
	        layoutParams.setMargins(buttonMargin, buttonMarginVertical, buttonMargin, buttonMarginVertical);
	        currentButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

	        // Final copy of i, so each listener keeps its own option index.
	        final int optionIndex = i;
	        
	        currentButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	               if(correctIndex == optionIndex){
	            	   v.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.LightGreen));
	            	   // A right answer adds the question's points, a wrong one its penalty.
	            	   // Only the wrong branch clamps score and difficulty at 0.
	            	   score = score + questions.get(questions.size()-1).points;
	            	   difficulty  = difficulty + correctScoreStep;
	               }
	               else{
	            	   v.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.LightPink));
	                   score = score + questions.get(questions.size()-1).penalty;
	            	   difficulty  = difficulty + wrongScoreStep;
	            	   
	            	   if(difficulty<0){
	            		   difficulty=0;
	            	   }
	            	   if(score<0){
	            		   score=0;
	            	   }
	            	   
	               }
	               // After the first tap, every option gets a no-op listener, so later taps on the
	               // same question change nothing.
	               for (int i = 0; i < questions.get(questions.size()-1).itemCount; i++) {
	 	               findViewById(buttonIdBase+i).setOnClickListener(new View.OnClickListener() {
	 		            public void onClick(View v) {
	 		     	        	//Do nothing
	 	          	        	}
	 	      	         });
	               }
	               // chosenIndex is what the review uses to colour and score this question.
	               questions.get(questions.size()-1).chosenIndex = optionIndex; 
	               // The run clock is stopped during the feedback pause, so the pause does not use
	               // up test time. The answer timer restarts it after the next question.
	               answerTimeRemaining = answerTimeLimit;
	               stopTimer();
	               startAnswerTimer();
	            }
	        });
	        
	        //add button to the layout
	        currentButton.setLayoutParams(layoutParams);
	        buttonWrapper.addView(currentButton);
	    }
  }
  
  private void openDescription(){

	    final Intent intent = new Intent(this,ContentViewer.class);
	    
	    // The description asset name is passed to the viewer as the content extra.
	    intent.putExtra("content",descriptionFile);
	    
	    startActivity(intent);
	    
  }
  
  /**
   * The source for the population line is, in order: bundled statistics, then server values when
   * rx==1, otherwise a prompt to connect. Server averages are shown only when sh==1.
   */
  private void updatePopulationStat(){
	  String s;
	  TextView population_stat;
	  String format;
	  population_stat = findViewById(R.id.text_view_population_stat);

	  // Debug mode shows three decimals, and normal mode one.
	  if(QBook.debugMode) format = "%.3f";
	  else format = "%.1f";
	  
	  // Get from the internal stat
	
	  if(stat.loaded){
		// The bundled statistics win over server figures. The age-specific line is added only when
		// the age is in the file's range.
		s= getString(R.string.Average_population_score)+": "+ String.format(format, stat.defaultMean);
		if(stat.isAgeInRange(QBook.userAge))
			s=s+"\n"+getString(R.string.Average_population_score)+
			   " "+getString(R.string.in_your_age)+"("+QBook.userAge+
			   "): "+String.format(format, stat.getMean(QBook.userAge));
		else 
			s= s+"\n"+getString(R.string.You_have_not_entered_a_valid_age)+". "+
			getString(R.string.Set_your_age_to_see);

		if(QBook.debugMode) s=s+"\n"+"Only in Debug: score std from file"+ String.format(format, stat.defaultStd)+
						"Std at age:"+String.format(format, stat.getStd(QBook.userAge));
	  }
		
	  else 	if(rxFromServer==1){
		  // The server mean is shown only when sh is 1. Otherwise a not-available message appears,
		  // with the figures added only in debug mode.
		  if(showPopulationStat==1)
		     s= getString(R.string.Average_population_score)+": "+ String.format(format, populationMeanScore);
		  else
		  {
			  s="\n"+getString(R.string.Performance_statistics_for_this_na)+".";
			  if(QBook.debugMode) s = s+"\nOnly in Debug:"+getString(R.string.Average_population_score)+": "+
					  String.format(format, populationMeanScore)+"\n Number of submissions: "+numberOfEntriesInServer;
		  }
		  
	  }
	  else{
		  // Neither bundled statistics nor a good server reply: the user is asked to connect.
		  s="\n"+getString(R.string.Connect_to_internet_to_update_pop_stat)+".";
	  }
	  population_stat.setText(s);
  }
  
  private void updateUserScore(){
	  String s;
	  TextView score_stat;
	  score_stat = findViewById(R.id.text_view_user_score);
	  
	  //Get from shared pref
	  		if(runCount >0){
			   // The three lines come from fields loaded in onCreate and updated by finishRun.
			   s= getString(R.string.Last_score)+": "+lastScore;
	           s =s+"\n"+getString(R.string.Best_score)+": "+bestScore;
	           s =s+"\n"+getString(R.string.Average_score)+": "+String.format("%.1f", scoreMean);
	           // The ± term is the square root of the variance. It needs at least two runs,
	           // because one run has no spread.
	           if(runCount >1) 
	           	s =s+"\u00B1"+String.format("%.1f", Math.sqrt(scoreVariance));
			}
	  		else{
	  			s = getString(R.string.Not_tried)+"!";  
	  		}	  

			score_stat.setText(s);

			TextView comparison_stat = findViewById(R.id.text_view_user_score_comp_population_stat);
	  
	  
	  	// The comparison needs at least one run. The bundled statistics are checked before the
	  	// server figures.
	  	if(stat.loaded & (runCount >0)){
	  		s ="";
	  		comparison_stat.setVisibility(View.VISIBLE);
	  		if(stat.isAgeInRange(QBook.userAge)){
				// The file gives a standard deviation, squared here because buildPopulationText
				// takes a variance.
				s= buildPopulationText(stat.getMean(QBook.userAge), Math.pow(stat.getStd(QBook.userAge), 2) ,scoreMean, QBook.userAge);
		   		 if(QBook.debugMode) Toast.makeText(this, "Mean pop Score:"+stat.defaultMean, Toast.LENGTH_LONG).show(); 
			}
	  		else{
	  			// Out of range, the overall mean and spread are used, with age 0.
	  			s= buildPopulationText(stat.defaultMean, Math.pow(stat.defaultStd, 2), scoreMean, 0);
	  		}
	  		 
	  	}
		
	  	else if(				
	  			(rxFromServer==1) & (runCount >0))
	  			
		{
		  // The server already sends a variance, so it is passed without squaring.
		  s = "";
		  comparison_stat.setVisibility(View.VISIBLE);
	      if(showPopulationStat==1){
			   s= buildPopulationText(populationMeanScore, populationVarScore, scoreMean, -1);
		       if(QBook.debugMode){
		    	   Toast.makeText(this, "Mean pop Score from server:"+populationMeanScore, Toast.LENGTH_LONG).show(); 
		       }
			}
	      else{
	    	  // In normal mode a hidden server statistic hides the comparison line and returns
	    	  // before setText.
	    	  if(!QBook.debugMode) {
	    		  s= "";
	    		  comparison_stat.setText(s);
	    		  comparison_stat.setVisibility(View.GONE);
	    		  return;
	    	  }
	    	  s="Only in Debug:"+buildPopulationText(populationMeanScore, populationVarScore, scoreMean, -1);
	  		  
	      }
	  	}
	  	 else{
	  		comparison_stat.setVisibility(View.GONE);
	  		return;
	  	}

		comparison_stat.setText(s);

  }

  
  private void showAnswers(){
	  
	  // Each call sets a new layout and rebuilds the review for questionIndex. The next and
	  // previous buttons call it again.
	  setContentView(R.layout.activity_gen_test_answers);

	  questionWrapper = findViewById(R.id.question_wrapper);
	  buttonWrapper = findViewById(R.id.button_wrapper);
	  
	  final TextView scoreView = findViewById(R.id.text_view_score);
	  
	  ImageButton nextButton = findViewById(R.id.button_next);
	  ImageButton previousButton = findViewById(R.id.button_previous);
		      
	  nextButton.setOnClickListener(new View.OnClickListener() {
		   public void onClick(View v) {
		        	// Next stops at the last question, and previous stops at 0, so questionIndex
		        	// stays within the list.
		        	if(questionIndex < questions.size()-1)
		        		questionIndex++;
		        	showAnswers();
	     }
	  });
	  
	  previousButton.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
		        	questionIndex--;
		        	if(questionIndex < 0)
		        		questionIndex =0;
		        	showAnswers();
		  }
	  });
	  questionWrapper.removeAllViews();
	  buttonWrapper.removeAllViews();
	  
	    Bitmap bitmap; 
	  
	    // Set up display dependent sizes
	    Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int displayWidth=size.x;
	    // The review image is a little smaller than in the test: 2.7/6 of the width, so 1440 gives
	    // 648.
	    int displayHeight=(int) (displayWidth*2.7/6);
   
	    setTitle(title+": "+(questionIndex+1));
	    
	   
	    bitmap = questions.get(questionIndex).getBitmap();
	   
	    String suffix = questions.get(questionIndex).getLabel();
	    Bitmap buttonImages[] = questions.get(questionIndex).getBitmaps();
		
		TextView t = findViewById(R.id.gen_test_question);
		
		t.setText(questionText);
		t.setTextSize(18);
	
		CharSequence m = null;
		SpannableString s;
		
		if(suffix!=null && suffix.length()>=1 ){
			s=new SpannableString(questionText);
			s.setSpan(new RelativeSizeSpan(1f), 0, s.length(), 0);
		
			SpannableString ss=new SpannableString(suffix);
			ss.setSpan(new RelativeSizeSpan(1.5f), 0, ss.length(), 0);
			ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss.length(), 0);
		
		    m =TextUtils.concat(s,"\n\n ", ss);
		    t.setText(m);

		}

	
		final Button hintButton = findViewById(R.id.hint);
		// The hint button is hidden when the question has no hint.
		final String hint = questions.get(questionIndex).hint;
		
	    if(hint!=null){
	    	hintButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	Toast.makeText(getApplicationContext(), hint, Toast.LENGTH_LONG).show();
	          	}
	        });
	    }
	    else{
	    	hintButton.setVisibility(View.GONE);
	    }
	    
	    final Button answerButton = findViewById(R.id.answer);
		final String answer = questions.get(questionIndex).answerText;
		// m is null when the question has no suffix label. The answer button then toggles only the
		// answerShown flag and leaves the text as it is.
		final CharSequence showAnswer = m;
		
	    // The answer button toggles the question text between the label form and label plus
	    // answer. The answerShown flag is stored on the Question, so the toggle state survives
	    // navigation.
	    if(answer!=null){
	    	
	    	answerButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	 
		        	TextView question = findViewById(R.id.gen_test_question); 
		        	if(question!=null){      
		        		if(questions.get(questionIndex).answerShown)
		        		{
		        			if(showAnswer!=null)
		        				question.setText(showAnswer);
		        			questions.get(questionIndex).answerShown = false;
		  	        	}
		        		else
		        		{
		        			if(showAnswer!=null)
		        				question.setText(TextUtils.concat(showAnswer,"\n\nAnswer:\n\n",answer));
		  	        		questions.get(questionIndex).answerShown= true;
		        			
		        		}
		        	}
	         }
	        });
	    }
	    else{
	    	answerButton.setVisibility(View.GONE);
	    }

	    
	    if(bitmap !=null){
	        ImageView imageView = new ImageView(this); 
	        imageView.setImageBitmap(bitmap);
	        imageView.setPadding(imagePadding,imagePadding,imagePadding,imagePadding);
	        imageView.setLayoutParams(new RelativeLayout.LayoutParams(
	        		displayWidth,
	        		displayHeight));
	        RelativeLayout.LayoutParams iParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
	        iParams.addRule(RelativeLayout.BELOW, R.id.gen_test_question);
	        imageView.setLayoutParams(iParams);
	        questionWrapper.addView(imageView);

		}
		else{
			LinearLayout.LayoutParams qLayoutParams;
			qLayoutParams=(LinearLayout.LayoutParams) questionWrapper.getLayoutParams();
			qLayoutParams.weight =0;
			questionWrapper.setLayoutParams(qLayoutParams);
			questionWrapper.setVisibility(View.GONE);
			
			LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)buttonWrapper.getLayoutParams();
			lParams.weight =1.5f;
			buttonWrapper.setLayoutParams(lParams);
			
		}
		
	    int perRow = questions.get(questionIndex).optionsPerRow;
	    int nextRow =1;

		
		int buttonLayoutWidth;
		int buttonLayoutHeight;
	    
		buttonLayoutWidth = getDisplayButtonWidth(perRow,buttonMargin,0);
	    // Padding is added to the vertical margin, and the size is then cut to 95% of the width
	    // and 80% of the height.
	    buttonLayoutHeight = getLayoutButtonHeight((int) Math.ceil((float)questions.get(questionIndex).itemCount/(float)perRow),
	    		buttonMarginVertical+buttonPadding,0);
	    
	    buttonLayoutWidth=(int)(0.95*buttonLayoutWidth);
	    buttonLayoutHeight=(int)(0.8*buttonLayoutHeight);
	    
		
	    for (int i = 0; i < questions.get(questionIndex).itemCount; i++) {
		    //set the properties for button
	    	RelativeLayout.LayoutParams layoutParams;
	    	
	        Button button = null;
	        ImageButton iButton =  null;
	        
	        View currentButton = null;
  
	        if(buttonImages[i]!=null){
	            iButton =  new ImageButton(this); 
	            currentButton = iButton;
	            iButton.setScaleType(ImageView.ScaleType.CENTER);
	            iButton.setAdjustViewBounds(true);
	            iButton.setImageBitmap(buttonImages[i]);
	        }
	        else{
	            button = new Button(this);
	            currentButton = button;
	            button.setText(questions.get(questionIndex).labels[i]);
	            if(questions.get(questionIndex).labels[i].length()>7){
	                button.setTextSize(18);
	            }
	            else{
	                button.setTextSize(24); 
	            }
	            
	        }
	        
	        // Three cases follow. A right choice shows its points and a green button. A wrong
	        // choice shows the penalty, with the chosen button pink and the correct one green.
	        // chosenIndex -1 counts as unanswered, with score 0, the correct option green and the
	        // others yellow.
	        if(  (questions.get(questionIndex).correctIndex == questions.get(questionIndex)
	        		.chosenIndex  ) &
	        		(i  == questions.get(questionIndex)
	        		.chosenIndex  ) ){
	         	scoreView.setText(getString(R.string.score)+": "+questions.get(questionIndex).points);
	        	scoreView.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_round_black_in_green));
	        	if(i == questions.get(questionIndex)
		        		.correctIndex){
	        		     currentButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.LightGreen));  
	            }
	        	
	        }
	        if(  (questions.get(questionIndex).correctIndex != questions.get(questionIndex).chosenIndex ) &
	        		(-1  !=  questions.get(questionIndex)
	        		.chosenIndex  )){
	         	scoreView.setText(getString(R.string.score)+": "+questions.get(questionIndex).penalty);
	        	scoreView.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_round_black_in_red));
	        	if(i == questions.get(questionIndex)
		        		.chosenIndex ){
	        		      currentButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.LightPink));
	        		}
	        	if(i == questions.get(questionIndex)
		        		.correctIndex ){
		        		    currentButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.LightGreen));
		        	}
	        }
	        if(  (-1  ==  questions.get(questionIndex)
	        		.chosenIndex  )){
	         	scoreView.setText(getString(R.string.score)+": "+ "0");
	        	if(i == questions.get(questionIndex)
		        		.correctIndex){
		        	     currentButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.LightGreen));
		        	
	        	}
	        	else{
	        		 currentButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.LightYellow));
   
	        	}
	        }
	       
	        // Ids match the test screen, so the same row-by-row rules place the review grid.
	        currentButton.setId(buttonIdBase+i);
	        currentButton.setLayoutParams(new RelativeLayout.LayoutParams(
	                buttonLayoutWidth, buttonLayoutHeight));
	        layoutParams = (RelativeLayout.LayoutParams)currentButton.getLayoutParams();


	        if(i==0){
	        	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        	
	        }
	        else if(i == nextRow*perRow){
	            layoutParams.addRule(RelativeLayout.BELOW, i-perRow+buttonIdBase);
	        	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        	++nextRow;

	        }
	        else{
	           layoutParams.addRule(RelativeLayout.RIGHT_OF, i-1+buttonIdBase);
	           if(i<perRow){
	             layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	           }
	           else{
	             layoutParams.addRule(RelativeLayout.BELOW, i-perRow+buttonIdBase);
	           }
	        }
	        
	        layoutParams.setMargins(buttonMargin, buttonMarginVertical, buttonMargin, buttonMarginVertical);
	        currentButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
	        currentButton.setLayoutParams(layoutParams);
	        buttonWrapper.addView(currentButton);
	    }

   }
    
  public boolean fileExists(Context c,String fname)
  {
	// Looks in the app's private files directory, the one openFileOutput writes to.
	File file = c.getFileStreamPath(fname);
	return file !=null && file.exists();
  }

    
  public void openNextScreen(){
		Intent intent;
	
		// Mental arithmetic goes back to its test list, and every other type to the first page.
		switch(testType){
		 		case 1:
		 			intent = new Intent(this,FirstPage.class);
					break;
		 		case 2:
		 			// Go to the test list screen
		 			intent = new Intent(this,MentalArtTestList.class);
		 			break;
		 			
		 		default:
		 			intent = new Intent(this,FirstPage.class);
		 	}
    
		startActivity(intent);
	}
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
  
	    String testTypeString;
	    Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int displayWidth = size.x;
	    int displayHeight = size.y;
	    
	    // Font size grows with width. 1440 px gives 34 large and 26 medium, and 720 px gives 27
	    // and 21.
	    largeFontSize = (int) (14.0*displayWidth/1440.0) + 20;
	    
	    mediumFontSize =  (int) Math.round((largeFontSize*20.0)/26.0);
	     
	    // Margins scale as 8 px per 1440 px of width, so 720 px gives 4.
	    buttonMargin = (int) Math.round((8.0*displayWidth)/1440.0);
	    buttonMarginVertical = (int) Math.round((8.0*displayWidth)/1440.0);
	    buttonPadding = 0;
	    
	    // Image padding is 4 px plus a width-scaled part, so 1440 px gives 8.
	    imagePadding = (int) Math.round((4.0*displayWidth)/1440.0) + 4;
	    
	    if(QBook.debugMode) Log.i("GenTest2","Display Height:"+displayHeight+", Display Width:"+displayWidth+
	    		", Font Size Large:"+largeFontSize+
	    		", Font size medium:"+mediumFontSize);

	    this.handler = new Handler();
		QBook.initAds(getApplicationContext());
		if(QBook.adsEnabled) QBook.requestAd();
		// The listener is set on the shared interstitial in every onCreate, so closing the ad
		// opens this activity's next screen. onExitRequested returns without navigating when it
		// shows the ad.
		if(QBook.interstitialAd!=null) QBook.interstitialAd.setAdListener(new AdListener() {
		    @Override
		    public void onAdClosed() {
		        openNextScreen();
		    }
		});
		
    	// Created once per process. Later instances reuse the list.
    	if(questions==null) questions = new ArrayList<Question>();
    	
	    Intent intent=getIntent();

	    // Defaults to type 1 when the extra is missing.
	    testType = intent.getIntExtra("testTypeID", 1);
	    testSubType = intent.getIntExtra("testTypeSubID", 0);
	    
	    
	    questionGenerator = new Question(testType, testSubType,    3);
	
	    switch(testType){
	    			case 1:
	    				title = getString(R.string.Paper_folding);
	    				descriptionFile = "spt3_test_desc.json";
	    				instructions = getString(R.string.Paper_folding_short_instr);
	    				questionText = getString(R.string.paper_folding_question);
	    				subjectText = getString(R.string.Spatial_ability);
	    				testTypeString = "PF";
	    				break;
	    			case 2:
	    				title = getString(R.string.Mental_arithmetic);
	    				descriptionFile = "";
	    				instructions = getString(R.string.Mental_arithmetic_short_instr);
	    				questionText = " ";
	    				subjectText = getString(R.string.Mental_arithmetic);
	    				// Some test ids include the time limit, so runs with different limits keep
	    				// separate statistics.
	    				testTypeString = "MART_T"+questionGenerator.getTimeLimit();
	    				break;
	    			case 3:
	    	    		title = getString(R.string.Cut_letters);
	    	    		descriptionFile = "cut_letter_test_desc.json";
	    	    		instructions = getString(R.string.Put_the_pieces_together_and_find_the_characters);
	    	    		questionText = getString(R.string.Which_one_can_be_made_by_combining_the_given_pieces);
	    	    		subjectText = getString(R.string.Two_dimensional_Spatial_ability);
	    	    		testTypeString = "CL"+"_T"+questionGenerator.getTimeLimit();
	    				break;
	    	    			
	    			case 4:
	    	    		title = getString(R.string.Number_series);
	    	    		descriptionFile = "num_seq_test_desc.json";
	    	    		instructions = getString(R.string.Find_the_missing_number);
	    	    		questionText = getString(R.string.Find_the_missing_number);
	    	    		subjectText = getString(R.string.Mental_arithmetic)+getString(R.string.And)+getString(R.string.numerical_analysis);
	    	    		testTypeString = "NSEQ"+"_T"+questionGenerator.getTimeLimit();
	    	    			
	    	    		break;

	    	    	// Any unknown type becomes the demo with its own score steps and testId
	    	    	// "DEMO__0".
	    	    	default:
	    	    		title = "Demo";
	    	    		descriptionFile ="";
	    	    		instructions ="Demo test.";
	    	    		questionText = " ";
	    	    		subjectText = "Demo test ability";
	    	    		difficulty = 2;
	    	    		correctScoreStep = 1;
	    	    		wrongScoreStep = -1;
	    	    		
	    	    		testType = 0;
	    	    		testSubType  = 0;
	    	    		testTypeString = "DEMO_";
	    	    		break;
	    	    
	    	    }
	    
	    // Every key and the CSV name depend on this. It must be set before preferences are read
	    // below.
	    testId = testTypeString + "_"+testSubType;
	    if(QBook.debugMode)  Toast.makeText(this, "" + testId, Toast.LENGTH_LONG).show();
	    csvFileName = "Log"+testId+".csv";
	
	    // A list left from another test type, judged by its first question, is cleared so the
	    // review does not open it.
	    if(questions!=null && questions.size() != 0){
	    	if(questions.get(0).type != testType) 
	    		questions.clear();
		}
	
	    prefs = getSharedPreferences("GenTest", Context.MODE_PRIVATE);
	    prefsEditor = prefs.edit();
	    
	    // The defaults (mean 3, variance 4, last and best 3, 0 runs) apply to a test never run
	    // before.
	    scoreMean = prefs.getFloat("mScoreMean"+testId,3);
	    scoreVariance = prefs.getFloat("mScoreVar"+testId,4);
	    lastScore = prefs.getInt("mScoreLast"+testId, 3);
        bestScore = prefs.getInt("mScoreBest"+testId, 3);
        runCount = prefs.getInt("mNRunGenTest"+testId,0);
        difficulty=prefs.getFloat("mDifficulty"+testId,0);
	    populationMeanScore =  prefs.getFloat("mScoreMeanPopulation"+testId,0);
	    populationVarScore =  prefs.getFloat("mScoreVarPopulation"+testId,0);
	    rxFromServer = prefs.getInt("mRxFromServer"+testId,0);
	    showPopulationStat = prefs.getInt("mShowThePopulationStat"+testId,0);
	    
	    AssetManager assetManager = getApplicationContext().getAssets();
	    
	    stat = new TestStat(testId, assetManager);
	 	

	    if(!stat.loaded&QBook.debugMode) Toast.makeText(this, "Could not load the stat file for "+testId , Toast.LENGTH_LONG).show(); 
	    
    	if(QBook.debugMode) Log.i("GenTest2","mNRun"+runCount);
	    
	    // With no saved runs the mean is reset to 3. finishRun replaces it with the first score
	    // through its runCount 0 branch.
	    if(runCount ==0 ){
	    	scoreMean=3;
	    }

	    state = 0;
	    if (savedInstanceState==null){
	    	state = 0;
	    }
	    
	    else{
	    	// Recreation restores the screen and the review position. State 1 then runs startTest,
	    	// so an interrupted run starts over with score 0.
	    	state = savedInstanceState.getInt("mState");
	    	questionIndex = savedInstanceState.getInt("mQuestionIndex");
	    }

		(new StatFetchTask()).execute("https://stats.example/q_stat");
	    
	    // A stat fetch is started on every create before the first screen is chosen, so its reply
	    // may arrive on any of the three screens.
	    switch(state)
        {

                case 0:
                	showStartScreen();     		
                	break;

                case 1:
                    startTest();
                	break;

                case 2:
                	showAnswers();
                    break;

                default:
                    showStartScreen();   
                    break;
        }
	    
    }
    
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
  	switch (keyCode)
  	{
  	// What to do on Back key press
  	case KeyEvent.KEYCODE_BACK:
  		// Only the first key event reacts, so a held key does not open several dialogs. During a
  		// test, back asks first. Elsewhere it goes straight to onExitRequested.
  		if (event.getRepeatCount() == 0)
      	{
  				
  				switch(state){
  					case 1:
  						showExitDialog();
  						break;
  					default:
  						onExitRequested();
  						break;
  				}
      			return true;
      	}
  		break;
  	}
  		    
  	return super.onKeyDown(keyCode, event);
  }
  
  public boolean onOptionsItemSelected(MenuItem item) {
	  switch (item.getItemId()) {
		case android.R.id.home:
			// The up button follows the same rules as the back key.
			switch(state){
  				case 1:
  					showExitDialog();
  					break;
  				default:
  					onExitRequested();
  					break;
	  		}
  			return true;
  		default: 
  			return super.onOptionsItemSelected(item);
  	}
  }
    
  @Override
  public void onPause(){
   	super.onPause();
   	
  	if(QBook.debugMode) Log.i("GenTest2","on Pause");
  		
    // stopTimer clears the flag, so it is set back to true to make onResume restart the chain.
    if(timerRunning){
    	stopTimer();
        timerRunning = true;
    }
    if(answerTimerRunning){
      stopAnswerTimer();
      answerTimerRunning = true;
    }
  }

  @Override
  public void onResume(){
      super.onResume();
      
      if(QBook.debugMode) Log.i("GenTest2","on Resume, mState: "+state+"mIsTimer1Running: "+timerRunning);
  		
      // Timers restart only during a test. In other states the flags have no effect.
      if(state==1){
  	    		if(timerRunning) startTimer();
  	    		if(answerTimerRunning) startAnswerTimer();
  		}
  		
	  // Refreshes the age-dependent text after the age screen. The flag stays set, so later
	  // resumes on the start screen refresh again.
	  if(state == 0 && returnedFromAgeSet){
		  updatePopulationStat();
		  updateUserScore();
	  }
  }
  
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
  		// Only state and questionIndex are saved. Questions are static, and onCreate reloads
  		// scores from preferences.
  		savedInstanceState.putInt("mState", state);
  		savedInstanceState.putInt("mQuestionIndex", questionIndex);
  		super.onSaveInstanceState(savedInstanceState);
  }
    
  /**
   * The first tick runs at once, and each tick schedules the next. A chain already scheduled is
   * dropped first, so onResume after onCreate's test runs one chain.
   */
  void startTimer() {
       handler.removeCallbacks(timerRunnable);
       timerRunning = true;       
      timerRunnable.run();
       
    }
    
    void startAnswerTimer(){
        answerTimerRunning = true;
    	// Runs the first tick at once. Unlike startTimer it does not remove a pending tick first.
    	answerTimerRunnable.run();
    }
    
    void stopTimer() {
        handler.removeCallbacks(timerRunnable);
        timerRunning = false;      
    }
    
    
    void stopAnswerTimer() {
        handler.removeCallbacks(answerTimerRunnable);
        answerTimerRunning = false;	
    }
	
	{
        // Instance initializer, run at construction before onCreate. The handler it posts to is
        // created in onCreate, before any timer starts.
        timerRunnable = new Runnable() {

           @Override
            public void run() {  

        	   // Splits the seconds into minutes and seconds. For example, 75.3 shows as 1:15.
        	   int minutes = (int) (timeRemaining/60.0);
        	   int seconds = ((int) timeRemaining)%60;
        	   
        	   final String timeString = String.format("%d:%02d", minutes, seconds);
        		      	   
        		setTitle(getString(R.string.time)+": "+ timeString +", "+getString(R.string.score)+":"+score);
           
        	   // At zero the run is scored and the start screen shown. The decrement below still
        	   // runs, but no further tick is posted.
        	   if(timeRemaining <= 0.0){
         	    	 stopTimer();
         	    	 finishRun();
         	    	 showStartScreen();
        	   }
        	   else{
				    handler.postDelayed(timerRunnable, tickMillis);
        	   }
        	   // The time is lowered after the check and the title, so the title shows the value
        	   // before this tick's step.
        	   timeRemaining = timeRemaining - (double) tickMillis /1000.0;	
           }

        };
    }

    
    {
        // Drives the pause after an answer. When it reaches zero it shows the next question and
        // resumes the run clock.
        answerTimerRunnable = new Runnable() {

           @Override
            public void run() {
           	
           	// The next question is built before startTimer. Because startTimer's first tick sets
           	// the title, the shown score includes the last answer.
           	if(answerTimeRemaining <= 0.0){
         		 stopAnswerTimer();
         		 showQuestion();
       		 	 startTimer();
            }
                else{
                      handler.postDelayed(answerTimerRunnable, tickMillis);
            }
             // With 0.5 s and 0.1 s steps, the floating-point subtraction reaches zero only after
             // about six ticks.
             answerTimeRemaining = answerTimeRemaining - (double) tickMillis /1000.0;
           }

        };
    }
}
