package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerBarPlayPauseItem(
    private val player: ExoPlayer,
    private val playingState: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The icon follows playingState, which this click handler never writes.
        val glyph = if (playingState.value) Glyph.Pause else Glyph.Play
        // The click handler is remembered and only recreated when the player changes
        // A new player instance replaces the remembered handler, which would otherwise keep
        // controlling the old player.
        val onClick = remember(player) {
            {
                if (player.isPlaying || player.playWhenReady) {
                    player.pause()
                } else {
                    player.play()
                }
            }
        }
        IconBarButton(glyph, onClick, primary = true)
    }
}
