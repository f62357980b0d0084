// Stand-in for the host program's message bundles: a ResourceBundle of that name, looked up per locale.
package z9.presentation;

import java.util.Locale;
import java.util.ResourceBundle;

public class MultiLocaleMessages {
    private final String bundleName;
    private final ClassLoader classLoader;

    public MultiLocaleMessages(String bundleName, Class<?> clazz) {
        this.bundleName = bundleName;
        this.classLoader = clazz.getClassLoader();
    }

    private ResourceBundle bundle(Locale locale) {
        return ResourceBundle.getBundle(bundleName, locale == null ? Locale.getDefault() : locale, classLoader);
    }

    /** Throws MissingResourceException for an unknown key. */
    public String getString(Locale locale, String key) {
        return bundle(locale).getString(key);
    }

    public String getString_DefaultLocale(String key) {
        return getString(null, key);
    }

    public boolean hasString(Locale locale, String key) {
        return bundle(locale).containsKey(key);
    }
}
