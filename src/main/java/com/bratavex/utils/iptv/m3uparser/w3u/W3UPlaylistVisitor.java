/*
 * Converts a W3U tree into an IptvPlaylist by acting as its visitor. Groups are pushed onto a
 * stack when entered and popped at endGroup, so each station lands in the innermost open group, or
 * in the root playlist when no group is open. Stations without a URL are dropped. The root and
 * stack persist between calls, so a second convert on the same instance adds to the same playlist.
 */
package com.bratavex.utils.iptv.m3uparser.w3u;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.LinkedList;

import unnamed.Channel;
import unnamed.ChannelContainer;
import unnamed.ChannelIcon;
import unnamed.ChannelGroup;
import unnamed.ItemContainer;
import unnamed.IptvPlaylist;

class W3UPlaylistVisitor implements W3UElementVisitor {
    /**
     * The head of the list is the innermost open group; push, getFirst and pop all act on the
     * head.
     */
    final LinkedList<ChannelGroup> groupStack = new LinkedList();
    /**
     * Receives top-level groups and stations, and is what convert returns.
     */
    final IptvPlaylist root;

    public W3UPlaylistVisitor(String fileName) {
            // W3UParser passes its execId here as the playlist's constructor argument.
            this.root = new IptvPlaylist(fileName);
        }

        @NonNull
        private Channel createChannel(@NonNull W3UStation station, ItemContainer itemContainer) {
            Channel channel = new Channel(station.getName(), station.getUrl(), itemContainer);
            if (station.getImage() != null) {
                // An icon is attached only when the station has an image, and it is keyed by the
                // root playlist's id.
                channel.setIcon(new ChannelIcon(this.root.getId(), station.getImage()));
            }
            return channel;
        }

        @Override
        public void visitStation(@NonNull W3UStation w3uStation) {
            ItemContainer itemContainer;
            ChannelContainer container;
            // An empty stack means the station sits outside every group.
            if (this.groupStack.isEmpty()) {
                itemContainer = this.root;
                container = this.root;
            } else {
                // container and itemContainer refer to the same group, viewed through two types.
                container = this.groupStack.getFirst();
                itemContainer = this.groupStack.getFirst();
            }
            Channel channel = createChannel(w3uStation, itemContainer);
            // TextUtils.isEmpty is true for null or "", so a station such as {"name":"A"} with no
            // url is built but never added.
            if (TextUtils.isEmpty(channel.getUrl())) {
                log(String.format("Ignoring Channel with null url <%s>: %s", new Object[]{container.getName(), channel}));
                return;
            }
            container.addChannel(channel);
            log(String.format("Channel added to Container <%s>: %s", new Object[]{container.getName(), channel}));
        }

        @Override
        public void visitGroup(@NonNull W3UGroup w3uGroup) {
            ChannelGroup group;
            // Top-level groups are created on the root; nested groups are created on the current
            // innermost group. For example, a group Sports holding Football pushes Sports, then
            // Football, and the two endGroup calls pop Football and then Sports.
            if (this.groupStack.isEmpty()) {
                group = this.root.createGroup(w3uGroup.getName());
            } else {
                group = this.groupStack.getFirst().addGroup(w3uGroup.getName());
            }
            this.groupStack.push(group);
            log("--- Enter group: " + group);
        }

        @Override
        public void endGroup() {
            // The guard makes an unbalanced endGroup a no-op; pop on an empty LinkedList would
            // throw NoSuchElementException.
            if (!this.groupStack.isEmpty()) {
                log("--- Exit group: " + this.groupStack.pop());
            }
        }

        public IptvPlaylist convert(W3UPlaylist w3uPlaylist) {
            // A null playlist and null elements are skipped, leaving the root as it is.
            if (w3uPlaylist != null) {
                for (W3UElement element : w3uPlaylist.getElements()) {
                    if (element != null) {
                        element.accept(this);
                    }
                }
            }
            return this.root;
        }

        private final void log(String message) {
        }
}
