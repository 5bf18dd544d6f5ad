/*
 * Renders one category row of a lazy list by index, showing that module's label and count, marked
 * selected when its name matches the view model's current module. Only the row at index 0 gets the
 * shared focus requester.
 */
package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.ModuleInfo

class GroupCategoryItem(
    private val items: List<ModuleInfo>,
    private val vm: AppViewModel,
    private val goList: () -> Unit,
    private val firstModule: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val m = items[idx]
        // The click handler is remembered per view model and module, so recomposition reuses it.
        CategoryItem(m.label, m.count, vm.module == m.name,
            remember(vm, m) { GroupCategoryClick(vm, m) }, goList,
            itemFocus = if (idx == 0) firstModule else null)
    }
}
