/*
 * Saves each emitted integer pair through the view model's saveGrid under one fixed key.
 */
package com.zenvevex.app.ui

import com.zenvevex.app.AppViewModel

import kotlinx.coroutines.flow.FlowCollector

class GridSaveCollector(
    private val vm: AppViewModel,
    private val key: String,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        vm.saveGrid(key, value.first, value.second)
    }
}
