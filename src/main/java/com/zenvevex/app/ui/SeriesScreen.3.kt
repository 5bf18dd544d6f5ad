package com.zenvevex.app.ui

import androidx.compose.foundation.background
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.Lesson

// Draws a single selectable lesson row: thumbnail or number, title, option count,
// a quality badge and the watch status.
@Composable
private fun OptionRow(
    model: AppViewModel,
    lessons: List<Lesson>,
    lesson: Lesson,
    index: Int,
    total: Int,
    currentId: String?,
    compactWatch: Boolean
) {
    val progress = model.progress(lesson.id)
    // A non-blank label wins. The title is used only when epName is blank.
    val base = when {
        lesson.label.isNotBlank() -> lesson.label
        lesson.epName.isBlank() -> lesson.title
        else -> lesson.epName
    }
    // Order sets priority: the current lesson shows "continuar" even if watched, and "assistido"
    // beats a percentage.
    val stage = when {
        lesson.id == currentId -> "\u25b6 continuar daqui"
        progress?.done == true -> "\u2713 assistido"
        // Progress of 2% or less shows nothing. The percentage truncates, so 0.456 shows "45%
        // assistido".
        progress != null && progress.fraction > 0.02f -> "${(progress.fraction * 100).toInt()}% assistido"
        else -> ""
    }
    // "FULL ?HD" comes before "HD" so the longer name wins, and \b stops matches inside words.
    // "fhd" becomes "FULL HD", but "FULLHD" stays unspaced.
    val resolution = Regex("\\b(FULL ?HD|FHD|UHD|4K|8K|HD|SD)\\b", RegexOption.IGNORE_CASE).find(base)
        ?.value?.uppercase()?.replace("FHD", "FULL HD")
    // Keyed so the click lambda keeps its identity across recompositions until the model, list or
    // lesson changes.
    val openOption = remember(model, lessons, lesson) {
        { model.play(lesson, lessons) }
    }

    Focusable(
        onClick = openOption,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        container = if (lesson.id == currentId) Color(0xFF14305E) else cardColor,
        focusedScale = 1.02f
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Uses the logo when there is no thumbnail. If both are blank, the 1-based option
            // number is drawn instead.
            val imageUrl = lesson.thumb.ifBlank { lesson.logo }
            Box(
                modifier = Modifier
                    .width(if (compactWatch) 96.dp else 150.dp)
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF4F6FA)),
                contentAlignment = Alignment.Center
            ) {
                if (imageUrl.isNotBlank()) {
                    AsyncImage(imageUrl, null, Modifier.fillMaxSize().padding(8.dp), contentScale = ContentScale.Fit)
                } else {
                    Text("${index + 1}", color = Color(0xFF0E2145), fontSize = 28.sp, fontWeight = FontWeight.Black)
                }
                // Declared last so the Box draws it above the image or number.
                ProgressOverlay(progress)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    base,
                    fontSize = if (compactWatch) 17.sp else 21.sp,
                    lineHeight = if (compactWatch) 21.sp else 25.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // index is zero-based, so the first option reads "Opção 1".
                    Text("Opção ${index + 1} de $total", color = muted, fontSize = 13.sp, maxLines = 1)
                    resolution?.let { Badge(it, Color(0x331C7CFF), Color(0xFF9FD0FF)) }
                }
                if (stage.isNotEmpty()) {
                    Text(
                        stage,
                        color = Color(0xFFFFE08A),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
            }
            Text("▶", color = Color(0xFFB8C7DD), fontSize = if (compactWatch) 18.sp else 22.sp)
        }
    }
}
