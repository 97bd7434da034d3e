/*
 * Runs NovaSplashActivity with its Logx config_url pointed at a local server and checks that the
 * splash always hands on to HomeMainActivity. After a JSON answer it stores domain and showbanner
 * in Logx. After an answer that is not JSON it stores no domain. With nothing listening it still
 * moves on. The HTTP server comes from Nova_HomeActivityTest.serve.
 */
package com.sollano.adsforcast.movix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sollano.adsforcast.HomeMainActivity;
import com.sollano.adsforcast.Logx;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NovaSplashActivityTest {
    /**
     * Writes config_url before the activity is built, so that the splash reads it while it starts
     * up. It then polls for up to 500 × 10 ms until some activity is started, and returns null on
     * timeout.
     */
    private Intent nextAfterSplash(String configUrl) throws Exception {
        new Logx(RuntimeEnvironment.getApplication()).setString("config_url", configUrl);
        NovaSplashActivity activity = Robolectric.buildActivity(NovaSplashActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void storesRemoteConfigThenOpensHome() throws Exception {
        // The body has no TYPE placeholder, so serve sends it unchanged.
        HttpServer server = Nova_HomeActivityTest.serve("{\"domain\":\"http://127.0.0.1:1/\",\"showbanner\":\"0\"}");
        try {
            // The URL ends in ?id=, so the request has a query; serve's handler reads the query
            // and would fail on a request without one.
            Intent next = nextAfterSplash("http://127.0.0.1:" + server.getAddress().getPort() + "/my_mod.php?id=");
            assertEquals(HomeMainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("http://127.0.0.1:1/", new Logx(RuntimeEnvironment.getApplication()).getString("domain", null));
            assertEquals("0", new Logx(RuntimeEnvironment.getApplication()).getString("showbanner", null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void malformedAnswerOpensHomeLikeNoAnswer() throws Exception {
        HttpServer server = Nova_HomeActivityTest.serve("<html>not json</html>");
        try {
            Intent next = nextAfterSplash("http://127.0.0.1:" + server.getAddress().getPort() + "/my_mod.php?id=");
            assertEquals(HomeMainActivity.class.getName(), next.getComponent().getClassName());
            // The default of null comes back only if the splash wrote no domain from the malformed
            // answer.
            assertEquals(null, new Logx(RuntimeEnvironment.getApplication()).getString("domain", null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noAnswerStillOpensHome() throws Exception {
        // Nothing listens on port 1 of loopback, so the request fails fast and only the fallback
        // path is left.
        Intent next = nextAfterSplash("http://127.0.0.1:1/my_mod.php?id=");
        assertEquals(HomeMainActivity.class.getName(), next.getComponent().getClassName());
    }
}
