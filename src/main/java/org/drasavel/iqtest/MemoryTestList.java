/*
 * Menu that starts the memory test screen in one of three modes. Each button writes a type code
 * (0, 1 or 2) and a fixed alphabet size of 10 into one shared Intent, then starts it. The back key
 * opens FirstPage instead of simply closing this screen.
 */
package org.drasavel.iqtest;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class MemoryTestList extends AppCompatActivity
{



    /**
     * Going back opens FirstPage with a new intent.
     */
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

        setContentView(R.layout.activity_memory_test_list);

        setTitle("Memory tests");

        final Button buttonNumerical    = findViewById(R.id.button_numerical);
        final Button buttonAlphabetical = findViewById(R.id.button_alphabetical);
        final Button buttonPictureSeq   = findViewById(R.id.button_picture_seq);

        final int memTestAlphabetSize = 10;

        // One Intent is shared by all three buttons; each click overwrites both extras before
        // starting it, so an earlier click's values never carry over.
        final Intent intent = new Intent(this, MemoryTest.class);

        buttonNumerical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("memTestType", 0);
                intent.putExtra("memTestAlphabetSize", memTestAlphabetSize);
                startActivity(intent);
            }
        });
        buttonAlphabetical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("memTestType", 1);
                intent.putExtra("memTestAlphabetSize", memTestAlphabetSize);
                startActivity(intent);
            }
        });
        buttonPictureSeq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent.putExtra("memTestType", 2);
                intent.putExtra("memTestAlphabetSize", memTestAlphabetSize);
                startActivity(intent);
            }
        });

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // Only the first back-key event navigates; repeats from a held key go to the default
            // handling.
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0)
                {
                    goBack();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
