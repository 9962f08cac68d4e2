/*
 * On each Timer tick, lowers timeRemaining by 0.0025 plus a part that grows with the time elapsed
 * since total, clamps it at zero and cancels itself there.
 */
package gameboard

import java.util.TimerTask
import tb.Clock

class ProgressTimerTask(private val total: Double, private val viewModel: GamePlayerViewModel) : TimerTask() {

    override fun run() {
        val diff = (Clock.now() - total)
        val dx = 0.0025f + diff * 0.0025f / Clock.now()
        viewModel.timeRemaining.value = (viewModel.timeRemaining.value - dx).coerceAtLeast(0.0)
        if (viewModel.timeRemaining.value <= 0.0) {
            viewModel.timerTask?.cancel()
            viewModel.timerTask = null
        }
    }
}
