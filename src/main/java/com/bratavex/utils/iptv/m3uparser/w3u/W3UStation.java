/*
 * Leaf node holding a station's name, url and image as read from JSON; accepting a visitor calls
 * visitStation with this station.
 */
package com.bratavex.utils.iptv.m3uparser.w3u;

class W3UStation implements W3UElement {
    private String image;
    private String name;
    private String url;

    @Override
    public void accept(W3UElementVisitor visitor) {
        visitor.visitStation(this);
    }

    String getImage() {
        return this.image;
    }

    String getName() {
        return this.name;
    }

    String getUrl() {
        return this.url;
    }
}
