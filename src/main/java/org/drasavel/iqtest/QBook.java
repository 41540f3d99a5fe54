/*
 * Static fields shared by every screen. loadTests must run before any screen uses tests. It reads
 * the user's fields from SETTINGS, creates a session key if there is none, and builds tests,
 * categories and testGroups from the assets. Last, it restores each group's progress from
 * USER_RECORD, which saveUserRecord writes back with the same keys. Scores come from TestStat via
 * the group's first or last score. submitResults posts finished groups on a background thread. The
 * ad helpers act only while the ad flags allow it.
 */
package org.drasavel.iqtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The app's shared state: the test groups and their categories, the user's fields, the settings
 * and the ads. Each field keeps the meaning its callers give it.
 */
public class QBook {
    /**
     * Null until loadTests runs, and screens test for null to decide whether to load.
     */
    public static TestGroup[] tests;
    // testGroups.get(c) holds the indexes into tests of category c, named categories.get(c)
    public static ArrayList<ArrayList<Integer>> testGroups = new ArrayList<>();
    public static ArrayList<String> categories = new ArrayList<>();
    public static int selectedCategory = 0; // the category ShowTestList lists
    public static String categoryTitle = "";
    public static int selectedTest = 0;     // the test index handed between the screens
    public static Boolean debugMode = false;

    // the user's fields, sent with the results
    public static int userAge = 0;          // 0 when unknown
    public static int userEducation = 0;
    public static String userGender = "";
    public static String userCountry = "";
    public static String userLocale = Locale.getDefault().toString();
    public static String userCountryIp = ""; // unknown here
    public static String sessionKey = "";
    public static String lastMessage = "1.0";

    public static int maxTimePerTest = 120; // seconds of a generated test
    /**
     * Counts exits that are checked against interstitialInterval.
     */
    public static int exitCount = 0;
    public static int interstitialInterval = 3; // the interstitial shows every interstitialInterval-th exit

    public static Boolean adsEnabled = true;
    public static Boolean testsEnabled = true;
    public static Boolean testsVisible = true;
    public static Boolean adsDisabledFlag = true;
    public static Boolean adsBlocked = false;
    public static Boolean premiumUser = false;
    public static Boolean unlockedFlag = false;
    public static Boolean sharedFlag = false;
    public static String playStoreUrl = "https://play.google.com/store/apps/details?id=org.drasavel.iqtest";
    public static InterstitialAd interstitialAd;

    private static final String RESULTS_URL = "http://quizserver.example/submit_results";
    /**
     * Kept by loadTests so that computeScore can work without a Context.
     */
    private static AssetManager assets;
    /**
     * Test ids already sent, or being sent. It is synchronized because the sending thread removes
     * ids while the main thread adds them.
     */
    private static final Set<Integer> submitted = Collections.synchronizedSet(new HashSet<Integer>());

    public static void loadTests(Context context, AssetManager assetManager) {
        assets = assetManager;
        SharedPreferences settings = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        maxTimePerTest = settings.getInt("genTestDuration", maxTimePerTest);
        userAge = settings.getInt("age", 0);
        userEducation = settings.getInt("edu", 0);
        userGender = settings.getString("gender", "");
        userCountry = settings.getString("country", "");
        sessionKey = settings.getString("sessionKey", "");
        // An empty key means none has been saved yet. A random UUID without dashes (32 hex
        // characters) is created and kept, so later starts reuse it.
        if (sessionKey.length() == 0) {
            sessionKey = UUID.randomUUID().toString().replace("-", "");
            settings.edit().putString("sessionKey", sessionKey).apply();
        }

        ArrayList<TestGroup> loaded = new ArrayList<>();
        // The lists are rebuilt, not cleared, so a second load does not add to the old entries.
        testGroups = new ArrayList<>();
        categories = new ArrayList<>();
        String index = TestUtil.readAssetText(assetManager, "tests.json");
        try {
            // A missing tests.json is read as an empty array, which leaves tests empty but
            // non-null.
            JSONArray groups = new JSONArray(index == null ? "[]" : index);
            for (int i = 0; i < groups.length(); i++) {
                TestGroup group = new TestGroup(groups.getJSONObject(i).toString());
                for (int q = 0; q < group.tests.length; q++) {
                    // Each name in a group's tests array is an asset file holding one question,
                    // and the question lands at the same index.
                    group.questions[q] = new Question2(TestUtil.readAssetText(assetManager, group.tests[q]));
                }
                // Groups share a category by equal name. For example, categories A, B, A give
                // categories [A, B] and testGroups [[0, 2], [1]].
                int c = categories.indexOf(group.category);
                if (c < 0) {
                    c = categories.size();
                    categories.add(group.category);
                    testGroups.add(new ArrayList<Integer>());
                }
                // loaded.size() before the add is the index this group will have in tests.
                testGroups.get(c).add(loaded.size());
                loaded.add(group);
            }
        } catch (JSONException e) {
            // A parse error stops the loop. Groups read before it are kept, and later groups are
            // not loaded.
            Log.e("QBook", "cannot read tests.json " + e);
        }
        tests = loaded.toArray(new TestGroup[0]);
        // The record must be restored after tests is set, because loadUserRecord iterates tests.
        loadUserRecord(context);
    }

    private static void loadUserRecord(Context context) {
        SharedPreferences record = context.getSharedPreferences("USER_RECORD", Context.MODE_PRIVATE);
        for (TestGroup t : tests) {
            try {
                String saved = record.getString("test" + t.testId, null);
                if (saved == null) continue;
                JSONObject j = new JSONObject(saved);
                // A record whose choice count differs from the group's question count is ignored,
                // and the group keeps its fresh state.
                if (j.getJSONArray("userChoices").length() != t.tests.length) continue;
                t.userChoices = readInts(j.getJSONArray("userChoices"));
                t.results = readInts(j.getJSONArray("results"));
                t.timePerQuestion = readInts(j.getJSONArray("timePerQuestion"));
                t.currentTest = j.getInt("currentTest");
                t.timeLeft = j.getInt("timeLimit");
                t.timeSpent = j.getInt("timeSpent");
                t.timeSpentAlt = j.getInt("timeSpentAlt");
                t.graded = j.getInt("elapsed");
                t.scoreStage = j.getInt("scoreStage");
                t.correctCount = j.getInt("bestStage");
                t.unansweredCount = j.getInt("passedCount");
                t.incorrectCount = j.getInt("finishedCount");
            } catch (JSONException e) {
                Log.e("QBook", "cannot read the record of test " + t.testId + ": " + e);
            }
        }
    }

    public static void saveUserRecord(Context context) {
        // There is nothing to save before the tests are loaded.
        if (tests == null) return;
        SharedPreferences.Editor editor = context.getSharedPreferences("USER_RECORD", Context.MODE_PRIVATE).edit();
        for (TestGroup t : tests) {
            try {
                JSONObject j = new JSONObject();
                j.put("userChoices", new JSONArray(t.userChoices));
                j.put("results", new JSONArray(t.results));
                j.put("timePerQuestion", new JSONArray(t.timePerQuestion));
                j.put("currentTest", t.currentTest);
                j.put("timeLimit", t.timeLeft);
                j.put("timeSpent", t.timeSpent);
                j.put("timeSpentAlt", t.timeSpentAlt);
                j.put("elapsed", t.graded);
                j.put("scoreStage", t.scoreStage);
                j.put("bestStage", t.correctCount);
                j.put("passedCount", t.unansweredCount);
                j.put("finishedCount", t.incorrectCount);
                // The key "test" + testId is the one loadUserRecord reads back.
                editor.putString("test" + t.testId, j.toString());
            } catch (JSONException e) {
                Log.e("QBook", "cannot save the record of test " + t.testId + ": " + e);
            }
        }
        // apply writes asynchronously, so this can be called from onPause without blocking.
        editor.apply();
    }

    private static int[] readInts(JSONArray array) throws JSONException {
        int[] values = new int[array.length()];
        // getInt throws if an entry is not a number. The exception reaches the caller's per-test
        // catch.
        for (int i = 0; i < values.length; i++) values[i] = array.getInt(i);
        return values;
    }

    /**
     * The IQ of the first (which 0) or last (which 1) score of the test group with this id, from
     * its statistics at the user's age; 0 when there are no statistics.
     */
    public static int loadStat(int testId, int which, AssetManager assetManager) {
        TestStat stat = new TestStat(Integer.toString(testId), assetManager);
        // Missing statistics, or tests not yet loaded, give 0.
        if (!stat.loaded || tests == null) return 0;
        for (TestGroup t : tests) {
            if (t.testId == testId) {
                // For example, which 1 grades the last score at userAge. An unknown age is passed
                // on as 0.
                return stat.computeIq(which == 0 ? t.getFirstScore() : t.getLastScore(), userAge);
            }
        }
        return 0;
    }

    public static int computeScore(int testId, int which) {
        // Before loadTests has stored the assets, every score is 0.
        return assets == null ? 0 : loadStat(testId, which, assets);
    }

    /**
     * Sends the results of each finished test group to the quiz server once, in the background.
     */
    public static void submitResults() {
        if (tests == null) return;
        final ArrayList<TestGroup> finished = new ArrayList<>();
        for (TestGroup t : tests) {
            // add returns false for an id already in the set. A group is queued once, and only
            // after it has been finished at least once (scoreStage > 0).
            if (t.scoreStage > 0 && submitted.add(t.testId)) finished.add(t);
        }
        if (finished.isEmpty()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (TestGroup t : finished) {
                    // A failed post removes the id again, so the next call to submitResults
                    // retries that group.
                    if (HttpUtils.post(RESULTS_URL, t.buildParams()) == null) submitted.remove(t.testId);
                }
            }
        }).start();
    }

    public static void initAds(Context context) {
        // An ad object is created only once, and only while the flags allow ads. Later calls keep
        // the existing one.
        if (interstitialAd == null && adsEnabled && !adsBlocked && !premiumUser) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        }
    }

    public static void requestAd() {
        // Loading is skipped when no ad exists or one is already loaded.
        if (interstitialAd != null && !interstitialAd.isLoaded()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public static void showAd() {
        // Showing is skipped until an ad has finished loading.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Clears the ad-related flags and drops the interstitial. After this, initAds creates none
     * because adsEnabled is false.
     */
    public static void disableAds() {
        adsEnabled = false;
        testsEnabled = false;
        testsVisible = false;
        adsDisabledFlag = false;
        interstitialAd = null;
    }
}
