/*
 * Checks the nova_layout_native ad slot of BannerView with Logx showbanner set to "0". After the
 * looper runs, the slot holds exactly one MaxAdView, the fallback once the AdMob banner fails. On
 * HomeMainActivity it still holds one child after 31 seconds of looper time. With vip true the
 * slot is GONE.
 */
package com.sollano.adsforcast.movix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.sollano.adsforcast.HomeMainActivity;
import com.sollano.adsforcast.Logx;
import com.sollano.adsforcast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {
    /**
     * The application context that Logx and the views share, so values written here are the ones
     * the views read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void failedAdMobBannerFallsBackToMax() {
        new Logx(context).setString("showbanner", "0");
        // Built directly with an empty attribute set, with no activity around it.
        FrameLayout ads = new BannerView(context, Robolectric.buildAttributeSet().build()).findViewById(R.id.nova_layout_native);
        // Runs the posted ad callbacks, in which the failure and the fallback happen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof MaxAdView);
    }

    @Test
    public void homeScreenShowsOneBannerUnlessVip() {
        new Logx(context).setString("showbanner", "0");
        FrameLayout ads = Robolectric.setupActivity(HomeMainActivity.class).findViewById(R.id.nova_layout_native);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ads.getChildAt(0) instanceof MaxAdView);
        // Advances the looper clock by 31 seconds and runs every delayed task due by then. The
        // count staying at 1 shows that later loads do not add a second banner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, ads.getChildCount());
        new Logx(context).setBoolean("vip", true);
        ads = Robolectric.setupActivity(HomeMainActivity.class).findViewById(R.id.nova_layout_native);
        // Checked without idling, so the slot is already hidden while the activity is being set
        // up.
        assertEquals(View.GONE, ads.getVisibility());
    }

    @Test
    public void vipGetsNoBanner() {
        new Logx(context).setBoolean("vip", true);
        FrameLayout ads = new BannerView(context, Robolectric.buildAttributeSet().build()).findViewById(R.id.nova_layout_native);
        // No idle before the check: a vip slot is hidden as soon as the view is constructed.
        assertEquals(View.GONE, ads.getVisibility());
    }
}
