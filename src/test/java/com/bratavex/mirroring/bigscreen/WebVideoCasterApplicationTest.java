package com.bratavex.mirroring.bigscreen;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.AppUtils;

/**
 * The application start (onCreate) runs whole with the outside services on their stand-ins:
 * settings, the Room and SQLite databases, the cast core, the download manager and the media
 * server, which answers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WebVideoCasterApplication.class)
public class WebVideoCasterApplicationTest {
    @Test
    public void onCreateStartsDatabasesAndMediaServer() throws Exception {
        WebVideoCasterApplication app = (WebVideoCasterApplication) RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper();
        assertSame(app, AppUtils.getAppUtilsApplication().getApplication());
        assertNotNull(WebVideoCasterApplication.getAppDb());
        // set near the end of onCreate, after the databases, media helper, servers and downloads
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getComponentEnabledSetting(app.getBrowserComponent()));
        int code = -1;
        for (int i = 0; i < 100 && code < 0; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:30001/web-receiver/").openConnection();
                c.setConnectTimeout(500);
                code = c.getResponseCode();
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        assertTrue("media server did not answer: " + code, code >= 200);
    }
}
