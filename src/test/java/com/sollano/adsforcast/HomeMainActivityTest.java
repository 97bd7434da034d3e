/*
 * Clicks each of the sixteen home buttons in turn and checks which activity each one starts. It
 * then builds that activity from the same intent and checks that it reached RESUMED, when it is a
 * LifecycleOwner, and put content on screen. The movies screen is given an unreachable domain so
 * that it builds without a real site.
 */
package com.sollano.adsforcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.bratavex.mirroring.bigscreen.WebBrowser;
import com.bratavex.mirroring.bigscreen.bookmarks.BookmarksActivity;
import com.bratavex.mirroring.bigscreen.download.DownloadsActivity;
import com.bratavex.mirroring.bigscreen.history.HistoryActivity;
import com.bratavex.mirroring.bigscreen.iptv.IPTVListsActivity;
import com.bratavex.mirroring.bigscreen.local.LocalActivity;
import com.bratavex.mirroring.bigscreen.queue.PlaylistsListActivity;
import com.bratavex.mirroring.bigscreen.recentvideos.RecentVideosActivity;
import com.sollano.adsforcast.movix.Nova_HomeActivity;
import com.sollano.adsforcast.movix.PremiumAccessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeMainActivityTest {
    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        // the movies screen asks its site at Logx "domain": a closed port on this machine
        new Logx(RuntimeEnvironment.getApplication()).setString("domain", "http://127.0.0.1:1");
        HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class).setup().get();
        // ids and screens are paired by index, so ids[i] must open screens[i]. The loop runs over
        // ids.length, so a button added only to ids makes screens[i] throw
        // ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.listView, R.id.nova_btn_phonefile, R.id.nova_btn_iptv, R.id.nova_btn_bookmark,
                R.id.nova_btn_playlist, R.id.nova_btn_recentplay, R.id.nova_btn_download, R.id.nova_btn_history,
                R.id.nova_btn_movies, R.id.nova_btn_premium, R.id.nova_btn_connect, R.id.nova_btn_ytb,
                R.id.nova_btn_vimeo, R.id.nova_btn_google, R.id.nova_btn_imdb, R.id.nova_btn_soundcloud};
        Class<?>[] screens = {WebBrowser.class, LocalActivity.class, IPTVListsActivity.class, BookmarksActivity.class,
                PlaylistsListActivity.class, RecentVideosActivity.class, DownloadsActivity.class, HistoryActivity.class,
                Nova_HomeActivity.class, PremiumAccessActivity.class, WebBrowser.class, WebBrowser.class,
                WebBrowser.class, WebBrowser.class, WebBrowser.class, WebBrowser.class};
        for (int i = 0; i < ids.length; i++) {
            home.findViewById(ids[i]).performClick();
            // getNextStartedActivity pops the intent off Robolectric's queue, so each pass sees
            // only the intent from its own click.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Built from the very intent that was started, so its extras and data reach the
            // screen. asSubclass throws if a listed class is not an Activity.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
            // Only LifecycleOwner screens can report their lifecycle state; for the others the
            // check is skipped.
            if (screen instanceof LifecycleOwner) {
                assertEquals(Lifecycle.State.RESUMED, ((LifecycleOwner) screen).getLifecycle().getCurrentState());
            }
            // The class name is the failure message, so a failure names the screen. A child under
            // android.R.id.content shows that the screen set a content view.
            assertTrue(screens[i].getName(), ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount() > 0);
        }
    }
}
