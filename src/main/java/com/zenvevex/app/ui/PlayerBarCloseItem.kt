/*
 * Renders a primary bar button labelled "Fechar" whose clicks call the supplied onClose callback
 * directly.
 */
package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PlayerBarCloseItem(
    private val onClose: () -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        BarButton("Fechar", onClose, primary = true)
    }
}
