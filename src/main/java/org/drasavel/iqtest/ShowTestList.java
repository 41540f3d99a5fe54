/*
 * Lists the tests of the selected category and opens the description screen for the one the user
 * taps. On creation it makes sure QBook.tests is loaded, starts ads, turns the category's group of
 * indices into adapter rows, and submits results. The user record is saved on each pause and the
 * list is redrawn on each resume, so progress changed in later screens shows up. Back opens
 * FirstPage, and the menu opens settings or info.
 */
package org.drasavel.iqtest;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class ShowTestList extends AppCompatActivity{
    TestListAdapter adapter;

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps progress even if the activity is not resumed.
        QBook.saveUserRecord(getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows because the tests may have changed in screens started from this list.
        adapter.notifyDataSetChanged();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final int[] indices;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_list);
        setTitle(QBook.categoryTitle);
        if(QBook.tests==null){
            AssetManager assetManager = getApplicationContext().getAssets();
            QBook.loadTests(getApplicationContext(),assetManager);
            if (QBook.debugMode)
                Log.d("ShowTestList", "TestGroup was null in ShowTestList, reloaded");
        }
        QBook.initAds(getApplicationContext());
        // check if an advertisement should be shown
        if(QBook.adsEnabled)QBook.requestAd();

        // The group holds indices into QBook.tests.
        ArrayList<Integer> testIndices = QBook.testGroups.get(QBook.selectedCategory);

        int[] index = new int[testIndices.size()];
        for(int i =0;i<testIndices.size();i++)
            index[i] = testIndices.get(i);

        ListView listView = findViewById(R.id.testTitleListView);
		// Initiate the adapter (adapter) for a ListView.
		this.adapter = new TestListAdapter(this.getApplicationContext());

        // Kept in a final local so that the click listener can capture it.
        indices = index;
        // Rows are added in group order, so list position i maps to QBook.tests[indices[i]].
        if(QBook.tests!=null) for (int i=0;i<indices.length;i++) adapter.addItem(QBook.tests[indices[i]]);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
                if(QBook.tests != null){
                    Intent intent = new Intent(ShowTestList.this, ShowTestDes.class);
                    // ShowTestDes reads the chosen index from QBook.selectedTest.
                    QBook.selectedTest = indices[position];
                    QBook.tests[indices[position]].viewMode = 0;
                    // A test that has been graded is cleared, so opening it from the list
                    // starts it over.
                    if(QBook.tests[indices[position]].graded!=0){
                        // clear data
                        QBook.tests[indices[position]].resetChoices();
                        // graded is cleared together with the choices so that the test counts as
                        // not yet graded.
                        QBook.tests[indices[position]].graded = 0;
                    }
                    startActivity(intent);
                }
			}
		});

        // Runs on every creation of this list.
        QBook.submitResults();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_test_list, menu);
        return true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts FirstPage as a new activity, and the event still goes on to the default
        // handler afterwards.
        if ((keyCode ==   KeyEvent.KEYCODE_BACK)){
            Intent intent = new Intent(this, FirstPage.class);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        int id = item.getItemId();

        switch(id){
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, Preferences.class);
                startActivity(settingsIntent);return true;
            case R.id.action_info:
                Intent infoIntent = new Intent(this, info.class);
                startActivity(infoIntent);return true;
            // Items not handled above go to the superclass, which reports whether it consumed
            // them.
            default: return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
    }
}
