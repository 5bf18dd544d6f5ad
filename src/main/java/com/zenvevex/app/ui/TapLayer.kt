package com.zenvevex.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/** Camada transparente que só recebe toques (sem foco, para não tirar as teclas do player). */
@Composable
fun TapLayer(onTap: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier.pointerInput(onTap) { detectTapGestures { onTap() } })
}
