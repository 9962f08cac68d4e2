/*
 * Wraps a PlatformLocale and identifies it by its language tag, so equality, hashing and text form
 * all go through getLanguageTag(). It can be built from an existing PlatformLocale or from a tag
 * resolved by the provider that getLocaleProvider() returns.
 */
package app.locale

class AppLocale {

    private val platformLocale: PlatformLocale

    constructor(platformLocale: PlatformLocale) {
        this.platformLocale = platformLocale
    }

    /**
     * The tag is resolved into a PlatformLocale by the provider here, so the result depends on
     * which LocaleProvider getLocaleProvider() returns.
     */
    constructor(languageTag: String) {
        val localeProvider = getLocaleProvider()
        platformLocale = localeProvider.localeForLanguageTag(languageTag)
    }

    fun getPlatformLocale(): PlatformLocale {
        return platformLocale
    }

    fun getLanguageTag(): String {
        return platformLocale.languageTag
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is AppLocale) {
            return false
        }
        if (this === other) {
            return true
        }
        // Equality compares only the tags, so two instances that wrap different PlatformLocale
        // objects with the same tag are equal.
        return getLanguageTag() == other.getLanguageTag()
    }

    override fun hashCode(): Int {
        // Hashes the same tag that equals compares, which keeps the two consistent in hash-based
        // collections.
        return getLanguageTag().hashCode()
    }

    override fun toString(): String {
        return getLanguageTag()
    }

    companion object {

        /**
         * Takes the first entry of the provider's available locales; if that list is empty, the
         * [0] lookup throws.
         */
        fun current(): AppLocale {
            val localeProvider = getLocaleProvider()
            return AppLocale(localeProvider.getAvailableLocales()[0])
        }

    }
}
