/*
 * Shows one row per question, each with the question number and an icon chosen from an Integer
 * state. Callers add the states with addItem. getView reuses a recycled row when one is given and
 * maps -1, 0 and 1 to the nok, unans and ok drawables.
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

/**
 * Adapter for test screen.
 */
public class TestResultAdapter extends BaseAdapter {

  private final Context context;
  private final List<Integer> items = new ArrayList<>();

  public TestResultAdapter(Context context) {
    this.context = context;
  }

  /**
   * Unlike TestTitleAdapter.addTest, this does not call notifyDataSetChanged.
   */
  public void addItem(Integer item) {
    items.add(item);
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // get data item for this position
    Integer data = (Integer) getItem(position);

    RelativeLayout layout = (RelativeLayout) convertView;
    if (layout == null) {
      // pre-selected layout
      layout = (RelativeLayout) LayoutInflater.from(context).inflate(
          R.layout.test_result, parent, false);
    }
    // set test ID
    TextView numberView = layout.findViewById(R.id.test_number);
    String t = "";
    // Pads one-digit numbers with a leading space so they line up with two-digit ones: position 0
    // shows " 1." and position 9 shows "10.".
    if (position < 9) {
      t += " ";
    }
    t += position + 1;
    t += ".";
    numberView.setText(t);


    ImageView iconView = layout.findViewById(R.id.icon);
    switch (data) {
      case -1:
        iconView.setImageResource(R.drawable.nok_icon);
        break;
      case 0:
        iconView.setImageResource(R.drawable.unans_icon);
        break;
      case 1:
        iconView.setImageResource(R.drawable.ok_icon);
        break;
      default:
        break;
    }

    return layout;
  }
}
