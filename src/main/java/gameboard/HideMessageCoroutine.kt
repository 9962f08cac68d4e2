/*
 * Waits durationMillis in the caller's coroutine, then sets the view model's announcement to null.
 */
package gameboard

import kotlinx.coroutines.delay

class HideMessageCoroutine(
    private val durationMillis: Long,
    private val viewModel: GamePlayerViewModel
) {

    suspend operator fun invoke() {
        delay( durationMillis )
        viewModel.announcement.value = null
    }
}
