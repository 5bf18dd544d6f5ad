package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

internal class PlayerBarCloseItem(
    private val onClose: () -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, i: Int) {
        // Skips only when the flags masked with 17 equal 16 (bit 0 clear, bit 4 set) and the
        // composer allows skipping.
        if (i and 17 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            BarButton("Fechar", onClose, null, null, false, true, false, composer, 196614, 92)
        }
    }
}
