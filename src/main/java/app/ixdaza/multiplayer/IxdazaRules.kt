/*
 * Holds the rules of a four-player game: a target score and two switches, one for ixdaza and one
 * for sans atout play. The switches map to three modes. The class turns those modes into
 * matchmaking filter strings and reads them back from such strings, loads them from app settings,
 * or builds them as presets. describe supplies the localized mode name and target for display.
 */
package app.ixdaza.multiplayer

import com.velteno.ixdaza.R
import core.GameRules
import app.core.RulesHolder
import app.ui.AppViewModel

class IxdazaRules : GameRules {

    /**
     * Stays 0 until defaultRules, applyFilter, loadFromSettings or a preset assigns it.
     */
    var targetPoints: Int = 0
    override val playerCount: Int = 4

    var ixdazaAllowed: Boolean = true
        private set
    var sansAtoutAllowed: Boolean = true
        private set

    val isSansAtoutAllowed: Boolean get() = sansAtoutAllowed

    /**
     * The JVM name keeps this function apart from the getter of the isSansAtoutAllowed property,
     * which would otherwise compile to the same signature.
     */
    @JvmName("sansAtoutAllowed")
    fun isSansAtoutAllowed(): Boolean = sansAtoutAllowed

    val targetScore: Int get() = targetPoints

    /** The filter of these rules for matchmaking: the mode name, or target and mode when private. */
    override fun filterFor(isPrivate: Boolean): String {
        // Mode 0 means both switches on, 1 means sans atout off (even with ixdaza on), and 2 means
        // sans atout only; for example, a private game at 750 with both off gives "l:750,m:1".
        val mode = if (sansAtoutAllowed && ixdazaAllowed) 0 else if (!sansAtoutAllowed) 1 else 2
        if (isPrivate) return "l:$targetPoints,m:$mode"
        return when (mode) {
            0 -> "ixdaza2"
            1 -> "contree"
            else -> "coinchesa"
        }
    }

    companion object {
        /**
         * Built through defaultRules, which returns a new object instead of changing the one it is
         * called on.
         */
        val instance: IxdazaRules = IxdazaRules().defaultRules() as IxdazaRules
    }

    override fun defaultRules(): GameRules {
        val rules = IxdazaRules()
        rules.targetPoints = 1000
        rules.ixdazaAllowed = true
        rules.sansAtoutAllowed = true
        return rules
    }

    /**
     * A named filter sets only the switches and leaves targetPoints unchanged. Other strings are
     * read as comma-separated key:value parts: parts without exactly one colon and unknown keys
     * are skipped, and a non-numeric l value makes toInt throw.
     */
    override fun applyFilter(filter: String) {
        when (filter) {
            "contree" -> {
                ixdazaAllowed = false
                sansAtoutAllowed = false
                return
            }
            "ixdaza2" -> {
                ixdazaAllowed = true
                sansAtoutAllowed = true
                return
            }
            "coinchesa" -> {
                ixdazaAllowed = false
                sansAtoutAllowed = true
                return
            }
        }
        val parts = filter.split(",")
        for (part in parts) {
            val kv = part.split(":")
            if (kv.size != 2) continue
            if (kv[0] == "l") {
                targetPoints = kv[1].toInt()
            } else if (kv[0] == "m") {
                // "1" disables both options, "0" enables both, and any other value allows sans
                // atout but not ixdaza.
                if (kv[1] == "1"){
                    ixdazaAllowed = false
                    sansAtoutAllowed = false
                }
                else if (kv[1] == "0"){
                    ixdazaAllowed = true
                    sansAtoutAllowed = true
                }
                else{
                    ixdazaAllowed = false
                    sansAtoutAllowed = true
                }
            }
        }
    }

    /**
     * rulesMode uses the same 0, 1 and other mapping as the m key in applyFilter; the target comes
     * from the settings' max score.
     */
    override fun loadFromSettings() {
        targetPoints = AppSettings.current().getMaxScore()
        val rf = RulesHolder
        if (rf.instance.rulesMode == 0) {
            ixdazaAllowed = true
            sansAtoutAllowed = true
        } else if (rf.instance.rulesMode == 1) {
            ixdazaAllowed = false
            sansAtoutAllowed = false
        } else {
            ixdazaAllowed = false
            sansAtoutAllowed = true
        }
    }

    /**
     * With both options on, the mode is ixdaza; with only sans atout, ixdaza SA; otherwise
     * contree, including ixdaza without sans atout.
     */
    override fun describe(): String {
        val mode = if (sansAtoutAllowed && ixdazaAllowed)
            AppViewModel.instance.app.getString(R.string.IXDAZA_MODE)
        else if (sansAtoutAllowed)
            AppViewModel.instance.app.getString(R.string.IXDAZA_SA_MODE)
        else
            AppViewModel.instance.app.getString(R.string.CONTREE_MODE)
        return "$mode - $targetPoints points"
    }

    /**
     * Builds a new preset for the current rulesMode: 1000 points for modes 0 and 2, and 750 for
     * mode 1; this object is left untouched.
     */
    override fun rulesForMode(): IxdazaRules {
        val rules = IxdazaRules()
        val rf = RulesHolder
        if (rf.instance.rulesMode == 0) {
            rules.targetPoints = 1000
            rules.ixdazaAllowed = true
            rules.sansAtoutAllowed = true
        } else if (rf.instance.rulesMode == 1) {
            rules.targetPoints = 750
            rules.ixdazaAllowed = false
            rules.sansAtoutAllowed = false
        } else {
            rules.targetPoints = 1000
            rules.ixdazaAllowed = false
            rules.sansAtoutAllowed = true
        }
        return rules
    }

    /**
     * Only the target is set, so both switches keep their default of true.
     */
    override fun highScoreRules(): IxdazaRules {
        val rules = IxdazaRules()
        rules.targetPoints = 2000
        return rules
    }
}
