/*
 * Holds one level of a playlist tree. Parsers call addGroup to open a nested level and addChannel
 * to fill a level, and getContainedItems hands back the same list in the order the items were
 * added.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of channels and subgroups, kept in the order they were added.
 */
public class ChannelGroup extends MediaItem implements ChannelContainer {
    private final List<MediaItem> items = new ArrayList<>();

    /**
     * Package-private, so only code in this package, such as addGroup, creates groups.
     */
    ChannelGroup(String name) {
        super(name, null);
    }

    public ChannelGroup addGroup(String name) {
        ChannelGroup group = new ChannelGroup(name);
        // The new group joins the list before it is returned, so it is listed even if nothing is
        // ever added to it.
        items.add(group);
        return group;
    }

    @Override
    public void addChannel(Channel channel) {
        items.add(channel);
    }

    @Override
    public List<MediaItem> getContainedItems() {
        // This is the live list, not a copy, so a caller's change to it changes the group.
        return items;
    }

    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public String toString() {
        return "Group [name=" + getName() + ", items=" + items.size() + "]";
    }
}
