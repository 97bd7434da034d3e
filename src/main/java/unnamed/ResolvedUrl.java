package unnamed;

import java.util.Map;

/**
 * A url the local server stands in for: the generated id it is served under, the original url,
 * the headers to send with it and its row id in the cache table (-1 while not stored).
 */
public class ResolvedUrl {
    private final String genId;
    private final String url;
    private final Map<String, String> headers;
    private final long id;

    public ResolvedUrl(String genId, String url, Map<String, String> headers, long id) {
        this.genId = genId;
        this.url = url;
        this.headers = headers;
        this.id = id;
    }

    public String getGenId() {
        return genId;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public long getId() {
        return id;
    }
}
