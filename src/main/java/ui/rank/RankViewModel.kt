/*
 * Keeps the leaderboard as Compose state: reload clears the list and asks for the first page, and
 * loadPlayersAfter asks for the page after a player id. Each response is appended to the list. An
 * empty page or a failed call marks the end of the pages.
 */
package ui.rank

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.network.ApiClient
import com.velteno.common.network.model.Player
import kotlinx.coroutines.launch
import java.text.NumberFormat

/**
 * The leaderboard, loaded a page at a time from the server each time it opens. The first page also
 * gives the player's own rank (the title number and the pinned row).
 */
class RankViewModel : ViewModel() {

    val formatter: NumberFormat = NumberFormat.getIntegerInstance()

    private val loading: MutableState<Boolean> = mutableStateOf(true)
    private val players: MutableState<List<Player>> = mutableStateOf(listOf())
    private val playerRank: MutableState<Int?> = mutableStateOf(null)
    /**
     * loadingMore and morePages are plain fields, not state, so changing them does not recompose
     * anything.
     */
    private var loadingMore = false
    private var morePages = true

    fun reload() {
        loading.value = true
        players.value = listOf()
        // playerRank is left as it is; only the first page's response replaces it.
        morePages = true
        load(null)
    }

    fun isLoading(): State<Boolean> = loading
    fun isLoadingMore(): Boolean = loadingMore
    fun hasMorePages(): Boolean = morePages
    fun players(): State<List<Player>> = players
    fun rank(): State<Int?> = playerRank
    fun playerRank(): State<Int?> = playerRank

    fun loadPlayersAfter(id: String) {
        load(id)
    }

    private fun load(cursor: String?) {
        // loadingMore goes up before the request, and both loading flags go down together once it
        // ends, whatever the result.
        loadingMore = true
        viewModelScope.launch {
            val (response, error) = ApiClient.getInstance().getLeaderboard(cursor)
            if (response != null && error == null) {
                if (cursor == null) playerRank.value = response.rank
                val page = response.players ?: listOf()
                // For example, after a page of 20 and a second page of 20 the list holds 40; an
                // empty third page keeps 40 and stops further pages.
                if (page.isEmpty()) morePages = false
                players.value = players.value + page
            } else {
                morePages = false
            }
            loadingMore = false
            loading.value = false
        }
    }
}
