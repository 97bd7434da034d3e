package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The session a provider's requests carry: the user agent and the cookies, given as request
 * headers ("User-Agent", "Cookie").
 */
public class SearchContext {
    private final Map<String, String> cookies = new LinkedHashMap<>();
    private String userAgent = System.getProperty("http.agent", "Mozilla/5.0");

    /**
     * A "Cookie" header ("a=1; b=2") is split into its cookies; "User-Agent" replaces the agent.
     */
    public void addHeader(String name, String value) {
        if ("User-Agent".equalsIgnoreCase(name)) {
            userAgent = value;
        } else if ("Cookie".equalsIgnoreCase(name)) {
            for (String pair : value.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
