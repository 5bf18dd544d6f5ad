package com.zenvevex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.Lesson

/**
 * Turns a selected string into a changeQuality call, passing it last after the captured string
 * map, view model, player, lesson state, string state list and Boolean state.
 */
class PlayerSelectionCallback(
    private val map: Map<*, *>,
    private val model: AppViewModel,
    private val player: ExoPlayer,
    private val firstState: MutableState<*>,
    private val stateList: SnapshotStateList<*>,
    private val secondState: MutableState<*>
) : (String) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: String) {
        // The map is cast to MutableMap to match changeQuality's parameter, so the constructor
        // must receive a mutable map.
        return changeQuality(
            map as MutableMap<String, String>, model, player, firstState as MutableState<Lesson?>,
            stateList as SnapshotStateList<String>, secondState as MutableState<Boolean>, value
        )
    }
}
