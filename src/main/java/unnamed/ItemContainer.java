package unnamed;

import java.util.List;

/**
 * A level of a playlist tree: the root or a group.
 */
public interface ItemContainer {
    List<MediaItem> getContainedItems();
}
