/*
 * Shows the detail screen for one movie or show. onCreate reads the id, type and optional
 * insertsearch extras, then starts loadMovie and checkFav, whose callbacks move their UI work onto
 * the main thread with runOnUiThread. loadMovie fills the shared fields and moviesModel from
 * ImportData.getDetail, and then calls LoadServerList. LoadServerList builds a three-column grid:
 * episode cells when type is "tvshows", otherwise one "Server N" cell per link. Tapping a cell
 * opens WebBrowser with a link, and an episode first needs one more request to get that link.
 * checkFav sets isfav and wires the bookmark button, whose handler, Bookmark, sends an insert or a
 * delete depending on isfav.
 */
package com.sollano.adsforcast.movix.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratavex.mirroring.bigscreen.WebBrowser;
import com.sollano.adsforcast.AdService;
import com.sollano.adsforcast.Geners;
import com.sollano.adsforcast.Logx;
import com.sollano.adsforcast.R;
import com.sollano.adsforcast.movix.PremiumAccessActivity;
import com.sollano.adsforcast.movix.model.CategoryModel;
import com.sollano.adsforcast.movix.model.Episode;
import com.sollano.adsforcast.movix.model.MoviesModel;
import com.sollano.adsforcast.movix.util.DataUtil;
import com.sollano.adsforcast.movix.util.ImportData;
import com.sollano.adsforcast.movix.util.RequestUtil;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the loaded post twice: as moviesModel and as copied fields. Both start empty or null and
 * are filled only when loadMovie's response arrives, so any handler that runs earlier sees those
 * starting values.
 */
public class Nova_DetailActivity extends AppCompatActivity {

    private Intent intent;
    private String title;
    private String description;
    private String poster;
    private String banner;
    private String id;
    /**
     * Episode titles and slugs are read by matching index in LoadServerList, so the two lists are
     * expected to line up one to one.
     */
    private ArrayList<String> arEptitle = new ArrayList<String>();
    private ArrayList<String> arEpSlug = new ArrayList<String>();
    /**
     * Stream links for the post. loadMovie replaces the whole list, and each episode lookup
     * replaces it again and then reads its second entry.
     */
    private ArrayList<String> server = new ArrayList<String>();
    /**
     * Mirrors the last favorite state the server reported; Bookmark uses it to choose between the
     * insert and delete requests.
     */
    private boolean isfav = false;
    private TextView nova_TvTitle,nova_tvDescription,nova_tvQuality;
    private ImageView nova_ImgPoster,nova_ImgBanner,nova_btnBack,nova_btnAddfavorite;
    private String link;
    /**
     * Non-null only when the launching intent carried the insertsearch extra; in that case
     * loadMovie also calls insertsearch2 once the detail has arrived.
     */
    String insertsearch;
    RecyclerView nova_RcData;
    Button nova_btnWatchTrailer;
    /**
     * Sent with every favorite request so the server keys favorites per device; filled in onCreate
     * before checkFav runs.
     */
    private String device_id ="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.nova_activity_detail);
        // Must be read before checkFav below, because the check URL appends it.
        device_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        nova_TvTitle  = findViewById(R.id.nova_TvTitle);
        nova_tvDescription  = findViewById(R.id.nova_tvDescription);
        nova_btnWatchTrailer = findViewById(R.id.nova_btnWatchTrailer);
        nova_tvQuality  = findViewById(R.id.nova_tvQuality);
        nova_ImgPoster  = findViewById(R.id.nova_ImgPoster);
        nova_ImgBanner  = findViewById(R.id.nova_ImgBanner);
        nova_btnBack  = findViewById(R.id.nova_btnBack);
        nova_btnAddfavorite  = findViewById(R.id.nova_btnAddfavorite);
        nova_RcData = findViewById(R.id.nova_RcData);
        nova_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        intent = getIntent();
        if (intent != null) {
            id = intent.getStringExtra("id");
            // The type extra overrides the default "tvshows" only when it is present. It is read
            // before loadMovie because both the post URL and LoadServerList depend on it.
            type = intent.getStringExtra("type") != null ? intent.getStringExtra("type") : type;
            insertsearch = intent.getStringExtra("insertsearch");
            // Both requests start at once and can finish in either order; checkFav uses the id
            // from the extra, not the one the detail response later writes back.
            loadMovie();
            checkFav();
        }

        new AdService().LoadAds(this);
    }

    /**
     * Builds the post URL from the domain and get_post values of Logx plus id and type, fetches
     * it, and on success parses the response into moviesModel, copies its parts into the fields,
     * fills the views and calls LoadServerList.
     */
    private void loadMovie() {
       final RequestUtil requestUtil = new RequestUtil();
         // A slash is always inserted between the domain value and the get_post value.
         String url = new Logx(getApplicationContext()).getString("domain","https://movies.example/")+"/"+new Logx(getApplicationContext()).getString("get_post", "?json=get_post&app=true&post_id=") + id +new Geners().ex("JnBvc3RfdHlwZT0=") + type;
        System.out.println("#url "+url);
        requestUtil.Get(getApplicationContext(), url, new RequestUtil.CallbackRequest() {
            @Override
            public void onSuccess(String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    // If getDetail returns null for the response, the screen
                                    // closes rather than showing blank fields.
                                    moviesModel = new ImportData(data, getApplicationContext()).getDetail();
                                    if (moviesModel == null) {
                                        finish();
                                        return;
                                    }
                                    link = moviesModel.getLink();
                                    // The id is overwritten with the one from the response, so
                                    // later delete requests in Bookmark use that value.
                                    id = moviesModel.getId();
                                    try {
                                        // Replaces the entity for a right single quote with a
                                        // plain apostrophe, so "Rock&#8217;s" becomes "Rock's". If
                                        // getTitle returns null, the exception is swallowed and
                                        // title keeps its earlier value.
                                        title = moviesModel.getTitle().replaceAll("&#8217;", "'");
                                    } catch (Exception e) {

                                    }

                                    server = moviesModel.getArLink();
                                    arEptitle = moviesModel.getArEpTitle();
                                    arEpSlug = moviesModel.getArEpSlug();
                                    description = moviesModel.getDescription();
                                    poster = moviesModel.getPoster();
                                    banner = moviesModel.getBanner();
                                    // The view gets the title as returned; only the title field
                                    // that the trailer search uses is cleaned.
                                    nova_TvTitle.setText(moviesModel.getTitle());
                                    nova_tvDescription.setText(moviesModel.getDescription());
                                    // A non-null episode count is shown as a label, so a count of
                                    // "12" gives "Episode : 12"; otherwise the quality string is
                                    // shown.
                                    if(moviesModel.getEpcount()!=null) {
                                        nova_tvQuality.setText("Episode : "+moviesModel.getEpcount());
                                    }else{
                                        nova_tvQuality.setText(moviesModel.getQuality());
                                    }
                                    // insertsearch2 reads moviesModel, so it can run only here,
                                    // after the detail has been parsed.
                                    if (insertsearch != null) {
                                        insertsearch2();
                                    }

                                    boolean authen = new Logx(getApplicationContext()).getBoolean("authen", false);

                                    Picasso.get().load(moviesModel.getPoster()).into(nova_ImgPoster);
                                    Picasso.get().load(moviesModel.getBanner()).into(nova_ImgBanner);



                                    // Runs last because it reads server, arEptitle and arEpSlug,
                                    // which are set above.
                                    LoadServerList();
                                } catch (Exception e) {
                                    // Any failure while parsing or filling the views ends here
                                    // with a toast, and the screen stays open.
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), "Can't load data", Toast.LENGTH_SHORT).show();
                                }
                                // The trailer listener is set whether or not the load succeeded,
                                // and it reads title when clicked, so it uses the cleaned title
                                // whenever one was parsed.
                                nova_btnWatchTrailer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        try {
                                            // The query is the title plus " Trailer", URL-encoded,
                                            // so the title "Up" gives "Up+Trailer".
                                            String url2 = "http://www.youtube.com/results?search_query=" + URLEncoder.encode(title+" Trailer", "utf-8");
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(url2));
                                            startActivity(intent);
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });



                            }
                        });
                    }
                });

            }

            @Override
            public void onFail() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

    /**
     * Sends the loaded post's id, title, description, images, quality, rate and type as query
     * parameters to the URL stored under searchtop. The response is not used.
     */
    private void insertsearch2() {

        try {
            if (moviesModel != null) {
                // The title loses #, &, single quotes and double quotes before encoding, so "Tom &
                // Jerry's" becomes "Tom  Jerrys" and then "Tom++Jerrys".
                String url = new Logx(getApplicationContext()).getString("searchtop", "")+
                        "&postid=" + Encode(moviesModel.getId()) + "&title=" + Encode(moviesModel.getTitle().replaceAll("#", "").replaceAll("&", "").replaceAll("'", "").replaceAll("\"", "")) + "&description=" + Encode(moviesModel.getDescription()) +
                        "&banner=" + Encode(moviesModel.getBanner()) + "&poster=" + Encode(moviesModel.getPoster()) + "&quality=" + Encode(moviesModel.getQuality()) + "&rate=" + Encode(moviesModel.getRate()) + "&type=" + Encode(type);

                RequestUtil requestUtil = new RequestUtil();
                requestUtil.Get(getApplicationContext(), url, new RequestUtil.CallbackRequest() {
                    @Override
                    public void onSuccess(String data) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                            }
                        });

                    }

                    @Override
                    public void onFail() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            // Encode passes its argument to URLEncoder.encode, which throws on null, so a null
            // field ends here and no request is sent.
            e.printStackTrace();
        }

    }

    /**
     * URL-encodes text as UTF-8, turning spaces into + and & into %26. The text is returned
     * unchanged only if the charset name is rejected, which cannot happen for UTF-8.
     */
    public String Encode(String text) {
        String result = text;
        try {
            result = URLEncoder.encode(text, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }

        return result;
    }
    /**
     * Defaults to "tvshows", and onCreate replaces it from the intent when the extra is present.
     * Its value selects the branch in LoadServerList.
     */
    private String type = "tvshows";
    /**
     * Fills nova_RcData with a three-column grid: episode cells when type is "tvshows", otherwise
     * one cell per entry in server.
     */
    private void LoadServerList() {
        System.out.println("#load server list "+type);
        if (type.equals("tvshows")) {
            // If the episode list is null, a series shows no cells.
            if (arEptitle!=null) {
                ArrayList<Episode> list = new ArrayList<Episode>();
                // Each title is paired with the slug at the same index, so three titles and three
                // slugs give three Episode cells, which the grid lays out as one row.
                for (int i = 0; i < arEptitle.size(); i++) {
                    Episode model = new Episode();
                    model.setTitle(arEptitle.get(i));
                    model.setSlug(arEpSlug.get(i));
                    list.add(model);
                }
                // The domain is read once here and captured for every episode click.
                final String url = new Logx(getApplicationContext()).getString("domain","https://movies.example/");
                GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 3);
                nova_RcData.setLayoutManager(layoutManager);
                EpisodeApdater adapter = new EpisodeApdater(getApplicationContext(), list, new EpisodeApdater.OnItemClickListener() {
                    @Override
                    public void onItemClick(Episode item) {
                        Toast.makeText(getApplicationContext(), "Getting server...", Toast.LENGTH_SHORT).show();
                        // The episode URL is the domain plus the get_episode value, the slug and
                        // count=15.
                        String url2 = url + new Logx(getApplicationContext()).getString("get_episode", "?json=get_post&post_type=episodes&app=true&slug=") + item.getSlug() + "&count=15";
                        RequestUtil requestUtil2 = new RequestUtil();
                        // This call leaves out the context argument that the other requests pass.
                        requestUtil2.Get(url2, new RequestUtil.CallbackRequest() {
                            @Override
                            public void onSuccess(String data) {
                                try {
                                    // server is replaced with the episode's link list, so the
                                    // post's own links are no longer held after the first episode
                                    // lookup.
                                    server = new DataUtil().getEpidose(data);
                                    // Only the second link is used, so at least two entries are
                                    // needed; a list with one entry shows "Can't get server"
                                    // instead.
                                    if (server != null && server.size() > 1) {
                                        try {

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    Intent intent = new Intent(getApplicationContext(), WebBrowser.class);
                                                    intent.setData(Uri.parse(server.get(1)));
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);


                                                }
                                            });
                                        } catch (Exception e) {

                                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Can't get server ", Toast.LENGTH_SHORT).show());
                                            e.printStackTrace();
                                        }

                                    } else {
                                        runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Can't get server ", Toast.LENGTH_SHORT).show());
                                    }
                                } catch (Exception e) {
                                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Can't get server ", Toast.LENGTH_SHORT).show());
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFail() {
                                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Can't get server ", Toast.LENGTH_SHORT).show());
                            }
                        });
                    }
                });
                adapter.notifyDataSetChanged();
                nova_RcData.setAdapter(adapter);
                nova_RcData.setNestedScrollingEnabled(false);
                nova_RcData.setHasFixedSize(false);
            }
        }else{
            // Non-series posts get one cell per link, and the label counts from one, so the first
            // link is "Server 1".
            for (int i = 0; i < server.size(); i++) {
                CategoryModel categoryModel = new CategoryModel();
                String id = server.get(i);
                try {
                    // Without the flag only the part before the first quote is kept
                    boolean authen = new Logx(getApplicationContext()).getBoolean(new Geners().ex("YXV0aA=="),false);
                    // The flag's key is the string returned by new Geners().ex, and a missing
                    // value counts as false.
                    if(authen==false){
                        // For example, the entry abc"def becomes abc, and an entry with no quote
                        // stays whole.
                        id    = id.split("\"")[0];
                    }
                }catch (Exception e){

                }

                categoryModel.setId(id);
                categoryModel.setTitle("Server " + (i + 1));
                // LoadServerList only appends to arrayStream and never clears it.
                arrayStream.add(categoryModel);
            }
            GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 3);
            nova_RcData.setLayoutManager(layoutManager);
            // Each tap opens WebBrowser with the cell's id, which here holds a link, not a post
            // id.
            StreamAdapter adapter = new StreamAdapter(getApplicationContext(), arrayStream, new StreamAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(CategoryModel item) {
                    System.out.println("#id " + item.getId());
                    Intent intent = new Intent(getApplicationContext(), WebBrowser.class);

                    intent.setData(Uri.parse(item.getId()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);


                }
            });
            adapter.notifyDataSetChanged();
            nova_RcData.setAdapter(adapter);
            nova_RcData.setNestedScrollingEnabled(false);
            nova_RcData.setHasFixedSize(false);
        }
    }

    String action = "watch";
    /**
     * Backs the server grid for non-series posts and is filled by LoadServerList.
     */
    private ArrayList<CategoryModel> arrayStream = new ArrayList<CategoryModel>();


    /**
     * Asks the favorite endpoint whether this id is saved for device_id. When a response arrives,
     * it shows the bookmark button, sets its icon and wires its click.
     */
    private void checkFav() {
        RequestUtil requestUtil = new RequestUtil();
        String url = new Logx(getApplicationContext()).getString("check_fav", "https://favorites.example/config/favorite.php?action=check&postid=") + id+new Geners().ex("JmRldmljZT0=")+ device_id;
        requestUtil.Get(getApplicationContext(), url, new RequestUtil.CallbackRequest() {
            @Override
            public void onSuccess(String data) {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nova_btnAddfavorite.setVisibility(View.VISIBLE);
                            try {
                                JSONObject object = new JSONObject(data);
                                // Only the exact result "not exited" means not saved. Any other
                                // value counts as saved, including a missing result, which
                                // optString turns into an empty string.
                                if (object.optString("result").equals("not exited")) {
                                    isfav = false;
                                    nova_btnAddfavorite.setImageResource(R.drawable.ic_baseline_bookmark_border_24);
                                } else {
                                    isfav = true;
                                    nova_btnAddfavorite.setImageResource(R.drawable.ic_baseline_bookmark_24);
                                }
                                // The click handler is attached only after a successful check, so
                                // before that the button does nothing.
                                nova_btnAddfavorite.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Without the vip flag, a tap opens PremiumAccessActivity
                                        // instead of changing the favorite.
                                        boolean vip = new Logx(getApplicationContext()).getBoolean("vip", false);
                                        if (vip == false) {
                                            Intent intent = new Intent(getApplicationContext(), PremiumAccessActivity.class);
                                            startActivity(intent);
                                        } else {
                                            Bookmark();
                                        }
                                    }
                                });
                            } catch (JSONException e) {
                                // If the JSON cannot be parsed, the button is visible but has no
                                // click handler.
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {

                }
            }

            @Override
            public void onFail() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(getApplicationContext(), "Can't check favorite", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Toggles the favorite for this post on the server: insert when isfav is false, delete when it
     * is true. isfav and the icon change only when the server answers "inserted" or "deleted".
     */
    public void Bookmark() {
        // The button stays disabled until a response or failure arrives, which blocks a second
        // request in the meantime; each outcome below re-enables it.
        nova_btnAddfavorite.setEnabled(false);
        if (isfav == false) {
            // The insert needs the loaded post's fields, so a tap before loadMovie finishes only
            // shows "Waiting...".
            if (moviesModel != null) {
                // The base URL comes from new Geners().ex. String.valueOf wraps each field except
                // title and type before encoding, so a null field is sent as the text "null".
                String url = new Geners().ex("aHR0cHM6Ly9tb3ZpeC52aXAvY29uZmlnL2Zhdm9yaXRlLnBocD9hY3Rpb249aW5zZXJ0JmRldmljZT0=")+device_id +
                        "&postid=" + Encode(String.valueOf(moviesModel.getId())) + "&title=" + Encode(moviesModel.getTitle().replaceAll("#", "").replaceAll("&", "").replaceAll("'", "").replaceAll("\"", "")) + "&description=" + Encode(String.valueOf(moviesModel.getDescription())) + "&banner=" +
                        Encode(String.valueOf(moviesModel.getBanner())) + "&poster=" + Encode(String.valueOf(moviesModel.getPoster())) + "&quality=" + Encode(String.valueOf(moviesModel.getQuality())) + "&rate=" + Encode(String.valueOf(moviesModel.getRate())) + "&type=" + Encode(type);

                RequestUtil requestUtil = new RequestUtil();
                requestUtil.Get(getApplicationContext(), url, new RequestUtil.CallbackRequest() {
                    @Override
                    public void onSuccess(String data) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Re-enabled before parsing so the button stays usable even
                                    // after a bad response.
                                    nova_btnAddfavorite.setEnabled(true);
                                    JSONObject object = new JSONObject(data);
                                    String status = object.getString("result");
                                    // Any result other than "inserted" leaves isfav and the icon
                                    // unchanged.
                                    if (status.equals("inserted")) {
                                        isfav = true;
                                        nova_btnAddfavorite.setImageResource(R.drawable.ic_baseline_bookmark_24);
                                        Toast.makeText(getApplicationContext(), "Add favorite success", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Fail", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }

                    @Override
                    public void onFail() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nova_btnAddfavorite.setEnabled(true);
                            }
                        });
                    }
                });
            } else {
                nova_btnAddfavorite.setEnabled(true);
                Toast.makeText(getApplicationContext(), "Waiting...", Toast.LENGTH_SHORT).show();
            }
        } else {

            // The delete request sends the post id unencoded, taking the id that loadMovie last
            // set.
            String url = new Geners().ex("aHR0cHM6Ly9tb3ZpeC52aXAvY29uZmlnL2Zhdm9yaXRlLnBocD9hY3Rpb249ZGVsZXRlJmRldmljZT0=")+device_id + "&postid=" + id;

            RequestUtil requestUtil = new RequestUtil();
            requestUtil.Get(getApplicationContext(), url, new RequestUtil.CallbackRequest() {
                @Override
                public void onSuccess(String data) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nova_btnAddfavorite.setEnabled(true);
                            try {
                                nova_btnAddfavorite.setEnabled(true);
                                JSONObject object = new JSONObject(data);
                                String status = object.getString("result");
                                // Only "deleted" clears isfav; any other result keeps the filled
                                // icon.
                                if (status.equals("deleted")) {
                                    isfav = false;
                                    nova_btnAddfavorite.setImageResource(R.drawable.ic_baseline_bookmark_border_24);
                                    Toast.makeText(getApplicationContext(), "Delete favorite success", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Fail", Toast.LENGTH_SHORT).show();

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }

                @Override
                public void onFail() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nova_btnAddfavorite.setEnabled(true);

                        }
                    });
                }
            });

        }

    }








    /**
     * Parsed detail for the post, null until loadMovie succeeds; insertsearch2 and Bookmark check
     * it before building their requests.
     */
    private MoviesModel moviesModel;




}
