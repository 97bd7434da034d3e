/*
 * Drives PremiumAccessActivity through the test hooks of BillingProcessor. With no purchase given,
 * clicking upgrade leaves Logx vip false and the screen open. With a premium subscription given
 * before start, the screen sets vip and finishes. clearPurchasesForTest runs after each test so
 * that a given purchase cannot carry over into the next one.
 */
package com.sollano.adsforcast.movix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.sollano.adsforcast.Logx;
import com.sollano.adsforcast.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PremiumAccessActivityTest {
    @After
    public void clear() {
        BillingProcessor.clearPurchasesForTest();
    }

    @Test
    public void staysUnpaidWhenPurchaseRefused() {
        PremiumAccessActivity activity = Robolectric.buildActivity(PremiumAccessActivity.class).setup().get();
        activity.findViewById(R.id.nova_btnUpgradeAll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default here is true, so the assertion passes only if vip was stored explicitly as
        // false.
        assertFalse(new Logx(activity).getBoolean("vip", true));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void subscriptionMakesVipAndCloses() {
        // Given before the activity is built, so the purchase is already owned when the screen
        // checks for it at start.
        BillingProcessor.givePurchaseForTest("premium", true);
        PremiumAccessActivity activity = Robolectric.buildActivity(PremiumAccessActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The default here is false, so only a stored true passes.
        assertTrue(new Logx(activity).getBoolean("vip", false));
        assertTrue(activity.isFinishing());
    }
}
