/*
 * Grades the test chosen in QBook against the user's choices, stores the counts back on that
 * shared test, and shows a score, an IQ figure and a grid of per-question outcomes. onCreate does
 * the one-time setup: Facebook login and share callbacks, the banner and interstitial ads and the
 * rate-this-app prompt. It then runs the grading loop and calls showResults. showResults builds
 * the result text and sets shareMessage and canShareToFacebook, which the share menu item and the
 * Facebook button read later. Back or up clears the user's choices and ends in the test list,
 * either directly or after the interstitial closes.
 */
package org.drasavel.iqtest;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class ShowGrade extends AppCompatActivity {
    /**
     * One entry per question: 1 correct, 0 unanswered, -1 wrong; the result grid adapter is filled
     * from it in question order.
     */
    public int[] questionResults;
    public TestGroup currentTest;
    public int testNumber;
    /**
     * These three counters start at zero and are incremented once per question in onCreate, so
     * they assume a fresh activity instance.
     */
    public int correctCount;
    public int incorrectCount;
    public int unansweredCount;
    private AdView adView;
    private Boolean isLandscape;
    /**
     * Request code passed with the share chooser started in shareViaIntent.
     */
    private static int shareRequestCode = 1982;

    /**
     * Set by showResults; onCreateOptionsMenu adds the share item only when it is at least 100.
     */
    int iqScore = 0;
    /**
     * Starts true and is replaced by QBook.debugMode in onCreate; when true, test ad units are
     * used and the rate prompt is shown regardless of the stored preference.
     */
    private Boolean isTestMode=true;
    private Boolean canShareToFacebook=false;
    private ProfileTracker profileTracker;
    private ShareDialog shareDialog;
    private CallbackManager callbackManager;

    /**
     * Records a Facebook share that has to wait for login; in processPendingAction only
     * POST_STATUS_UPDATE leads to any work.
     */
    private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }

    private PendingAction pendingAction = PendingAction.NONE;
    private boolean canPresentShareDialog;
    private SharedPreferences prefs;
    private String shareMessage="";

    /**
     * Scores of 140 and up pass through unchanged; lower scores move a quarter of the way toward
     * 140 and are truncated. Example: 100 gives 100 + 40*0.25 = 110, 87 gives 87 + 13.25 = 100,
     * and 0 gives 35.
     */
    public int normalizeScore(int ageScaledIQ) {
        if (ageScaledIQ>=140){
            return ageScaledIQ;
        }
        return (int) (ageScaledIQ+ (140-ageScaledIQ)*0.25);
    }

    /**
     * Every choice is reset to 0, the value grading treats as unanswered, so the test starts empty
     * next time. The interstitial is shown only if it is loaded and QBook.adsEnabled is set; its
     * close listener from onCreate then opens the test list. Otherwise the list opens at once.
     */
    private void handleBackPress() {
        for(int i=0;i<currentTest.userChoices.length;i++){
            currentTest.userChoices[i]=0;
        }
        InterstitialAd interstitial=QBook.interstitialAd;
        if(interstitial!=null && interstitial.isLoaded() && QBook.adsEnabled) {
            QBook.showAd();
        } else {
            openTestList();
        }
    }


    /**
     * Finishing this activity keeps it out of the back stack, so back from the test list does not
     * return to these results.
     */
    public void openTestList(){
        startActivity(new Intent(this,ShowTestList.class));
        finish();
    }


    /**
     * Shared by ShareDialog and ShareApi.share. Success shows an alert only when a post id comes
     * back, every error shows its message, and a cancel is only logged in debug mode.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        private void showAlert(String title, String message) {
            new AlertDialog.Builder(ShowGrade.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.OK), null)
                    .show();
        }
        @Override
        public void onSuccess(Sharer.Result result) {
            if(QBook.debugMode){
                Log.d("ShowGrade","FB Share Success!");
            }

            final String id = result.getPostId();
            if (id != null) {
                String title = getString(R.string.success);
                String message = "successfully posted pos:"+String.valueOf(result.getPostId());
                showAlert(title, message);
            }
        }
        @Override
        public void onCancel() {
            if(QBook.debugMode) {
                Log.d("ShowGrade", "FB sharenCanceled");
            }
        }
        @Override
        public void onError(FacebookException error) {
            if(QBook.debugMode) {
                Log.d("ShowGrade", String.format("FB share Error: %s", error.toString()));
            }
            showAlert("error",error.getMessage());
        }
    };
    /**
     * Set when the age button opens uInfo; onResume then rebuilds the results once and clears it.
     */
    private Boolean needsRefresh=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below indexes into QBook.tests, so it is loaded from assets first when it is
        // null.
        if (QBook.tests==null) {
            AssetManager assetManager = getApplicationContext().getAssets();
            QBook.loadTests(getApplicationContext(), assetManager);
            if(isTestMode)
                Log.d("ShowGrade", "TestGroup was null in ShowTest, reloaded");
        }
        // Before this assignment isTestMode still holds its initial true, so the reload message
        // above is logged whatever the debug setting.
        this.isTestMode=QBook.debugMode;
        // The SDK is initialised before any Facebook object below is created.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager =CallbackManager.Factory.create();
        // A successful login runs any pending action. A cancel, or an authorization error while an
        // action is pending, shows a dialog and drops the action. Other errors are ignored.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handleSuccess();
                    }

                    @Override
                    public void onCancel() {
                        if (pendingAction != PendingAction.NONE) {
                            showCancelDialog();
                            pendingAction = PendingAction.NONE;
                        }
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        handleError(exception);
                    }

                    private void handleError(FacebookException exception) {
                        if (pendingAction != PendingAction.NONE
                                && exception instanceof FacebookAuthorizationException) {
                            showCancelDialog();
                            pendingAction = PendingAction.NONE;
                        }

                    }

                    private void handleSuccess() {
                        processPendingAction();

                    }

                    private void showCancelDialog() {
                        new AlertDialog.Builder(ShowGrade.this)
                                .setTitle("cancelled")
                                .setMessage("permission not granted")
                                .setPositiveButton("ok", null)
                                .show();
                    }

                });
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);
        // valueOf throws on a null or unknown name; either case falls back to NONE.
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString("com.example.hellofacebook:PendingAction");
            try {
                pendingAction = PendingAction.valueOf(name);
            } catch (Exception ex) {
                pendingAction = PendingAction.NONE;
            }
        }
        // Any profile change retries the pending action; the tracker is stopped in onDestroy.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                processPendingAction();
            }
        };

        // Decides in shareToFacebook whether the share dialog or the direct API is used.
        canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
        setContentView(R.layout.activity_show_grade);

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // A square display counts as portrait.
        isLandscape=width>height;
        LinearLayout layoutAd= findViewById(R.id.layoutAd);
        Button rateAppButton = findViewById(R.id.show_grade_rate_button);
        final Button rateAppNoButton = findViewById(R.id.show_grade_norate_button);
        LinearLayout rateAppLayout = findViewById(R.id.show_grade_rate);
        // The banner is built and loaded only when QBook.adsDisabledFlag is true; otherwise its
        // container is shrunk to zero size.
        if(QBook.adsDisabledFlag) {
            adView = new AdView(this);
            adView.setAdSize(AdSize.LARGE_BANNER);
            AdRequest adRequest;
            // Debug mode uses the test ad unit and a request registered for fixed test devices;
            // otherwise it uses the production unit and a plain request.
            if(isTestMode) {
                adView.setAdUnitId(getString(R.string.banner_ad_unit_id_show_grade_test));
                adRequest = new AdRequest.Builder()
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .addTestDevice("F678E5F2699EF815A48D317FF7D9E043")
                        .addTestDevice("491A206DBA8C80F7FAC07BF35A6B1E7D")
                        .build();


            } else{
                adView.setAdUnitId(getString(R.string.banner_ad_unit_id_show_grade_production));
                adRequest = new AdRequest.Builder()
                        .build();
            }

            layoutAd.addView(adView);
            adView.loadAd(adRequest);
        } else { //hide the ad in layout so it does not affect view layout
            layoutAd.getLayoutParams().height=0;
            layoutAd.getLayoutParams().width=0;
        }
        // The shared interstitial is initialised here, but a new one is requested only while ads
        // are enabled.
        QBook.initAds(getApplicationContext());
        if (QBook.adsEnabled){
            QBook.requestAd();
        }

        InterstitialAd interstitial=QBook.interstitialAd;
        // When the interstitial shown by handleBackPress is closed, the test list opens, which
        // finishes the back path.
        if(interstitial!=null){
            interstitial.setAdListener(new AdListener(){
                @Override
                public void onAdClosed(){
                    openTestList();
                }
            });
        }
        prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        // Defaults to true until the user taps the no-rate button.
        Boolean shouldAskToRate= prefs.getBoolean("askUserToRate", true);
        // This sums scoreStage over all tests. It also averages correctCount/questions over the tests
        // where that ratio is non-zero. For example, ratios 0.9, 0.7 and 0 average to 0.8 over 2
        // tests. The loop runs before this test's counts are stored below, so the current test
        // contributes its earlier correctCount.
        int finishSum=0;
        double avgCorrectRatio=0;
        int ratioCount=0;
        for(int i=0;i<QBook.tests.length;i++){
            finishSum+=QBook.tests[i].scoreStage;
            double correctRatio=QBook.tests[i].correctCount/(double)QBook.tests[i].questions.length;
            if(correctRatio!=0) {
                avgCorrectRatio += correctRatio;
                ratioCount++;
            }
        }
        if(ratioCount>0)
            avgCorrectRatio=avgCorrectRatio/ratioCount;
        // Example: finishSum 6 with average 0.7 passes the first clause; 8 with 0.55 passes the
        // third; 3 with 0.85 passes the last. Debug mode always shows the prompt.
        if((finishSum>4 && finishSum % 3==0 && avgCorrectRatio>0.6d && shouldAskToRate) ||
                isTestMode ||
                (finishSum>7 && avgCorrectRatio>0.5d && shouldAskToRate) ||
                (finishSum>2 && finishSum % 3==0 && avgCorrectRatio>0.8d && shouldAskToRate)) {
            // Declining stores the preference and only relabels the button; the prompt stays
            // visible until the next screen.
            rateAppNoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putBoolean("askUserToRate", false);
                    ed.apply();
                    rateAppNoButton.setText(getString(R.string.Thanks));
                }
            });
            // Opens QBook.playStoreUrl with ACTION_VIEW so the system picks the handler.
            rateAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(QBook.playStoreUrl));
                    startActivity(intent);
                }
            });
        } else{
            rateAppLayout.setVisibility(View.GONE);
        }
        // The test index comes from QBook.selectedTest and is also passed to ShowTest and uInfo as
        // "testNumber".
        testNumber=QBook.selectedTest;
        // currentTest is the shared object in QBook.tests, so every change below is seen by the
        // other activities that read it.
        currentTest=QBook.tests[testNumber];
        setTitle(getString(R.string.Result_for_S,currentTest.title));
        // The equality check comes first, then 0 marks an unanswered question. Example: with
        // correctAnswer 3, choice 3 gives 1, choice 0 gives 0 and choice 2 gives -1.
        questionResults=new int[currentTest.questions.length];
        for(int i=0;i<currentTest.questions.length;i++){
            if(currentTest.questions[i].correctAnswer==currentTest.userChoices[i]){
                correctCount++;
                questionResults[i]=1;
            } else{
                if(currentTest.userChoices[i]==0){
                    unansweredCount++;
                    questionResults[i]=0;
                } else{
                    incorrectCount++;
                    questionResults[i]=-1;
                }
            }
        }
        // These stores happen after the rate check above, which therefore used this test's earlier
        // counts.
        currentTest.correctCount=correctCount;
        currentTest.unansweredCount =unansweredCount;
        currentTest.incorrectCount =incorrectCount;
        // Choices are copied into results only while scoreStage is at most 1, so later attempts
        // leave the recorded choices alone; results must be at least as long as userChoices.
        if(currentTest.scoreStage<=1){
            for(int i=0;i<currentTest.userChoices.length; i++){
                currentTest.results[i]=currentTest.userChoices[i];
            }
        }
        currentTest.graded=1;

        // showResults needs correctCount, so it runs after the grading loop.
        showResults();
        TestResultAdapter adapter=new TestResultAdapter(getApplicationContext());
        if(currentTest.questions!=null){
            for(int i=0;i<currentTest.questions.length; i++){
                adapter.addItem(questionResults[i]);
            }
        }
        // Grid positions equal question indexes because items were added in question order. A
        // click opens ShowTest for this test with currentTestAlt set to that question and viewMode
        // 1 on the shared test.
        ExpandableHeightGridView resultGrid=findViewById(R.id.test_list);
        resultGrid.setExpanded(true);
        resultGrid.setAdapter(adapter);
        resultGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if(currentTest.questions!=null) {
                    Intent intent = new Intent(ShowGrade.this, ShowTest.class);
                    intent.putExtra("testNumber", testNumber);
                    currentTest.currentTestAlt = position;
                    currentTest.viewMode=1;

                    startActivity(intent);
                }
            }
        });

    }


    /**
     * iqScore comes from showResults; onResume invalidates the menu after an age change so this
     * check runs again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(iqScore>=100) {
            getMenuInflater().inflate(R.menu.menu_show_grade, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The menu share goes through the intent chooser in shareResult, not through Facebook.
        if (id == R.id.action_share) {
            shareResult();
            return true;
        } else if (id == android.R.id.home) {
            handleBackPress();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Only the first key-down is handled; repeated events from a held key go to the
        // superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            handleBackPress();
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public void onPause() {
        super.onPause();
        AdView mAdView = adView;
        if (mAdView != null) {
            mAdView.pause();
        }
        // The user record is saved on every pause, so the grading changes made to QBook state are
        // stored.
        QBook.saveUserRecord(getApplicationContext());
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AdView mAdView = adView;
        if (mAdView != null) {
            mAdView.resume();
        }
        if(needsRefresh){
            showResults();
            // The share item shows only for an IQ of 100 or more, which the new age can change.
            invalidateOptionsMenu();
            needsRefresh=false;
        }
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that onCreate reads back.
        outState.putString("com.example.hellofacebook:PendingAction", pendingAction.name());
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        // Tracking stops after the superclass teardown, so the profile callback can no longer
        // start a share.
        profileTracker.stopTracking();
    }

    /**
     * pendingAction is cleared before dispatch, so shareToFacebook can set it again if it still
     * cannot share. POST_PHOTO is accepted but does nothing.
     */
    private void processPendingAction() {
        PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        pendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {
            case NONE:
                break;
            case POST_PHOTO:
                break;
            case POST_STATUS_UPDATE:
                shareToFacebook();
                break;
        }
    }

    /**
     * True only with a current access token that includes the publish_actions permission.
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * The title is shareMessage from showResults. The share dialog is preferred; failing that, the
     * API shares directly when a profile and publish permission exist. Otherwise the share is left
     * pending for the login or profile callbacks.
     */
    private void shareToFacebook() {
        Profile profile = Profile.getCurrentProfile();
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(shareMessage)
                .setContentDescription(
                        "IQ test!")
                .setImageUrl(
                        Uri.parse("http://quizmaker.example/test_images/ic_launcher_512.png"))
                .setContentUrl(Uri.parse("http://quizmaker.example/android.html"))
                .build();

        if (canPresentShareDialog) {
            shareDialog.show(content);
        } else if (profile != null && hasPublishPermission()) {
            ShareApi.share(content, shareCallback);
        } else {
            pendingAction = PendingAction.POST_STATUS_UPDATE;
        }
    }

    /**
     * Lists every activity accepting ACTION_SEND for any type and keeps those whose package or
     * activity name contains one of the listed substrings. Each match gets an explicit intent with
     * the message. Names are lowercased first, so matching ignores case.
     */
    public void shareViaIntent(String message){
        PackageManager pm = getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("*/*");

        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for(int i=0; i<resInfo.size(); i++){
            ResolveInfo ri = resInfo.get(i);
            String packageName =  ri.activityInfo.packageName.toLowerCase();
            String activityName=  ri.activityInfo.name.toLowerCase();
            if(packageName.contains("twitter")
                    || packageName.contains("google.android.apps.plus")
                    || packageName.contains("com.google.android.talk")
                    || packageName.contains("com.viber.voip")
                    || packageName.contains("com.whatsapp")
                    || activityName.contains("com.viber.voip")
                    || activityName.contains("telegram")
                    || packageName.contains("android.gm")){
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                // Order matters: a package that also matches the mail substring takes this
                // plain-text branch. The mail branch converts the message from HTML, adds a
                // subject and uses the rfc822 type.
                if(packageName.contains("twitter")
                        || packageName.contains("google.android.apps.plus")
                        || packageName.contains("com.google.android.talk")
                        || packageName.contains("com.viber.voip")
                        || packageName.contains("com.whatsapp")
                        || activityName.contains("com.viber.voip")
                        || activityName.contains("telegram")){
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    intent.setType("text/plain");
                } else if(packageName.contains("android.gm")) {
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "My IQ score!");
                    intent.setType("message/rfc822");
                }
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }

        }
        // no supported sharing app installed
        if (intentList.isEmpty()) {
            return;
        }
        // The first match becomes the chooser's target and the rest go in as initial intents.
        // Removing it first keeps it from appearing twice. Example: three matches give one target
        // and two extra entries.
        Intent openInChooser = Intent.createChooser(intentList.remove(0), "Share this question to");
        LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivityForResult(openInChooser, shareRequestCode);


    }
    /**
     * QBook.unlockedFlag picks the invitation line, and the store link is appended. If
     * shareMessage is empty, the text starts with the invitation.
     */
    private void shareResult(){
        String tryBody="";
        if(QBook.unlockedFlag){
            tryBody=  "\n You can also try this test: \n";
        }else{
            tryBody=  "\n "+getString(R.string.IQ_test_try_share)+": \n";
        }
        shareViaIntent(shareMessage+tryBody+QBook.playStoreUrl);
    }


    private void showResults(){

        // Scores are scaled to thousandths and truncated, so 0.8567 becomes 856.
        int lastScore=(int) (currentTest.getLastScore()*1000);
        int firstScore=(int)(currentTest.getFirstScore()*1000);
        StringBuilder s = new StringBuilder();

        AssetManager assetManager = getApplicationContext().getAssets();
        // loadStat index 0 gives the first-try IQ and index 1 the current one; both are
        // normalized, but rawIq is kept unnormalized for the greater-than-zero checks.
        int firstTryIq = normalizeScore(QBook.loadStat(currentTest.testId, 0, assetManager));
        int rawIq=QBook.loadStat(currentTest.testId, 1, assetManager);
        iqScore = normalizeScore(rawIq);
        String biggerThan;
        String compareAppendix;
        // A full score of 1000 or more is shown with " > " and a "bigger than" phrase in the share
        // text.
        if(lastScore>=1000){
            biggerThan=" "+getString(R.string.bigger_than)+" ";
            compareAppendix=" > ";
        } else{
            compareAppendix=" = ";
            biggerThan="";
        }

        String resultText=getString(R.string.Correct_answers)+": "+ correctCount+"/"+currentTest.questions.length+".\n";
        resultText+=TestUtil.capitalize(getString(R.string.score)) + ": "+lastScore+"/1000.\n";
        // This preference gates all IQ text, Facebook sharing and result submission below.
        Boolean userInfoAsked= prefs.getBoolean("mUserInfoAsked", false);
        final Button ageButton = findViewById(R.id.button_show_iq);
        final Button shareButton = findViewById(R.id.fb_share_button);
        // The listener is set again on every call; setting needsRefresh makes onResume rebuild the
        // text with the new age.
        ageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                needsRefresh=true;
                Intent intent = new Intent(ShowGrade.this, uInfo.class);
                intent.putExtra("testNumber", testNumber);
                startActivity(intent);
            }
        });

        if(QBook.debugMode){
            Log.i("ShowGrade","QBook.mUserInfoAsked"+QBook.sharedFlag);
        }
        // With rawIq 0, normalizeScore gives 35, so neither branch below runs and shareMessage and
        // canShareToFacebook keep their earlier values.
        if(userInfoAsked){
            if(iqScore>=100) {
                resultText += getString(R.string.IQ_score) + ": " + compareAppendix + iqScore + ".\n";
                shareMessage = getString(R.string.I_got_an_IQ_score,
                        biggerThan+iqScore,currentTest.category);
                canShareToFacebook=true;

            }
            // A raw value of 86 normalizes to 99 and lands here, clearing the share text; 87
            // reaches 100 and is shown instead.
            if(rawIq>0 & iqScore<100){
                resultText+=getString(R.string.IQ_score_is_less_than_100)+ "!\n";
                shareMessage="";
                canShareToFacebook=false;
            }
        } else{
            canShareToFacebook=false;
        }

        // The first-try lines appear only from scoreStage 2 on. compareAppendix keeps any " > "
        // already set from lastScore.
        if(currentTest.scoreStage>=2) {
            s.append(TestUtil.capitalize(getString(R.string.score)) + " (" + getString(R.string.first_try) + "): " + firstScore + "/1000.\n");
            if(userInfoAsked){
                if(firstScore>=1000 ){
                    compareAppendix=" > ";
                }
                if (firstTryIq>=100) {
                    s.append(getString(R.string.IQ_score) + " (" + getString(R.string.first_try) + ") " + compareAppendix + firstTryIq + ".\n");
                }
                if(rawIq>0 & firstTryIq<100){
                    s.append(getString(R.string.IQ_score) + " (" + getString(R.string.first_try) + ") < 100.\n");
                }
            }
        }

        TextView result= findViewById(R.id.text_view_result);
        TextView resultExplain= findViewById(R.id.result_explain);
        String sOut=s.toString()+ getString(R.string.Score_includes_time)+".\n";
        if(rawIq>0 & userInfoAsked){
            sOut+=getString(R.string.IQ_calc_how)+".\n";
            // Ages below 5 are reported as unknown.
            if(QBook.userAge>=5){
                sOut+= getString(R.string.age_used_in_IQ_score_calculation)+":"+QBook.userAge;
            } else{
                sOut+=getString(R.string.age_used_in_IQ_score_calculation)+":"+getString(R.string.Unknown);
            }
            sOut+=".\n";
        }
        resultExplain.setText(sOut);
        result.setText(resultText);
        // The button gets the change-age label once age info was asked, or when no raw IQ is
        // available.
        if(userInfoAsked | rawIq==0){
            ageButton.setText(R.string.Change_age_used_in_IQ_score_calculation);
        }
        // The Facebook button may be absent from the layout; when present, it is visible only if
        // IQ sharing was enabled above.
        if (shareButton != null) {
            if (userInfoAsked & canShareToFacebook){
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToFacebook();
                    }
                });
            }else{
                shareButton.setVisibility(View.GONE);
            }
        }
        // Results are submitted only after user info was asked; showResults runs again on resume
        // after an age change, so submission can happen more than once.
        if(userInfoAsked){
            QBook.submitResults();
        }
    }
}
