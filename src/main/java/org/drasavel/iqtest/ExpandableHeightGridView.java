/*
 * Lets a grid report the full height of all its rows instead of one screen's worth. Until
 * setExpanded(true) is called it measures like an ordinary GridView.
 */
package org.drasavel.iqtest;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, once expanded, measures all its rows, so it can sit inside a scrolling layout.
 */
public class ExpandableHeightGridView extends GridView {
    private boolean expanded = false;

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // A measure spec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is the
            // largest size it can hold. AT_MOST with that size lets every row be measured.
            int all = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, all);
            // Storing the measured height in the layout params makes the parent give the grid all
            // of it.
            getLayoutParams().height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
