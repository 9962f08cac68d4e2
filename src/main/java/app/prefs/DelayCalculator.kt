/*
 * Turns seconds into milliseconds scaled by the animation speed: 0.5 gives 600 at speed 0, 500 at
 * speed 1 and 425 at speed 2, and 0 once the player has finished.
 */
package app.prefs

import game.Game

fun scaledDelay(time: Double): Long {
	return when {
		Game.getInstance().playerState.isFinished -> 0
		else -> {
			val speed = GameSettings.getInstance().getAnimationSpeed()
			var delay = time * 1000

			when {
				speed == 0 -> delay *= 1.2
				speed == 2 -> delay *= 0.85
			}

			delay.toLong()
		}
	}
}

object DelayCalculator {
	fun scaledDelay(time: Double): Long = app.prefs.scaledDelay(time)
}
