/*
 * Holds one multiple-choice question read from a JSON string and passes it between Android
 * components as a Parcel. The string constructor reads the fields key by key and falls back to
 * defaults where optional keys are absent. The nested McOptions object holds the choice count, the
 * choice texts and the mc_ layout numbers. writeToParcel and CREATOR.createFromParcel walk the
 * same field list in the same order, so the two must change together. The no-argument constructor
 * serves the Parcel path, which then overwrites every field.
 */
package org.drasavel.iqtest;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Question.
 */
public class Question2 implements Parcelable {
  public int id = 0;
  public String text = "Text of test.";  //q_text
  public int subplotX = 0;
  public int subplotY = 0;
  public int subplot = 0;
  public int ansSubplot = 0;
  public int subplotRemWhite = 0;
  public int subplotRemEdge = 0;
  public String imagePath = "";
  public int correctAnswer = 4; // correct_Answer
  public String hint = "";
  public String answer = "Answer";
  public int difficulty = 0;
  public int choicesPerCol = 0;
  public String[] tags = new String[0];
  /**
   * Each Question2 creates its own McOptions, because McOptions is an inner class bound to this
   * Question2. The constructors and the Parcel reader change its fields in place and never replace
   * the object.
   */
  public McOptions choices = new McOptions();

  Question2() {

  }

  /**
   * Only "id", "mc_number" and "correct_answer" are read without their own catch. If one of them
   * is missing, control jumps to the outer empty catch and every later field keeps its initializer
   * value. For example, with no "mc_number" the id and text are set, but the choices keep count 4
   * and an empty texts array.
   */
  Question2(String info) {
    try {
      JSONObject jtest;
      jtest = new JSONObject(info);

      this.id = jtest.getInt("id");

      try {
        text = jtest.getString("q_text");
      } catch (JSONException e) {
        text = "";
      }


      choices.count = jtest.getInt("mc_number");
      // The image path and all ten layout numbers are read as one block. If any single key is
      // missing, the whole block is reset, including values already read: imagePath becomes empty,
      // the grid numbers become 1 and the remwhite/remedge values become 0.
      try {
        imagePath = jtest.getString("image_path");

        subplotX = jtest.getInt("subplot_x");
        subplotY = jtest.getInt("subplot_y");
        subplot = jtest.getInt("q_subplot");
        subplotRemWhite = jtest.getInt("q_subplot_remwhite");
        subplotRemEdge = jtest.getInt("q_subplot_remedge");

        choices.mcSubplot = jtest.getInt("mc_subplot");
        choices.mcSubplotX = jtest.getInt("mc_subplot_x");
        choices.mcSubplotY = jtest.getInt("mc_subplot_y");
        choices.mcSubplotRemWhite = jtest.getInt("mc_subplot_remwhite");
        choices.mcSubplotRemEdge = jtest.getInt("mc_subplot_remedge");

      } catch (JSONException e) {
        imagePath = "";
        subplotX = 1;
        subplotY = 1;
        subplot = 1;
        subplotRemWhite = 0;
        subplotRemEdge = 0;
        choices.mcSubplot = 1;
        choices.mcSubplotX = 1;
        choices.mcSubplotY = 1;
        choices.mcSubplotRemWhite = 0;
        choices.mcSubplotRemEdge = 0;
      }


      try {
        ansSubplot = jtest.getInt("ans_subplot");
      } catch (JSONException e) {
        ansSubplot = 0;
      }

      try {
        choicesPerCol = jtest.getInt("choice_percol");
      } catch (JSONException e) {
        choicesPerCol = 1;
      }

      if (choices.count > 0) {
        try {
          JSONArray txt = jtest.getJSONArray("mc_text");

          // The array is sized by mc_number, not by the JSON array. With a count of 4 and three
          // texts, texts[3] stays null, and extra JSON entries are ignored. If "mc_text" is
          // missing, the exception comes before this allocation, so texts keeps its empty initial
          // array.
          choices.texts = new String[choices.count];

          for (int i = 0; i < Math.min(txt.length(), choices.count); i++) {
            choices.texts[i] = txt.getString(i);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      this.correctAnswer = jtest.getInt("correct_answer");
      try {
        this.hint = jtest.getString("hint");
      } catch (JSONException e) {
        this.hint = "";
      }

      try {
        this.answer = jtest.getString("answer");
      } catch (JSONException e) {
        this.answer = "";
      }

      // A missing "tag" key sets tags to null, while an empty array keeps the zero-length
      // initializer. toString prints either one through Arrays.toString.
      try {
        JSONArray jtags = jtest.getJSONArray("tag");
        if (jtags.length() > 0) {
          tags = new String[jtags.length()];
          for (int i = 0; i < jtags.length(); i++) {
            this.tags[i] = jtags.getString(i);
          }
        }
      } catch (JSONException e) {
        tags = null;
      }

      try {
        this.difficulty = jtest.getInt("difficulty");
      } catch (JSONException e) {
        this.difficulty = 0;
      }
    } catch (JSONException e) {
    }


  }

  public String toString() {
    return id + ":" + text + ",," + choices.count + "," + Arrays.toString(choices.texts) +
        "," + correctAnswer + "," + hint
        + "," + answer + "," + Arrays.toString(tags) + "," + difficulty;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The write order here is the wire format. createFromParcel reads the same sequence by position,
   * so adding, removing or reordering a field must happen in both places, or every later value
   * shifts.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeString(text);
    dest.writeString(imagePath);
    dest.writeInt(correctAnswer);
    dest.writeString(hint);
    dest.writeString(answer);
    dest.writeStringArray(tags);
    dest.writeInt(difficulty);
    dest.writeInt(subplotX);
    dest.writeInt(subplotY);
    dest.writeInt(subplot);
    dest.writeInt(ansSubplot);
    dest.writeInt(subplotRemWhite);
    dest.writeInt(subplotRemEdge);
    dest.writeInt(choicesPerCol);
    dest.writeInt(choices.mcSubplot);
    dest.writeInt(choices.mcSubplotX);
    dest.writeInt(choices.mcSubplotY);
    dest.writeInt(choices.mcSubplotRemWhite);
    dest.writeInt(choices.mcSubplotRemEdge);
    dest.writeStringArray(choices.texts);
    dest.writeInt(choices.count);


  }

  public static final Parcelable.Creator<Question2> CREATOR = new Parcelable.Creator<Question2>() {
    @Override
    public Question2 createFromParcel(Parcel source) {
      // Starts from the no-argument constructor so that choices already exists before its fields
      // are assigned.
      Question2 qs = new Question2();
      qs.id = source.readInt();
      qs.text = source.readString();
      qs.imagePath = source.readString();
      qs.correctAnswer = source.readInt();
      qs.hint = source.readString();
      qs.answer = source.readString();
      qs.tags = source.createStringArray();
      qs.difficulty = source.readInt();

      qs.subplotX = source.readInt();
      qs.subplotY = source.readInt();
      qs.subplot = source.readInt();
      qs.ansSubplot = source.readInt();
      qs.subplotRemWhite = source.readInt();
      qs.subplotRemEdge = source.readInt();
      qs.choicesPerCol = source.readInt();

      qs.choices.mcSubplot = source.readInt();
      qs.choices.mcSubplotX = source.readInt();
      qs.choices.mcSubplotY = source.readInt();
      qs.choices.mcSubplotRemWhite = source.readInt();
      qs.choices.mcSubplotRemEdge = source.readInt();
      qs.choices.texts = source.createStringArray();
      qs.choices.count = source.readInt();
      return qs;
    }

    @Override
    public Question2[] newArray(int size) {
      return new Question2[size];
    }
  };

  /**
   * count defaults to 4 until the string constructor reads mc_number.
   */
  public class McOptions {
    public int mcSubplot = 0;
    public int mcSubplotX = 0;
    public int mcSubplotY = 0;
    public int mcSubplotRemWhite = 0;
    public int mcSubplotRemEdge = 0;
    public String[] texts = new String[0];
    public int count = 4;
  }
}
