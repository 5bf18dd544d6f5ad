package com.zenvevex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.SeriesState

// Series screen: shows a loading view, an error view or the detail view.
@Composable
fun SeriesChooser(vm: AppViewModel, state: SeriesState) {
    val scrW = LocalConfiguration.current.screenWidthDp
    // Widths under 700dp are passed to the detail view as compact.
    val compact = scrW < 700

    Box(Modifier.fillMaxSize().background(Color(0xFF050E22))) {
        // fundo cinematográfico suave
        val bgUrl = state.origin?.backdrop?.takeIf { it.isNotBlank() } ?: state.cover
        // Falls back to the cover when there is no origin or its backdrop is blank; if the cover
        // is also blank, no image is drawn.
        if (bgUrl.isNotBlank()) {
            AsyncImage(bgUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.22f)
        }
        // Drawn after the image, so it sits on top: same base colour as the background, fading
        // from about 95% opaque on the left to 70% on the right.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xF2050E22), Color(0xB3050E22)))))

        // Loading is checked first, so an error set while loading stays hidden until loading
        // clears.
        when {
            state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = brandLight) }
            state.error != null -> Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(state.error, color = Color(0xFFFF8A80), fontSize = 16.sp)
                Spacer(Modifier.height(12.dp)); TvButton("Voltar", { vm.closeSeries() })
            }
            else -> Detail(vm, state, compact)
        }
    }
}
