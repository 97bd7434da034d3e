/*
 * Drives the premium flow through real screens against the test BillingClient. Purchases are
 * injected with givePurchaseForTest, and a premium-required dialog is raised from the bookmarks or
 * history screen. The outcome is read back from the application's static premium flag, the
 * PurchaseManager acknowledgement flag and the trial clock. Each test starts by discarding the
 * WorkManager singleton and ends by clearing injected purchases and both premium flags, so no paid
 * state reaches the next test. The acknowledgement test also steers WorkManager's constraints
 * through the shadowed ConnectivityManager and the emulated clock.
 */
package com.bratavex.mirroring.bigscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclientold.api.BillingClient;
import com.android.billingclientold.api.Purchase;
import com.bratavex.mirroring.bigscreen.bookmarks.BookmarksActivity;
import com.bratavex.mirroring.bigscreen.history.HistoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Billing over the store stand-in, the premium dialogs and the trial. */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobsTest {
    /**
     * Robolectric's Application for this test; unpaid() resets its premium state and the
     * acknowledgement test binds WorkManager to it.
     */
    private final WebVideoCasterApplication app = (WebVideoCasterApplication) RuntimeEnvironment.getApplication();

    @Before
    public void startWorkManager() throws Exception {
        // Without this, WorkManager would keep the instance built for an earlier test's
        // Application and its database.
        Screens.dropWorkManager();
    }

    @After
    public void unpaid() throws Exception {
        // Removes purchases injected with givePurchaseForTest so the next test's store query
        // returns none.
        BillingClient.clearPurchasesForTest();
        // premiumPurchased is static (it is set with a null target), so it is reset on the class
        // as well as through setPremiumState.
        java.lang.reflect.Field purchased = WebVideoCasterApplication.class.getDeclaredField("premiumPurchased");
        purchased.setAccessible(true);
        purchased.set(null, false);
        app.setPremiumState(false);
    }

    private static MaterialDialog latestDialog() {
        // Dialogs are often shown from posted main-thread work, so idling first lets the latest
        // one register; the cast throws ClassCastException if the newest dialog is not a
        // MaterialDialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The add-bookmark item of the bookmarks screen asks for premium when the user has none. */
    private static MaterialDialog premiumRequired(BookmarksActivity bookmarks) {
        // Clicks the options-menu item by its numeric resource id; the caller gets whatever dialog
        // that click left on top.
        shadowOf(bookmarks).clickMenuItem(2131361893);
        return latestDialog();
    }

    @Test
    public void unpaidStoreWithoutProductsAndPurchaseFlowFromPremiumDialog() {
        // Lets startup work queued on the main thread finish before the flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WebVideoCasterApplication.isPremiumPurchased());
        // No products are listed, so no price is known for this SKU.
        assertNull(PurchaseManager.INSTANCE.findSkuPrice("premium.regular.price"));
        NavDrawerActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        NavDrawerJobsTest.tapDrawerItem(screen, R.id.nav_premium);
        // The neutral action of the first dialog opens the full-screen premium dialog, which then
        // becomes the latest dialog.
        latestDialog().getActionButton(DialogAction.NEUTRAL).performClick();
        // the full-screen premium dialog offers the app's default price
        Dialog premium = ShadowDialog.getLatestDialog();
        android.widget.TextView buy = premium.findViewById(R.id.premium_buy_button);
        assertTrue(buy.getText().toString().contains("$4.99"));
        buy.performClick();
        // the stand-in lists no products, so the purchase ends in the code's "no price" error
        MaterialDialog error = latestDialog();
        // The error comes as a new MaterialDialog rather than replacing the premium dialog's
        // content.
        assertNotSame(premium, error);
        assertTrue(error.getContentView().getText().toString().endsWith(" - 1019"));
        assertFalse(WebVideoCasterApplication.isPremiumPurchased());
    }

    @Test
    @Config(instrumentedPackages = "androidx.work") // its clock is then the emulated one
    public void testPurchaseTurnsPremiumOnAndIsAcknowledged() throws Exception {
        // A completed purchase whose last constructor argument is false, so the app itself has to
        // acknowledge it.
        BillingClient.givePurchaseForTest(new Purchase("premium.upgrade", Purchase.PurchaseState.PURCHASED,
                System.currentTimeMillis(), "token-1", "order-1", false));
        // a payment still pending stays unacknowledged, so the acknowledgement is rechecked through WorkManager
        BillingClient.givePurchaseForTest(new Purchase("premium.regular.price", Purchase.PurchaseState.PENDING,
                System.currentTimeMillis(), "token-2", "order-2", false));
        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        premiumRequired(bookmarks);
        // Polls for up to 200 rounds of 10 ms real time, idling the main looper each round,
        // because the purchase check completes asynchronously; the asserts below show which flag
        // is still unset.
        for (int i = 0; i < 200 && !(WebVideoCasterApplication.isPremiumPurchased() && PurchaseManager.acknowledged); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(WebVideoCasterApplication.isPremiumPurchased());
        assertTrue(PurchaseManager.acknowledged);
        assertTrue(bookmarks.isPremiumUser());
        // its work waits six hours for a validated network, then runs
        WorkManager workManager = WorkManager.getInstance(app);
        // Only one work request carries this tag, so element 0 is it.
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosByTag("recheck.ack").get().get(0).getState());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Marks the active network as validated, which satisfies the work's network constraint.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        // Moves the emulated clock, which WorkManager reads here, past the six-hour initial delay.
        ShadowSystemClock.advanceBy(Duration.ofHours(6));
        // WorkManager runs on its own threads, so the test waits up to the ten-second limit of
        // idleUntil for the state change.
        Screens.idleUntil(() -> workManager.getWorkInfosByTag("recheck.ack").get().get(0).getState() == WorkInfo.State.RUNNING);
        assertEquals(WorkInfo.State.RUNNING, workManager.getWorkInfosByTag("recheck.ack").get().get(0).getState());
    }

    @Test
    public void startTrialButtonOnlyRepeatsAnEndedTrial() {
        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        MaterialDialog required = premiumRequired(bookmarks);
        // NEGATIVE is the start-trial action of the premium-required dialog.
        required.getActionButton(DialogAction.NEGATIVE).performClick();
        // no trial has run yet: the code has no path that starts a first one
        assertSame(required, latestDialog());
        assertTrue(WebVideoCasterApplication.getTrialRemainingMillis(bookmarks) < 0);
        // after an earlier trial has ended, "start trial" offers it again
        bookmarks.startTrial();
        ShadowSystemClock.advanceBy(Duration.ofHours(2).plusMinutes(1));
        // With an ended trial, the same tap now opens a further dialog whose neutral action
        // restarts it.
        premiumRequired(bookmarks).getActionButton(DialogAction.NEGATIVE).performClick();
        Dialog trialOver = latestDialog();
        ((MaterialDialog) trialOver).getActionButton(DialogAction.NEUTRAL).performClick();
        long left = WebVideoCasterApplication.getTrialRemainingMillis(bookmarks);
        // 7,200,000 ms is two hours, so the restarted trial must have just begun; the 200,000 ms
        // margin absorbs clock time spent idling the looper.
        assertTrue(String.valueOf(left), left > 7_000_000 && left <= 7_200_000);
        assertTrue(bookmarks.isPremiumUser());
    }
}
