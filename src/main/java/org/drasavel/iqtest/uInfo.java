/*
 * Edits the user's fields stored in QBook, starting from their current values. On save, it checks
 * the age, copies the fields into QBook and stores them in SETTINGS under the keys that
 * QBook.loadTests reads back. An invalid age keeps the screen open with a message.
 */
package org.drasavel.iqtest;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Asks the user's age, gender, education and country, which the IQ and age statistics use and the
 * results carry, and keeps them in the SETTINGS preferences.
 */
public class uInfo extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_u_info);
        setTitle(R.string.Set_your_age_to_compare);
        final EditText age = findViewById(R.id.user_age);
        final Spinner gender = findViewById(R.id.user_gender);
        final Spinner education = findViewById(R.id.user_education);
        final EditText country = findViewById(R.id.user_country);
        // An unknown age (0) leaves the field empty.
        if (QBook.userAge > 0) age.setText(Integer.toString(QBook.userAge));
        // A gender that is not in the list gives -1, which becomes the first entry.
        gender.setSelection(Math.max(0, Arrays.asList(getResources().getStringArray(R.array.genders)).indexOf(QBook.userGender)));
        // Education is stored as the spinner position, so it matches only while the list keeps its
        // order.
        education.setSelection(QBook.userEducation);
        country.setText(QBook.userCountry);
        findViewById(R.id.button_save_user_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int years;
                try {
                    // Text that is empty or not a number becomes 0, which the range check then
                    // rejects.
                    years = Integer.parseInt(age.getText().toString().trim());
                } catch (NumberFormatException e) {
                    years = 0;
                }
                // Ages from 3 to 120 inclusive are accepted. For example, 2 and 121 show the
                // message and keep the screen open.
                if (years < 3 || years > 120) {
                    Toast.makeText(uInfo.this, R.string.You_have_not_entered_a_valid_age, Toast.LENGTH_LONG).show();
                    return;
                }
                QBook.userAge = years;
                QBook.userGender = gender.getSelectedItem().toString();
                QBook.userEducation = education.getSelectedItemPosition();
                QBook.userCountry = country.getText().toString().trim();
                SharedPreferences.Editor editor = getSharedPreferences("SETTINGS", MODE_PRIVATE).edit();
                editor.putInt("age", QBook.userAge);
                editor.putString("gender", QBook.userGender);
                editor.putInt("edu", QBook.userEducation);
                editor.putString("country", QBook.userCountry);
                // This records that the user has answered, which later checks of mUserInfoAsked
                // rely on.
                editor.putBoolean("mUserInfoAsked", true);
                editor.apply();
                finish();
            }
        });
    }
}
