/*
 * Opens Nova_DetailActivity with an id and an optional type against a local HttpServer whose
 * address goes into Logx domain and check_fav. It waits for the nova_RcData list to fill, then
 * checks the trailer search, the VIP gate on favourites, opening the first link of a movie or an
 * episode in WebBrowser, and the "Can't get server " toast when an episode yields no link. start
 * stores the built activity in the activity field, which the tests read afterwards.
 */
package com.sollano.adsforcast.movix.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratavex.mirroring.bigscreen.WebBrowser;
import com.sollano.adsforcast.Logx;
import com.sollano.adsforcast.R;
import com.sollano.adsforcast.movix.Nova_HomeActivityTest;
import com.sollano.adsforcast.movix.PremiumAccessActivity;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class Nova_DetailActivityTest {
    /**
     * Sets up PicassoProvider so that Picasso has a context when the screen loads images. Both
     * Logx keys are written before the activity is built. It then polls for up to about 5 seconds
     * until the list has a row, and returns the list even if it is still empty.
     */
    private RecyclerView start(HttpServer server, String type) throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        new Logx(RuntimeEnvironment.getApplication()).setString("domain", site);
        // The favourite check goes to the same local server; serve substitutes whatever follows
        // the last '=' in its query.
        new Logx(RuntimeEnvironment.getApplication()).setString("check_fav", site + "/?action=check&postid=");
        // type may be null, which puts a null string extra into the intent.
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

    private static final String MOVIE = "{\"result\":\"not exited\",\"post\":{\"id\":\"1\",\"title\":\"Film\","
            + "\"quality\":\"HD\",\"links\":[\"http://127.0.0.1:9/a.mp4\\\"x\"]}}";

    /**
     * Same polling as start: up to 500 × 10 ms, idling the main looper each round, and returning
     * quietly on timeout.
     */
    private void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void trailerSearchesYoutubeAndFavouriteNeedsVip() throws Exception {
        HttpServer server = Nova_HomeActivityTest.serve(MOVIE);
        try {
            start(server, "movies");
            activity.findViewById(R.id.nova_btnWatchTrailer).performClick();
            Intent trailer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, trailer.getAction());
            // The search URL is built from the title Film plus Trailer, joined by '+'.
            assertEquals("http://www.youtube.com/results?search_query=Film+Trailer", trailer.getDataString());
            View favourite = activity.findViewById(R.id.nova_btnAddfavorite);
            // The click listener is attached only after asynchronous work finishes, so the test
            // waits for it before clicking.
            idleUntil(favourite::hasOnClickListeners);
            favourite.performClick();
            // Without vip, a favourite click sends the user to the premium screen.
            assertEquals(PremiumAccessActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // a vip's favourite goes to the hidden favourites URL, which stays undecoded: no request, the button comes back
            new Logx(activity).setBoolean("vip", true);
            favourite.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(favourite.isEnabled());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void startWithoutTypeShowsEpisodesAndToastsFailedServer() throws Exception {
        // A custom server: requests whose query contains slug= get 404, and all others get 200.
        // Both carry the same body, a post that lists episode E1.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean episode = exchange.getRequestURI().getQuery().contains("slug=");
            byte[] answer = ("{\"result\":\"not exited\",\"post\":{\"id\":\"1\",\"episodes\":[{\"title\":\"E1\",\"slug\":\"e1\"}]}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(episode ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            // Without a type, the first row is episode E1.
            RecyclerView list = start(server, null);
            list.getChildAt(0).performClick();
            // The toast text ends with a space, and equals compares it exactly.
            idleUntil(() -> "Can't get server ".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Can't get server ", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void showsMovieAndOpensFirstServer() throws Exception {
        HttpServer server = Nova_HomeActivityTest.serve(MOVIE);
        try {
            // The first row opens the first link as soon as it is clicked, with no looper idling
            // in between.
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
        // This post carries a url, one episode and one link, so the episode has a server to open.
        HttpServer server = Nova_HomeActivityTest.serve("{\"result\":\"not exited\",\"post\":{\"id\":\"1\",\"url\":\"http://127.0.0.1:9/e1\","
                + "\"episodes\":[{\"title\":\"E1\",\"slug\":\"e1\"}],\"links\":[\"http://127.0.0.1:9/e1.mp4\"]}}");
        try {
            start(server, "tvshows").getChildAt(0).performClick();
            Intent next = null;
            // The episode click triggers a request, so the test polls until an activity is
            // started.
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

    @Test
    public void episodeWithoutServersToastsInsteadOfCrashing() throws Exception {
        // The same post without links: the episode click finds no server.
        HttpServer server = Nova_HomeActivityTest.serve("{\"result\":\"not exited\",\"post\":{\"id\":\"1\",\"url\":\"http://127.0.0.1:9/e1\","
                + "\"episodes\":[{\"title\":\"E1\",\"slug\":\"e1\"}]}}");
        try {
            start(server, "tvshows").getChildAt(0).performClick();
            idleUntil(() -> "Can't get server ".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Can't get server ", ShadowToast.getTextOfLatestToast());
            // Confirms that the toast replaced any attempt to open a player.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }
}
