/*
 * Renders one module chip in a lazy row by index, selected when its name matches the view model's
 * module, with a click handler remembered per view model and module.
 */
package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.ModuleInfo

class GroupChip(
    private val items: List<ModuleInfo>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val m = items[idx]
        Chip(m.label, vm.module == m.name,
            remember(vm, m) { GroupChipClick(vm, m) })
    }
}
