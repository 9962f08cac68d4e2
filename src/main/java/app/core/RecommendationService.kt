package app.core

import android.content.Context
import androidx.lifecycle.viewModelScope
import app.ui.AppViewModel
import com.velteno.ixdaza.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import kotlin.random.Random

/**
 * Cycles recommendations. showNextReco shows one for LONG_TIMEOUT_MS, then updateReco hides it for
 * MEDIUM_TIMEOUT_MS, then the next is shown. The cycle continues while isRunning holds and
 * generation is unchanged.
 */
class RecommendationService {
    private val recos = mutableListOf<Recommendation>()
    lateinit var context: Context
    /**
     * The value -1 means no recommendation has been shown yet; showNextReco advances before
     * reading, so the first pick is index 0.
     */
    private var recoIndex = -1
    /**
     * stopReco bumps this. Delayed coroutines compare it with the value they captured, so work
     * scheduled before a stop never runs after a restart.
     */
    private var generation = 0
    private var isRunning = false
    
    fun showReco(reco: Recommendation) {
        // This timestamp starts the cooldown that makes canShow return false for this
        // entry.
        reco.lastShownTime = System.currentTimeMillis()
        AppViewModel.instance.infoState.value = reco
    }
    
    fun clearCurrentReco() {
        AppViewModel.instance.infoState.value = null
    }
    
    /**
     * Must run before showNextReco, which reads context. Each call starts from an empty list, so
     * a second start does not add the seven entries again.
     */
    fun loadRecos(context: Context) {
        this.context = context
        recos.clear()
        
        val recommendation = context.getString(R.string.RECO_DESC)
        val hearts = context.getString(R.string.RECO_HEARTS_NAME)
        val president = context.getString(R.string.RECO_PRESIDENT_NAME)
        val spades = context.getString(R.string.RECO_SPADES_NAME)
        val belote = context.getString(R.string.RECO_BELOTE_NAME)
        val ixdaza = context.getString(R.string.RECO_IXDAZA_NAME)
        val rummy = context.getString(R.string.RECO_RUMMY_NAME)
        val gin = context.getString(R.string.RECO_GIN_NAME)
        val tarot = context.getString(R.string.RECO_TAROT_NAME)
        
        // The subject is constant, so only the "ixdaza" branch runs. Each branch lists every game
        // except the one it is named after.
        when ("IXDAZA".lowercase()) {
            "hearts" -> {
                recos.add(Recommendation("tarot_reco", tarot, recommendation, "com.velteno.tarot"))
                recos.add(Recommendation("gin_reco", gin, recommendation, "com.velteno.gin"))
                recos.add(Recommendation("rummy_reco", rummy, recommendation, "com.velteno.rummy"))
                recos.add(Recommendation("belote_reco", belote, recommendation, "com.velteno.belote"))
                recos.add(Recommendation("president_reco", president, recommendation, "com.velteno.president"))
                recos.add(Recommendation("ixdaza_reco", ixdaza, recommendation, "com.velteno.ixdaza"))
                recos.add(Recommendation("spades_reco", spades, recommendation, "com.velteno.spades"))
            }
            "president" -> {
                recos.add(Recommendation("tarot_reco", tarot, recommendation, "com.velteno.tarot"))
                recos.add(Recommendation("gin_reco", gin, recommendation, "com.velteno.gin"))
                recos.add(Recommendation("rummy_reco", rummy, recommendation, "com.velteno.rummy"))
                recos.add(Recommendation("belote_reco", belote, recommendation, "com.velteno.belote"))
                recos.add(Recommendation("hearts_reco", hearts, recommendation, "com.velteno.hearts"))
                recos.add(Recommendation("ixdaza_reco", ixdaza, recommendation, "com.velteno.ixdaza"))
                recos.add(Recommendation("spades_reco", spades, recommendation, "com.velteno.spades"))
            }
            "belote" -> {
                recos.add(Recommendation("tarot_reco", tarot, recommendation, "com.velteno.tarot"))
                recos.add(Recommendation("gin_reco", gin, recommendation, "com.velteno.gin"))
                recos.add(Recommendation("rummy_reco", rummy, recommendation, "com.velteno.rummy"))
                recos.add(Recommendation("president_reco", president, recommendation, "com.velteno.president"))
                recos.add(Recommendation("hearts_reco", hearts, recommendation, "com.velteno.hearts"))
                recos.add(Recommendation("ixdaza_reco", ixdaza, recommendation, "com.velteno.ixdaza"))
                recos.add(Recommendation("spades_reco", spades, recommendation, "com.velteno.spades"))
            }
            "ixdaza" -> {
                recos.add(Recommendation("tarot_reco", tarot, recommendation, "com.velteno.tarot"))
                recos.add(Recommendation("gin_reco", gin, recommendation, "com.velteno.gin"))
                recos.add(Recommendation("rummy_reco", rummy, recommendation, "com.velteno.rummy"))
                recos.add(Recommendation("president_reco", president, recommendation, "com.velteno.president"))
                recos.add(Recommendation("hearts_reco", hearts, recommendation, "com.velteno.hearts"))
                recos.add(Recommendation("belote_reco", belote, recommendation, "com.velteno.belote"))
                recos.add(Recommendation("spades_reco", spades, recommendation, "com.velteno.spades"))
            }
            "spades" -> {
                recos.add(Recommendation("tarot_reco", tarot, recommendation, "com.velteno.tarot"))
                recos.add(Recommendation("gin_reco", gin, recommendation, "com.velteno.gin"))
                recos.add(Recommendation("rummy_reco", rummy, recommendation, "com.velteno.rummy"))
                recos.add(Recommendation("president_reco", president, recommendation, "com.velteno.president"))
                recos.add(Recommendation("hearts_reco", hearts, recommendation, "com.velteno.hearts"))
                recos.add(Recommendation("belote_reco", belote, recommendation, "com.velteno.belote"))
                recos.add(Recommendation("ixdaza_reco", ixdaza, recommendation, "com.velteno.ixdaza"))
            }
            "rummy" -> {
                recos.add(Recommendation("tarot_reco", tarot, recommendation, "com.velteno.tarot"))
                recos.add(Recommendation("gin_reco", gin, recommendation, "com.velteno.gin"))
                recos.add(Recommendation("president_reco", president, recommendation, "com.velteno.president"))
                recos.add(Recommendation("hearts_reco", hearts, recommendation, "com.velteno.hearts"))
                recos.add(Recommendation("belote_reco", belote, recommendation, "com.velteno.belote"))
                recos.add(Recommendation("ixdaza_reco", ixdaza, recommendation, "com.velteno.ixdaza"))
                recos.add(Recommendation("spades_reco", spades, recommendation, "com.velteno.spades"))
            }
            "gin" -> {
                recos.add(Recommendation("tarot_reco", tarot, recommendation, "com.velteno.tarot"))
                recos.add(Recommendation("rummy_reco", rummy, recommendation, "com.velteno.rummy"))
                recos.add(Recommendation("president_reco", president, recommendation, "com.velteno.president"))
                recos.add(Recommendation("hearts_reco", hearts, recommendation, "com.velteno.hearts"))
                recos.add(Recommendation("belote_reco", belote, recommendation, "com.velteno.belote"))
                recos.add(Recommendation("ixdaza_reco", ixdaza, recommendation, "com.velteno.ixdaza"))
                recos.add(Recommendation("spades_reco", spades, recommendation, "com.velteno.spades"))
            }
            "tarot" -> {
                recos.add(Recommendation("gin_reco", gin, recommendation, "com.velteno.gin"))
                recos.add(Recommendation("rummy_reco", rummy, recommendation, "com.velteno.rummy"))
                recos.add(Recommendation("president_reco", president, recommendation, "com.velteno.president"))
                recos.add(Recommendation("hearts_reco", hearts, recommendation, "com.velteno.hearts"))
                recos.add(Recommendation("belote_reco", belote, recommendation, "com.velteno.belote"))
                recos.add(Recommendation("ixdaza_reco", ixdaza, recommendation, "com.velteno.ixdaza"))
                recos.add(Recommendation("spades_reco", spades, recommendation, "com.velteno.spades"))
            }
        }
        // The result lies in -1..count-1. After the first +1 modulo count, with 7 entries the
        // start index is one of 0..6.
        recoIndex = Random.nextInt(-1, recos.count())
    }
    
    fun showNextReco() {
        // With nothing loaded, no follow-up is scheduled, so the cycle ends here.
        if (recos.isEmpty()) return
        
        // Try each recommendation at most once, starting after the current one
        var remaining = recos.count()
        var found = false
        while (remaining > 0 && !found) {
            // Wraps around: with 7 entries, index 6 is followed by 0.
            recoIndex = (recoIndex + 1) % recos.count()
            found = recos[recoIndex].canShow(context)
            remaining--
        }
        
        // When every entry is installed or cooling down, no timer is set and the cycle stops, so
        // a later startReco starts it again.
        if (!found) { stopReco(); return }
        
        val reco = recos[recoIndex]
        showReco(reco)
        
        val scopedGeneration = generation
        // The delayed coroutine holds only a weak reference and returns if the service is gone.
        val service = WeakReference(this)
        
        // viewModelScope runs on the main thread and is cancelled when the view model is cleared,
        // which also ends the cycle.
        AppViewModel.instance.viewModelScope.launch {
            delay(TimeConstants.LONG_TIMEOUT_MS)
            val currentService = service.get() ?: return@launch
            if (scopedGeneration == currentService.getGeneration() && currentService.isRunning()) {
                currentService.updateReco()
            }
        }
    }
    
    fun startReco() {
        // This guard prevents a second parallel cycle; a restart needs stopReco first.
        if (isRunning) return
        
        isRunning = true
        val scopedGeneration = generation
        val service = WeakReference(this)
        
        AppViewModel.instance.viewModelScope.launch {
            // The first recommendation appears SHORT_DELAY_MS after starting.
            delay(TimeConstants.SHORT_DELAY_MS)
            val currentService = service.get() ?: return@launch
            if (scopedGeneration == currentService.getGeneration() && currentService.isRunning()) {
                currentService.showNextReco()
            }
        }
    }
    
    fun stopReco() {
        if (isRunning) {
            isRunning = false
            // Incrementing the generation makes every pending delayed call see a mismatch and do
            // nothing.
            generation++
            clearCurrentReco()
        }
    }
    
    fun updateReco() {
        // After a stop this returns early, so no hide-then-show timer is queued.
        if (!isRunning) return
        
        clearCurrentReco()
        
        val scopedGeneration = generation
        val service = WeakReference(this)
        
        AppViewModel.instance.viewModelScope.launch {
            delay(TimeConstants.MEDIUM_TIMEOUT_MS)
            val currentService = service.get() ?: return@launch
            if (scopedGeneration == currentService.getGeneration() && currentService.isRunning()) {
                currentService.showNextReco()
            }
        }
    }
    
    fun isRunning(): Boolean = isRunning
    
    fun getGeneration(): Int = generation
    
    companion object {
        val instance: RecommendationService by lazy {
            Holder.service
        }
    }
    
    private object Holder {
        val service = RecommendationService()
    }
}
