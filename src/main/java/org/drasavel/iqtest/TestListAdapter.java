/*
 * Shows one row per TestGroup, in the order given to addItem, each with the group's title, a
 * progress or score text and an optional icon. Every call to getView inflates a fresh test_title
 * layout, and the item id is simply the position.
 */
package org.drasavel.iqtest;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TestListAdapter extends BaseAdapter{
    private final List<TestGroup> items = new ArrayList<TestGroup>();
    private final Context context;


    public TestListAdapter(Context context) {
        this.context = context;
    }
    
    public void addItem(final TestGroup item) {
        items.add(item);
        notifyDataSetChanged();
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
        TestGroup item = (TestGroup)getItem(position);
        // convertView is ignored, so the red "not tried" background set for one group can never
        // reappear on another group's row.
        RelativeLayout layout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.test_title, parent, false);

        TextView titleView = layout.findViewById(R.id.title);
        TextView lastResult = layout.findViewById(R.id.last_result);

        titleView.setText(item.title);

        String lastResultStr = "";
        lastResult.setText("");
        // A group with currentTest 0 and no score shows " Not tried! " on a red bordered
        // background; with currentTest 0 and a score, only the score line below is shown, starting
        // with a line break.
        if(item.currentTest == 0)
        {
            if(item.scoreStage == 0){
                lastResultStr = " " + context.getResources().getString(R.string.Not_tried) + "! ";
                lastResult.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.border_round_black_in_red));
            }
        }else{
            // Counts come from countAnswered and the length of questions.
            lastResultStr = context.getResources().getString(R.string.Progress) +
            			":"+item.countAnswered() + "/"+item.questions.length;

        }

        if(item.scoreStage == 0){
        }else{
        	// This line is added whenever a score exists, e.g. "Progress:3/10" followed by "Last
        	// score:7/10" from correctCount.
        	lastResultStr = lastResultStr + "\n"+ context.getResources().getString(R.string.Last_score) +":" + item.correctCount + "/" + item.questions.length;
        }

        lastResult.setText(lastResultStr);

        String iconName = item.icon;

        // An empty icon name leaves the layout's default icon; the name must not be null, since
        // length() is called on it.
        if(iconName.length() !=0)
        {
            ImageView icon = layout.findViewById(R.id.icon);
            Drawable iconImage = TestUtil.getDrawableByName(context, iconName);
            icon.setImageDrawable(iconImage);
        }
        return layout;
    }
}
