package com.zenvevex.app.ui

import com.zenvevex.app.data.Lesson

class VideoGridContentType(private val items: List<Lesson>) : (Int) -> Any? {
    // No content type; the item is only read for the index check.
    override fun invoke(idx: Int): Any? {
        // An out-of-range index throws here, as in the key lookup.
        items[idx]
        return null
    }
}
