package org.drasavel.iqtest;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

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
     * Lines come from the app's private file storage. A missing or unreadable file gives an empty
     * list, and lines read before a read error are kept.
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

        TextView t = (TextView) findViewById(R.id.textView);

        String fileName = intent.getStringExtra("csvFileName");

        // read the lines of the file
        csvRows = readCsvLines(getApplicationContext(), fileName);

        // chart to display
        chart = (LineChart) findViewById(R.id.chart);
        chart.getDescription().a(false);

        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);

        Boolean firstLineParsed = true;

        ArrayList<c.b.a.a.d.i> entries = new ArrayList<>();

        ArrayList<String> xLabels = new ArrayList<>();

        // the first row is skipped; columns are time, name, score
        for (int i=1; i<csvRows.size(); ++i) {
            Boolean heightsFilled = true;

            String line = csvRows.get(i);
            String sep = ",";

            String[] words = line.split(sep);
            String xName = words[1];
            // A label is added for every row, including rows skipped for bad numbers, so xLabels
            // can be longer than entries.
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

            // A row is plotted only when both its time and its score parse.
            if (heightsFilled) {
                // The x value is the first column divided by 3600. For example, 7200 becomes 2.0.
                entries.add( new c.b.a.a.d.i(xMilliTime/3600.0f, y) );
            }
        }

        // create a dataset and give it a type
        c.b.a.a.d.k set1 = new c.b.a.a.d.k(entries, "Score");
        set1.a(c.b.a.a.c.i.a_2.LEFT);
        set1.f(c.b.a.a.j.a_2.a());
        set1.b(c.b.a.a.j.a_2.a());
        set1.c(1.5f);
        set1.c(true);
        set1.a(false);
        set1.h(65);
        set1.i(c.b.a.a.j.a_2.a());
        set1.g(Color.rgb(244, 117, 117));
        set1.b(false);

        // create a data object with the data sets
        c.b.a.a.d.j data = new c.b.a.a.d.j(set1);
        data.b(Color.WHITE);
        data.a(9f);

        // set data
        chart.setData(data);

        c.b.a.a.c.h xAxis = chart.getXAxis();
        xAxis.a(c.b.a.a.c.h.a_2.TOP_INSIDE);
        xAxis.a(10f);
        xAxis.a(Color.WHITE);
        xAxis.c(false);
        xAxis.d(true);
        xAxis.a(Color.rgb(255, 192, 56));
        xAxis.b(true);
        xAxis.b(1.0f); // one hour

        xAxis.a(new c.b.a.a.e.d() {

            private SimpleDateFormat mFormat = new SimpleDateFormat("dd MMM HH:mm");

            @Override
            public String a(float value, c.b.a.a.c.a_2 axis) {

                // The axis value is taken as whole hours since the epoch, with the fraction
                // dropped by the cast. For example, 2.7 becomes 2 hours, which is 7,200,000 ms.
                long millis = TimeUnit.HOURS.toMillis((long) value);
                return mFormat.format(new Date(millis));
            }
        });

        // dont forget to refresh the drawing
        chart.invalidate();
    }



}
