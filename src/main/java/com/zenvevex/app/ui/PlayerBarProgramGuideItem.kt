package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PlayerBarProgramGuideItem(
    private val pickerState: MutableState<Picker>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Remembered with no key, so the handler is built once and keeps the pickerState
        // captured on first composition.
        // Only writes pickerState to Epg; nothing here opens a view directly.
        val onClick = remember { { pickerState.value = Picker.Epg } }
        BarButton("Programação", onClick)
    }
}
