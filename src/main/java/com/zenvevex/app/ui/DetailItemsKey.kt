/*
 * Maps a list index to a key by applying key to items[i].
 */
package com.zenvevex.app.ui

class DetailItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        val item = items[i]
        return key(item)
    }
}
