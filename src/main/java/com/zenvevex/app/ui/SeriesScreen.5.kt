package com.zenvevex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.SeriesState
import com.zenvevex.app.data.Lesson
import com.zenvevex.app.data.Progress

// One episode row: a focusable card with a thumbnail, the episode title, its runtime, plot and a status note.
@Composable
private fun EpisodeRow(model: AppViewModel, state: SeriesState, episodes: List<Lesson>, ep: Lesson, currentId: String) {
    val prog = model.progress(ep.id)
    // Precedence matters: the current episode wins even if done, and done wins over partial
    // progress. Fractions at or below 0.02 show no note.
    val status = when {
        ep.id == currentId -> "▶ continuar de onde parou"
        prog?.done == true -> "✓ assistido"
        // The percentage is truncated, so a fraction of 0.456 shows "45% assistido".
        prog != null && prog.fraction > 0.02f -> "${(prog.fraction * 100).toInt()}% assistido"
        else -> ""
    }
    Focusable(
        { model.openEpisodes(episodes, ep) },
        Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), cardColor,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(10.dp),
            Arrangement.spacedBy(14.dp), Alignment.CenterVertically,
        ) {
            Box(Modifier.width(150.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)), Alignment.TopStart) {
                Thumb(if (ep.thumb.isNotBlank()) ep.copy(thumb = ep.thumb) else ep, ep.episode, Modifier.fillMaxSize())
                // This must follow Thumb, since a Box draws later children on top.
                ProgressOverlay(prog)   // barrinha de progresso sobre a miniatura
            }
            // The weight gives the text column all width left beside the 150dp thumbnail.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Sequence entries show only their label. Others append the episode name, or the
                // series title when that name is blank.
                val title = if (ep.sequence) ep.label else "${ep.label}  ·  ${ep.epName.ifBlank { state.title }}"
                Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                // A runtime of zero or less hides this line.
                if (ep.runtime > 0) Text("${ep.runtime} min", color = muted, fontSize = 13.sp, maxLines = 1)
                if (!ep.sequence && ep.plot.isNotBlank()) Text(
                    ep.plot, color = Color(0xFFC6D6EE), fontSize = 13.sp, lineHeight = 18.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                if (status.isNotEmpty()) Text(status, color = Color(0xFFFFE08A), fontSize = 13.sp, maxLines = 1)
            }
        }
    }
}
