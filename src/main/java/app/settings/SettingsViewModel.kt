/*
 * Connects two stores to Compose state for the settings overlay. The option fields are seeded once
 * from GameSettings when the view model is built, and every option write goes through a setter
 * here. Statistics are copied from AppSettings into state only by loadStatistics, which runs at
 * construction and again after each reset. Local figures are public mutable fields. Online figures
 * are private and reach views only as read-only State through the accessor functions.
 */
package app.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import app.ixdaza.multiplayer.AppSettings
import app.prefs.GameSettings
import app.prefs.GameSettings.DeckStyle

/**
 * State of the settings overlay: the options kept in GameSettings and the statistics kept in
 * AppSettings. Each setter stores the value and updates the state the views read.
 */
class SettingsViewModel : ViewModel() {

    enum class Section { Options, Statistics, Help }

    /**
     * These are getters, not stored fields, so each access asks getInstance() or current() again
     * and uses whatever instance it gets back at that moment.
     */
    private val settings: GameSettings get() = GameSettings.getInstance()
    private val stats: AppSettings get() = AppSettings.current()

    /**
     * The selected tab. selectedSection returns it as MutableState, so views can switch tabs by
     * writing to it directly.
     */
    private val section: MutableState<Section> = mutableStateOf(Section.Options)

    /**
     * Each option state is read from GameSettings once, here. A later change made to GameSettings
     * outside these setters does not show up in these fields.
     */
    val deckStyle: MutableState<DeckStyle> = mutableStateOf(settings.getDeckType())
    val aiNames: MutableState<List<String>> = mutableStateOf(settings.getAiNames())
    val aiLevel: MutableState<Int> = mutableStateOf(settings.getAiLevel())
    val speed: MutableState<Int> = mutableStateOf(settings.getAnimationSpeed())
    val automaticPass: MutableState<Boolean> = mutableStateOf(settings.isAutoPlay())
    val playSound: MutableState<Boolean> = mutableStateOf(settings.isSoundsEnabled())
    val playMusic: MutableState<Boolean> = mutableStateOf(settings.isMusicEnabled())
    // Holds whether reactions are hidden: the HIDE_EMOJI row ("Show reactions") selects "NO" (index 1) when it is true.
    val hideEmoji: MutableState<Boolean> = mutableStateOf(!settings.isEmojiEnabled())

    /**
     * Each starts at 0. Property initialisers run before init, so loadStatistics overwrites them
     * before the view model is first used.
     */
    val gamesCount: MutableState<Number> = mutableStateOf(0)
    val gamesWonCount: MutableState<Number> = mutableStateOf(0)
    val dealsCount: MutableState<Number> = mutableStateOf(0)
    val capotCount: MutableState<Number> = mutableStateOf(0)
    val generaleCount: MutableState<Number> = mutableStateOf(0)
    val averageScore: MutableState<Number> = mutableStateOf(0)

    /**
     * The online counterparts of the fields above. They are private, so callers can only read
     * them, through the accessors further down.
     */
    private val onlineGamesPlayed: MutableState<Number> = mutableStateOf(0)
    private val onlineGamesWon: MutableState<Number> = mutableStateOf(0)
    private val onlineDealsPlayed: MutableState<Number> = mutableStateOf(0)
    private val onlineCapotCount: MutableState<Number> = mutableStateOf(0)
    private val onlineGeneraleCount: MutableState<Number> = mutableStateOf(0)
    private val onlineAverageScore: MutableState<Number> = mutableStateOf(0)

    init {
        loadStatistics()
    }

    fun selectedSection(): MutableState<Section> = section

    fun setDeckStyle(style: DeckStyle) {
        settings.setDeckType(style)
        deckStyle.value = style
    }

    /**
     * The list is copied before the change, so the state gets a new list that differs from the old
     * one, and Compose records a change. The index must be inside the current list, or set throws
     * IndexOutOfBoundsException. Unlike the other setters, this one updates the state before it
     * writes the store.
     */
    fun setAiName(name: String, index: Int) {
        val names = aiNames.value.toMutableList()
        names[index] = name
        aiNames.value = names
        settings.setAiNames(names)
    }

    fun setAiLevel(level: Int) {
        settings.setAiLevel(level)
        aiLevel.value = level
    }

    fun setSpeed(value: Int) {
        settings.setAnimationSpeed(value)
        speed.value = value
    }

    fun setAutomaticPass(value: Boolean) {
        settings.setAutoPlay(value)
        automaticPass.value = value
    }

    fun setPlaySound(value: Boolean) {
        settings.setSoundsEnabled(value)
        playSound.value = value
    }

    fun setPlayMusic(value: Boolean) {
        settings.setMusicEnabled(value)
        playMusic.value = value
    }

    /**
     * The value is inverted on the way in: hiding reactions stores emoji as disabled.
     */
    fun setHideEmoji(value: Boolean) {
        settings.setEmojiEnabled(!value)
        hideEmoji.value = value
    }

    /**
     * capotCount(), generaleCount() and averageScore() share names with the local-statistics
     * properties but return the online values.
     */
    fun gamesPlayed(): State<Number> = onlineGamesPlayed
    fun gamesWon(): State<Number> = onlineGamesWon
    fun dealsPlayed(): State<Number> = onlineDealsPlayed
    fun capotCount(): State<Number> = onlineCapotCount
    fun generaleCount(): State<Number> = onlineGeneraleCount
    fun averageScore(): State<Number> = onlineAverageScore

    /**
     * Clears the statistics of the tab on show: local (Quick) or online (Multiplayer).
     */
    fun resetStatistics(online: Boolean = false) {
        // Reloads straight after the reset so the tab shows the cleared figures at once.
        if (online) stats.resetOnlineStats() else stats.resetLocalStats()
        loadStatistics()
    }

    /** Reads the statistics again: the Statistics tab calls it each time it is shown. */
    fun loadStatistics() {
        // Reads the store into a local once, so all twelve figures come from the same AppSettings
        // instance, even though the property getter would call current() again on each access.
        val stats = stats
        gamesCount.value = stats.getLocalGamesPlayed()
        gamesWonCount.value = stats.getLocalGamesWon()
        dealsCount.value = stats.getLocalDealsPlayed()
        capotCount.value = stats.getLocalCapot()
        generaleCount.value = stats.getLocalGeneralNumber()
        averageScore.value = stats.getLocalAverageScore()
        onlineGamesPlayed.value = stats.getOnlineGamesPlayed()
        onlineGamesWon.value = stats.getOnlineGamesWon()
        onlineDealsPlayed.value = stats.getOnlineDealsPlayed()
        onlineCapotCount.value = stats.getOnlineCapot()
        onlineGeneraleCount.value = stats.getOnlineGeneralNumber()
        onlineAverageScore.value = stats.getOnlineAverageScore()
    }
}
