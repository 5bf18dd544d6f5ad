package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

internal class PlayerBarZapItem(
    private val onZap: (Int) -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, i: Int) {
        if (i and 17 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // The click handler is remembered and only recreated when onZap changes
        composer.startReplaceGroup(-1841483323)
        // A new onZap instance replaces the remembered handler; an equal one reuses it.
        val changed = composer.changed(onZap)
        var onClick = composer.rememberedValue()
        if (changed || onClick === Composer.Empty) {
            // Always passes 1 to onZap, matching the Next glyph.
            onClick = { onZap(1) }
            composer.updateRememberedValue(onClick)
        }
        composer.endReplaceGroup()
        IconBarButton(Glyph.Next, onClick as () -> Unit, null, null, false, composer, 6, 28)
    }
}
