/*
 * Top-level JSON object holding the root stations and groups.
 */
package com.bratavex.utils.iptv.m3uparser.w3u;

import java.util.ArrayList;
import java.util.List;

class W3UPlaylist {
    private List<W3UGroup> groups = new ArrayList();
    private String name;
    private List<W3UStation> stations = new ArrayList();

    /**
     * Stations come before groups, which fixes the order in which the visitor fills the root; the
     * list is rebuilt on every call.
     */
    public List<W3UElement> getElements() {
        List<W3UElement> elements = new ArrayList();
        elements.addAll(this.stations);
        elements.addAll(this.groups);
        return elements;
    }
}
