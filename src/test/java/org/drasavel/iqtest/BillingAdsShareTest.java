/*
 * Robolectric tests for removing ads, the interstitial, the grade banner and sharing, and the
 * app-call broadcast. QBook is static and outlives each test, so its fields are reset before every
 * case. Screens are started through TestGroupJobsTest.start, and the checks read views, QBook
 * flags, started intents and the logs.
 */
package org.drasavel.iqtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.g;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Remove ads through the billing stand-in, the interstitial and the banner, and Facebook without
 * a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingAdsShareTest {

    /**
     * Static QBook state would otherwise carry over from the previous test.
     */
    @Before
    public void freshStart() {
        QBook.tests = null;
        QBook.selectedTest = 0;
        QBook.adsBlocked = false;
        QBook.premiumUser = false;
        QBook.adsEnabled = QBook.testsEnabled = QBook.testsVisible = QBook.adsDisabledFlag = true;
        QBook.interstitialAd = null;
        QBook.exitCount = 0;
    }

    @Test
    public void theUnpaidPurchaseFlowChangesNothing() {
        FirstPage first = TestGroupJobsTest.start(FirstPage.class, null);
        View removeAds = first.findViewById(R.id.button_remove_ads);
        removeAds.performClick();
        // Clicking without a reported purchase must leave the button visible and the flags
        // unchanged.
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertFalse(QBook.adsBlocked);
        QBook.initAds(first);
        // With no purchase, the ad flags still allow an interstitial to be created.
        assertTrue(QBook.interstitialAd != null);
    }

    @Test
    public void aReportedPurchaseBlocksTheAdsAndIsKeptAcrossAStart() {
        FirstPage first = TestGroupJobsTest.start(FirstPage.class, null);
        // The assertions right after this expect a remove_ads report to block the ads and hide the
        // button.
        BillingClient.storeReports(new g("remove_ads", "token-1"));
        assertTrue(QBook.adsBlocked);
        assertEquals(View.GONE, first.findViewById(R.id.button_remove_ads).getVisibility());
        first.getBillingManager().consumeAsync("token-1");

        // The flags are reset before a new start. The following checks expect the start itself to
        // restore the blocked state.
        QBook.adsBlocked = false;
        QBook.adsEnabled = true;
        FirstPage again = TestGroupJobsTest.start(FirstPage.class, null);
        assertTrue(QBook.adsBlocked);
        assertFalse(QBook.adsEnabled);
        assertEquals(View.GONE, again.findViewById(R.id.button_remove_ads).getVisibility());

        // A different product is reported, and the check expects a successful consumption logged
        // under MainViewController.
        BillingClient.storeReports(new g("gas", "token-2"));
        assertTrue(ShadowLog.getLogsForTag("MainViewController").toString().contains("Consumption successful"));
    }

    @Test
    public void theInterstitialShowsAtEveryThirdExitAndItsCloseOpensTheList() {
        // Three back presses from a memory test are checked. The ad is expected to be loaded after
        // exits 1 and 2 and not after exit 3, and each exit opens MemoryTestList.
        for (int exit = 1; exit <= 3; exit++) {
            MemoryTest test = TestGroupJobsTest.start(MemoryTest.class, new Intent().putExtra("memTestType", 0));
            test.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(exit < 3, QBook.interstitialAd.isLoaded());
            assertEquals(MemoryTestList.class.getName(),
                    shadowOf(test).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theGradeBuildsItsBannerAndSharesWithoutASignedInUser() {
        TestGroupJobsTest.start(FirstPage.class, null);
        for (int i = 0; i < QBook.tests[0].questions.length; i++) {
            // Every choice is set to the correct answer, and the group is marked finished once, so
            // ShowGrade has a full score to show.
            QBook.tests[0].userChoices[i] = QBook.tests[0].questions[i].correctAnswer;
        }
        QBook.tests[0].scoreStage = 1;
        Context context = RuntimeEnvironment.getApplication();
        // commit writes at once, so ShowGrade already sees the answered flag and age 30.
        context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit()
                .putBoolean("mUserInfoAsked", true).putInt("age", 30).commit();
        ShowGrade grade = TestGroupJobsTest.start(ShowGrade.class, null);
        assertEquals(1, ((LinearLayout) grade.findViewById(R.id.layoutAd)).getChildCount());
        View share = grade.findViewById(R.id.fb_share_button);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        // The screen is expected to stay open after sharing when no user is signed in.
        assertFalse(grade.isFinishing());
    }

    @Test
    public void theReceiverHandlesAnAppCallResult() {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent("com.facebook.platform.AppCallResultBroadcast")
                .setPackage(context.getPackageName())
                .putExtra("com.facebook.platform.protocol.CALL_ID", "call-7")
                .putExtra("com.facebook.platform.protocol.PROTOCOL_ACTION", "share"));
        // The main looper is drained so the broadcast reaches its receiver before the log is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("HelloFacebook").toString().contains("call-7 succeeded"));
    }
}
