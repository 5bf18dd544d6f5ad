/*
 * Bundles a player, lesson list, start index and position, a string-to-string map, view model,
 * effect scope, string state list and int state into a no-argument action that calls
 * startPlayback. The index and position are fixed when the action is built, so every call starts
 * from that same point.
 */
package com.zenvevex.app.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.Lesson

class PlayerEffectAction(
    private val player: ExoPlayer,
    private val list: List<*>,
    private val index: Int,
    private val position: Long,
    private val map: Map<*, *>,
    private val model: AppViewModel,
    private val effectScope: DisposableEffectScope,
    private val stateList: SnapshotStateList<*>,
    private val intState: MutableIntState
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        return startPlayback(
            player, list as List<Lesson>, index, position, map as Map<String, String>, model, effectScope,
            stateList as SnapshotStateList<String>, intState
        )
    }
}
