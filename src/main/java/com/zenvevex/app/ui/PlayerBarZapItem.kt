package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PlayerBarZapItem(
    private val onZap: (Int) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The click handler is remembered and only recreated when onZap changes
        // A new onZap instance replaces the remembered handler; an equal one reuses it.
        // Always passes 1 to onZap, matching the Next glyph.
        val onClick = remember(onZap) { { onZap(1) } }
        IconBarButton(Glyph.Next, onClick)
    }
}
