/*
 * Computes a grid cell's span by calling the supplied span function in the grid's span scope with
 * the index and its lesson.
 */
package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.zenvevex.app.data.Lesson

class VideoGridSpan(
    private val span: LazyGridItemSpanScope.(Int, Lesson) -> GridItemSpan,
    private val items: List<Lesson>,
) {
    operator fun invoke(scope: LazyGridItemSpanScope, idx: Int): GridItemSpan =
        span(scope, idx, items[idx])
}
