/*
 * Stores the app's settings and player statistics in the private SharedPreferences file SETTINGS,
 * reached through the one shared instance returned by current(). load must run first, because
 * every getter and setter goes through the lateinit preferences. Each statistic is kept twice,
 * under LOCAL_ and ONLINE_ keys. addToStat picks the set from Game's online setting, and the
 * win-rate and average-score getters derive their values from the stored counters.
 */
package app.ixdaza.multiplayer

import android.content.Context
import android.content.SharedPreferences
import game.Game

class AppSettings {

    /**
     * Touching this before load throws UninitializedPropertyAccessException, so every getter and
     * setter depends on load having run once.
     */
    lateinit var preferences: SharedPreferences

    fun load(context: Context) {
        // Calling load again just replaces the handle, and values already stored persist in the
        // file.
        val sharedPref = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
        preferences = sharedPref
    }

    fun isAutoFinish(): Boolean {
        return preferences.getBoolean("AUTO_FINISH", false)
    }

    /**
     * Returns 2000 until a MAX_SCORE value is stored.
     */
    fun getMaxScore(): Int {
        return preferences.getInt("MAX_SCORE", 2000)
    }

    /**
     * Each setter commits separately, and online counters are left untouched.
     */
    fun resetLocalStats() {
        setLocalGamesPlayed(0)
        setLocalDealsPlayed(0)
        setLocalGamesWon(0)
        setLocalCapot(0)
        setLocalGeneralNumber(0)
        setLocalTotalScore(0)
    }

    fun resetOnlineStats() {
        setOnlineGamesPlayed(0)
        setOnlineDealsPlayed(0)
        setOnlineGamesWon(0)
        setOnlineCapot(0)
        setOnlineGeneralNumber(0)
        setOnlineTotalScore(0)
    }

    fun getLocalGamesPlayed(): Int {
        return preferences.getInt("LOCAL_GAME_PLAYED", 0)
    }

    fun setLocalGamesPlayed(v: Int) {
        // apply makes the value visible to the getters at once and writes it to disk in the
        // background.
        preferences.edit().putInt("LOCAL_GAME_PLAYED", v).apply()
    }

    fun getLocalDealsPlayed(): Int {
        return preferences.getInt("LOCAL_NUMBER_DEAL_PLAYED", 0)
    }

    fun setLocalDealsPlayed(v: Int) {
        preferences.edit().putInt("LOCAL_NUMBER_DEAL_PLAYED", v).apply()
    }

    fun getLocalGamesWon(): Int {
        return preferences.getInt("LOCAL_GAME_WON", 0)
    }

    fun setLocalGamesWon(v: Int) {
        preferences.edit().putInt("LOCAL_GAME_WON", v).apply()
    }

    fun getLocalWinRate(): Float {
        val gamesPlayed = preferences.getInt("LOCAL_GAME_PLAYED", 0)
        val gamesWon = preferences.getInt("LOCAL_GAME_WON", 0)
        // The result is a percentage: 3 games won out of 12 played gives 25.0. It is 0 when either
        // counter is zero, which also avoids dividing by zero.
        return if (gamesPlayed != 0 && gamesWon != 0) (gamesWon * 100f / gamesPlayed) else 0f
    }

    fun getLocalCapot(): Int {
        return preferences.getInt("LOCAL_NUMBER_CAPOT", 0)
    }

    fun setLocalCapot(v: Int) {
        preferences.edit().putInt("LOCAL_NUMBER_CAPOT", v).apply()
    }


    fun getLocalGeneralNumber(): Int {
        return preferences.getInt("LOCAL_NUMBER_GENERAL", 0)
    }

    fun setLocalGeneralNumber(v: Int) {
        preferences.edit().putInt("LOCAL_NUMBER_GENERAL", v).apply()
    }

    fun getLocalTotalScore(): Int {
        return preferences.getInt("LOCAL_TOTAL_SCORE", 0)
    }

    fun setLocalTotalScore(v: Int) {
        preferences.edit().putInt("LOCAL_TOTAL_SCORE", v).apply()
    }

    fun getLocalAverageScore(): Int {
        val numberDeal = preferences.getInt("LOCAL_NUMBER_DEAL_PLAYED", 0)
        val totalScore = preferences.getInt("LOCAL_TOTAL_SCORE", 0)
        // Integer division truncates: a total of 1050 over 4 deals gives 262.
        return if (numberDeal == 0 || totalScore == 0) 0 else totalScore / numberDeal
    }

    fun getOnlineGamesPlayed(): Int {
        return preferences.getInt("ONLINE_GAME_PLAYED", 0)
    }

    fun setOnlineGamesPlayed(v: Int) {
        preferences.edit().putInt("ONLINE_GAME_PLAYED", v).apply()
    }

    fun getOnlineDealsPlayed(): Int {
        return preferences.getInt("ONLINE_NUMBER_DEAL_PLAYED", 0)
    }

    fun setOnlineDealsPlayed(v: Int) {
        preferences.edit().putInt("ONLINE_NUMBER_DEAL_PLAYED", v).apply()
    }

    fun getOnlineGamesWon(): Int {
        return preferences.getInt("ONLINE_GAME_WON", 0)
    }

    fun setOnlineGamesWon(v: Int) {
        preferences.edit().putInt("ONLINE_GAME_WON", v).apply()
    }

    fun getOnlineWinRate(): Float {
        val gamesPlayed = preferences.getInt("ONLINE_GAME_PLAYED", 0)
        val gamesWon = preferences.getInt("ONLINE_GAME_WON", 0)
        // Same percentage rule as getLocalWinRate, applied to the online counters.
        return if (gamesPlayed != 0 && gamesWon != 0) (gamesWon * 100f / gamesPlayed) else 0f
    }

    fun getOnlineCapot(): Int {
        return preferences.getInt("ONLINE_NUMBER_CAPOT", 0)
    }

    fun setOnlineCapot(v: Int) {
        preferences.edit().putInt("ONLINE_NUMBER_CAPOT", v).apply()
    }


    fun getOnlineGeneralNumber(): Int {
        return preferences.getInt("ONLINE_NUMBER_GENERAL", 0)
    }

    fun setOnlineGeneralNumber(v: Int) {
        preferences.edit().putInt("ONLINE_NUMBER_GENERAL", v).apply()
    }

    fun getOnlineTotalScore(): Int {
        return preferences.getInt("ONLINE_TOTAL_SCORE", 0)
    }

    fun setOnlineTotalScore(v: Int) {
        preferences.edit().putInt("ONLINE_TOTAL_SCORE", v).apply()
    }

    fun getOnlineAverageScore(): Int {
        val numberDeal = preferences.getInt("ONLINE_NUMBER_DEAL_PLAYED", 0)
        val totalScore = preferences.getInt("ONLINE_TOTAL_SCORE", 0)
        // Same truncating average as getLocalAverageScore, applied to the online counters.
        return if (numberDeal == 0 || totalScore == 0) 0 else totalScore / numberDeal
    }

    public fun addToStat(stat: String, value: Int = 1) {
        // Once the current match is over nothing is recorded, so this check must come before any
        // counter is touched.
        if (Game.instance().match().isOver()) return
        if (Game.instance().settings().isOnline()) {
            // Stat names carry no LOCAL_ or ONLINE_ prefix. Each case reads, adds value and writes
            // back, and an unknown name changes nothing.
            when (stat) {
                "GAME_PLAYED" -> setOnlineGamesPlayed(getOnlineGamesPlayed() + value)
                "TOTAL_SCORE" -> setOnlineTotalScore(getOnlineTotalScore() + value)
                "NUMBER_DEAL_PLAYED" -> setOnlineDealsPlayed(getOnlineDealsPlayed() + value)
                "GAME_WON" -> setOnlineGamesWon(getOnlineGamesWon() + value)
                "NUMBER_CAPOT" -> setOnlineCapot(getOnlineCapot() + value)
                "NUMBER_GENERAL" -> setOnlineGeneralNumber(getOnlineGeneralNumber() + value)
            }
        } else {
            when (stat) {
                "GAME_PLAYED" -> setLocalGamesPlayed(getLocalGamesPlayed() + value)
                "TOTAL_SCORE" -> setLocalTotalScore(getLocalTotalScore() + value)
                "NUMBER_DEAL_PLAYED" -> setLocalDealsPlayed(getLocalDealsPlayed() + value)
                "GAME_WON" -> setLocalGamesWon(getLocalGamesWon() + value)
                "NUMBER_CAPOT" -> setLocalCapot(getLocalCapot() + value)
                "NUMBER_GENERAL" -> setLocalGeneralNumber(getLocalGeneralNumber() + value)
            }
        }
    }

    /**
     * Holds the single instance; the lazy in the companion reaches Holder only on the first
     * current() call.
     */
    private object Holder {
        val instance = AppSettings()
    }

    companion object {
        const val HAND_SIZE = 8
        private val instance: Lazy<AppSettings> = lazy { Holder.instance }

        public fun current(): AppSettings {
            return instance.value
        }
    }
}
