/*
 * Base for an entry that gathers ChannelEntry items and also holds a callback, a loader, filter
 * options and a content type. Items are added one at a time to a list created on the first add,
 * and getLongestName picks the longest item name among them.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bratavex.utils.iptv.m3uparser.ContentType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class TrackEntry implements MediaItem2 {
    private static final ContentType DEFAULT_KIND = ContentType.UNKNOWN;

    private final ItemCallback source;
    private final ItemFilter options;
    private ItemLoader loader;
    private List<ChannelEntry> items;
    private ContentType type = DEFAULT_KIND;

    protected TrackEntry(@NonNull ItemCallback source, @Nullable ItemLoader loader, @NonNull ItemFilter options) {
        super();
        this.source = source;
        this.loader = loader;
        this.options = options;
    }

    @Override
    public String getLongestName() {
        // No items yet gives null, whether the list was never created or is empty.
        if (items == null || items.isEmpty()) {
            return null;
        }
        // With one item its name is returned directly. With several, the first name of the
        // greatest length wins because only a strictly longer name replaces it, e.g. ab, cd, e
        // gives ab.
        if (items.size() == 1) {
            return items.get(0).getName();
        }
        Iterator<ChannelEntry> iterator = items.iterator();
        String longest = iterator.next().getName();
        while (iterator.hasNext()) {
            String curr = iterator.next().getName();
            if (curr.length() > longest.length()) {
                longest = curr;
            }
        }
        return longest;
    }

    public void addItem(ChannelEntry channels) {
        if (items == null) {
            items = new ArrayList<>(1);
        }
        items.add(channels);
    }

    public final ItemLoader getLoader() {
        return loader;
    }

    public final ItemFilter getOptions() {
        return options;
    }

    public ContentType getType() {
        return type;
    }

    public void setType(ContentType type) {
        // null is mapped back to UNKNOWN, so getType never returns null.
        this.type = (type == null) ? DEFAULT_KIND : type;
    }
}
