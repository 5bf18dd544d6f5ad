/*
 * Derives an item key from the index and the module at it.
 */
package com.zenvevex.app.ui

import com.zenvevex.app.data.ModuleInfo

class GroupChipKey(private val key: (Int, ModuleInfo) -> Any,
    private val items: List<ModuleInfo>) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
