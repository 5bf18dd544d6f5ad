package com.zenvevex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.SeriesState
import com.zenvevex.app.data.Lesson

private fun playLesson(model: AppViewModel, lessons: List<Lesson>, lesson: Lesson) {
    // indexOf matches by equals, so a repeated lesson resolves to its first position, and a lesson
    // not in the list passes -1.
    model.playEpisode(lessons, lessons.indexOf(lesson))
}

@Composable
private fun Poster(state: SeriesState, modifier: Modifier) {
    // Gradient stays visible behind the cover until it loads, or when it fails to.
    Box(
        modifier
            .aspectRatio(2f / 3f)
            .clip(RoundedCornerShape(12.dp))
            .background(
                Brush.linearGradient(listOf(Color(0xFF0B3A8A), Color(0xFF06163A)))
            ),
        contentAlignment = Alignment.Center
    ) {
        // Whitespace-only covers count as missing. An empty title then leaves only the gradient.
        if (state.cover.isNotBlank()) {
            // Crop fills the 2:3 box, trimming covers of other proportions.
            AsyncImage(
                model = state.cover,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Without a cover, show the title's first letter instead
            Text(
                text = state.title.take(1).uppercase(),
                color = Color(0x55FFFFFF),
                fontSize = 64.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}
