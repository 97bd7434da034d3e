package unnamed;

import android.text.TextUtils;

/**
 * The account a provider is used with. The OpenSubtitles REST search only needs the user agent
 * the account is registered under.
 */
public class SubtitleContext {
    /** The agent OpenSubtitles accepts from applications without a registered one. */
    private static final String DEFAULT_USER_AGENT = "TemporaryUserAgent";

    private final String userAgent;

    private SubtitleContext(String userAgent) {
        this.userAgent = userAgent;
    }

    public static SubtitleContext create() {
        return new SubtitleContext(DEFAULT_USER_AGENT);
    }

    /**
     * Uses the host's registered agent; without one the default agent is used.
     */
    public static SubtitleContext fromCredentials(String userAgent) {
        return TextUtils.isEmpty(userAgent) ? create() : new SubtitleContext(userAgent);
    }

    public String getUserAgent() {
        return userAgent;
    }
}
