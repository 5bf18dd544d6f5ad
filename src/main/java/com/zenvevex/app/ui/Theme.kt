package com.zenvevex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zenvevex.app.R
import com.zenvevex.app.data.Lesson
import com.zenvevex.app.data.Progress

// Cores do app (fundo escuro, marca azul).
val bg = Color(0xFF0B0F17)            // = @color/gotv_bg
val brand = Color(0xFF1E88E5)         // = @color/gotv_brand
val brandLight = Color(0xFF64B5F6)
val muted = Color(0xFF9AA8BE)
val line = Color(0xFF2A3447)
val cardColor = Color(0xFF161E2C)
val good = Color(0xFF66BB6A)
val SurfaceHi = Color(0xFF263247)
val TextDim = Color(0xFFB4C0D3)
val BrandBlueDeep = Color(0xFF0D47A1)
val Focus = Color(0xFF5A7398)

@Composable
fun GotvTheme(content: @Composable () -> Unit) {
    val background = colorResource(R.color.gotv_bg)
    val primary = colorResource(R.color.gotv_brand)
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = primary,
            onPrimary = Color.White,
            background = background,
            onBackground = Color.White,
            surface = background,
            onSurface = Color.White,
        )
    ) {
        Surface(Modifier.fillMaxSize(), color = background, contentColor = Color.White, content = content)
    }
}

@Composable
fun GotvLogo(size: Dp) {
    Image(painterResource(R.drawable.gotv_logo), contentDescription = null, modifier = Modifier.size(size))
}

/** Botão para controle remoto: foco em branco e maior, pressionado em azul claro. */
@Composable
fun TvButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    focusRequester: FocusRequester? = null,
    selected: Boolean = false,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val pressed by interaction.collectIsPressedAsState()
    val shape = RoundedCornerShape(10.dp)
    val container = when {
        pressed -> brandLight
        focused -> Color.White
        primary -> brand
        selected -> BrandBlueDeep
        else -> SurfaceHi
    }
    Box(
        modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .scale(if (focused) 1.05f else 1f)
            .clip(shape)
            .background(container)
            .then(if (selected) Modifier.border(2.dp, brandLight, shape) else Modifier)
            .clickable(interaction, null, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (focused || pressed) bg else Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Cartão focável: cresce e ganha borda branca com o foco. */
@Composable
fun Focusable(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp),
    container: Color = cardColor,
    focusedScale: Float = 1.05f,
    content: @Composable BoxScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Box(
        modifier
            .scale(if (focused) focusedScale else 1f)
            .clip(shape)
            .background(container)
            .then(if (focused) Modifier.border(3.dp, Color.White, shape) else Modifier)
            .clickable(interaction, null, onClick = onClick),
        content = content,
    )
}

/** Miniatura remota; sem imagem, o número sobre fundo liso. */
@Composable
fun Thumb(lesson: Lesson, number: Int, modifier: Modifier = Modifier) {
    val url = lesson.thumb.ifBlank { lesson.logo }
    Box(modifier.background(SurfaceHi), contentAlignment = Alignment.Center) {
        if (url.isNotBlank()) {
            AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else if (number > 0) {
            Text("$number", color = TextDim, fontSize = 24.sp, fontWeight = FontWeight.Black)
        }
    }
}

/** Barra do quanto já foi assistido, no pé da miniatura. */
@Composable
fun ProgressOverlay(progress: Progress?) {
    val fraction = progress?.fraction ?: 0f
    if (fraction <= 0f) return
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomStart) {
        Box(Modifier.fillMaxWidth().height(4.dp).background(Color(0x99000000))) {
            Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().background(brand))
        }
    }
}
