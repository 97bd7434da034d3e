package com.sollano.adsforcast.movix.util;

import com.sollano.adsforcast.movix.model.MoviesModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class DataUtil {
    /**
     * The links of an episode's get_post answer: its page URL first, then its servers (so the
     * first server is at index 1). Null when the answer holds no post.
     */
    public ArrayList<String> getEpidose(String data) {
        try {
            MoviesModel episode = new MoviesModel(new JSONObject(data).getJSONObject("post"));
            ArrayList<String> links = new ArrayList<String>();
            links.add(episode.getLink());
            links.addAll(episode.getArLink());
            return links;
        } catch (JSONException e) {
            return null;
        }
    }
}
