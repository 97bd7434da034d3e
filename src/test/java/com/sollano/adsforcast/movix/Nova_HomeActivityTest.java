/*
 * Starts Nova_HomeActivity with Logx domain set to a local HttpServer and waits until both the
 * tvshows and the movies lists fill. It then checks the text of the first tvshows row, and that
 * clicking the row opens Nova_DetailActivity with the post's id and type. serve is shared with the
 * splash and detail tests as their one-route server.
 */
package com.sollano.adsforcast.movix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.sollano.adsforcast.Logx;
import com.sollano.adsforcast.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class Nova_HomeActivityTest {
    /**
     * Assigned by the test, so that stop can shut it down after the test.
     */
    private HttpServer server;

    /** Serves the site's get_posts answer on 127.0.0.1: one post per post type. */
    public static HttpServer serve(String body) throws Exception {
        // Port 0 picks a free port; a backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Replaces TYPE with whatever follows the last '=' in the query. For a query ending in
            // =tvshows, the title "TYPE seven" becomes "tvshows seven". A request with no query
            // makes getQuery return null and the handler throws.
            byte[] answer = body.replace("TYPE", query.substring(query.lastIndexOf('=') + 1)).getBytes(StandardCharsets.UTF_8);
            // The body length is known up front, so the response is sent with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void listsPostsFromSiteAndOpensDetail() throws Exception {
        server = serve("{\"posts\":[{\"id\":\"7\",\"title\":\"TYPE seven\"}]}");
        new Logx(RuntimeEnvironment.getApplication()).setString("domain", "http://127.0.0.1:" + server.getAddress().getPort());
        Nova_HomeActivity activity = Robolectric.buildActivity(Nova_HomeActivity.class).setup().get();
        RecyclerView tvshows = activity.findViewById(R.id.nova_RcTvshows);
        // Polls for up to about 5 seconds until both lists show at least one row.
        for (int i = 0; i < 500 && (tvshows.getChildCount() == 0 || activity.nova_RcMovies.getChildCount() == 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // "tvshows seven" proves that the tvshows list was requested with its post type as the
        // last query value.
        assertEquals("tvshows seven", ((android.widget.TextView) tvshows.getChildAt(0)).getText().toString());
        tvshows.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Compared by class name, so the test needs no reference to the detail class.
        assertEquals("com.sollano.adsforcast.movix.adapter.Nova_DetailActivity", next.getComponent().getClassName());
        assertEquals("7", next.getStringExtra("id"));
        assertEquals("tvshows", next.getStringExtra("type"));
    }
}
