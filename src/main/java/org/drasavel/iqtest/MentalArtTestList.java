/*
 * Menu for mental arithmetic tests. It offers a spinner of test durations and five buttons that
 * start GenTest2 with test type 2 and a subtype from 0 to 4. The spinner starts on the entry
 * matching the shared QBook.maxTimePerTest. Each new selection updates that shared value and
 * stores it in the "SETTINGS" preferences under "genTestDuration". The back key opens FirstPage.
 */
package org.drasavel.iqtest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MentalArtTestList extends AppCompatActivity
{


    /**
     * Durations in seconds; the spinner positions map one-to-one onto this array, so the labels
     * and the selection handler both index it directly.
     */
    int[] durations = {60, 120, 180, 240, 3600};
    Context context;

    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;

    /**
     * Returns the position of the first element equal to value, or -1 when no element matches.
     */
    int indexOfDuration(int[] numArray, int value) {
        for(int i=0; i<numArray.length; ++i) {
            if (value == numArray[i]) return i;
        }
        return -1;
    }

    private void goBack()
    {
        openFirstPage();
    }


    public void openFirstPage() {
        Intent intent = new Intent(this, FirstPage.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mental_art_test_list);

        context = this;

        setTitle(getString(R.string.Mental_arithmetic));

        // Restore preferences
        prefs = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // populate spinner
        List<String> spinnerArray =  new ArrayList<String>();
        for (int i=0; i<durations.length; ++i) {
            // Labels divide seconds by 60 with integer division; for example, 180 shows as "3" and
            // 3600 as "60", each followed by the localized word for minutes.
            spinnerArray.add(durations[i]/60 + " " + getString(R.string.minutes));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner dropDown = findViewById(R.id.spinner_test_duration);
        dropDown.setAdapter(adapter);

        // figure out what duration index should be
        int defaultValue = indexOfDuration(durations, QBook.maxTimePerTest);
        if ((defaultValue>=0) && (defaultValue<spinnerArray.size())) {
            dropDown.setSelection(defaultValue);
        }
        else {
            // A duration outside the list falls back to position 1, which is 120 seconds.
            dropDown.setSelection(1);
            if (QBook.debugMode) Toast.makeText(this, "Index out of range", Toast.LENGTH_LONG).show();
        }



        dropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Updates the shared duration first, then persists it; commit() writes the value
                // synchronously.
                QBook.maxTimePerTest = durations[position];
                prefsEditor.putInt("genTestDuration", QBook.maxTimePerTest);
                prefsEditor.commit();
                if (QBook.debugMode) {
                    Log.d("MentalArtTestList", "spinner" + position + ", duration: " + QBook.maxTimePerTest);
                    Toast.makeText(MentalArtTestList.this.context, "spinner" + position + ", duration: " + QBook.maxTimePerTest, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {


            }
        });


        final Button buttonAddition = findViewById(R.id.button_addition);
        final Button buttonSubtraction = findViewById(R.id.button_subtraction);
        final Button buttonMultiplication = findViewById(R.id.button_multiplication);
        final Button buttonDivision = findViewById(R.id.button_division);
        final Button buttonAllFour = findViewById(R.id.button_all_four);


        // One Intent is shared by all five buttons; each click rewrites both extras before
        // starting it. testTypeID is always 2, and testTypeSubID runs 0 to 4 in the order
        // addition, subtraction, multiplication, division, all four.
        final Intent intent = new Intent(this, GenTest2.class);


        buttonAddition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("testTypeID", 2);
                intent.putExtra("testTypeSubID", 0);
                startActivity(intent);
            }
        });
        buttonSubtraction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("testTypeID", 2);
                intent.putExtra("testTypeSubID", 1);
                startActivity(intent);
            }
        });
        buttonMultiplication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("testTypeID", 2);
                intent.putExtra("testTypeSubID", 2);
                startActivity(intent);
            }
        });
        buttonDivision.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("testTypeID", 2);
                intent.putExtra("testTypeSubID", 3);
                startActivity(intent);
            }
        });
        buttonAllFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("testTypeID", 2);
                intent.putExtra("testTypeSubID", 4);
                startActivity(intent);
            }
        });

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Only the first back-key event opens FirstPage; repeats from a held key go to the
                // default handling.
                if (event.getRepeatCount() == 0)
                {
                    goBack();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();


    }
}
