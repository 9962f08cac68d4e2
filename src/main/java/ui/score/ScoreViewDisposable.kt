/*
 * Forwards the score view's effect disposal to the view model's onDisposed.
 */
package ui.score

import androidx.compose.runtime.DisposableEffectResult

class ScoreViewDisposable(private val viewModel: GameScoreViewModel): DisposableEffectResult {
    override fun dispose() {
        viewModel.onDisposed()
    }
}
