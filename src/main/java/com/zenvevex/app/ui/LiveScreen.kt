package com.zenvevex.app.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.LiveItem
import com.zenvevex.app.data.guessMime

/** (Re)começa a transmissão em [url] do zero. */
internal fun startPlayback(player: ExoPlayer, url: String) {
    player.setMediaItem(MediaItem.Builder().setUri(url).setMimeType(guessMime(url)).build())
    player.prepare()
    player.play()
}

/** Programa ao vivo em tela cheia, com título, canal e avisos de estado. */
@kotlin.OptIn(androidx.media3.common.util.UnstableApi::class)
@Composable
fun LiveScreen(model: AppViewModel, item: LiveItem) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val buffering = remember { mutableStateOf(true) }
    val status = remember { mutableStateOf(LiveStatus.Waiting) }
    val attempts = remember { mutableStateOf(0) }
    val message = remember { mutableStateOf("") }
    val url = remember { mutableStateOf(item.url) }
    // Mesma fonte de rede do player de vídeos.
    val player = remember {
        ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(Net.factory())
                    .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(2))
            )
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
    }
    DisposableEffect(Unit) {
        val effect = liveScreenEffect(player, buffering, status, attempts, message, url, scope, model, item)
        startPlayback(player, url.value)
        effect
    }
    // O batimento leva o programa só enquanto ele toca.
    LaunchedEffect(status.value) {
        val playing = status.value == LiveStatus.Playing
        model.nowPlaying = if (playing) item.title else ""
        model.nowKind = if (playing) "c" else ""
    }
    DisposableEffect(Unit) { NowPlayingDispose(model) }
    // Tela cheia em paisagem, sem barras do sistema.
    DisposableEffect(Unit) {
        val activity = ctx as? Activity
        val insets = activity?.window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        insets?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insets?.hide(WindowInsetsCompat.Type.systemBars())
        OrientationDispose(activity, insets)
    }
    // Fora da tela (Home do controle), o programa para de tocar.
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) player.pause() }
        owner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(owner, observer)
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { PlayerView(it).apply { useController = false; this.player = player } },
            modifier = Modifier.fillMaxSize(),
            onRelease = { it.player = null }
        )
        Column(
            Modifier
                .align(Alignment.TopStart)
                .padding(20.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xCC050E22))
                .padding(horizontal = 16.dp, vertical = 10.dp)
        ) {
            Text(item.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(item.channel, color = brandLight, fontSize = 13.sp, maxLines = 1)
        }
        if (status.value != LiveStatus.Playing && message.value.isNotEmpty()) {
            Column(
                Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xE60B1B33))
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(message.value, color = Color.White, fontSize = 18.sp)
                val focus = remember { FocusRequester() }
                LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
                TvButton("Voltar", { model.back() }, primary = true, focusRequester = focus)
            }
        } else if (buffering.value) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        }
    }
}
