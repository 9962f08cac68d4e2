/*
 * Keeps the app's settings in a single lazily created instance backed by the private "SETTINGS"
 * SharedPreferences file. initPreferences must run before any accessor that touches preferences,
 * since that field is lateinit. Setters write asynchronously with apply, and getters fall back to
 * fixed defaults when a key is absent. The animation speed is also cached in memory after its
 * first read or any write, and changing the music setting pauses or resumes ambient sound through
 * SoundPlayer.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import app.core.SoundPlayer
import app.ui.theme.PaletteColor

class GameSettings {

	/**
	 * The holder's _instance is built when the holder is first touched, which happens inside
	 * instanceLazy, so there is only one GameSettings.
	 */
	private object SettingsHolder {
		private val _instance = GameSettings()

		fun getSettings(): GameSettings = _instance
	}

	/**
	 * Deck styles are saved by ordinal, so reordering or inserting values changes what an already
	 * saved DECK_TYPE means.
	 */
	enum class DeckStyle {
		French, English, Simple, English2
	}

	/**
	 * Reading or writing any setting before initPreferences throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var preferences: SharedPreferences

	companion object {

		private val instanceLazy: Lazy<GameSettings> = lazy { SettingsHolder.getSettings() }

		fun getInstance(): GameSettings = instanceLazy.value

		/**
		 * Without the JvmName, this property's getter would compile to getInstance() and clash
		 * with the function above.
		 */
		@get:JvmName("instanceValue")
		val instance: GameSettings get() = instanceLazy.value

		private val defaultTheme: PaletteColor = getBlueTheme()
		private val defaultDeckType: DeckStyle = DeckStyle.French
		/**
		 * This is the default AI name set, and its size of six is also the minimum that getAiNames
		 * accepts from storage.
		 */
		private val aiNames = setOf("Marc", "Jake", "Marie", "Peter", "Emma", "Julia")

		private fun getBlueTheme(): PaletteColor {
			return PaletteColor.Blue
		}
	}

	// Cached animation speed
	private var cachedAnimationSpeed: Int? = null

	/**
	 * Calling this again rebinds to the same file but leaves cachedAnimationSpeed as it is.
	 */
	fun initPreferences(context: Context) {
		val preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
		this.preferences = preferences
	}

	fun setSoundsEnabled(value: Boolean) {
		// The setters and getters must use the same key spelling, here "SOUNDS_ENABLES", or reads
		// fall back to the default.
		preferences.edit().putBoolean("SOUNDS_ENABLES", value).apply()
	}

	/**
	 * Music state also drives SoundPlayer: enabling resumes it and disabling pauses it, on every
	 * call even if unchanged.
	 */
	fun setMusicEnabled(value: Boolean) {
		preferences.edit().putBoolean("MUSIC_ENABLES", value).apply()

		if (value) {
			SoundPlayer.instance.resumeAmbient()
		}
		else {
			SoundPlayer.instance.pauseAmbient()
		}
	}

	fun setAutoPlay(bool: Boolean) {
		preferences.edit().putBoolean("AUTO_PLAY", bool).apply()
	}

	fun setAiLevel(level: Int) {
		preferences.edit().putInt("AI_LEVEL", level).apply()
	}

	fun setAiNames(names: List<String>) {
		// Converting to a set drops duplicates and order, so six names with one repeat are saved
		// as five, and reading them back returns the defaults.
		preferences.edit().putStringSet("AI_NAMES", names.toSet()).apply()
	}

	fun setDeckType(deckType: DeckStyle) {
		preferences.edit().putInt("DECK_TYPE", deckType.ordinal).apply()
	}

	fun setAnimationSpeed(animationSpeed: Int) {
		// Update cache immediately
		cachedAnimationSpeed = animationSpeed
		// No range check is done here, and scaledDelay only adjusts speeds 0 and 2; any other
		// value behaves like 1.
		preferences.edit().putInt("ANIMATION_SPEED", animationSpeed).apply()
	}

	fun setNoAccount(bool: Boolean) {
		preferences.edit().putBoolean("NO_ACCOUNT", bool).apply()
	}

	fun setLastInterTime(value: Long) {
		preferences.edit().putLong("LAST_INTER_TIME", value).apply()
	}

	fun setDailyFreeGameCount(value: Int) {
		preferences.edit().putInt("DAILY_FREE_GAME_COUNT", value).apply()
	}

	fun setNoAdsTime(value: Long) {
		preferences.edit().putLong("NO_ADS_TIME", value).apply()
	}

	fun setNoAdsNextPopupDate(value: Long) {
		preferences.edit().putLong("NO_ADS_NEXT_POPUP_DATE", value).apply()
	}

	fun setNoAdsPopupSoonShown(value: Boolean) {
		preferences.edit().putBoolean("NO_ADS_POPUP_SOON_SHOWN", value).apply()
	}

	fun setEmojiEnabled(bool: Boolean) {
		preferences.edit().putBoolean("EMOJI_ENABLED", bool).apply()
	}

	fun isSoundsEnabled(): Boolean = preferences.getBoolean("SOUNDS_ENABLES", true)
	fun isMusicEnabled(): Boolean = preferences.getBoolean("MUSIC_ENABLES", true)
	fun isAutoPlay(): Boolean = preferences.getBoolean("AUTO_PLAY", false)
	fun getAiLevel(): Int = preferences.getInt("AI_LEVEL", 1)
	fun getAiNames(): List<String> {
		// Both fallbacks give the default six names; the list order follows the set's iteration
		// order, not the order that was saved.
		val names = preferences.getStringSet("AI_NAMES", Companion.aiNames)?.toList() ?: Companion.aiNames.toList()

		return when {
			// For example, a stored set of four names yields the six defaults, while six or more
			// stored names are returned as they are.
			names.size < Companion.aiNames.size -> Companion.aiNames.toList()
			else -> names
		}
	}

	fun getDefaultDeckType(): DeckStyle = defaultDeckType
	/**
	 * The stored int is used directly as an index into DeckStyle.values(), with French's ordinal
	 * as the default.
	 */
	fun getDeckType(): DeckStyle = DeckStyle.values()[preferences.getInt("DECK_TYPE", getDefaultDeckType().ordinal)]
	/**
	 * The theme is read by ordinal as well, and when the key is absent it falls back to Blue.
	 */
	fun getThemeColor(): PaletteColor = PaletteColor.values()[preferences.getInt("THEME_COLOR", defaultTheme.ordinal)]

	fun getAnimationSpeed(): Int {
		// Use cache first, then fallback to SharedPreferences
		return cachedAnimationSpeed ?: preferences.getInt("ANIMATION_SPEED", 1).also {
			cachedAnimationSpeed = it
		}
	}

	fun isNoAccount(): Boolean = preferences.getBoolean("NO_ACCOUNT", false)
	fun getNoAdsTime(): Long = preferences.getLong("NO_ADS_TIME", 0)
	fun getNoAdsNextPopupDate(): Long = preferences.getLong("NO_ADS_NEXT_POPUP_DATE", 0)
	fun isNoAdsPopupSoonShown(): Boolean = preferences.getBoolean("NO_ADS_POPUP_SOON_SHOWN", false)
	fun isEmojiEnabled(): Boolean = preferences.getBoolean("EMOJI_ENABLED", true)

	fun getLastInterTime(): Long = preferences.getLong("LAST_INTER_TIME", 0)

	// Property forms of the accessors above, as the callers use them.
	var noAdsTime: Long
		/**
		 * The JvmName is needed because these accessors would otherwise compile to getNoAdsTime
		 * and setNoAdsTime and clash with the explicit functions.
		 */
		@JvmName("noAdsTimeValue") get() = getNoAdsTime()
		@JvmName("noAdsTimeValue") set(value) = setNoAdsTime(value)
	var noAdsNextPopupDate: Long
		@JvmName("noAdsNextPopupDateValue") get() = getNoAdsNextPopupDate()
		@JvmName("noAdsNextPopupDateValue") set(value) = setNoAdsNextPopupDate(value)
	var noAdsPopupSoonShown: Boolean
		@JvmName("noAdsPopupSoonShownValue") get() = isNoAdsPopupSoonShown()
		@JvmName("noAdsPopupSoonShownValue") set(value) = setNoAdsPopupSoonShown(value)
	var noAccount: Boolean
		@JvmName("noAccountValue") get() = isNoAccount()
		@JvmName("noAccountValue") set(value) = setNoAccount(value)
	val themeColor: PaletteColor
		@JvmName("themeColorValue") get() = getThemeColor()
	val aiLevel: Int
		@JvmName("aiLevelValue") get() = getAiLevel()
	val aiNames: List<String>
		@JvmName("aiNamesValue") get() = getAiNames()
}
