/*
 * Keeps the tournament screen's state in Compose `MutableState` fields so that views reading them
 * recompose when they change. `loadTournament` fills `tournament`, and the ranking, registration
 * and time-left code all depend on it. `loadTournamentRank` and `register` return early while it
 * is still null. Ranking pages are appended to `rankPlayers`. Only the first page sets the
 * player's count and rank. Registration updates the tournament and the shared player locally after
 * the server accepts the join.
 */
package app.tournament

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velteno.ixdaza.R
import com.velteno.common.network.model.PlayerTournamentScore
import com.velteno.common.network.model.Tournament
import app.ui.AppViewModel
import kotlinx.coroutines.launch
import app.network.TournamentRepository

class TournamentViewModel: ViewModel() {

    /**
     * Stays null until the first ranking page, fetched with a null cursor, returns players.
     */
    val playerCount: MutableState<Int?> = mutableStateOf(null)
    val playerRank: MutableState<Int?> = mutableStateOf(null)
    val tournament: MutableState<Tournament?> = mutableStateOf(null)
    /**
     * Each page replaces the list with a new one rather than mutating it in place, so the state
     * sees a new value and observers recompose.
     */
    val rankPlayers = mutableStateOf<MutableList<PlayerTournamentScore>>(ArrayList())
    val loading = mutableStateOf(true)

    /**
     * These are plain fields, not Compose state, so changing them triggers no recomposition.
     * Nothing in this class resets `hasMorePlayers` to true once it has gone false.
     */
    var rankLoading = false
    var hasMorePlayers = true

    fun loadTournament() {
        viewModelScope.launch {
            val (tournaments, error) = TournamentRepository.getInstance().fetchTournaments()
            // Only the first tournament in the list is kept. A null or empty list leaves
            // `tournament` unchanged.
            if (tournaments != null && !tournaments.isEmpty()) {
                tournament.value = tournaments.first()
            }
            if (error != null) AppViewModel.instance.displaySnackMessage(AppViewModel.instance.context.getString(R.string.CONNEXION_ERROR_DESC))
            // This is cleared whether the fetch succeeded or failed, so the spinner never stays up
            // after an error.
            loading.value = false
        }
    }

    fun loadTournamentRank(cursor: String?) {
        rankLoading = true
        viewModelScope.launch {
            val currentTournament = tournament.value ?: return@launch

            // A null cursor requests the first page; later calls pass a cursor to fetch the next
            // one.
            val (response, error) = TournamentRepository.getInstance().getTournamentRank(cursor = cursor, tournamentId = currentTournament.id)
            if (response != null && error == null) {

                if (response.players.isNullOrEmpty()) {
                    // An empty page is taken as the end of the ranking.
                    hasMorePlayers = false
                } else {
                    // Only the first page updates the player's count and rank
                    if (cursor == null) {
                        playerCount.value = response.count
                        playerRank.value = response.rank
                    }
                   response.players?.let {
                       // A list of 20 plus a page of 20 gives a new list of 40, in page order.
                       rankPlayers.value = (rankPlayers.value + it).toMutableList()
                   }
                }

            } else {
                // Any error or null response also stops further paging.
                hasMorePlayers = false
            }

            rankLoading = false
        }
    }

    fun register() {
        val player = AppViewModel.instance.player.value?: return
        val currentTournament = tournament.value?: return
        // When the player, the tournament or enough coins is missing, this returns before any
        // request, leaving `loading` untouched.
        if (player.coins < currentTournament.price) return

        loading.value = true

        viewModelScope.launch {
            val (resp, apiError) = TournamentRepository.getInstance().joinTournament( currentTournament.id )
            if (resp != null && apiError == null) {
                // A different instance is assigned to `tournament.value` so the state registers a
                // change. `TournamentView` then switches to the registered view.
                val newTournament = currentTournament.copy()
                newTournament.isRegistered = true
                tournament.value = newTournament

                val newPlayer = player.copy()
                // The price is deducted locally after a successful join, not re-read from the
                // server.
                newPlayer.coins -= currentTournament.price
                AppViewModel.instance.player.value = newPlayer
            }

            // This is cleared on failure as well. A failed join shows no message and leaves the
            // state unchanged.
            loading.value = false
        }
    }

    val timeLeftText: String
        get() {
            var value = ""
            tournament.value?.let { tournament ->

                val currentSeconds = System.currentTimeMillis() / 1000

                // `endAt` is compared against seconds since the epoch.
                var timeLeftSeconds = tournament.endAt - currentSeconds

                if (timeLeftSeconds < 0)
                    // A tournament that has already ended yields the literal "0".
                    return "0"

                val secondsPerDay = 24 * 3600

                var days = 0
                var hours = 0
                var minutes = 0

                // 90061 seconds left gives 1 day (86400), then 3661 gives 1 hour, then 61 gives 1
                // minute. The last 1 second is dropped.
                while (timeLeftSeconds >= secondsPerDay) {
                    days += 1
                    timeLeftSeconds -= secondsPerDay
                }
                while (timeLeftSeconds >= 3600) {
                    hours += 1
                    timeLeftSeconds -= 3600
                }
                while (timeLeftSeconds >= 60) {
                    minutes += 1
                    timeLeftSeconds -= 60
                }

                // Zero-valued units are omitted, so with under 60 seconds left the result is an
                // empty string. The getter recomputes on each read, but nothing here triggers a
                // re-read as time passes.
                if (days > 0) {
                    value += "$days ${AppViewModel.instance.resources.getString(R.string.DAYS)} "
                }
                if (hours > 0) {
                    value += "$hours ${AppViewModel.instance.resources.getString(R.string.HOURS)} "
                }
                if (minutes > 0) {
                    value += "$minutes ${AppViewModel.instance.resources.getString(R.string.MINUTES)}"
                }

            }
            return value
        }

}
