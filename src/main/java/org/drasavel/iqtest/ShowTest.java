/*
 * Runs one test group from QBook.tests, chosen by the testNumber extra or else by
 * QBook.selectedTest. In test mode a Handler tick counts down once a second while the screen is
 * resumed, and adds each second to the current question. When time runs out or Finish is pressed,
 * finishTest records the attempt and opens ShowGrade. Each question's figure and choices image are
 * cut from one asset picture, and ChoiceAdapter draws the choices image as a grid of cells. The
 * progress is saved to USER_RECORD on every pause.
 */
package org.drasavel.iqtest;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Takes a test group's questions (viewMode 0, from currentTest, with the time counting down in
 * timeLeft), or shows question currentTestAlt for review with the right and the chosen answers
 * marked (viewMode 1). Choices are kept 1-based in userChoices, 0 being unanswered.
 */
public class ShowTest extends AppCompatActivity {
    private int testNumber;
    private TestGroup test;
    private ChoiceAdapter adapter;
    private TextView timeView;
    private final Handler handler = new Handler();
    /**
     * One second of the clock. It reschedules itself until the time is up.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            test.timeLeft--;
            // The current question is charged for the second as well.
            test.timePerQuestion[test.currentTest]++;
            showTime();
            // Reaching zero ends the test with no further tick scheduled.
            if (test.timeLeft <= 0) {
                finishTest();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_test);
        if (QBook.tests == null) {
            QBook.loadTests(getApplicationContext(), getApplicationContext().getAssets());
        }
        // The extra, when present, takes priority over the shared selection.
        testNumber = getIntent().getIntExtra("testNumber", QBook.selectedTest);
        test = QBook.tests[testNumber];
        setTitle(test.title);
        timeView = findViewById(R.id.time_left);
        adapter = new ChoiceAdapter(this);
        ListView choices = findViewById(R.id.choice_list);
        choices.setAdapter(adapter);
        Button finishButton = findViewById(R.id.button_finish);
        if (test.viewMode == 0) {
            choices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list position is 0-based, and the stored choice is one higher. For
                    // example, the third row stores 3.
                    test.userChoices[test.currentTest] = position + 1;
                    adapter.select(position);
                }
            });
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishTest();
                }
            });
        } else {
            finishButton.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
            // In review mode the rows take no clicks and the adapter only marks answers.
            adapter.mode = 1;
        }
        findViewById(R.id.button_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group moves its own index. The question is then shown again from that index.
                test.previousTest();
                showQuestion();
            }
        });
        findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                test.nextTest();
                showQuestion();
            }
        });
        showQuestion();
    }

    private void showQuestion() {
        int index = test.getCurrentTest();
        Question2 q = test.questions[index];
        ((TextView) findViewById(R.id.question_number)).setText((index + 1) + "/" + test.questions.length);
        TextView text = findViewById(R.id.question_text);
        text.setText(q.text);
        ImageView figure = findViewById(R.id.question_image);
        Bitmap choicesImage = null;
        Bitmap figureImage = null;
        // An empty image path means a text-only question, with neither figure nor choice images.
        if (q.imagePath.length() > 0) {
            AssetManager assets = getApplicationContext().getAssets();
            Bitmap image = TestUtil.loadBitmap(assets, q.imagePath);
            // The figure and the choices are two sub-pictures of the same asset image, each
            // trimmed by its own flags.
            figureImage = cut(TestUtil.getSubplot(image, q.subplotX, q.subplotY, q.subplot),
                    q.subplotRemWhite, q.subplotRemEdge);
            choicesImage = cut(TestUtil.getSubplot(image, q.subplotX, q.subplotY, q.choices.mcSubplot),
                    q.choices.mcSubplotRemWhite, q.choices.mcSubplotRemEdge);
            if (choicesImage != null) {
                // The cell size is the choices image divided by the grid. For example, 400 by 200
                // pixels with 4 by 2 cells gives 100 by 100.
                adapter.imageWidth = choicesImage.getWidth() / q.choices.mcSubplotX;
                adapter.imageHeight = choicesImage.getHeight() / q.choices.mcSubplotY;
            }
        }
        figure.setImageBitmap(figureImage);
        figure.setVisibility(figureImage == null ? View.GONE : View.VISIBLE);
        int chosen = test.userChoices[index];
        if (test.viewMode == 1) {
            adapter.correctIndex = q.correctAnswer - 1;
            // Indexes are 0-based. With correctAnswer 3 and choice 2, correctIndex is 2 and
            // wrongIndex is 1. If the choice is 0 or 3, no wrong mark is shown (-1).
            adapter.wrongIndex = chosen == 0 || chosen == q.correctAnswer ? -1 : chosen - 1;
            text.setText(q.text + "\n\n" + q.answer);
        }
        ArrayList<Integer> indices = new ArrayList<>();
        for (int i = 0; i < q.choices.count; i++) indices.add(i);
        // An unanswered question passes -1 as the selection.
        adapter.setQuestion(choicesImage, q, chosen - 1, 0, indices);
    }

    private static Bitmap cut(Bitmap image, int removeWhite, int removeEdge) {
        // White is trimmed only when the question's flag is nonzero. The edge crop is always
        // passed on.
        if (image != null && removeWhite != 0) image = TestUtil.trimBorder(image);
        return TestUtil.cropMargin(image, removeEdge);
    }

    private void showTime() {
        // The time is shown as minutes and zero-padded seconds, so 125 shows as 2:05.
        timeView.setText(getString(R.string.time) + ": " + test.timeLeft / 60 + ":"
                + String.format("%02d", test.timeLeft % 60));
    }

    /**
     * Counts the finish in scoreStage (1 first, 2+ later), keeps the time used and opens the grade.
     * The next attempt gets the full time again.
     */
    private void finishTest() {
        // The tick is stopped first, so it cannot call finishTest a second time.
        handler.removeCallbacks(tick);
        // A negative timeLeft counts as zero. For example, time 120 and timeLeft 30 give 90
        // seconds used.
        int used = test.time - Math.max(test.timeLeft, 0);
        test.scoreStage++;
        if (test.scoreStage == 1) test.timeSpent = used;
        test.timeSpentAlt = used;
        // The next attempt starts from the full time.
        test.timeLeft = test.time;
        // ShowGrade reads the finished group from QBook.selectedTest.
        QBook.selectedTest = testNumber;
        startActivity(new Intent(this, ShowGrade.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check stops a finishing activity from starting the clock again.
        if (test.viewMode == 0 && !isFinishing()) {
            showTime();
            handler.postDelayed(tick, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Time does not pass while the screen is hidden, and the progress survives a stopped
        // process.
        handler.removeCallbacks(tick);
        QBook.saveUserRecord(getApplicationContext());
    }
}
