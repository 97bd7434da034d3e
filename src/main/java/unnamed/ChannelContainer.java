package unnamed;

/**
 * A level of a playlist tree that parsers add channels to.
 */
public interface ChannelContainer extends ItemContainer {
    String getName();

    void addChannel(Channel channel);
}
