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
 * The leaderboard, loaded a page at a time from the server. The first page also gives the player
 * count (the title number) and the player's own rank.
 */
class RankViewModel : ViewModel() {

    val formatter: NumberFormat = NumberFormat.getIntegerInstance()

    private val loading: MutableState<Boolean> = mutableStateOf(true)
    private val players: MutableState<List<Player>> = mutableStateOf(listOf())
    private val count: MutableState<Int?> = mutableStateOf(null)
    private val playerRank: MutableState<Int?> = mutableStateOf(null)
    private var loadingMore = false
    private var morePages = true

    init {
        load(null)
    }

    fun isLoading(): State<Boolean> = loading
    fun isLoadingMore(): Boolean = loadingMore
    fun hasMorePages(): Boolean = morePages
    fun players(): State<List<Player>> = players
    fun rank(): State<Int?> = count
    fun playerRank(): State<Int?> = playerRank

    fun loadPlayersAfter(id: String) {
        load(id)
    }

    private fun load(cursor: String?) {
        loadingMore = true
        viewModelScope.launch {
            val (response, error) = ApiClient.getInstance().getLeaderboard(cursor)
            if (response != null && error == null) {
                if (cursor == null) {
                    count.value = response.count
                    playerRank.value = response.rank
                }
                val page = response.players ?: listOf()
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
