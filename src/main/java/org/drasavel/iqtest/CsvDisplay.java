/*
 * Plots a score history as a line chart from a comma-separated file in the app's private storage,
 * named by the "csvFileName" extra. readCsvLines loads every line. onCreate skips the first row
 * and parses each remaining row into a chart entry. A row is plotted only when both its first and
 * third fields parse as numbers. A custom axis formatter turns x values back into date labels.
 */
package org.drasavel.iqtest;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CsvDisplay extends AppCompatActivity {


    private ArrayList<String> csvRows;

    private LineChart chart;

    /**
     * Reads the file from the app's private files with openFileInput and returns one string per
     * line. A missing or unreadable file yields an empty list, or the lines read before the
     * failure, and the error is logged only in debug mode.
     */
    private ArrayList<String> readCsvLines(Context context, String fileName)
    {
        final String tag = "CsvDisplay";

        ArrayList<String> lines = new ArrayList<>();
        try {
            InputStream inputStream = context.openFileInput(fileName);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                String line = "";
                while (( line = bufferedReader.readLine()) != null) {
                    lines.add(line);
                }

                inputStream.close();
            }
        }
        catch (FileNotFoundException e) {
            if (QBook.debugMode) {
                Log.e(tag, "File not found: " + e.toString());
            }
        } catch (IOException e) {
            if (QBook.debugMode) {
                Log.e(tag, "Can not read file: " + e.toString());
            }
        }

        return lines;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_csv_display);

        // read the file name from arguments
        final Intent intent = getIntent();

        setTitle("History");


        String fileName = intent.getStringExtra("csvFileName");

        // read the lines of the file
        csvRows = readCsvLines(getApplicationContext(), fileName);

        // chart to display
        chart = findViewById(R.id.chart);
        chart.getDescription().setEnabled(false);

        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);

        Boolean firstLineParsed = true;

        ArrayList<Entry> entries = new ArrayList<>();

        ArrayList<String> xLabels = new ArrayList<>();

        // the first row is skipped; columns are time, name, score
        for (int i=1; i<csvRows.size(); ++i) {
            // Cleared when either number fails to parse, so a bad row is dropped from the chart
            // instead of being plotted at zero.
            Boolean heightsFilled = true;

            String line = csvRows.get(i);
            String sep = ",";

            String[] words = line.split(sep);
            String xName = words[1];
            xLabels.add(xName);

            String yString = words[2];


            float y = 0.0f;
            try {
                y = Float.parseFloat(yString);
            } catch (NumberFormatException e) {
                heightsFilled = false;
                if (QBook.debugMode) Log.d("CsvDisplay", e.getMessage());
            }

            long xMilliTime = 0;
            try {
                xMilliTime = Long.parseLong(words[0]);
                firstLineParsed = false;
            } catch (NumberFormatException e) {
                heightsFilled = false;
                if (QBook.debugMode) Log.d("CsvDisplay", e.getMessage());
            }

            if (heightsFilled) {
                // The chart's x value is the parsed first field divided by 3600. For example, a
                // first field of 7200 gives x = 2.0.
                entries.add( new Entry(xMilliTime/3600.0f, y) );
            }
        }

        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(entries, "Score");
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(ColorTemplate.getHoloBlue());
        set1.setCircleColor(ColorTemplate.getHoloBlue());
        set1.setLineWidth(1.5f);
        set1.setDrawFilled(true);
        set1.setDrawValues(false);
        set1.setFillAlpha(65);
        set1.setFillColor(ColorTemplate.getHoloBlue());
        set1.setHighLightColor(Color.rgb(244, 117, 117));
        set1.setDrawCircles(false);

        // create a data object with the data sets
        LineData data = new LineData(set1);
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(9f);

        // set data
        chart.setData(data);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.TOP_INSIDE);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setTextColor(Color.rgb(255, 192, 56));
        xAxis.setGranularityEnabled(true);
        // A granularity of 1 keeps axis labels at whole-unit steps, matching the whole number the
        // formatter reads from each value.
        xAxis.setGranularity(1.0f); // one hour

        xAxis.setValueFormatter(new IAxisValueFormatter() {

            private SimpleDateFormat mFormat = new SimpleDateFormat("dd MMM HH:mm");

            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // The axis value is truncated to a long and treated as a count of hours before
                // formatting. For example, a value of 2.7 becomes 2 hours, which is 7,200,000 ms
                // after the epoch.
                long millis = TimeUnit.HOURS.toMillis((long) value);
                return mFormat.format(new Date(millis));
            }
        });

        // dont forget to refresh the drawing
        chart.invalidate();
    }



}
