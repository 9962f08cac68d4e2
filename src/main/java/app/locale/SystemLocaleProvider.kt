/*
 * Backs LocaleProvider with the JVM: a single default locale is listed as available, and tags are
 * resolved through Locale.forLanguageTag.
 */
package app.locale

class SystemLocaleProvider : LocaleProvider {

    override fun getAvailableLocales(): List<PlatformLocale> {
        val javaLocale: java.util.Locale = java.util.Locale.getDefault()
        // The list always holds exactly one element, the JVM default locale at the time of the
        // call.
        return listOf(JavaLocale(javaLocale))
    }

    override fun localeForLanguageTag(languageTag: String): PlatformLocale {
        val javaLocale: java.util.Locale = java.util.Locale.forLanguageTag(languageTag)
        return JavaLocale(javaLocale)
    }
}
