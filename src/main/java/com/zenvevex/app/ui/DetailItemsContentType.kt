/*
 * Maps a list index to a content type by applying contentType to items[i].
 */
package com.zenvevex.app.ui

class DetailItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        val item = items[i]
        return contentType(item)
    }
}
