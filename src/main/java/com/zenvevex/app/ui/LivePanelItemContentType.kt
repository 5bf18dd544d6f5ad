package com.zenvevex.app.ui

/**
 * The result never depends on the item, only on the index being valid.
 */
class LivePanelItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    // Rows share no content type; the lookup only range-checks the index.
    override fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
