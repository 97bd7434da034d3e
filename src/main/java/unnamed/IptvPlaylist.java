package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Root of a parsed playlist: the top group. The id is what the loader was given for the list (its
 * address when remote, else null); it names the root and is the base that channel icons resolve
 * against.
 */
public class IptvPlaylist extends ChannelGroup {
    private final Map<String, ChannelGroup> groupsByName = new HashMap<>();

    public IptvPlaylist(String id) {
        super(id);
    }

    public String getId() {
        return getName();
    }

    /** Always adds a new top-level group, even when one of that name exists. */
    public ChannelGroup createGroup(String name) {
        return addGroup(name);
    }

    /** Returns the top-level group of that name that this method made earlier, or adds it. */
    public ChannelGroup getGroup(String name) {
        ChannelGroup group = groupsByName.get(name);
        if (group == null) {
            group = createGroup(name);
            groupsByName.put(name, group);
        }
        return group;
    }
}
