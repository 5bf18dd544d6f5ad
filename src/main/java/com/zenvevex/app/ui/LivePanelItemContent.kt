/*
 * Renders the list element at a given index as a LiveRow, and a click on that row opens the item
 * through the view model.
 */
package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.LiveItem

class LivePanelItemContent(
    private val items: List<Any?>,
    private val vm: AppViewModel
) {
    @Composable
    public final fun invoke(scope: LazyItemScope, index: Int) {
        // Every element must be a LiveItem, because any other element makes this cast throw.
        var item: LiveItem = items.get(index) as LiveItem;
        LiveRow(item, fun() {
            vm.openLive(item)
        })
    }
}
