/*
 * Draws one lesson card for a lazy-grid cell and chooses, by the cell's index, which focus
 * requester that card receives.
 */
package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.Lesson

class VideoGridItem(
    private val items: List<Lesson>,
    private val vm: AppViewModel,
    private val key: String?,
    private val onFocused: (Lesson) -> Unit,
    private val firstRow: FocusRequester,
    private val restoreIndex: Int,
    private val restore: FocusRequester,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The caller must pass an index within items, or this lookup throws.
        val lesson = items[index]
        // Remembered so the card keeps the same focus callback across recompositions
        val focusCb = remember(onFocused, lesson) { { onFocused(lesson) } }
        // Index 0 always gets firstRow, even when restoreIndex is also 0; for example, with
        // restoreIndex 5, cell 5 gets restore and cell 3 gets null.
        VideoCard(lesson, vm, key, focusCb,
            if (index == 0) firstRow else if (index == restoreIndex) restore else null)
    }
}
