package com.sollano.adsforcast.movix.util;

import android.content.Context;

import com.sollano.adsforcast.movix.model.CategoryModel;
import com.sollano.adsforcast.movix.model.MoviesModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** Reads the movie site's JSON answers: one post ({"post": {...}}) or a list ({"posts": [...]}). */
public class ImportData {
    private final String json;

    public ImportData(String json, Context context) {
        this.json = json;
    }

    /** The post of a get_post answer, or null when the answer holds none. */
    public MoviesModel getDetail() {
        try {
            return new MoviesModel(new JSONObject(json).getJSONObject("post"));
        } catch (JSONException e) {
            return null;
        }
    }

    /** The posts of a get_posts answer as id/title entries; empty when the answer holds none. */
    public ArrayList<CategoryModel> getList() {
        ArrayList<CategoryModel> list = new ArrayList<CategoryModel>();
        try {
            JSONArray posts = new JSONObject(json).getJSONArray("posts");
            for (int i = 0; i < posts.length(); i++) {
                CategoryModel model = new CategoryModel();
                model.setId(posts.getJSONObject(i).optString("id"));
                model.setTitle(posts.getJSONObject(i).optString("title"));
                list.add(model);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
