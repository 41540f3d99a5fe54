/*
 * The launcher screen builds its list of entries in code. There is one button per test category,
 * and each one stores the chosen category in QBook before it opens ShowTestList. Fixed buttons
 * open the other test screens with the extras those screens read. The screen then creates a
 * BillingManager whose callback comes from a BillingController, and that controller calls back
 * into refreshAdFreeUi and attachPurchaseListener. The remove-ads button depends on the QBook
 * flags adsBlocked and premiumUser.
 */
package org.drasavel.iqtest;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.drasavel.iqtest.billing.BillingManager;

/**
 * The launcher: loads the tests, lists the test categories and the other tests, and offers the
 * purchase that removes the ads.
 */
public class FirstPage extends AppCompatActivity {
    private BillingManager billingManager;
    private Button removeAdsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_page);
        // Tests load only once per process, because QBook.tests stays non-null afterwards. Every
        // other screen checks it the same way.
        if (QBook.tests == null) {
            QBook.loadTests(getApplicationContext(), getApplicationContext().getAssets());
        }
        LinearLayout entries = findViewById(R.id.first_page_entries);
        for (int c = 0; c < QBook.categories.size(); c++) {
            // The listener needs a final copy of the loop index. Otherwise every button would see
            // the last value of c.
            final int category = c;
            // addEntry already sets a listener that starts a null intent, and this call replaces
            // it. The category buttons therefore open ShowTestList only through this listener.
            addEntry(entries, QBook.categories.get(c), null).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QBook.selectedCategory = category;
                    QBook.categoryTitle = QBook.categories.get(category);
                    startActivity(new Intent(FirstPage.this, ShowTestList.class));
                }
            });
        }
        addEntry(entries, getString(R.string.Memory_test), new Intent(this, MemoryTestList.class));
        addEntry(entries, getString(R.string.Mental_arithmetic), new Intent(this, MentalArtTestList.class));
        // GenTest reads paperFoldingTestID, and GenTest2 reads testTypeID to choose between cut
        // letters (3) and number series (4).
        addEntry(entries, getString(R.string.Paper_folding),
                new Intent(this, GenTest.class).putExtra("paperFoldingTestID", 1));
        addEntry(entries, getString(R.string.Cut_letters),
                new Intent(this, GenTest2.class).putExtra("testTypeID", 3));
        addEntry(entries, getString(R.string.Number_series),
                new Intent(this, GenTest2.class).putExtra("testTypeID", 4));
        addEntry(entries, getString(R.string.IQ_report), new Intent(this, IQReport.class));

        removeAdsButton = (Button) findViewById(R.id.button_remove_ads);
        BillingController billingController = new BillingController(this);
        // The manager connects at once. Its setup and purchase callbacks can arrive later and
        // change this screen through refreshAdFreeUi.
        billingManager = new BillingManager(this, billingController.getBillingCallback());
        refreshAdFreeUi();
    }

    private Button addEntry(LinearLayout entries, String label, final Intent intent) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
        entries.addView(button);
        return button;
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    public void refreshAdFreeUi() {
        // The button is hidden when either flag is set. For example, adsBlocked true with
        // premiumUser false still gives GONE.
        removeAdsButton.setVisibility(QBook.adsBlocked || QBook.premiumUser ? View.GONE : View.VISIBLE);
    }

    /**
     * Clicking the remove-ads button starts the remove_ads purchase only after this has been
     * called. Before that, the button does nothing on click.
     */
    public void attachPurchaseListener() {
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingManager.initiatePurchaseFlow("remove_ads");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The billing connection is closed before the activity goes away.
        billingManager.destroy();
        super.onDestroy();
    }
}
