/*
 * Holds a subtitle provider type, its SubtitleContext and a SearchContext session in final fields.
 * The two-argument constructor starts a fresh SearchContext, while the three-argument one lets
 * callers reuse an existing session, such as one whose cookies SubsceneParser sends.
 */
package unnamed;

import com.bratavex.media.subtitlesapi.ProviderType;

public class SubtitleSearchConnection {

    private final ProviderType source;
    private final SubtitleContext credentials;
    private final SearchContext session;

    public SubtitleSearchConnection(ProviderType source, SubtitleContext credentials) {
        this(source, credentials, new SearchContext());
    }

    public SubtitleContext getCredentials() {
        return credentials;
    }

    public SearchContext getSession() {
        return session;
    }

    public ProviderType getSource() {
        return source;
    }

    public SubtitleSearchConnection(ProviderType source, SubtitleContext credentials, SearchContext session) {
        this.source = source;
        this.credentials = credentials;
        this.session = session;
    }
}
