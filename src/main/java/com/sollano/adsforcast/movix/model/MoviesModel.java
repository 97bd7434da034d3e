package com.sollano.adsforcast.movix.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One post of the movie site (a movie, a TV show or an episode), read from the "post" object of
 * its JSON: id, url, title, content, poster, banner, quality, rate, epcount (TV shows only),
 * links (server URLs) and episodes ([{title, slug}], TV shows only). Poster and banner are null
 * when absent (Picasso shows nothing for null).
 */
public class MoviesModel {
    private final String link, id, title, description, poster, banner, quality, rate, epcount;
    private final ArrayList<String> arLink = new ArrayList<String>();
    private final ArrayList<String> arEpTitle = new ArrayList<String>();
    private final ArrayList<String> arEpSlug = new ArrayList<String>();

    public MoviesModel(JSONObject post) {
        link = post.optString("url");
        id = post.optString("id");
        title = post.optString("title");
        description = post.optString("content");
        poster = post.optString("poster", null);
        banner = post.optString("banner", null);
        quality = post.optString("quality");
        rate = post.optString("rate");
        epcount = post.isNull("epcount") ? null : post.optString("epcount");
        JSONArray links = post.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++) {
            arLink.add(links.optString(i));
        }
        JSONArray episodes = post.optJSONArray("episodes");
        for (int i = 0; episodes != null && i < episodes.length(); i++) {
            JSONObject episode = episodes.optJSONObject(i);
            arEpTitle.add(episode.optString("title"));
            arEpSlug.add(episode.optString("slug"));
        }
    }

    public String getLink() {
        return link;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<String> getArLink() {
        return arLink;
    }

    public ArrayList<String> getArEpTitle() {
        return arEpTitle;
    }

    public ArrayList<String> getArEpSlug() {
        return arEpSlug;
    }

    public String getDescription() {
        return description;
    }

    public String getPoster() {
        return poster;
    }

    public String getBanner() {
        return banner;
    }

    public String getEpcount() {
        return epcount;
    }

    public String getQuality() {
        return quality;
    }

    public String getRate() {
        return rate;
    }
}
