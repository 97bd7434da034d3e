package unnamed;

/**
 * One row of a Subscene result table: the detail page, the language label and the release name.
 */
class SearchResultItem {
    private String url;
    private String language;
    private String name;
    private String details;

    void setUrl(String url) {
        this.url = url;
    }

    void setLanguage(String language) {
        this.language = language;
    }

    void setName(String name) {
        this.name = name;
    }

    void setDetails(String details) {
        this.details = details;
    }

    String getUrl() {
        return url;
    }

    String getLanguage() {
        return language;
    }

    String getName() {
        return name;
    }

    /**
     * A row can be offered only with a detail page, a name and a language.
     */
    boolean isUsable() {
        return !isBlank(url) && !isBlank(name) && !isBlank(language);
    }

    /**
     * Subscene labels languages by their English name; case and surrounding spaces do not count.
     */
    boolean matchesLanguage(String languageName) {
        return language != null && languageName != null && language.trim().equalsIgnoreCase(languageName.trim());
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    @Override
    public String toString() {
        return "SearchResultItem{url='" + url + "', language='" + language + "', name='" + name
                + "', details='" + details + "'}";
    }
}
