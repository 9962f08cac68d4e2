/*
 * Holds the bidding dialog's state. updateLevel turns a score into a level, which also serves as
 * the index into the parallel bidValues and bidLabels lists, and then shows the dialog. reset
 * hides both dialogs and sets level back to 0. Both dialog flags are Compose state, so any UI that
 * reads them recomposes when they change.
 */
package app.bid

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.velteno.ixdaza.R
import app.ui.AppViewModel

class BidViewModel : ViewModel() {

    val dialogVisible = mutableStateOf(false)
    val capotDialogVisible = mutableStateOf(false)

    var level = 0
        private set

    val bidValues = ArrayList<Int>().apply {
        addAll(arrayOf(
            80, 90, 100, 110, 120, 130, 140, 150, 160, 250, 500
        ))
    }

    /**
     * Parallel to bidValues by index. The last two labels are read from string resources through
     * AppViewModel.instance when the view model is built.
     */
    val bidLabels = ArrayList<String>().apply {
        addAll(arrayOf(
            "80", "90", "100", "110", "120", "130", "140", "150", "160",
            AppViewModel.instance.context.getString(R.string.TAKE_CAPOT),
            AppViewModel.instance.context.getString(R.string.TAKE_GENERAL)
        ))
    }

    val bids: ArrayList<String> get() = bidLabels
    val bidsValue: ArrayList<Int> get() = bidValues
    val minBidIndex: Int get() = level

    fun updateLevel(score: Int, ixdazaActive: Int) {
        // A score of 0 or below leaves level at whatever it was before.
        if (score > 0) {
            // 80..160 map to levels 1..9
            level = score / 10 - 7
            when (level) {
                // Traced: 250/10-7 = 18 and 500/10-7 = 43, so these two cases remap the special
                // scores to the last two list indices, 10 and 11.
                18 -> level = 10 // 250
                43 -> level = 11 // 500
            }
        }
        // A ixdazaActive of 2 forces level 11 whatever the score, and level 11 also opens the
        // capot dialog.
        if (ixdazaActive == 2)
            level = 11
        if (level == 11)
            capotDialogVisible.value = true

        dialogVisible.value = true
    }

    fun reset() {
        dialogVisible.value = false
        capotDialogVisible.value = false
        level = 0
    }
}
