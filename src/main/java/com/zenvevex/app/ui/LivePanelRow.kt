/*
 * Renders one live item, fixed when the object is built, as a LiveRow, and a tap calls openLive on
 * the view model with that same item.
 */
package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.LiveItem

class LivePanelRow(private val item: LiveItem, private val model: AppViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LiveRow(item, { model.openLive(item) })
    }
}
