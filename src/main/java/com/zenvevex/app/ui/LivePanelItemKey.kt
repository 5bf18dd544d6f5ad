/*
 * Turns a two-argument key function into a key lookup that takes only an index, for lazy lists.
 */
package com.zenvevex.app.ui

class LivePanelItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key.invoke(index, items.get(index));
    }
}
