/*
 * Renders the quality label at index i as a chip in a lazy list; tapping it saves the matching
 * source's name and plays the lesson.
 */
package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.SeriesState
import com.zenvevex.app.data.Lesson
import com.zenvevex.app.data.qualityAudio
import com.zenvevex.app.data.qualityOnly

class DetailItemContent(
    private val items: List<String>,
    private val lesson: Lesson,
    private val vm: AppViewModel,
    private val state: SeriesState,
    private val pref: String
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val it = items[i]
        // Prefer the source matching the preferred audio, else any source of this quality.
        val q = lesson.qualities.firstOrNull { qualityOnly(it.name) == items[i] && qualityAudio(it.name) == pref } ?: lesson.qualities.first { qualityOnly(it.name) == items[i] }
        // The chip subtitle depends only on the label text.
        SourceChip(it, when (it) { "SD" -> "Gasta menos internet"; "FULL HD" -> "Melhor imagem"; else -> "Recomendada" }) { vm.store.quality = q.name; vm.playSingle(lesson, state.playKey) }
    }
}
