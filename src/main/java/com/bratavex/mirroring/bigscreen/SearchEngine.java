/*
 * Lists six search engines, each with a fixed index and a URL template holding one %s placeholder;
 * the indexes 0 to 5 follow declaration order.
 */
package com.bratavex.mirroring.bigscreen;

public enum SearchEngine {
    GOOGLE(0,"https://www.google.com/search?q=%s"),
    YAHOO(1,"https://search.yahoo.com/search?p=%s"),
    BING(2,"https://www.bing.com/search?q=%s"),
    DUCKDUCKGO(3,"https://duckduckgo.com/?q=%s"),
    YANDEX(4,"https://yandex.com/search/?text=%s"),
    BAIDU(5,"https://www.baidu.com/s?wd=%s");

    private String searchUrl;
    private final int index;

    SearchEngine(int index, String searchUrl) {
        this.index = index;
        this.searchUrl = searchUrl;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public int getIndex() {
        return index;
    }
}
