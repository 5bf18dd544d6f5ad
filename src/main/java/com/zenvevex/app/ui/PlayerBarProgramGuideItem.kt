package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class PlayerBarProgramGuideItem(
    private val pickerState: MutableState<Picker>
) : Function3<LazyItemScope, Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, i: Int) {
        if (i and 17 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            composer.startReplaceGroup(-1841474801)
            var onClick = composer.rememberedValue()
            // Remembered with no key, so the handler is built once and keeps the pickerState
            // captured on first composition.
            if (onClick === Composer.Empty) {
                // Only writes pickerState to Epg; nothing here opens a view directly.
                onClick = { pickerState.value = Picker.Epg }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            BarButton("Programação", onClick as () -> Unit, null, null, false, false, false, composer, 54, 124)
        }
    }
}
