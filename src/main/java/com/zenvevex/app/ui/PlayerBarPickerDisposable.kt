/*
 * Effect cleanup that reports the picker as closed, calling onPickerOpen(false) when disposed.
 */
package com.zenvevex.app.ui

import androidx.compose.runtime.DisposableEffectResult

class PlayerBarPickerDisposable(
    private val onPickerOpen: (Boolean) -> Unit
) : DisposableEffectResult {

    override fun dispose() {
        onPickerOpen(false)
    }
}
