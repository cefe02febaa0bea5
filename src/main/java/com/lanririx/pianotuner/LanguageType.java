package com.lanririx.pianotuner;

/**
 * The app's languages; getLanguage() is the code compared with Locale.getLanguage().
 */
public enum LanguageType {
    ENGLISH("en"),
    CHINESE("zh");

    private final String language;

    LanguageType(String language) {
        this.language = language;
    }

    /**
     * A language tag, as Locale.forLanguageTag and Locale.getLanguage use it.
     */
    public String getLanguage() {
        return language;
    }
}
