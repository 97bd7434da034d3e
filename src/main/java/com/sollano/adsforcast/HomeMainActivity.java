/*
 * Home screen made of tiles that each open another screen when tapped. The targets are local
 * files, IPTV lists, bookmarks, playlists, recent videos, downloads, history, a movies area, a
 * premium screen, or the in-app WebBrowser, either empty or given a fixed site address. onCreate
 * does all the work: it calls AdService.LoadAds and CheckMain.LoadVip, makes the window
 * full-screen, inflates the layout, looks up every tile, and attaches a click listener that builds
 * an explicit Intent for the target class.
 */
package com.sollano.adsforcast;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bratavex.mirroring.bigscreen.WebBrowser;
import com.bratavex.mirroring.bigscreen.bookmarks.BookmarksActivity;
import com.bratavex.mirroring.bigscreen.download.DownloadsActivity;
import com.bratavex.mirroring.bigscreen.history.HistoryActivity;
import com.bratavex.mirroring.bigscreen.iptv.IPTVListsActivity;
import com.bratavex.mirroring.bigscreen.local.LocalActivity;
import com.bratavex.mirroring.bigscreen.queue.PlaylistsListActivity;
import com.bratavex.mirroring.bigscreen.recentvideos.RecentVideosActivity;
import com.sollano.adsforcast.movix.CheckMain;
import com.sollano.adsforcast.movix.Nova_HomeActivity;
import com.sollano.adsforcast.movix.PremiumAccessActivity;

public class HomeMainActivity extends AppCompatActivity {
    /**
     * Tile views, each assigned once in onCreate and used only to attach its click listener; all
     * are LinearLayouts except the premium ImageView.
     */
    LinearLayout nova_btn_movies;
    LinearLayout nova_btn_connect;
    LinearLayout nova_btn_ytb;
    LinearLayout nova_btn_google;
    LinearLayout nova_btn_imdb;
    LinearLayout nova_btn_vimeo;
    ImageView nova_btn_premium;
    LinearLayout nova_btn_soundcloud;
    LinearLayout nova_btn_browser;
    LinearLayout nova_btn_phonefile;
    LinearLayout nova_btn_iptv;
    LinearLayout nova_btn_bookmark;
    LinearLayout nova_btn_playlist;
    LinearLayout nova_btn_recentplay;
    LinearLayout nova_btn_download;
    LinearLayout nova_btn_history;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LoadAds and LoadVip receive this activity before its window is configured or its content
        // is set.
        new AdService().LoadAds(this);
        new CheckMain().LoadVip(this);
        // Window features must be requested before setContentView, which is why this comes ahead
        // of inflating the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_FULLSCREEN is passed as both the value and the mask, so only that bit changes and
        // other window flags stay as they are.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Every findViewById below depends on this layout; before this call each lookup would
        // return null.
        setContentView(R.layout.nova_activity_home_main);
        // Each cast must match the view type in the layout, or a ClassCastException is thrown
        // here.
        nova_btn_movies = (LinearLayout)findViewById(R.id.nova_btn_movies);
        nova_btn_connect = (LinearLayout) findViewById(R.id.nova_btn_connect);
        nova_btn_ytb = (LinearLayout) findViewById(R.id.nova_btn_ytb);
        nova_btn_google = (LinearLayout) findViewById(R.id.nova_btn_google);
        nova_btn_imdb = (LinearLayout) findViewById(R.id.nova_btn_imdb);
        nova_btn_vimeo = (LinearLayout) findViewById(R.id.nova_btn_vimeo);
        nova_btn_premium =(ImageView) findViewById(R.id.nova_btn_premium);
        nova_btn_soundcloud = (LinearLayout) findViewById(R.id.nova_btn_soundcloud);
        // This tile is looked up by the id listView rather than a nova_btn_ id, so the layout must
        // give that id to a LinearLayout.
        nova_btn_browser = (LinearLayout) findViewById(R.id.listView);
        nova_btn_phonefile = (LinearLayout) findViewById(R.id.nova_btn_phonefile);
        nova_btn_iptv = (LinearLayout) findViewById(R.id.nova_btn_iptv);
        nova_btn_bookmark = (LinearLayout) findViewById(R.id.nova_btn_bookmark);
        nova_btn_playlist = (LinearLayout) findViewById(R.id.nova_btn_playlist);
        nova_btn_recentplay = (LinearLayout) findViewById(R.id.nova_btn_recentplay);
        nova_btn_download = (LinearLayout) findViewById(R.id.nova_btn_download);
        nova_btn_history = (LinearLayout) findViewById(R.id.nova_btn_history);
        // Listeners build an explicit Intent from the application context and start it from this
        // activity; no flags or extras are set, only data for the site tiles.
        nova_btn_browser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the browser with no data, the same launch as the connect tile further
                // down.
                startActivity(new Intent(getApplicationContext(), WebBrowser.class));
            }
        });
        nova_btn_phonefile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No data or extras are attached; the target receives only its class.
                startActivity(new Intent(getApplicationContext(), LocalActivity.class));
            }
        });
        nova_btn_iptv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), IPTVListsActivity.class));
            }
        });
        nova_btn_bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), BookmarksActivity.class));
            }
        });
        nova_btn_playlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), PlaylistsListActivity.class));
            }
        });
        nova_btn_recentplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), RecentVideosActivity.class));
            }
        });
        nova_btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), DownloadsActivity.class));
            }
        });
        nova_btn_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), HistoryActivity.class));
            }
        });
        // The movies tile leads into the movix package's home screen.
        nova_btn_movies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), Nova_HomeActivity.class));
            }
        });
        // The premium tile is the only ImageView; a click opens PremiumAccessActivity.
        nova_btn_premium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), PremiumAccessActivity.class));
            }
        });
        // The connect and browser tiles start WebBrowser the same way, giving two entry points to
        // one screen.
        nova_btn_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), WebBrowser.class));
            }
        });
        nova_btn_ytb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Site tiles pass a fixed address as intent data, the same channel ExtendActivity
                // uses to hand WebBrowser its address.
                Intent i = new Intent(getApplicationContext(), WebBrowser.class);
                i.setData(Uri.parse("https://youtube.com"));
                startActivity(i);
            }
        });
        nova_btn_vimeo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), WebBrowser.class);;
                i.setData(Uri.parse("https://vimeo.com"));
                startActivity(i);
            }
        });
        nova_btn_google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), WebBrowser.class);
                i.setData(Uri.parse("https://google.com"));
                startActivity(i);
            }
        });
        // This address includes a host prefix and a trailing slash, unlike the other site tiles.
        nova_btn_imdb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), WebBrowser.class);
                i.setData(Uri.parse("https://www.imdb.com/"));
                startActivity(i);
            }
        });
        nova_btn_soundcloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), WebBrowser.class);
                i.setData(Uri.parse("https://soundcloud.com"));
                startActivity(i);
            }
        });
    }
}
