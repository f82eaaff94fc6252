package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The language the user chose for the app, over the system's.
 */
public final class LocaleUtils {

    /** The languages offered, by their language tags. */
    private static final String[] LANGUAGES = {"en", "de", "es", "fr", "it", "ja", "ko", "pt-BR", "ru", "zh-CN", "zh-TW"};

    private LocaleUtils() {
    }

    public static Locale currentLocale(Resources resources) {
        return resources.getConfiguration().getLocales().get(0);
    }

    /** A context whose resources use the language (a language tag such as "pt-BR"). */
    public static Context applyLanguage(Context context, String language) {
        Locale locale = Locale.forLanguageTag(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /** Switches the context's own resources to the locale. */
    @SuppressWarnings("deprecation")
    public static void applyLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** Display name to language tag, in a fixed order. */
    public static Map<String, String> getLanguages() {
        Map<String, String> languages = new LinkedHashMap<>();
        for (String tag : LANGUAGES) {
            languages.put(getDisplayName(tag), tag);
        }
        return languages;
    }

    /** The language's name in that language, or "" for none. */
    public static String getDisplayName(String language) {
        if (TextUtils.isEmpty(language)) {
            return "";
        }
        Locale locale = Locale.forLanguageTag(language);
        return locale.getDisplayName(locale);
    }
}
