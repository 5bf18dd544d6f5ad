/*
 * Shows one bar button whose label and target picker depend on the lesson: sequence lessons open
 * EpisodeList with an accented button, others open EpisodesMenu.
 */
package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenvevex.app.data.Lesson

internal class PlayerBarOptionsItem(
    private val lesson: Lesson?,
    private val pickerState: MutableState<Picker>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null lesson falls to the else branch, so it gets the Episódios menu.
        if (lesson != null && lesson.sequence) {
            // Each branch's remember has its own slot, so switching branches builds a fresh
            // handler.
            val onClick = remember { { pickerState.value = Picker.EpisodeList } }
            BarButton("Opções do vídeo ▾", onClick, accent = true)
        } else {
            val onClick = remember { { pickerState.value = Picker.EpisodesMenu } }
            BarButton("Episódios ▾", onClick)
        }
    }
}
