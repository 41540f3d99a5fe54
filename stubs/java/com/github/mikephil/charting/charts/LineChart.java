// Stand-in for the MPAndroidChart library: a small line chart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A line chart. It keeps the data it is given and draws each data set as a connected line scaled
 * into the view, with the x axis labels written by the axis's value formatter. Dragging, scaling
 * and highlighting are only remembered as settings; the chart does not react to touch.
 */
public class LineChart extends View {

    private static final Comparator<Entry> BY_X = new Comparator<Entry>() {
        @Override
        public int compare(Entry first, Entry second) {
            return Float.compare(first.getX(), second.getX());
        }
    };

    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private LineData data;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    /**
     * Defaults to true here, while MPAndroidChart's charts start with no grid background.
     */
    private boolean drawGridBackground = true;
    private boolean highlightPerDragEnabled = true;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Path path = new Path();

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setData(LineData chartData) {
        data = chartData;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDragEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The description and legend that MPAndroidChart draws are never drawn here.
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float margin = 8 * density;
        float left = getPaddingLeft() + margin;
        float right = getWidth() - getPaddingRight() - margin;
        float top = getPaddingTop() + margin;
        float bottom = getHeight() - getPaddingBottom() - margin;

        List<List<Entry>> sortedSets = new ArrayList<List<Entry>>();
        List<Entry> all = new ArrayList<Entry>();
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                List<Entry> sorted = new ArrayList<Entry>(set.getEntries());
                // Each set is sorted by x here, while MPAndroidChart draws entries in the order of
                // the list.
                Collections.sort(sorted, BY_X);
                sortedSets.add(sorted);
                all.addAll(sorted);
            }
        }
        if (all.isEmpty() || right <= left || bottom <= top) {
            textPaint.setColor(Color.GRAY);
            textPaint.setTextSize(12 * density);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        Collections.sort(all, BY_X);

        // Room for the x labels: outside positions take a row off the plot area.
        textPaint.setTextSize(xAxis.getTextSize() * density);
        float labelRow = textPaint.getFontSpacing();
        XAxis.XAxisPosition position = xAxis.getPosition();
        boolean labelsOnTop = position == XAxis.XAxisPosition.TOP || position == XAxis.XAxisPosition.TOP_INSIDE;
        if (position == XAxis.XAxisPosition.TOP) {
            top += labelRow;
        } else if (position == XAxis.XAxisPosition.BOTTOM) {
            bottom -= labelRow;
        }
        // Room above the highest point for value texts.
        top += data.getValueTextSize() * density;
        if (bottom <= top) {
            return;
        }

        // All sets share one y range here, whatever their axis dependency; MPAndroidChart scales
        // each set to its own left or right axis and draws those axes, which this chart never
        // does.
        float xMin = all.get(0).getX();
        float xMax = all.get(all.size() - 1).getX();
        // The y range is the exact data range, while MPAndroidChart adds space above and below by
        // default.
        float yMin = all.get(0).getY();
        float yMax = yMin;
        for (Entry entry : all) {
            yMin = Math.min(yMin, entry.getY());
            yMax = Math.max(yMax, entry.getY());
        }
        if (xMax == xMin) {
            xMin -= 1f;
            xMax += 1f;
        }
        if (yMax == yMin) {
            yMin -= 1f;
            yMax += 1f;
        }
        float xScale = (right - left) / (xMax - xMin);
        float yScale = (bottom - top) / (yMax - yMin);

        if (drawGridBackground) {
            fillPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, fillPaint);
        }

        // X labels, one per distinct x value, skipping any that would crowd the one before.
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(density);
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
        float baseline;
        if (labelsOnTop) {
            baseline = position == XAxis.XAxisPosition.TOP ? top - labelRow * 0.25f : top + labelRow * 0.8f;
        } else {
            baseline = position == XAxis.XAxisPosition.BOTTOM ? bottom + labelRow * 0.8f : bottom - labelRow * 0.25f;
        }
        float lastLabelRight = -Float.MAX_VALUE;
        float lastLabelX = 0f;
        boolean anyLabel = false;
        for (Entry entry : all) {
            float x = entry.getX();
            if (anyLabel && (x == lastLabelX || (xAxis.isGranularityEnabled()
                    && x - lastLabelX < xAxis.getGranularity()))) {
                continue;
            }
            String label = xAxis.getValueFormatter().getFormattedValue(x, xAxis);
            float width = textPaint.measureText(label);
            float px = left + (x - xMin) * xScale;
            float textLeft = Math.max(0f, Math.min(px - width / 2f, getWidth() - width));
            if (textLeft < lastLabelRight + 4 * density) {
                continue;
            }
            if (xAxis.isDrawGridLines()) {
                canvas.drawLine(px, top, px, bottom, gridPaint);
            }
            canvas.drawText(label, textLeft, baseline, textPaint);
            lastLabelRight = textLeft + width;
            lastLabelX = x;
            anyLabel = true;
        }
        if (xAxis.isDrawAxisLine()) {
            float axisY = labelsOnTop ? top : bottom;
            gridPaint.setColor(Color.GRAY);
            canvas.drawLine(left, axisY, right, axisY, gridPaint);
        }

        for (int setIndex = 0; setIndex < sortedSets.size(); setIndex++) {
            LineDataSet set = data.getDataSets().get(setIndex);
            List<Entry> points = sortedSets.get(setIndex);
            if (points.isEmpty()) {
                continue;
            }
            path.reset();
            for (int n = 0; n < points.size(); n++) {
                float px = left + (points.get(n).getX() - xMin) * xScale;
                float py = bottom - (points.get(n).getY() - yMin) * yScale;
                if (n == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            if (set.isDrawFilled()) {
                Path area = new Path(path);
                area.lineTo(left + (points.get(points.size() - 1).getX() - xMin) * xScale, bottom);
                area.lineTo(left + (points.get(0).getX() - xMin) * xScale, bottom);
                area.close();
                fillPaint.setColor(set.getFillColor());
                fillPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(area, fillPaint);
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, linePaint);

            fillPaint.setColor(set.getCircleColor());
            textPaint.setColor(data.getValueTextColor());
            textPaint.setTextSize(data.getValueTextSize() * density);
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (Entry point : points) {
                float px = left + (point.getX() - xMin) * xScale;
                float py = bottom - (point.getY() - yMin) * yScale;
                if (set.isDrawCircles()) {
                    canvas.drawCircle(px, py, 3 * density, fillPaint);
                }
                if (set.isDrawValues()) {
                    canvas.drawText(formatValue(point.getY()), px, py - 4 * density, textPaint);
                }
            }
        }
    }

    private static String formatValue(float value) {
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.US, "%.1f", value);
    }
}
