/*
 * A stand-in for the analytics SDK's language field ("&ul"): a locale as lower-case language and
 * country, e.g. "en-us", or just the language when there is no country.
 */
package app.stitch;

import java.util.Locale;

class LocaleFormatter {
    static final LocaleFormatter formatter = new LocaleFormatter();

    String format(Locale locale) {
        String language = locale.getLanguage().toLowerCase(Locale.ROOT);
        String country = locale.getCountry();
        return country.isEmpty() ? language : language + "-" + country.toLowerCase(Locale.ROOT);
    }
}
