/*
 * Shows the info screen from the activity_info layout, and when the contact text view is tapped,
 * starts the intent built by TestUtil.createContactIntent.
 */
package org.drasavel.iqtest;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class info extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        TextView tvContact  = findViewById(R.id.tvContact);
        tvContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(TestUtil.createContactIntent());
            }
        });
    }

}
