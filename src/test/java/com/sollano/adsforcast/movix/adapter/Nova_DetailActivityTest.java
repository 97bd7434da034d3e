package com.sollano.adsforcast.movix.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratavex.mirroring.bigscreen.WebBrowser;
import com.sollano.adsforcast.Logx;
import com.sollano.adsforcast.R;
import com.sollano.adsforcast.movix.Nova_HomeActivityTest;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Nova_DetailActivityTest {
    private RecyclerView start(HttpServer server, String type) throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        new Logx(RuntimeEnvironment.getApplication()).setString("domain", site);
        new Logx(RuntimeEnvironment.getApplication()).setString("check_fav", site + "/?action=check&postid=");
        Intent start = new Intent().putExtra("id", "1").putExtra("type", type);
        activity = Robolectric.buildActivity(Nova_DetailActivity.class, start).setup().get();
        RecyclerView list = activity.findViewById(R.id.nova_RcData);
        for (int i = 0; i < 500 && list.getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    private Nova_DetailActivity activity;

    @Test
    public void showsMovieAndOpensFirstServer() throws Exception {
        HttpServer server = Nova_HomeActivityTest.serve("{\"result\":\"not exited\",\"post\":{\"id\":\"1\",\"title\":\"Film\","
                + "\"quality\":\"HD\",\"links\":[\"http://127.0.0.1:9/a.mp4\\\"x\"]}}");
        try {
            start(server, "movies").getChildAt(0).performClick();
            assertEquals("Film", ((TextView) activity.findViewById(R.id.nova_TvTitle)).getText().toString());
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebBrowser.class.getName(), next.getComponent().getClassName());
            assertEquals("http://127.0.0.1:9/a.mp4", next.getDataString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void episodeOpensItsFirstServer() throws Exception {
        HttpServer server = Nova_HomeActivityTest.serve("{\"result\":\"not exited\",\"post\":{\"id\":\"1\",\"url\":\"http://127.0.0.1:9/e1\","
                + "\"episodes\":[{\"title\":\"E1\",\"slug\":\"e1\"}],\"links\":[\"http://127.0.0.1:9/e1.mp4\"]}}");
        try {
            start(server, "tvshows").getChildAt(0).performClick();
            Intent next = null;
            for (int i = 0; i < 500 && next == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(activity).getNextStartedActivity();
            }
            assertEquals("http://127.0.0.1:9/e1.mp4", next.getDataString());
        } finally {
            server.stop(0);
        }
    }
}
