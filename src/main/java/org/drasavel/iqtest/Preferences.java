/*
 * Shows the settings screen; the userInfo entry opens uInfo.
 */
package org.drasavel.iqtest;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen over the SETTINGS preferences: the user's information (opens uInfo) and
 * the rating prompt.
 */
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set before the preferences are added, so that they read and write the same
        // SETTINGS file that QBook.loadTests and uInfo use.
        getPreferenceManager().setSharedPreferencesName("SETTINGS");
        addPreferencesFromResource(R.xml.preferences);
        findPreference("userInfo").setIntent(new Intent(this, uInfo.class));
    }
}
