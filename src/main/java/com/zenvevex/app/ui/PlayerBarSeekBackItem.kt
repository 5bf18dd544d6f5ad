package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerBarSeekBackItem(
    private val player: ExoPlayer
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Rebuilt only when the player instance changes, so recompositions reuse one lambda.
        // The step comes from the player's seek-back increment; the "-10s" label is not
        // derived from it.
        val onClick = remember(player) { { player.seekBack() } }
        BarButton("-10s", onClick)
    }
}
