/*
 * A locale exposes its language tag; getLocaleProvider makes a new SystemLocaleProvider per call.
 */
package app.locale

interface PlatformLocale {
    val languageTag: String
}

fun getLocaleProvider(): LocaleProvider = SystemLocaleProvider()
