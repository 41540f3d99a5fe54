/*
 * Walks the test-group screens in the order a user does and checks both what they show and the
 * static QBook state they leave behind. freshStart clears that state before each test. start
 * builds a screen, and follow idles the looper and builds whatever the last screen started,
 * asserting its class. click and clickItem stand in for taps on labels and list rows, and answer
 * answers every question of group 0 through ShowTest. Because QBook is static, a screen built
 * later sees the choices, times and scores an earlier one wrote, and the tests rely on that to
 * move between screens.
 */
package org.drasavel.iqtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The test-group jobs, each reached from FirstPage as a user does: the category list, the
 * description, taking a test, the grade, the review, the user info, the IQ report, the settings,
 * the info screen and the progress kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class TestGroupJobsTest {

    @Before
    public void freshStart() {
        QBook.tests = null;
        // selectedTest is static too, so it is reset along with the groups.
        QBook.selectedTest = 0;
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume; a null intent leaves it
        // without extras.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Follows the intent the activity started last, and checks where it leads. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes the intent off the queue, so repeated follows from one screen, as from
        // the IQ report below, each get the next one started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return start(expected, next);
    }

    static String texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        StartTest.collectTexts(activity.getWindow().getDecorView(), texts);
        // List.toString joins the texts as "[a, b]", so callers check substrings across all of
        // them at once.
        return texts.toString();
    }

    static void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any text that contains the label, ignoring case, and the
        // first hit in tree order is clicked; with no hit, get(0) throws.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static void clickItem(AdapterView<?> list, int position) {
        // No row view is passed, only the position and the adapter's id for it.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    /** FirstPage, the first category and its first test's description. */
    private ShowTestDes openFirstDescription() {
        FirstPage first = start(FirstPage.class, null);
        click(first, QBook.categories.get(0));
        ShowTestList list = follow(first, ShowTestList.class);
        clickItem((AdapterView<?>) list.findViewById(R.id.testTitleListView), 0);
        return follow(list, ShowTestDes.class);
    }

    /** Answers the first test's questions: the first `right` right, the rest wrong. */
    private ShowTest answer(ShowTest test, int right) {
        TestGroup group = QBook.tests[0];
        for (int i = 0; i < group.questions.length; i++) {
            int correct = group.questions[i].correctAnswer;
            // correctAnswer counts from 1 and rows from 0, so correct - 1 is the right row, while
            // correct % 4 is always another of four rows: 4 gives row 0 and 1 gives row 1.
            clickItem((AdapterView<?>) test.findViewById(R.id.choice_list), i < right ? correct - 1 : correct % 4);
            test.findViewById(R.id.button_next).performClick();
        }
        return test;
    }

    @Test
    public void categoryListsItsTestsAndItsMenuOpensSettingsAndInfo() {
        FirstPage first = start(FirstPage.class, null);
        click(first, "Logic");
        ShowTestList list = follow(first, ShowTestList.class);
        String shown = texts(list);
        assertTrue(shown, shown.contains("IQ Test 1: Logic") && shown.contains("Deduction"));
        // An untaken test shows "Not tried" in the list.
        assertTrue(shown, shown.contains("Not tried"));

        shadowOf(list).clickMenuItem(R.id.action_settings);
        Preferences settings = follow(list, Preferences.class);
        assertTrue(settings.findPreference("askUserToRate") != null);
        shadowOf(list).clickMenuItem(R.id.action_info);
        info infoScreen = follow(list, info.class);
        infoScreen.findViewById(R.id.tvContact).performClick();
        // The contact link starts a chooser rather than a fixed app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(infoScreen).getNextStartedActivity().getAction());
    }

    @Test
    public void descriptionShowsTheQuestionsAndTimeAndOpensTheChapter() throws Exception {
        ShowTestDes des = openFirstDescription();
        String shown = ((TextView) des.findViewById(R.id.test_desc_text_view)).getText().toString();
        assertTrue(shown, shown.contains("4") && shown.contains("3 minutes"));
        des.findViewById(R.id.test_desc_show_sample).performClick();
        ContentViewer chapter = follow(des, ContentViewer.class);
        assertEquals("About the IQ tests", chapter.getTitle().toString());
        // The chapter has two pages: the first call moves to page 2 and checks its radio button,
        // and the next one finishes the viewer.
        chapter.showNextPage();
        assertEquals(2, chapter.currentPage);
        assertTrue(((RadioButton) chapter.findViewById(chapter.firstButtonId + 1)).isChecked());
        chapter.showNextPage();
        assertTrue(chapter.isFinishing());
        // A page whose JSON has no items gets an empty array, not null.
        assertEquals("a page without items", 0, new Page(new JSONObject("{\"title\": \"End\"}")).items.length);
    }

    @Test
    public void takingATestKeepsChoicesAndTimeAndGradesIt() {
        ShowTestDes des = openFirstDescription();
        des.findViewById(R.id.button_start).performClick();
        ShowTest test = answer(follow(des, ShowTest.class), 2);
        // Ten seconds pass on the clock while the test is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestGroup group = QBook.tests[0];
        assertEquals(group.questions[0].correctAnswer, group.userChoices[0]);
        // The description gave 3 minutes, so 180 s, and 170 are left after 10 seconds; choices are
        // stored counting from 1, like correctAnswer.
        assertEquals(170, group.timeLeft);

        test.findViewById(R.id.button_finish).performClick();
        ShowGrade grade = follow(test, ShowGrade.class);
        assertEquals(2, grade.correctCount);
        assertEquals(2, grade.incorrectCount);
        // After finishing, the time spent is kept and timeLeft is back at the full time, ready for
        // another try.
        assertEquals(1, group.scoreStage);
        assertEquals(10, group.timeSpent);
        assertEquals(group.time, group.timeLeft);
        String result = ((TextView) grade.findViewById(R.id.text_view_result)).getText().toString();
        // The result line shows right answers out of the total and a score out of 1000.
        assertTrue(result, result.contains("2/4") && result.contains("/1000"));
    }

    @Test
    public void aWrongAnswerCostsTheDifficultyOverTheChoiceCount() {
        TestGroup group = new TestGroup("{\"time\": 100, \"tests\": [\"a\", \"b\"]}");
        for (int i = 0; i < 2; i++) {
            // Both questions have four choices, answer 1 and difficulty 2; choices 1 and 3 make
            // the first right and the second wrong.
            group.questions[i] = new Question2("{\"id\": 1, \"mc_number\": 4, \"correct_answer\": 1, \"difficulty\": 2}");
        }
        group.userChoices = new int[] {1, 3};
        group.timeSpentAlt = 100;
        // Expected (2 - 0.5)/4 = 0.375: the right answer's difficulty of 2 less 2/4 for the wrong
        // one, with timeSpentAlt equal to the group's time of 100.
        assertEquals((2 - 2 / 4.0) / 4, group.getLastScore(), 1e-9);

        TestGroup untimed = new TestGroup("{\"tests\": [\"a\"]}");
        // This is the same Question2 object, so clearing its imagePath below changes group's
        // question too.
        untimed.questions[0] = group.questions[0];
        untimed.userChoices = new int[] {1};
        assertEquals("no time, no time factor", 1.0, untimed.getLastScore(), 1e-9);
        untimed.questions[0].imagePath = null;
        // With no image path, the URL falls back to the launcher icon.
        assertTrue(untimed.getImageUrl(0).endsWith("/ic_launcher_512.png"));
    }

    @Test
    public void leavingMidwayKeepsTheProgressThatTheDescriptionReports() {
        ShowTestDes des = openFirstDescription();
        des.findViewById(R.id.button_start).performClick();
        // Built through a controller so the screen can be paused, stopped and destroyed like a
        // screen the user leaves.
        ActivityController<ShowTest> test = Robolectric.buildActivity(ShowTest.class,
                shadowOf(des).getNextStartedActivity()).setup();
        clickItem((AdapterView<?>) test.get().findViewById(R.id.choice_list), 1);
        // These 65 seconds are what the description later reports as "1 minute and 5".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        test.pause().stop().destroy();

        // Opened with no intent, so what it reports comes from the state kept when the run was
        // torn down.
        ShowTestDes again = start(ShowTestDes.class, null);
        String shown = ((TextView) again.findViewById(R.id.test_desc_text_view)).getText().toString();
        assertTrue(shown, shown.contains("answered 1 questions") && shown.contains("1 minute and 5"));
    }

    @Test
    public void gradeShowsTheIqOnceTheAgeIsGivenAndReviewMarksTheAnswers() {
        ShowTestDes des = openFirstDescription();
        des.findViewById(R.id.button_start).performClick();
        ShowTest test = answer(follow(des, ShowTest.class), 3);
        test.findViewById(R.id.button_finish).performClick();
        // The controller is kept so this same grade screen can be paused and resumed once the age
        // is given.
        ActivityController<ShowGrade> gradeRun = Robolectric.buildActivity(ShowGrade.class,
                shadowOf(test).getNextStartedActivity()).setup();
        ShowGrade grade = gradeRun.get();
        TextView before = (TextView) grade.findViewById(R.id.text_view_result);
        assertTrue(before.getText().toString(), !before.getText().toString().contains("IQ score"));
        // Before an age exists there is no IQ line and the share button is gone.
        assertEquals(View.GONE, grade.findViewById(R.id.fb_share_button).getVisibility());

        grade.findViewById(R.id.button_show_iq).performClick();
        uInfo user = follow(grade, uInfo.class);
        Button save = (Button) user.findViewById(R.id.button_save_user_info);
        save.performClick();
        // Pressing save with the age field empty must keep the user screen open.
        assertTrue("an empty age is refused", !user.isFinishing());
        ((EditText) user.findViewById(R.id.user_age)).setText("30");
        save.performClick();
        assertTrue(user.isFinishing());
        // The age lands in the static QBook.userAge, which the grade screen shows the IQ from
        // after resuming.
        assertEquals(30, QBook.userAge);

        ShowGrade again = gradeRun.pause().resume().get();
        View shareButton = again.findViewById(R.id.fb_share_button);
        assertTrue(shareButton.getVisibility() == View.VISIBLE && shareButton.hasOnClickListeners());
        // loadStat must give a positive value from the app's assets.
        int iq = QBook.loadStat(101, 1, RuntimeEnvironment.getApplication().getAssets());
        String result = ((TextView) again.findViewById(R.id.text_view_result)).getText().toString();
        assertTrue(result, iq > 0 && result.contains("IQ score"));

        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "com.whatsapp";
        messenger.activityInfo.name = "com.whatsapp.Share";
        shadowOf(again.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("*/*"), messenger);
        shadowOf(again).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(again).getNextStartedActivity();
        // The chooser carries the real send intent as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("IQ score of"));

        // Row 3 is the fourth question, answered wrong by answer(test, 3); the review marks the
        // right row and the chosen row, both counted from 0.
        clickItem((AdapterView<?>) again.findViewById(R.id.test_list), 3);
        ShowTest review = follow(again, ShowTest.class);
        ChoiceAdapter marks = (ChoiceAdapter) ((AdapterView<?>) review.findViewById(R.id.choice_list)).getAdapter();
        assertEquals(QBook.tests[0].questions[3].correctAnswer - 1, marks.correctIndex);
        assertEquals(QBook.tests[0].userChoices[3] - 1, marks.wrongIndex);
    }

    /** One right answer of four: an IQ under 100 at no age, over 100 at 10, and the share item then. */
    @Test
    public void theShareItemShowsOnceTheGivenAgeLiftsTheIqTo100() {
        start(FirstPage.class, null);
        // The testNumber extra picks group 0; FirstPage above only filled QBook.tests.
        ShowTest test = start(ShowTest.class, new Intent().putExtra("testNumber", 0));
        clickItem((AdapterView<?>) test.findViewById(R.id.choice_list), QBook.tests[0].questions[0].correctAnswer - 1);
        test.findViewById(R.id.button_finish).performClick();
        ActivityController<ShowGrade> gradeRun = Robolectric.buildActivity(ShowGrade.class,
                shadowOf(test).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // No view carries the share action yet.
        assertNull(gradeRun.get().findViewById(R.id.action_share));
        gradeRun.get().findViewById(R.id.button_show_iq).performClick();
        uInfo user = follow(gradeRun.get(), uInfo.class);
        ((EditText) user.findViewById(R.id.user_age)).setText("10");
        user.findViewById(R.id.button_save_user_info).performClick();
        // Resuming and idling lets the grade screen rebuild with the age of 10, after which the
        // share action appears.
        gradeRun.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(gradeRun.get().findViewById(R.id.action_share));
    }

    @Test
    public void gradeAsksToRateAfterGoodFinishesAndBackReturnsToTheList() {
        start(FirstPage.class, null);
        ShowGrade grade = null;
        // Three finishes with all four right; resetChoices clears the last run's answers before
        // each one.
        for (int i = 0; i < 3; i++) {
            QBook.tests[0].resetChoices();
            ShowTest test = answer(start(ShowTest.class, new Intent().putExtra("testNumber", 0)), 4);
            test.findViewById(R.id.button_finish).performClick();
            grade = follow(test, ShowGrade.class);
        }
        // The rate prompt appears on the grade screen after the third good finish.
        assertEquals(View.VISIBLE, grade.findViewById(R.id.show_grade_rate).getVisibility());
        Button no = (Button) grade.findViewById(R.id.show_grade_norate_button);
        no.performClick();
        // Declining turns the button text into the thanks string.
        assertEquals(grade.getString(R.string.Thanks), no.getText().toString());
        // onKeyDown is called directly, and back must lead to the test list.
        grade.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        follow(grade, ShowTestList.class);
    }

    @Test
    public void iqReportListsTheIqTestsAndProgressSurvivesARestart() {
        ShowTestDes des = openFirstDescription();
        des.findViewById(R.id.button_start).performClick();
        ShowTest test = answer(follow(des, ShowTest.class), 4);
        test.findViewById(R.id.button_finish).performClick();
        follow(test, ShowGrade.class);
        // Saved before the groups are dropped, so the restart below can get them only from
        // storage.
        QBook.saveUserRecord(RuntimeEnvironment.getApplication());

        QBook.tests = null;
        FirstPage first = start(FirstPage.class, null);
        // The reloaded group keeps its first-finish stage and its four right answers.
        assertEquals(1, QBook.tests[0].scoreStage);
        assertEquals(4, QBook.tests[0].correctCount);
        click(first, "Logic");
        assertTrue(texts(follow(first, ShowTestList.class)).contains("Last score:4/4"));
        click(first, "IQ report");
        IQReport report = follow(first, IQReport.class);
        String shown = texts(report);
        assertTrue(shown, shown.contains("IQ Test 1: Logic") && shown.contains("IQ Test 4: Spatial")
                && shown.contains("First score"));
        // Row 0, already taken, opens the test itself; the other rows open their descriptions.
        clickItem((AdapterView<?>) report.findViewById(R.id.test_list), 0);
        follow(report, ShowTest.class);
        String[] others = {"IQ Test 2: Numerical", "IQ Test 3: Verbal", "IQ Test 4: Spatial"};
        // Each of the other IQ tests is started and finished at once with no answers, so every one
        // has a result.
        for (int position = 1; position <= 3; position++) {
            clickItem((AdapterView<?>) report.findViewById(R.id.test_list), position);
            ShowTestDes description = follow(report, ShowTestDes.class);
            TextView title = (TextView) description.findViewById(R.id.test_desc_title);
            assertEquals(others[position - 1], title.getText().toString());
            description.findViewById(R.id.button_start).performClick();
            ShowTest taken = follow(description, ShowTest.class);
            assertEquals(others[position - 1], taken.getTitle().toString());
            taken.findViewById(R.id.button_finish).performClick();
            follow(taken, ShowGrade.class);
        }
        // With all four taken, the report shows its closing praise.
        click(first, "IQ report");
        shown = texts(follow(first, IQReport.class));
        assertTrue(shown, shown.contains("Good job!"));
    }
}
