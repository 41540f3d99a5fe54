/*
 * Lists the four tests whose positions in QBook.tests are held in testIndexes, and tells the user
 * whether all of them have been scored. If the shared test array is not loaded yet, onCreate loads
 * it first. A click maps the grid position back through testIndexes and opens either the
 * description screen or the test itself. Before opening, it resets the test's view mode and clears
 * any graded attempt.
 */
package org.drasavel.iqtest;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

public class IQReport extends AppCompatActivity {

    private Boolean debugEnabled = false;
    /**
     * Positions in QBook.tests that make up the IQ report; the grid shows them in this order, so
     * grid position p means test testIndexes[p].
     */
    private final int[] testIndexes = {0,5,6,9};


    /**
     * Sizes the grid from the first cell's measured height so it shows all rows without scrolling.
     * With more items than columns, the height is multiplied by count/numColumns cut to an int;
     * for example, 4 items in 2 columns give twice the cell height. Eight pixels are added at the
     * end.
     */
    public void resizeGridHeight(GridView grid, int numColumns) {

        // get the adapter
        ListAdapter listAdapter = grid.getAdapter();
        if (listAdapter == null) { return; }

        int gridHeight;
        int count = listAdapter.getCount();

        // Asks the adapter for cell 0, so the adapter must hold at least one item at this point.
        View listItem = listAdapter.getView(0, null, grid);
        listItem.measure(0, 0);
        gridHeight = listItem.getMeasuredHeight();

        if (count>numColumns) {
            gridHeight *= (int) (((float) count)/ ((float) numColumns) );
        }

        // Set list height
        ViewGroup.LayoutParams params = grid.getLayoutParams();
        params.height = gridHeight + 8;
        grid.setLayoutParams(params);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.iq_report);

        debugEnabled =  QBook.debugMode;

        // check if tests have been set up.
        if (QBook.tests==null) {
            final AssetManager assets = getApplicationContext().getAssets();
            QBook.loadTests(getApplicationContext(), assets);
            if (debugEnabled) Log.d("IQReport", "TestGroup was null in ShowTest, reloaded");
        }

        final GridView testGrid = findViewById(R.id.test_list);
        final TextView headLbl = findViewById(R.id.title);

        // Create the adapter with a list of tests and their scores
        TestTitleAdapter testListAdapter = new TestTitleAdapter(getApplicationContext());



        // add the IQ tests to the grid and count the ones already done
        int testsDone = 0;
        if (QBook.tests!=null) {
            for (int i=0; i<testIndexes.length; ++i) {

                testListAdapter.addTest(QBook.tests[testIndexes[i]]);

                // A nonzero scoreStage counts as a finished test, the same rule the click handler
                // uses to choose its target screen.
                if (QBook.tests[testIndexes[i]].scoreStage!=0) {
                    ++testsDone;
                }
            }
        }

        // Set after all tests are added and before the adapter is attached, so the grid shows the
        // IQ figures.
        testListAdapter.showIq = true;

        testGrid.setAdapter(testListAdapter);
        // Called after setAdapter because resizeGridHeight reads the adapter from the grid.
        resizeGridHeight(testGrid, 2);

        if (testsDone<testIndexes.length) {
            headLbl.setText("First you need to finish the following " + testIndexes.length + " tests");
        }
        else {
            headLbl.setText("Good job! Your IQ report (based on the first time that you did the tests):");
        }

        // Set the callback for when a test is clicked
        testGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (QBook.tests !=null) {

                    int testIndex = testIndexes[position];

                    Intent intent;
                    // A test never scored goes through its description screen first; a scored one
                    // restarts directly.
                    if (QBook.tests[testIndex].scoreStage==0) {
                        // score stage = 0 hasn't been done yet
                        intent = new Intent(IQReport.this, ShowTestDes.class);
                    }
                    else {
                        // redo test
                        intent = new Intent(IQReport.this, ShowTest.class);
                    }


                    // Passes the index into QBook.tests, not the grid position.
                    intent.putExtra("testNumber", testIndex);

                    // viewMode is reset to 0 on the shared test object before the next screen
                    // reads it.
                    QBook.tests[testIndex].viewMode = 0;

                    // A graded test means an earlier attempt left state behind. Choices and
                    // timer are cleared so the test starts fresh.
                    if (QBook.tests[testIndex].graded != 0) {
                        QBook.tests[testIndex].resetChoices();
                        QBook.tests[testIndex].graded = 0;
                    }

                    startActivity(intent);
                }
            }
        });
    }
}
