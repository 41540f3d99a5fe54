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

  public Boolean showIq = false;

  private final Context context;
  private final List<TestGroup> tests = new ArrayList<>();

  public TestTitleAdapter(Context c) {
    context = c;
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
    TestGroup tg = (TestGroup) getItem(position);

    RelativeLayout layout = (RelativeLayout) convertView;
    if (layout == null) {
      layout = (RelativeLayout) LayoutInflater.from(context).inflate(
          R.layout.test_title_for_score_grid, parent, false);
    }
    // set test title and score
    TextView title = (TextView) layout.findViewById(R.id.title);
    TextView tt = (TextView) layout.findViewById(R.id.score);
    title.setText(tg.title);
    String s = "";
    tt.setText(s);
    if (tg.scoreStage == 0) {
      s = "score:?";
    }
    if (tg.scoreStage > 0) {
      s = "First score:\n ";
      s += (int) Math.round(1000.0 * tg.getFirstScore());
      if (showIq) {
        s = s + "\n IQ score: " + QBook.computeScore(tg.testId, 0);
      }
    }
    if ((tg.scoreStage > 1)) {
      s = "Last score:\n ";
      s += (int) Math.round(1000.0 * tg.getLastScore());
      if (showIq) {
        s = s + "\n IQ score: " + QBook.computeScore(tg.testId, 1);
      }
    }
    tt.setText(s);

    String imgName = tg.icon;
    if (imgName.length() != 0) {
      ImageView ii = (ImageView) layout.findViewById(R.id.icon);
      ii.setImageDrawable(TestUtil.getDrawableByName(context, imgName));
    } else {
      // A recycled row drops the icon of the group it showed before.
      ((ImageView) layout.findViewById(R.id.icon)).setImageDrawable(null);
    }

    return layout;
  }
}
