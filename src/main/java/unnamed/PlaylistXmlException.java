package unnamed;

import org.xmlpull.v1.XmlPullParserException;

/** An RSS file that is not well-formed or not of the RSS shape. */
@SuppressWarnings("serial")
public class PlaylistXmlException extends PlaylistParseException {
    public PlaylistXmlException(XmlPullParserException cause) {
        super(cause);
    }
}
