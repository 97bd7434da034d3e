/*
 * Group node filled from JSON that visits itself first, then its own stations, then its nested
 * groups depth first, and finally calls endGroup. That order lets the visitor keep an open-group
 * stack: everything visited between visitGroup and endGroup belongs to this group. The fields have
 * no setters and are populated only through deserialization.
 */
package com.bratavex.utils.iptv.m3uparser.w3u;

import java.util.ArrayList;
import java.util.List;

class W3UGroup implements W3UElement {
    private List<W3UGroup> groups = new ArrayList();
    private String name;
    private List<W3UStation> stations = new ArrayList();

    @Override
    public void accept(W3UElementVisitor visitor) {
        visitor.visitGroup(this);
        for (W3UStation station : this.stations) {
            // Null array entries are skipped rather than dispatched.
            if (station != null) {
                station.accept(visitor);
            }
        }
        for (W3UGroup group : this.groups) {
            if (group != null) {
                group.accept(visitor);
            }
        }
        // Called only after all children, so the visitor pops this group after any nested group
        // has already been popped.
        visitor.endGroup();
    }

    String getName() {
        return this.name;
    }
}
