package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zenvevex.app.data.Lesson

internal class PlayerBarOptionsItem(
    private val lesson: Lesson?,
    private val pickerState: MutableState<Picker>
) : Function3<LazyItemScope, Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, i: Int) {
        if (i and 17 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        val label: String
        val onClick: () -> Unit
        // Flag words for BarButton, set per branch along with label and sequence.
        val changed: Int
        val defaults: Int
        val sequence: Boolean
        // Each branch opens its own group, closed after the button is emitted
        if (lesson != null && lesson.sequence) {
            composer.startReplaceGroup(-1841468698)
            composer.startReplaceGroup(-1841467753)
            var remembered = composer.rememberedValue()
            // No key: the handler keeps the pickerState seen when this group was first composed.
            if (remembered === Composer.Empty) {
                remembered = { pickerState.value = Picker.EpisodeList }
                composer.updateRememberedValue(remembered)
            }
            onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            changed = 1572918
            defaults = 60
            label = "Opções do vídeo ▾"
            sequence = true
        } else {
            composer.startReplaceGroup(-1841466030)
            composer.startReplaceGroup(-1841465256)
            var remembered = composer.rememberedValue()
            if (remembered === Composer.Empty) {
                remembered = { pickerState.value = Picker.EpisodesMenu }
                composer.updateRememberedValue(remembered)
            }
            onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            changed = 54
            defaults = 124
            label = "Episódios ▾"
            sequence = false
        }
        BarButton(label, onClick, null, null, false, false, sequence, composer, changed, defaults)
        // Closes the branch group; it must follow BarButton so the button stays inside the group
        // that was opened.
        composer.endReplaceGroup()
    }
}
