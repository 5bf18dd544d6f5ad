package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerBarSeekBackItem(
    private val player: ExoPlayer
) : Function3<LazyItemScope, Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, i: Int) {
        if (i and 17 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            composer.startReplaceGroup(-1841480531)
            // Rebuilt only when the player instance changes, so recompositions reuse one lambda.
            val changed = composer.changedInstance(player)
            var onClick = composer.rememberedValue()
            if (changed || onClick === Composer.Empty) {
                // The step comes from the player's seek-back increment; the "-10s" label is not
                // derived from it.
                onClick = { player.seekBack() }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            BarButton("-10s", onClick as () -> Unit, null, null, false, false, false, composer, 6, 124)
        }
    }
}
