/*
 * Adapts java.util.Locale to PlatformLocale, with the tag produced by toLanguageTag(), for example
 * "en-US".
 */
package app.locale

import java.util.Locale

class JavaLocale (private val javaLocale: Locale): PlatformLocale {
    override val languageTag: String
        get() = javaLocale.toLanguageTag()

    fun getJavaLocale(): Locale {
        return javaLocale
    }
}
