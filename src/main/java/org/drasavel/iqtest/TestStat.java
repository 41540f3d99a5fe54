/*
 * Loads per-test norm tables from an asset file named after the test id and turns a raw score into
 * an IQ value. The arrays read from keys m, a and s run parallel by age, and mm and ss are the
 * fallbacks for ages outside 3 to 100. computeIq, getMean and getStd all pick the row whose age is
 * nearest the given one, so they need parseStats to have filled the arrays first.
 */
package org.drasavel.iqtest;

import android.content.res.AssetManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TestStat.
 */
public class TestStat {

  public String path;
  public Boolean loaded = false;
  public double[] means;
  public double[] ages;
  public double[] stds;
  public double defaultStd;
  public double defaultMean;

  private String logTag = "TestStat";


  /**
   * If readAssetText returns null, loaded stays false and every array stays null.
   */
  TestStat(String TestId, AssetManager ksts) {

    path = "stat_per_TID/" + TestId + ".json";
    String jsons = TestUtil.readAssetText(ksts, path);
    if (QBook.debugMode) {
      Log.d(logTag, "Test Stat string " + jsons);
    }
    if (jsons != null) {

      parseStats(jsons);

      if (QBook.debugMode) {
        Log.d(logTag, "Test Stat " + jsons);
      }
    } else {

      loaded = false;
      if (QBook.debugMode) {
        Log.d(logTag, "Cannot load " + path);
      }
    }

  }

  /**
   * The helpers catch their own JSONException and return null or the default. So loaded becomes
   * false only when the text is not a JSON object; a missing array still leaves loaded true, with
   * that field null.
   */
  public void parseStats(String info) {
    try {
      JSONObject jtest = new JSONObject(info);
      means = readDoubleArray(jtest, "m");
      ages = readDoubleArray(jtest, "a");
      stds = readDoubleArray(jtest, "s");
      double[] stdbars = readDoubleArray(jtest, "sn");

      defaultMean = readDouble(jtest, "mm", 0.0);
      defaultStd = readDouble(jtest, "ss", 0.0);

      loaded = true;
    } catch (JSONException e) {
      Log.e(logTag, "cannot convert to json" + e.toString());
      loaded = false;
    }
  }

  /**
   * Returns null both for a missing key and for an empty array.
   */
  private double[] readDoubleArray(JSONObject json, String key) {
    double[] ld = null;
    try {
      JSONArray list = json.getJSONArray(key);
      if (list.length() > 0) {
        ld = new double[list.length()];
        for (int i = 0; i < list.length(); i++) {
          ld[i] = list.getDouble(i);
        }
      } else {
        Log.e(logTag, "length of page list is zero.");
      }
    } catch (JSONException e) {
      Log.e(logTag, "cannot find " + key + " in page json" + e.toString());
    }
    return ld;
  }

  private double readDouble(JSONObject json, String key, Double defaultValue) {
    double ld = defaultValue;
    try {
      ld = json.getDouble(key);
    } catch (JSONException e) {
      Log.e(logTag, "cannot find " + key + " in page json" + e.toString());
    }
    return ld;
  }

  /**
   * A linear search for the nearest age; the strict comparison keeps the first of equally close
   * entries. With ages 10, 20 and 30, age 24 gives index 1, and age 25 also gives 1.
   */
  public int findAgeIndex(double age) {
    int pos = -1;
    double r = 10000.0;
    for (int i = 0; i < ages.length; ++i) {
      if (Math.abs(ages[i] - age) < r) {
        pos = i;
        r = Math.abs(ages[i] - age);
      }
    }
    return pos;
  }

  /**
   * Maps each standard deviation from the mean to 15 points around 100 and truncates toward zero.
   * For example, score 0.6, mean 0.5 and std 0.1 give 115. A std of 0 or below returns 0.
   */
  public int computeIq(double score, double age) {
    double std, mean;
    int iq;
    if (isAgeInRange(age)) {
      int age_ind = findAgeIndex(age);
      mean = means[age_ind];
      std = stds[age_ind];
    } else {
      mean = defaultMean;
      std = defaultStd;
    }

    if (std > 0) {
      double r = 15.0 * (score - mean) / std;
      iq = (int) (r + 100.0);
    } else {
      iq = 0;
    }
    if (QBook.debugMode) {
      Log.d(logTag, "User Age" + age + ". Mean" + mean + ". STD: " + std + ".  IQ:" + iq);
    }
    return iq;
  }

  public double getMean(double age) {
    if (isAgeInRange(age)) {
      return means[findAgeIndex(age)];
    } else {
      return defaultMean;
    }
  }


  public double getStd(double age) {
    if (isAgeInRange(age)) {
      return stds[findAgeIndex(age)];
    } else {
      return defaultStd;
    }
  }

  /**
   * Both bounds are inclusive, and the non-short-circuit & evaluates both comparisons.
   */
  public Boolean isAgeInRange(double age) {
    return (age >= 3) & (age <= 100);
  }
}
