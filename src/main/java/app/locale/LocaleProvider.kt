/*
 * Abstracts where locales come from: which locales are listed as available and how a language tag
 * is resolved.
 */
package app.locale

interface LocaleProvider {

    fun getAvailableLocales(): List<PlatformLocale>

    fun localeForLanguageTag(languageTag: String): PlatformLocale
}
