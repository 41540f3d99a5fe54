/*
 * Represents one test made of several questions: its metadata from JSON, the user's progress and
 * timings, and the scoring and upload logic. The JSON constructor reads the list of test files,
 * and resetArrays then sizes the per-question arrays to match. The questions array starts as
 * nulls, and callers fill it with Question2 objects before image URLs or scores are used. nextTest
 * and previousTest move one of two cursors, chosen by viewMode. First-submission results and the
 * latest choices feed getFirstScore and getLastScore, and buildParams packages the first
 * submission for upload.
 */
package org.drasavel.iqtest;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test Group is a bunch of tests.
 */
public class TestGroup implements Parcelable {
  public int testId = 0;
  public String title = "";  // title
  public String subtitle = "";  // subtitle
  public String category = "";  // category
  public String icon = ""; // icon
  public int difficulty = 0;  // difficulty
  public int time = 0;  // time estimated
  public String descFileName = "";  // file for description
  public String[] tests;  // all tests file name
  public String[] tags;
  public int currentTest = 0;
  public int currentTestAlt = 0;
  public int viewMode;
  public int timeLeft = 0;
  public int timeSpent = 0;       // time of the first submission
  public int timeSpentAlt = 0;     // time of last submission
  public int graded = 0;
  public int bonus = 0;
  // stage variables
  public int scoreStage = 0; // 0 new, 1 first finish, 2+, last finish
  public int correctCount = 0;
  public int incorrectCount = 0;
  public int unansweredCount = 0;
  public int[] userChoices;   // user's choices to all questions of the test group
  public int[] results;       // user's choices at the first submission
  public int[] timePerQuestion;  // time spent on each question
  public int[] flagsB;
  public int[] flagsC;
  public Question2[] questions;

  /**
   * Used by the Parcel reader. tlist must be non-null, because resetArrays and the questions array
   * are sized from it. choices is kept as the same array reference, not copied.
   */
  TestGroup(String t, String iconimg, String[] tlist,
            String[] tags, int diff,
            int vmode, int curr, int[] choices) {
    this.title = t;
    this.icon = iconimg;
    this.tests = tlist;
    this.tags = tags;
    this.difficulty = diff;
    this.viewMode = vmode;
    this.currentTest = curr;
    this.userChoices = choices;
    resetArrays();
    questions = new Question2[tests.length];
  }

  /**
   * Optional keys fall back to defaults: title "Test", difficulty 5, and empty strings or 0 for
   * the rest. timeLeft starts at time only when "time" is present. After parsing, the view state
   * is reset, and userChoices, results, timing and flag arrays are all sized to the number of test
   * files.
   */
  TestGroup(String info) {
    try {
      JSONObject jtests;
      jtests = new JSONObject(info);

      try {
        title = jtests.getString("title");
      } catch (JSONException e) {
        title = "Test";
      }

      try {
        difficulty = jtests.getInt("difficulty");
      } catch (JSONException e) {
        difficulty = 5;
      }

      try {
        category = jtests.getString("category");
      } catch (JSONException e) {
        category = "";
      }

      try {
        subtitle = jtests.getString("subtitle");
      } catch (JSONException e) {
        subtitle = "";
      }

      try {
        descFileName = jtests.getString("descfilename");
      } catch (JSONException e) {
        descFileName = "";
      }

      try {
        icon = jtests.getString("icon");
      } catch (JSONException e) {
        icon = "";
      }

      try {
        testId = jtests.getInt("id");
      } catch (JSONException e) {
        testId = 0;
      }

      try {
        time = jtests.getInt("time");
        timeLeft = time;
      } catch (JSONException e) {
        time = 0;
      }

      JSONArray testList = null;
      try {
        testList = jtests.getJSONArray("tests");
      } catch (JSONException e) {
        Log.e("TestGroupItem", "cannot find tests in json" + e.toString());

      }
      if (testList.length() > 0) {
        tests = new String[testList.length()];
        for (int i = 0; i < testList.length(); i++) {
          tests[i] = testList.getString(i);
        }
      } else {
        Log.e("TestGroupItem", "length of test list is zero.");
      }


      try {
        JSONArray jtagToImage = jtests.getJSONArray("tag");

        if (jtagToImage.length() > 0) {
          tags = new String[jtagToImage.length()];
          for (int i = 0; i < jtagToImage.length(); i++) {
            tags[i] = jtagToImage.getString(i);
          }
        }
      } catch (JSONException e) {
      }
    } catch (JSONException e) {
    }

    viewMode = 0;
    currentTest = 0;
    userChoices = new int[tests.length];
    Arrays.fill(userChoices, 0);
    resetArrays();
    questions = new Question2[tests.length];
  }

  /**
   * Builds the address from the last path segment only, so "a/b/q7.json" becomes the fixed base
   * plus "q7.json". An index at or past the end returns null.
   */
  public String getTestUrl(int id) {

    if (id < tests.length) {
      String path = tests[id];
      String[] names = path.split("/");
      int count = names.length;

      return "http://quizserver.example/tests/" + names[count - 1];
    } else {
      return null;
    }
  }

  /**
   * Needs questions[id] to be filled in first. A path shorter than two characters selects a fixed
   * default image. Otherwise the last path segment gets the "_qawl.png" suffix on the image base.
   */
  public String getImageUrl(int id) {
    if (id < tests.length) {
      String imgPath = questions[id].imagePath;
      if (imgPath != null && imgPath.length() > 1) {
        String[] names = imgPath.split("/");
        int count = names.length;

        return "http://quizserver.example/test_images/" + names[count - 1] + "_qawl.png";
      } else {
        return "http://quizserver.example/test_images/ic_launcher_512.png";
      }
    } else {
      return null;
    }
  }


  /**
   * Counts nonzero entries, because 0 means no answer: [0, 2, 0, 1] gives 2.
   */
  public int countAnswered() {
    int count = 0;
    for (int i = 0; i < userChoices.length; ++i) {
      if (userChoices[i] != 0) {
        count++;
      }
    }

    return count;
  }


  public int getTestCount() {
    return tests.length;
  }

  /**
   * Advances the cursor that viewMode selects (currentTest for 0, currentTestAlt otherwise). It
   * then clamps both cursors to the last index, so repeated calls stop at the end.
   */
  public void nextTest() {
    if (viewMode == 0) {
      ++currentTest;
    } else {
      ++currentTestAlt;
    }
    if (currentTest >= tests.length) {
      currentTest = tests.length - 1;
    }
    if (currentTestAlt >= tests.length) {
      currentTestAlt = tests.length - 1;
    }
  }

  /**
   * Mirrors nextTest and clamps both cursors at 0.
   */
  public void previousTest() {
    if (viewMode == 0) {
      --currentTest;
    } else {
      --currentTestAlt;
    }
    if (currentTest < 0) {
      currentTest = 0;
    }
    if (currentTestAlt < 0) {
      currentTestAlt = 0;
    }
  }

  public int getCurrentTest() {
    if (viewMode == 0) {
      return currentTest;
    } else {
      return currentTestAlt;
    }
  }

  /**
   * Clears all choices but rewinds only currentTest. currentTestAlt, results and timings keep
   * their values.
   */
  public void resetChoices() {
    Arrays.fill(userChoices, 0);
    currentTest = 0;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The write order is the wire format that createFromParcel reads back by position. The three
   * counts go correct, unanswered, incorrect, which is not declaration order, and the reader
   * assigns them in that same sequence.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(testId);
    dest.writeInt(time);
    dest.writeInt(timeLeft);
    dest.writeInt(timeSpent);
    dest.writeInt(timeSpentAlt);
    dest.writeInt(graded);
    dest.writeInt(bonus);
    dest.writeString(title);
    dest.writeString(subtitle);
    dest.writeString(category);
    dest.writeString(descFileName);
    dest.writeString(icon);
    dest.writeStringArray(tests);
    dest.writeStringArray(tags);
    dest.writeInt(difficulty);
    dest.writeInt(viewMode);
    dest.writeInt(currentTest);
    dest.writeInt(currentTestAlt);
    dest.writeIntArray(userChoices);
    dest.writeInt(scoreStage);
    dest.writeInt(correctCount);
    dest.writeInt(unansweredCount);
    dest.writeInt(incorrectCount);
    dest.writeIntArray(results);
    dest.writeIntArray(timePerQuestion);
    dest.writeIntArray(flagsB);
    dest.writeIntArray(flagsC);
    dest.writeTypedArray(questions, 0);
  }

  public static final Parcelable.Creator<TestGroup> CREATOR = new Parcelable.Creator<TestGroup>() {
    @Override
    public TestGroup createFromParcel(Parcel source) {
      int id = source.readInt();
      int time = source.readInt();
      int timeLeft = source.readInt();
      int ts = source.readInt();
      int tsa = source.readInt();
      int graded = source.readInt();
      int b = source.readInt();
      String t = source.readString();
      String st = source.readString();
      String cat = source.readString();
      String dfn = source.readString();
      String c = source.readString();
      String[] tes = source.createStringArray();
      String[] tags = source.createStringArray();
      int d = source.readInt();
      int vm = source.readInt();
      int cur = source.readInt();
      int alt = source.readInt();
      int[] uc = source.createIntArray();
      int ss = source.readInt();
      int bs = source.readInt();
      int pc = source.readInt();
      int fc = source.readInt();
      int[] result = source.createIntArray();
      int[] timeQ = source.createIntArray();
      int[] flagsB = source.createIntArray();
      int[] flagsC = source.createIntArray();
      Question2[] qs = source.createTypedArray(Question2.CREATOR);
      // The field constructor runs resetArrays and allocates a fresh questions array. The parceled
      // results, timings, flags and questions are assigned after it so that they replace those
      // defaults.
      TestGroup tg = new TestGroup(t, c, tes, tags, d, vm, cur, uc);
      tg.results = result;
      tg.timePerQuestion = timeQ;
      tg.testId = id;
      tg.currentTestAlt = alt;
      tg.time = time;
      tg.timeLeft = timeLeft;
      tg.timeSpent = ts;
      tg.timeSpentAlt = tsa;
      tg.graded = graded;
      tg.bonus = b;
      tg.category = cat;
      tg.subtitle = st;
      tg.descFileName = dfn;
      tg.questions = qs;
      tg.scoreStage = ss;
      tg.correctCount = bs;
      tg.unansweredCount = pc;
      tg.incorrectCount = fc;
      tg.flagsB = flagsB;
      tg.flagsC = flagsC;
      return tg;
    }

    @Override
    public TestGroup[] newArray(int size) {
      return new TestGroup[size];
    }
  };

  @Override
  public String toString() {
    return title + "," + icon + "," + Arrays.toString(tests)
        + "," + Arrays.toString(tags) + ",Difficulty" + difficulty + ",viewmode" +
        this.viewMode + ",current test" + this.currentTest + ",userchoices" +
        Arrays.toString(this.userChoices) + ",";
  }

  /**
   * Collects the upload fields for the first submission, so it uses results and timeSpent rather
   * than the latest userChoices. The user id and profile values come from static fields on QBook.
   */
  public HashMap buildParams() {
    HashMap<String, String> param = new HashMap<>();

    String test_id = Integer.toString(testId);
    String userId = QBook.sessionKey;
    String qResult = HttpUtils.intArrayToString(results);
    String qTime = HttpUtils.intArrayToString(timePerQuestion);
    String tsq = Integer.toString(timeSpent);

    // rHash is a double hash over the test id, user id, results string and timeSpent, joined with
    // a fixed suffix. The per-question times and profile fields are sent but are not covered by
    // it.
    String buffer = test_id + userId + qResult + tsq + "RESULT_HASH_SALT";
    String rHash = HttpUtils.hash(HttpUtils.hash(buffer));
    param.put("testID", test_id);
    param.put("userID", userId);
    param.put("results", qResult);
    param.put("timeSpent", tsq);
    param.put("timeSpent_per_q", qTime);
    param.put("locale", QBook.userLocale);
    param.put("country_ip", QBook.userCountryIp);
    param.put("country", QBook.userCountry);
    param.put("age", Integer.toString(QBook.userAge));
    param.put("edu", Integer.toString(QBook.userEducation));
    param.put("gender", QBook.userGender);

    // Each byte of lastMessage, framed by two fixed letters on each side, is XORed with the key
    // byte at the same index. The result is turned back into a String for the "u" field.
    byte[] t1 = ("WZ" + QBook.lastMessage + "PN").getBytes();
    byte[] t2 = "XOR_KEY_PLACEHOLDERXOR_KEY_PLACEHOLDERXOR_KEY_PLACEHOLDERXOR_KEY_PLACEHOLDERXOR_KEY_PLACEHOLDER".getBytes();
    for (int i = 0; i < t1.length; ++i) {
      t1[i] = (byte) ((t1[i]) ^ t2[i]);
    }
    param.put("u", new String(t1));

    param.put("rHash", rHash);

    return param;
  }

  // compute score, if choice[i] = 0, meaning no answer
  private double computeScore(int[] choices) {
    // Uses difficulty as the weight. A correct choice adds its difficulty, a wrong nonzero choice
    // subtracts the difficulty divided by that question's choice count, and 0 does neither.
    // Example: difficulties 2 and 3 with 4 choices each, first right and second wrong, give (2 -
    // 0.75) / 5 = 0.25.
    double total, wsub, wadd;
    total = wsub = wadd = 0.0;

    for (int i = 0; i < questions.length; ++i) {
      total += questions[i].difficulty;
      if (questions[i].correctAnswer == choices[i]) {
        wadd += questions[i].difficulty;
      } else if (choices[i] != 0) {
        wsub += (double) questions[i].difficulty / questions[i].choices.count;
      }
    }

    return (wadd - wsub) / total;
  }

  public double getFirstScore() {
    double result = computeScore(results);
    // Multiplies by 1 + 0.1 * (time - timeSpent) / time. With time 600 and timeSpent 300 the
    // factor is 1.05, a timeSpent of 0 gives 1.1, and running past the limit drops it below 1. A
    // time of 0 skips the factor.
    if (time > 0) result *= 1.0 + 0.1 * ((double) (time - timeSpent) / (double) time);
    return result;
  }

  public double getLastScore() {
    double result = computeScore(userChoices);
    // Applies the same factor, using timeSpentAlt from the last submission.
    if (time > 0) result *= 1.0 + 0.1 * ((double) (time - timeSpentAlt) / (double) time);
    return result;
  }

  /**
   * Allocates the per-question arrays at the length of tests and zeroes them, so tests must be set
   * before this runs.
   */
  private void resetArrays() {
    results = new int[tests.length];
    Arrays.fill(results, 0);
    timePerQuestion = new int[tests.length];
    Arrays.fill(timePerQuestion, 0);
    flagsB = new int[tests.length];
    Arrays.fill(flagsB, 0);
    flagsC = new int[tests.length];
    Arrays.fill(flagsC, 0);
  }
}
