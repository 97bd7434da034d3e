/*
 * Rewrites HLS playlist text so that its media and key URIs point at the proxy servlet.
 * openRewrittenStream reads the playlist line by line, resolves relative references against the
 * playlist URL, passes each one through buildProxyUrl and returns the result as a UTF-8 byte
 * stream. Resolutions collected along the way go to UrlCache once the whole playlist has been
 * read. URIs found in tag attributes are also recorded in a shared list that isSegmentUrl checks,
 * and appendLine and appendNewline build the output, logging each piece when debugging is enabled.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bratavex.android.utils.DebugFlags;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class M3u8Proxy {

    private static final String TAG = "qa0";

    public static void appendLine(String line, StringBuffer stringBuffer) {
        if (DebugFlags.isDebugEnabled()) {
            Log.w(TAG, "Line: " + line);
        }

        stringBuffer.append(line);
    }

    public static void appendNewline(StringBuffer stringBuffer) {
        appendLine("\n", stringBuffer);
    }

    /**
     * When basicAuth is non-empty it is joined to the line after a pipe as an X-Forwarded-For
     * entry, e.g. line L and value V give L|X-Forwarded-For=V; tmpResolvedUrls is passed through
     * to the servlet.
     */
    private static String buildProxyUrl(@NonNull VideoProxyServlet proxyServlet, @NonNull String line, final @Nullable Map<String, String> inputHeaders, String basicAuth, Map<String, ResolvedUrl> tmpResolvedUrls) {

        String lineWithBasicAuth = line + (TextUtils.isEmpty(basicAuth) ? "" : "|X-Forwarded-For=" + basicAuth);
        return proxyServlet.generateProxyUrl(lineWithBasicAuth, inputHeaders, true, tmpResolvedUrls);
    }

    /**
     * Rewrites an HLS playlist so that the URIs it references are served through the proxy.
     */
    public static InputStream openRewrittenStream(@NonNull VideoProxyServlet proxyServlet, @NonNull final Reader in, @NonNull final String url, final String basicAuth, @Nullable final Map<String, String> inputHeaders) throws IOException {
        long t0 = System.currentTimeMillis();
        try {
            BufferedReader bufferReader = new BufferedReader(in);

            String host = null;
            String webHost = null;
            String baseUrl = null;
            try {
                // Derives three prefixes from the playlist URL: webHost holds only the protocol;
                // baseUrl is protocol, host and an explicit port, using the protocol's default
                // when none is given (e.g. 443 for https); host is the directory of the path with
                // a trailing slash, e.g. /live/a/index.m3u8 gives /live/a/, while a path already
                // ending in a slash is kept as is.
                URL urlOb = new URL(url);
                String protocol = urlOb.getProtocol();
                webHost = protocol;
                int port = urlOb.getPort() < 0 ? urlOb.getDefaultPort() : urlOb.getPort();
                baseUrl = urlOb.getProtocol() + "://" + urlOb.getHost() + ":" + port;
                host = urlOb.getPath();
                if (!TextUtils.isEmpty(host) && !host.endsWith("/")) {
                    host = new File(host).getParent();
                    if (!host.endsWith("/")) {
                        host = host + "/";
                    }
                }
            } catch (Throwable e) {
                Log.w(TAG, "Unable to parse " + url, e);
            }

            StringBuffer returnData = new StringBuffer();
            String inputLine;
            // Passed to every buildProxyUrl call and handed to UrlCache only after every line is
            // processed, so an exception part-way through adds nothing to the cache from this
            // call.
            Map<String, ResolvedUrl> tmpResolvedUrls = new HashMap<>();

            try {
                while ((inputLine = bufferReader.readLine()) != null) {
                    // Blank or whitespace-only lines become a bare newline, so the output keeps
                    // the input's line count and every line ends in a newline.
                    if (TextUtils.isEmpty(inputLine.trim())) {
                        appendNewline(returnData);
                        continue;
                    }
                    if (inputLine.startsWith("#")) {
                        // Codec attributes are edited in place: the avc1.66 and avc1.77 levels are
                        // rewritten to 30 (e.g. avc1.77.41 becomes avc1.77.30), two exact combined
                        // CODECS lists are removed together with their leading comma, and
                        // mp4a.40.34 becomes mp4a.6B.
                        if (inputLine.toLowerCase().contains("codecs")) {
                            inputLine = inputLine.replaceAll("CODEC" +
                                    "S=\"avc1.66.([0-9]*)", "CODECS=\"avc1.66.30");
                            inputLine = inputLine.replaceAll("CODECS=\"avc1.77.([0-9]*)", "CODECS=\"avc1.77.30");
                            inputLine = inputLine.replace(",CODECS=\"mp4a.40.2,avc1.64002A\"", "");
                            inputLine = inputLine.replace(",CODECS=\"avc1.640032,mp4a.40.2\"", "");
                            inputLine = inputLine.replace("mp4a.40.34", "mp4a.6B");
                        }
                        if (inputLine.contains("URI=\"")) {
                            // Extracts the attribute value by taking the text after URI=", cutting
                            // at the first comma and then at the last quote; e.g.
                            // URI="k.bin",IV=0x1 gives k.bin.
                            String uRL = inputLine.substring(inputLine.indexOf("URI=\"") + "URI=\"".length());
                            if (uRL.contains(",")) {
                                uRL = uRL.substring(0, uRL.indexOf(","));
                            }
                            int lastIndex = uRL.lastIndexOf("\"");
                            if (lastIndex >= 0) {
                                uRL = uRL.substring(0, lastIndex);
                            }
                            String convertedURL;
                            // The same resolution rule is used for both tag cases and for body
                            // lines: a value starting with http is kept, one starting with // gets
                            // the playlist protocol and a colon, one starting with / is joined to
                            // baseUrl, and anything else is joined to baseUrl plus the playlist
                            // directory.
                            if (!uRL.toLowerCase().startsWith("http")) {
                                if (uRL.startsWith("//")) {
                                    convertedURL = webHost + ":" + uRL;
                                } else if (uRL.startsWith("/")) {
                                    convertedURL = baseUrl + uRL;
                                } else {
                                    convertedURL = baseUrl + host + uRL;
                                }
                            } else {
                                convertedURL = uRL;
                            }
                            // Only URIs from tag attributes are recorded for isSegmentUrl; key-tag
                            // and body-line URLs are not, and the shared list is only ever added
                            // to here.
                            segmentUrls.add(convertedURL);
                            // String.replace swaps every occurrence of the raw value in the line,
                            // so the reference as written, relative or not, is replaced by the
                            // proxied form of the resolved URL.
                            inputLine = inputLine.replace(uRL, buildProxyUrl(proxyServlet, convertedURL, inputHeaders, basicAuth, tmpResolvedUrls));
                        }
                        // Lines starting with this key tag carry the URL right after the prefix
                        // with no quoting, and it is resolved and proxied the same way.
                        if (inputLine.startsWith("#UPLYNK-KEY:")) {
                            String uRL = inputLine.substring(inputLine.indexOf("#UPLYNK-KEY:") + "#UPLYNK-KEY:".length());
                            String convertedURL;
                            if (!uRL.toLowerCase().startsWith("http")) {
                                if (uRL.startsWith("//")) {
                                    convertedURL = webHost + ":" + uRL;
                                } else if (uRL.startsWith("/")) {
                                    convertedURL = baseUrl + uRL;
                                } else {
                                    convertedURL = baseUrl + host + uRL;
                                }
                            } else {
                                convertedURL = uRL;
                            }
                            inputLine = inputLine.replace(uRL, buildProxyUrl(proxyServlet, convertedURL, inputHeaders, basicAuth, tmpResolvedUrls));
                        }
                        appendLine(inputLine, returnData);
                        appendNewline(returnData);
                        continue;
                    }
                    // in case of uplynk, remove pbs param
                    if (inputLine.contains("uplynk.com/") && inputLine.contains(".ts?pbs")) {
                        Log.w(TAG, "**** uplynk");
                        inputLine = inputLine.replace(".ts?", ".ts#");
                    }
                    // Non-tag lines are HLS URI lines; each is resolved as in the tag case, except
                    // that when baseUrl is null, a relative line not starting with // is copied
                    // unchanged.
                    if (inputLine.startsWith("http")) {
                        appendLine(buildProxyUrl(proxyServlet, inputLine, inputHeaders, basicAuth, tmpResolvedUrls), returnData);
                        appendNewline(returnData);
                    } else {
                        if (inputLine.startsWith("//")) {
                            appendLine(buildProxyUrl(proxyServlet, webHost + ":" + inputLine, inputHeaders, basicAuth, tmpResolvedUrls), returnData);
                            appendNewline(returnData);
                        } else if (baseUrl != null) {
                            if (inputLine.startsWith("/")) {
                                appendLine(buildProxyUrl(proxyServlet, baseUrl + inputLine, inputHeaders, basicAuth, tmpResolvedUrls), returnData);
                            } else {
                                appendLine(buildProxyUrl(proxyServlet, baseUrl + host + inputLine, inputHeaders, basicAuth, tmpResolvedUrls), returnData);
                            }
                            appendNewline(returnData);
                        } else {
                            appendLine(inputLine, returnData);
                            appendNewline(returnData);
                        }

                    }
                }
                UrlCache.cacheUrls(tmpResolvedUrls);
                String returnDataStr = returnData.toString();
                if (DebugFlags.isDebugEnabled()) {
                    Log.i(TAG, "Returning m3u8 " + returnDataStr);
                }

                // The whole rewritten playlist is held in memory and returned as UTF-8 bytes, so
                // the caller reads a complete stream that no longer depends on the input reader.
                ByteArrayInputStream returnStream = new ByteArrayInputStream(returnDataStr.getBytes("UTF-8"));
                return returnStream;
            } catch (Throwable ex) {
                throw ex;
            }
        } finally {
            // The timing covers reading and rewriting and is logged on success and on failure
            // alike, but only when debugging is enabled.
            if (DebugFlags.isDebugEnabled()) {
                Log.i(TAG, "serving video mutils took " + (System.currentTimeMillis() - t0));
            }
        }
    }

    /**
     * A synchronized list shared across all calls; isSegmentUrl does an exact string match with a
     * linear scan.
     */
    private static List<String> segmentUrls = Collections.synchronizedList(new ArrayList<>());

    public static boolean isSegmentUrl(String url) {
        return segmentUrls.contains(url);
    }
}
