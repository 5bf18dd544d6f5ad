package com.zenvevex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.SeriesState
import com.zenvevex.app.data.Lesson

internal fun MutableIntState.v() = this.intValue

// Plays the single lesson if there is one, otherwise the selected episode,
// falling back to the first playable one and then to the first episode.
private fun playLessonOrEpisode(
    player: Lesson?, vm: AppViewModel, state: SeriesState,
    episodes: List<Lesson>, selEp: Lesson?, playable: List<Lesson>,
) {
    // A single lesson takes priority, and the episode list is then ignored.
    if (player != null) {
        vm.playSingle(player, state.playKey)
    } else {
        // When player is null, episodes must be non-empty: first() throws on an empty list once no
        // episode is selected and none is playable.
        val ep = selEp ?: playable.firstOrNull() ?: episodes.first()
        vm.playEpisode(episodes, episodes.indexOf(ep))
    }
}

/**
 * Writes go through to the state's value, so assigning v triggers recomposition like assigning
 * value.
 */
private var MutableState<Boolean>.v: Boolean
    get() = this.value
    set(v) { this.value = v }

@Composable
private fun Badge(text: String, bg: Color, fg: Color) {
    Text(
        text = text,
        color = fg, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .padding(horizontal = 9.dp, vertical = 4.dp)
    )
}

@Composable
internal fun SourceChip(title: String, subtitle: String, onClick: () -> Unit) {
    // 0x33FFFFFF is white at alpha 0x33, about 20% (51/255), for the unfocused chip.
    Focusable(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        normal = Color(0x33FFFFFF),
        focusScale = 1.05f
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            // Whitespace-only subtitles are skipped too, leaving a title-only chip.
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle, fontSize = 12.sp, color = Color(0xFFB8C7DD), maxLines = 1
                )
            }
        }
    }
}
