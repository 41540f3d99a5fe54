/*
 * Shows the description screen for one test: its title, icon, question count and time available,
 * worded differently for a fresh test, one with answers, and one that was only viewed. It loads
 * QBook.tests if they are absent and picks the test from the "testNumber" extra, falling back to
 * QBook.selectedTest. The start button passes that same index on to ShowTest, and the sample
 * button passes it to ContentViewer together with the description file name.
 */
package org.drasavel.iqtest;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ShowTestDes extends AppCompatActivity {
    private int selectedIndex = 0;
    private TestGroup currentTest;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_show_test_des);
        // The tests are loaded first when absent because the index lookup below needs them.
        if(QBook.tests==null){
            AssetManager assetManager = getApplicationContext().getAssets();
            QBook.loadTests(getApplicationContext(),assetManager);
            if (QBook.debugMode)
                Log.d("ShowTestDes", "TestGroup was null in ShowTest, reloaded");
        }
        // IQReport hands the picked test's index on as the "testNumber" extra; ShowTestList stores
        // it in QBook.selectedTest before starting this activity.
        selectedIndex = getIntent().getIntExtra("testNumber", QBook.selectedTest);
        // selectedIndex must be a valid index into QBook.tests.
        currentTest = QBook.tests[selectedIndex];

        TextView title = findViewById(R.id.test_desc_title);
        ImageView imageView = findViewById(R.id.test_desc_image);
        TextView descriptionView = findViewById(R.id.test_desc_text_view);
        ImageButton startButton = findViewById(R.id.button_start);
        TextView btnShowSample = findViewById(R.id.test_desc_show_sample);
        title.setText(currentTest.title);
        String iconName = currentTest.icon;
        // An empty icon name leaves the layout's default image in place.
        if(iconName.length()!=0)
            imageView.setImageDrawable(TestUtil.getDrawableByName(getApplicationContext(),iconName));
        // The text is built as HTML with <br> breaks and rendered through Html.fromHtml below.
        String content = getString(R.string.Number_of_questions, currentTest.questions.length)+"<br>";
        int answeredCount = currentTest.countAnswered();
        int reserved = currentTest.timeLeft/60;
        int reservedSecs = currentTest.timeLeft % 60;
        // Only a remaining limit more than 3 seconds below the full time counts as a started test.
        // For example, time 600 with timeLeft 598 still shows the full 600 seconds.
        if(currentTest.timeLeft<currentTest.time-3 && answeredCount > 0){ // partial
            content += "<br>"+getString(R.string.You_answered_X_questions,answeredCount)+" "
                    +getString(R.string.You_have_X_minutes_left,
                    formatDuration(currentTest.timeLeft))+"<br>";
        }else if(currentTest.timeLeft<currentTest.time-3 && answeredCount == 0){
            content += "<br>"+getString(R.string.You_have_already_viewed_some_of)+" "
                    +getString(R.string.You_have_X_minutes_left,
                    formatDuration(currentTest.timeLeft))+"<br>";
        }else{
            content += getString(R.string.You_have_X_minutes_left,
                    formatDuration(currentTest.time))+"<br>";
        }
        descriptionView.setText(Html.fromHtml(content));
        descriptionView.setMovementMethod(new ScrollingMovementMethod());

        // set up visibility of the corresponding views, set up content demo
        if(currentTest.descFileName.length()>0){
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) descriptionView.getLayoutParams();
            layoutParams.weight = 8;
            descriptionView.setLayoutParams(layoutParams);
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) btnShowSample.getLayoutParams();
            layoutParams1.weight = 1;
            btnShowSample.setLayoutParams(layoutParams1);
        }else {
            btnShowSample.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) descriptionView.getLayoutParams();
            layoutParams.weight = 9;
            descriptionView.setLayoutParams(layoutParams);
        }
        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) startButton.getLayoutParams();
        layoutParams1.weight = 1;
        startButton.setLayoutParams(layoutParams1);
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // call to start a test
                Intent intent = new Intent(ShowTestDes.this, ShowTest.class);
                // The same index is passed on so that ShowTest opens the test described here.
                intent.putExtra("testNumber", selectedIndex);
                startActivity(intent);
            }
        });
        btnShowSample.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                openContent();
            }
        });
    }

    private void openContent(){
        Intent intent = new Intent(this, ContentViewer.class);
        intent.putExtra("testNumber", selectedIndex);
        intent.putExtra("content", currentTest.descFileName);
        if(QBook.debugMode)
            Toast.makeText(this,
                    "desc file"+currentTest.descFileName, Toast.LENGTH_SHORT).show();
        startActivity(intent);
    }
    /**
     * Splits seconds into minutes and seconds using plural resources and joins only the nonzero
     * parts. For example, 125 gives the Minutes form for 2, the And string, then the Seconds form
     * for 5; 120 gives only the minutes; 0 gives "no time".
     */
    private String formatDuration(int dur){
        int min = dur/60;
        int sec = dur%60;
        String smin = getResources().getQuantityString(R.plurals.Minutes, min, min);
        String ssec = getResources().getQuantityString(R.plurals.Seconds, sec, sec);
        String sand = getResources().getString(R.string.And);
        String result = "no time";
        if(min!=0 && sec!=0)
            result = smin + " " + sand + " " + ssec;
        else if (min!=0 && sec==0)
            result = smin;
        else if (min==0 && sec!=0)
            result = ssec;
        return result;
    }
}
