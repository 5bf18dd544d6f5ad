package com.zenvevex.app.ui

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

internal suspend fun retryPlayback(
    wait: Long,
    player: ExoPlayer,
    retryId: String,
    index: Int,
    position: Long
) {
    delay(wait)
    // Only retry if the failed item is still the current one
    if (player.mediaItemCount > 0 && player.currentMediaItem?.mediaId == retryId) {
        // Clamps a stale index to the playlist; index 5 with three items seeks to item 2.
        player.seekTo(index.coerceIn(0, player.mediaItemCount - 1), position)
        player.prepare()
        player.play()
    }
}
