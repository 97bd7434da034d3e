/*
 * Checks that ExtendActivity is exported, and that when started with an extra_url string it opens
 * WebBrowser with that URL as the intent data and then finishes itself.
 */
package com.sollano.adsforcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bratavex.mirroring.bigscreen.WebBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendActivityTest {
    @Test
    public void forwardsExtraUrlToBrowser() throws Exception {
        // reachable from other apps by its name, as a link handed on with extra_url
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        assertTrue(app.getPackageManager().getActivityInfo(new android.content.ComponentName(app, ExtendActivity.class), 0).exported);
        // The intent has no action and no data; only the extra carries the URL.
        Intent start = new Intent().putExtra("extra_url", "http://127.0.0.1:8080/a.mp4");
        ExtendActivity activity = Robolectric.buildActivity(ExtendActivity.class, start).setup().get();
        // Returns the intent the activity passed to startActivity while setup ran.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebBrowser.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/a.mp4", next.getDataString());
        // The activity closes itself right after forwarding, so it never stays on screen.
        assertTrue(activity.isFinishing());
    }
}
