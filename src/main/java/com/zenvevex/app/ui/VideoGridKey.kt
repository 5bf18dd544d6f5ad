/*
 * Derives a grid item key from the index and the lesson at it.
 */
package com.zenvevex.app.ui

import com.zenvevex.app.data.Lesson

class VideoGridKey(private val key: (Int, Lesson) -> Any,
    private val items: List<Lesson>) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
