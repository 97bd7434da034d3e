package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Subtitle languages. Each constant is the ISO 639-2/B code the subtitle services use ("eng",
 * "fre"); name() and toString() give that code.
 */
public enum LanguageSettings {
    undefined("", ""),
    alb("sq", "Albanian"),
    ara("ar", "Arabic"),
    baq("eu", "Basque"),
    ben("bn", "Bengali"),
    bos("bs", "Bosnian"),
    bul("bg", "Bulgarian"),
    cat("ca", "Catalan"),
    chi("zh", "Chinese"),
    hrv("hr", "Croatian"),
    cze("cs", "Czech"),
    dan("da", "Danish"),
    dut("nl", "Dutch"),
    eng("en", "English"),
    est("et", "Estonian"),
    per("fa", "Farsi/Persian"),
    fin("fi", "Finnish"),
    fre("fr", "French"),
    glg("gl", "Galician"),
    ger("de", "German"),
    gre("el", "Greek"),
    heb("he", "Hebrew"),
    hin("hi", "Hindi"),
    hun("hu", "Hungarian"),
    ice("is", "Icelandic"),
    ind("id", "Indonesian"),
    ita("it", "Italian"),
    jpn("ja", "Japanese"),
    kor("ko", "Korean"),
    lav("lv", "Latvian"),
    lit("lt", "Lithuanian"),
    mac("mk", "Macedonian"),
    may("ms", "Malay"),
    nor("no", "Norwegian"),
    pol("pl", "Polish"),
    por("pt", "Portuguese"),
    pob("pb", "Brazillian Portuguese"),
    rum("ro", "Romanian"),
    rus("ru", "Russian"),
    srp("sr", "Serbian"),
    slo("sk", "Slovak"),
    slv("sl", "Slovenian"),
    spa("es", "Spanish"),
    swe("sv", "Swedish"),
    tam("ta", "Tamil"),
    tel("te", "Telugu"),
    tha("th", "Thai"),
    tur("tr", "Turkish"),
    ukr("uk", "Ukrainian"),
    urd("ur", "Urdu"),
    vie("vi", "Vietnamese");

    private final String isoCode;
    private final String englishName;

    LanguageSettings(String isoCode, String englishName) {
        this.isoCode = isoCode;
        this.englishName = englishName;
    }

    public static List<LanguageSettings> getAllAvailableLanguages() {
        return Arrays.asList(values());
    }

    /**
     * Accepts the service code ("fre"), the ISO 639-2/T code of a Locale ("fra") or the two-letter
     * code ("fr"), ignoring case. An unknown code gives undefined when orUndefined is set, null
     * otherwise.
     */
    public static LanguageSettings fromCode(String code, boolean orUndefined) {
        if (code != null) {
            String c = code.trim().toLowerCase(Locale.ROOT);
            for (LanguageSettings language : values()) {
                if (language != undefined && (language.name().equals(c) || language.isoCode.equals(c)
                        || iso3(language.isoCode).equals(c))) {
                    return language;
                }
            }
        }
        return orUndefined ? undefined : null;
    }

    private static String iso3(String isoCode) {
        try {
            return new Locale(isoCode).getISO3Language();
        } catch (Exception e) {
            return isoCode;
        }
    }

    /**
     * The name shown to the user, in the phone's language when the system knows it.
     */
    public String getName() {
        String display = isoCode.isEmpty() ? "" : new Locale(isoCode).getDisplayLanguage();
        return display.isEmpty() || display.equals(isoCode) ? englishName : display;
    }

    public String getCode() {
        return name();
    }

    /**
     * The English name, as listing pages such as Subscene's label their results.
     */
    public String getLanguage() {
        return englishName;
    }
}
