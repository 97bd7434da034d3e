/*
 * Runs a Subscene release search. It builds a query from the title, plus a season and episode tag
 * for episodes, fetches the results page with Jsoup, and parses each table row into a
 * SearchResultItem. It then turns the usable items into SubtitleOption values. search is the only
 * entry point and chains these steps in that order. An IOException from the fetch propagates to
 * the caller.
 */
package unnamed;

import android.util.Log;

import androidx.annotation.NonNull;

import com.bratavex.media.subtitlesapi.ProviderType;
import com.bratavex.media.subtitlesapi.SubtitleOption;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SubsceneSearcher {
    private static final String TAG = "g51";

    @NonNull
    private List<SubtitleOption> filterResults(List<SearchResultItem> list, boolean filterByLanguage, LanguageSettings languageSettings) {
        ArrayList arrayList = new ArrayList();
        for (SearchResultItem searchResultItem : list) {
            if (searchResultItem.isUsable()) {
                if (!filterByLanguage || (languageSettings != null && searchResultItem.matchesLanguage(languageSettings.getLanguage()))) {
                    arrayList.add(SubtitleOption.createBasic(ProviderType.SUBSCENE, searchResultItem.getName(), searchResultItem.getLanguage(), searchResultItem.getUrl()));
                }
            } else {
                Log.i(TAG, "Discarded Result: " + searchResultItem);
            }
        }
        Log.i(TAG, "Options from usable Results: " + arrayList);
        return arrayList;
    }

    @NonNull
    private SearchResultItem parseResult(Element htmlNode) {
        SearchResultItem searchResultItem = new SearchResultItem();
        Element firstCell = htmlNode.selectFirst("td.a1");
        if (firstCell != null) {
            Element link = firstCell.selectFirst("a");
            if (link != null) {
                String href = link.attr("href");
                if (href != null) {
                    // The href is treated as relative: it is trimmed and appended to the base URL.
                    searchResultItem.setUrl(SubsceneParser.getBaseUrl() + href.trim());
                }
                Element languageSpan = link.selectFirst("span.l");
                if (languageSpan != null) {
                    searchResultItem.setLanguage(languageSpan.text());
                    // The name comes from the first sibling element of the language span inside
                    // the link.
                    Element sibling = languageSpan.siblingElements().first();
                    if (sibling != null) {
                        searchResultItem.setName(sibling.text());
                    }
                }
            }
        }
        Element thirdCell = htmlNode.selectFirst("td.a3");
        if (thirdCell != null) {
            searchResultItem.setDetails(thirdCell.text());
        }
        return searchResultItem;
    }

    @NonNull
    private List<SearchResultItem> parseResults(Elements htmlNodes) {
        ArrayList arrayList = new ArrayList();
        Iterator<Element> it = htmlNodes.iterator();
        while (it.hasNext()) {
            arrayList.add(parseResult(it.next()));
        }
        Log.i(TAG, "Results: " + arrayList);
        return arrayList;
    }

    @NonNull
    private Document fetchPage(@NonNull SearchContext searchContext, @NonNull SearchQuery searchQuery) throws IOException {
        String format = String.format(SubsceneParser.getBaseUrl() + "/subtitles/release?q=%s&r=true", buildQuery(searchQuery));
        Log.i(TAG, "Query URL: " + format);
        return Jsoup.connect(format).userAgent(searchContext.getUserAgent()).get();
    }

    @NonNull
    private String buildQuery(@NonNull SearchQuery searchQuery) throws UnsupportedEncodingException {
        String tag = TAG;
        Log.i(tag, "Search Criteria: " + searchQuery);
        // Concatenating with an empty string turns a null title into the text "null" instead of
        // throwing.
        String parameters = "" + searchQuery.getTitle();
        if (searchQuery.isEpisode()) {
            // %s adds no zero padding. Season 1, episode 2 gives S1E2, so the title Lost becomes
            // "Lost S1E2".
            parameters = parameters + " " + String.format("S%sE%s", searchQuery.getSeason(), searchQuery.getEpisode());
        }
        Log.i(tag, "Parameters (not encoded): " + parameters);
        // URLEncoder turns the space into a plus sign, giving Lost+S1E2.
        String encode = URLEncoder.encode(parameters, "UTF-8");
        Log.i(tag, "Parameters (encoded): " + encode);
        return encode;
    }

    List<SubtitleOption> search(@NonNull SearchContext searchContext, @NonNull SearchQuery searchQuery) throws IOException {
        // The selector chain narrows the page to tr rows under #content div.subtitles div.box
        // div.content table tbody. A page with another structure yields no rows and an empty list,
        // not an error.
        return filterResults(parseResults(fetchPage(searchContext, searchQuery).body().select("#content").select("div.subtitles").select("div.box").select("div.content").select("table").select("tbody").select("tr")), searchQuery.isFilterByLanguage(), searchQuery.getLanguageSettings());
    }
}
