package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerBarPlayPauseItem(
    private val player: ExoPlayer,
    private val playingState: MutableState<Boolean>
) : Function3<LazyItemScope, Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, i: Int) {
        if (i and 17 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The icon follows playingState, which this click handler never writes.
            val glyph = if (playingState.value) Glyph.Pause else Glyph.Play
            // The click handler is remembered and only recreated when the player changes
            composer.startReplaceGroup(-1841487989)
            // A new player instance replaces the remembered handler, which would otherwise keep
            // controlling the old player.
            val changed = composer.changedInstance(player)
            var onClick = composer.rememberedValue()
            if (changed || onClick === Composer.Empty) {
                onClick = {
                    if (player.isPlaying || player.playWhenReady) {
                        player.pause()
                    } else {
                        player.play()
                    }
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            IconBarButton(glyph, onClick as () -> Unit, null, null, true, composer, 24576, 12)
        }
    }
}
