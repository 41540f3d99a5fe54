/*
 * Lists test groups in a score grid, one row per TestGroup with its title, a score line and an
 * icon. addTest appends a group and refreshes the list at once. getView reuses a recycled row when
 * one is given and picks the score text from the group's scoreStage.
 */
package org.drasavel.iqtest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TestTitleAdapter extends BaseAdapter {

  /**
   * When true, each score line also shows QBook.computeScore, called with 0 in the first-score
   * branch and 1 in the last-score branch.
   */
  public Boolean showIq = false;

  private final Context context;
  private final List<TestGroup> tests = new ArrayList<>();

  public TestTitleAdapter(Context context) {
    this.context = context;
  }

  public void addTest(TestGroup test) {
    tests.add(test);

    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return tests.size();
  }

  @Override
  public Object getItem(int position) {
    return tests.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // get data item for this position
    TestGroup test = (TestGroup) getItem(position);

    RelativeLayout layout = (RelativeLayout) convertView;
    if (layout == null) {
      layout = (RelativeLayout) LayoutInflater.from(context).inflate(
          R.layout.test_title_for_score_grid, parent, false);
    }
    // set test title and score
    TextView title = layout.findViewById(R.id.title);
    TextView scoreView = layout.findViewById(R.id.score);
    title.setText(test.title);
    String s = "";
    scoreView.setText(s);
    // Later stages overwrite earlier text. Stage 0 shows "score:?", stage 1 the first score, and
    // stage 2 or more replaces that with the last score. Scores are multiplied by 1000 and
    // rounded, so 0.6234 shows as 623.
    if (test.scoreStage == 0) {
      s = "score:?";
    }
    if (test.scoreStage > 0) {
      s = "First score:\n ";
      s += (int) Math.round(1000.0 * test.getFirstScore());
      if (showIq) {
        s = s + "\n IQ score: " + QBook.computeScore(test.testId, 0);
      }
    }
    if (test.scoreStage > 1) {
      s = "Last score:\n ";
      s += (int) Math.round(1000.0 * test.getLastScore());
      if (showIq) {
        s = s + "\n IQ score: " + QBook.computeScore(test.testId, 1);
      }
    }
    scoreView.setText(s);

    String iconName = test.icon;
    if (iconName.length() != 0) {
      ImageView iconView = layout.findViewById(R.id.icon);
      iconView.setImageDrawable(TestUtil.getDrawableByName(context, iconName));
    } else {
      // A recycled row drops the icon of the group it showed before.
      ((ImageView) layout.findViewById(R.id.icon)).setImageDrawable(null);
    }

    return layout;
  }
}
