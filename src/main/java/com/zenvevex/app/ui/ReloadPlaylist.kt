/*
 * Refreshes a course's group through the view model and reloads its playlist into the player near
 * the old spot. If the refresh fails, it reports lost access and returns.
 */
package com.zenvevex.app.ui

import androidx.media3.exoplayer.ExoPlayer
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.Lesson

internal suspend fun reloadPlaylist(
    model: AppViewModel,
    course: String,
    player: ExoPlayer,
    startId: String,
    items: MutableList<Lesson>,
    index: Int,
    position: Long,
    chosen: Map<String, String>
) {
    if (!model.refreshGroup(course)) {
        model.accessLost()
        return
    }
    // The player's current item wins, and startId applies only when nothing is loaded.
    val mid = player.currentMediaItem?.mediaId ?: startId
    items.clear()
    items.addAll(model.playlistFor(course, mid))
    val snap = items.toList()
    // Keep the old index when the current item is no longer in the refreshed playlist
    val newIdx = snap.indexOfFirst { it.id == mid }.let { if (it >= 0) it else index }
    // The index is clamped: for example, index 5 on a 3-item list becomes 2, and an empty list
    // gives 0.
    player.setMediaItems(
        mediaItems(snap) { l -> urlOf(chosen, model, l) },
        newIdx.coerceIn(0, (snap.size - 1).coerceAtLeast(0)),
        position
    )
    player.prepare()
    player.play()
}
