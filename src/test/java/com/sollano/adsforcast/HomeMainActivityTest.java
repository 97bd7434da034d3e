package com.sollano.adsforcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bratavex.mirroring.bigscreen.WebBrowser;
import com.bratavex.mirroring.bigscreen.history.HistoryActivity;
import com.sollano.adsforcast.movix.Nova_HomeActivity;
import com.sollano.adsforcast.movix.PremiumAccessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeMainActivityTest {
    @Test
    public void buttonsOpenTheirScreens() {
        HomeMainActivity activity = Robolectric.buildActivity(HomeMainActivity.class).setup().get();
        int[] ids = {R.id.nova_btn_movies, R.id.nova_btn_premium, R.id.nova_btn_history, R.id.listView, R.id.nova_btn_imdb};
        Class<?>[] screens = {Nova_HomeActivity.class, PremiumAccessActivity.class, HistoryActivity.class, WebBrowser.class, WebBrowser.class};
        Intent next = null;
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        assertEquals("https://www.imdb.com/", next.getDataString());
    }
}
