package com.sollano.adsforcast.movix.model;

/** An entry of a list: id (a post id or a server URL) and the title shown for it. */
public class CategoryModel {
    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
