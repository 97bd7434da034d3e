/*
 * Reads a subtitle's detail page from the Subscene site with Jsoup and turns it into
 * SubtitlesDownloadInfo. fetchSubtitle downloads the page with the session's cookies, narrows it
 * to the left box of the subtitle content, and picks the first download link and the detail list
 * items. parseDownloadPage then builds the result from them.
 */
package unnamed;

import android.util.Log;

import com.bratavex.media.subtitlesapi.SubtitleFormat;
import com.bratavex.media.subtitlesapi.SubtitleOption;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;

public class SubsceneParser {

    private static final String TAG = SubsceneParser.class.getSimpleName() ;

    /**
     * Prefixes the base URL by plain string joining with no URL resolution; e.g. "/subtitles/x"
     * becomes the base URL immediately followed by "/subtitles/x".
     */
    private String absoluteUrl(String relative) {
        Log.i(TAG, "href value: " + relative) ;
        final String url = getBaseUrl() + relative ;
        Log.i(TAG, "Complete URL: " + url) ;
        return url ;
    }

    /** The site's address; tests point it at a local server. */
    public static String baseUrl = "https://subscene.com";

    /**
     * Read on every call, so a change to baseUrl applies at once to later fetches.
     */
    public static String getBaseUrl() {
        return baseUrl;
    }

    private SubtitlesDownloadInfo parseDownloadPage(SubtitleOption subtitle,
                                                    Element link, Elements files) {
        // Falls back to createEmpty when there is no link or its href is empty.
        if (link != null) {
            final String subUrl = link.attr("href");

            if (subUrl != null && !subUrl.isEmpty()) {
                int numberFiles = 0;
                int downloadCount = 0;

                // An item counts only if it has a strong label. A label containing "Files" sets
                // the file count, and one containing "Downloads" sets the download count, each
                // parsed from the item's own text outside the label. Counts whose label is absent
                // stay 0.
                for (Element htmlNode : files) {
                    final Element strong = htmlNode.select("strong").first();

                    if (strong != null) {
                        final String strongText = strong.text();

                        if (strongText.contains("Files")) {
                            numberFiles = SubsceneSizeParser.parseFileCount(htmlNode.ownText());
                        } else if (strongText.contains("Downloads")) {
                            downloadCount = SubsceneSizeParser.parseDownloadCount(htmlNode.ownText());
                        }
                    }
                }
                // The format is always left UNKNOWN here, since the page gives none.
                return SubtitlesDownloadInfo.create(subtitle, absoluteUrl(subUrl), null,
                        SubtitleFormat.UNKNOWN, numberFiles, downloadCount);
            }
        }
        return SubtitlesDownloadInfo.createEmpty(subtitle);
    }


    public SubtitlesDownloadInfo fetchSubtitle(SearchContext session, SubtitleOption subtitle) throws IOException {
        // A blocking network call; an IOException from connecting, or Jsoup's exception for an
        // HTTP error status, propagates to the caller.
        final Elements html = Jsoup.connect(subtitle.getDetailUrl()).cookies(session.getCookies()).get()
                .body()
                .select("#content").select("div.subtitle").select("div.box").select("div.left");
        // first() returns null when no anchor matches; parseDownloadPage turns that into an empty
        // result.
        final Element download = html.select("div.header").select("ul").select("li.clearfix")
                .select("div.download").select("a").first();
        final Elements details = html.select("div.details").select("ul").select("li");

        return parseDownloadPage(subtitle, download, details);
    }
}
