/*
 * Checks that MentalArtTestList's duration spinner keeps its choice through QBook.maxTimePerTest
 * and that every operation button opens GenTest2 with that duration. It picks 4 minutes, puts the
 * static back to 120 as on a new start, and reopens the list to see the choice read back. It then
 * starts each of the five operations and checks the type extras and the title clock.
 */
package org.drasavel.iqtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.drasavel.iqtest.Screens.firstPage;
import static org.drasavel.iqtest.Screens.idle;
import static org.drasavel.iqtest.Screens.open;

import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MentalArtTestList keeps the chosen duration; each operation runs GenTest2 with it. */
@RunWith(RobolectricTestRunner.class)
public class MentalArithmeticTest {

    @Before
    public void freshApp() {
        // Starting at 120 s makes the spinner show "2 minutes" at first.
        QBook.maxTimePerTest = 120;
        QBook.exitCount = 0;
    }

    @Test
    public void theChosenDurationIsKeptAndEachOperationRunsGenTest2WithIt() {
        MentalArtTestList list = open(firstPage(), "Mental arithmetic", MentalArtTestList.class);
        Spinner duration = (Spinner) list.findViewById(R.id.spinner_test_duration);
        assertEquals("2 minutes", duration.getSelectedItem());
        // Spinner position 3 is "4 minutes", as the reopened list shows.
        duration.setSelection(3);
        idle();

        // the app starts anew: QBook reads the kept duration back
        QBook.maxTimePerTest = 120;
        list = open(firstPage(), "Mental arithmetic", MentalArtTestList.class);
        assertEquals(240, QBook.maxTimePerTest);
        duration = (Spinner) list.findViewById(R.id.spinner_test_duration);
        assertEquals("4 minutes", duration.getSelectedItem());

        int[] buttons = {R.id.button_addition, R.id.button_subtraction, R.id.button_multiplication,
                R.id.button_division, R.id.button_all_four};
        for (int operation = 0; operation < buttons.length; operation++) {
            GenTest2 run = open(list, list.findViewById(buttons[operation]), GenTest2.class);
            // Every operation is type 2; the sub ID is the button's position, 0 for addition to 4
            // for all four.
            assertEquals(2, run.getIntent().getIntExtra("testTypeID", 0));
            assertEquals(operation, run.getIntent().getIntExtra("testTypeSubID", -1));
            run.findViewById(R.id.button_start).performClick();
            // The title clock starts at the chosen 4 minutes, that is 240 s.
            assertTrue(run.getTitle().toString(), run.getTitle().toString().startsWith("Time: 4:00"));
        }
    }
}
