package com.sollano.adsforcast.movix;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollano.adsforcast.Logx;
import com.sollano.adsforcast.R;
import com.sollano.adsforcast.movix.adapter.Nova_DetailActivity;
import com.sollano.adsforcast.movix.adapter.StreamAdapter;
import com.sollano.adsforcast.movix.model.CategoryModel;
import com.sollano.adsforcast.movix.util.ImportData;
import com.sollano.adsforcast.movix.util.RequestUtil;

/**
 * Movies home: the site's movies and TV shows (get_posts of each post type) in two grids. A click
 * opens Nova_DetailActivity with the post's id and type.
 */
public class Nova_HomeActivity extends AppCompatActivity {
    RecyclerView nova_RcMovies, nova_RcTvshows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nova_activity_home);
        nova_RcMovies = findViewById(R.id.nova_RcMovies);
        nova_RcTvshows = findViewById(R.id.nova_RcTvshows);
        loadList("movies", nova_RcMovies);
        loadList("tvshows", nova_RcTvshows);
    }

    private void loadList(final String type, final RecyclerView list) {
        String url = new Logx(getApplicationContext()).getString("domain", "https://movies.example/") + "/" + new Logx(getApplicationContext()).getString("get_posts", "?json=get_posts&app=true&post_type=") + type;
        new RequestUtil().Get(getApplicationContext(), url, new RequestUtil.CallbackRequest() {
            @Override
            public void onSuccess(final String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        list.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
                        list.setAdapter(new StreamAdapter(getApplicationContext(), new ImportData(data, getApplicationContext()).getList(), new StreamAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(CategoryModel item) {
                                Intent intent = new Intent(getApplicationContext(), Nova_DetailActivity.class);
                                intent.putExtra("id", item.getId());
                                intent.putExtra("type", type);
                                startActivity(intent);
                            }
                        }));
                    }
                });
            }

            @Override
            public void onFail() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Can't load " + type, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
