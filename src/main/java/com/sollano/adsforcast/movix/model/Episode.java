package com.sollano.adsforcast.movix.model;

/** One episode of a TV show: its title and the slug its servers are fetched by. */
public class Episode {
    private String title;
    private String slug;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }
}
