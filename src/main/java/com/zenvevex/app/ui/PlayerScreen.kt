package com.zenvevex.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.Lesson
import com.zenvevex.app.data.Repository
import com.zenvevex.app.data.VideoSources
import com.zenvevex.app.data.qualityAudio
import com.zenvevex.app.data.qualityOnly
import com.zenvevex.app.data.qualityText
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Walks the ContextWrapper chain down to the Activity. Returns null when none is found, so the
 * window and orientation steps below do nothing.
 */
private fun Context.findActivity(): Activity? {
    var c = this
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}

/** Itens do player com a fonte de stream atual aplicada; a URL de cada lição vem
 *  de `pick` (por padrão a própria URL da lição). */
private fun mediaItems(lessons: List<Lesson>, pick: (Lesson) -> String = { it.url }): List<MediaItem> =
    lessons.map { VideoSources.current.mediaItem(it.copy(url = pick(it))) }

/** Timeout, falha ou timeout de conexão, ou qualquer IOException na cadeia de causas. */
private fun PlaybackException.isNetwork(): Boolean {
    // Only connection-level failures count as network failures here. HTTP status errors fall
    // through to the cause-chain check, which rejects them too.
    val code = errorCode
    if (code == PlaybackException.ERROR_CODE_TIMEOUT ||
        code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED ||
        code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
        code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
    ) return true
    // HttpDataSource "InvalidResponseCode" (p.ex. 403/502) NÃO é queda de rede.
    return generateSequence(this as Throwable) { it.cause }
        .any { it is IOException && it !is HttpDataSource.InvalidResponseCodeException }
}

@kotlin.OptIn(androidx.media3.common.util.UnstableApi::class)
@Composable
fun PlayerScreen(vm: AppViewModel, course: String, startId: String) {
    val ctx = LocalContext.current
    val activity = remember { ctx.findActivity() }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val error = remember { mutableStateOf<String?>(null) }
    val current = remember { mutableStateOf<Lesson?>(null) }
    val playing = remember { mutableStateOf(true) }
    val attempt = remember { mutableIntStateOf(0) }
    val retries = remember { mutableIntStateOf(0) }
    val reconnecting = remember { mutableStateOf(false) }
    // A one-slot array is used instead of state so helpers can swap the running Job without
    // triggering recomposition.
    val retryJob = remember { arrayOfNulls<Job>(1) }
    val loading = remember { mutableStateOf(true) }
    val bannerVisible = remember { mutableStateOf(false) }
    val bannerTick = remember { mutableIntStateOf(0) }
    val typed = remember { mutableStateOf("") }   // dígitos do controle enquanto digita canal
    val barVisible = remember { mutableStateOf(false) }
    val barTick = remember { mutableIntStateOf(0) }
    val pickerOpen = remember { mutableStateOf(false) }
    val liveLike = remember { mutableStateOf(false) }
    val unstable = remember { mutableStateOf(false) }
    // Travamentos recentes (timestamps).
    val stalls = remember { mutableListOf<Long>() }
    // The initial value is passed to PlayerBar and changed only through cycleResize.
    val resizeMode = remember { mutableIntStateOf(2) }
    // Holds the view built in the AndroidView factory, so effects can move focus back to it.
    val viewRef = remember { arrayOfNulls<TvPlayerView>(1) }
    val barFocus = remember { FocusRequester() }
    val log = remember { mutableStateListOf<String>() }
    val player = remember {
        val dataSource = Net.factory()
        // Buffers at least 30 s and at most 60 s. Playback starts after 1.5 s is buffered, and
        // resumes after a stall once 4 s is buffered. Targets are measured by time, not by byte
        // size.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(30_000, 60_000, 1_500, 4_000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        // If the preferred decoder fails to initialise, the next capable decoder is tried.
        val renderers = DefaultRenderersFactory(ctx).setEnableDecoderFallback(true)
        ExoPlayer.Builder(ctx, renderers)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(dataSource)
                    .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(2))
            )
            .setLoadControl(loadControl)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
            .apply {
                // Prefers Portuguese audio and subtitles. A subtitle track with no declared
                // language is not picked on its own.
                trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .setPreferredAudioLanguages("pt-BR", "pt", "por")
                    .setPreferredTextLanguages("pt-BR", "pt", "por")
                    .setSelectUndeterminedTextLanguage(false)
                    .build()
            }
    }
    // These are plain collections, not state, and are shared with the helpers. Changing them never
    // triggers recomposition.
    val items = remember { mutableListOf<Lesson>() }
    val swapped = remember { mutableSetOf<String>() }
    val failures = remember { mutableMapOf<String, Int>() }
    val fallbackTried = remember { mutableSetOf<String>() }
    // Fontes reserva já usadas (id -> quantidade usada) na sessão.
    val reserveUsed = remember { mutableMapOf<String, Int>() }
    // Qualidade escolhida na sessão (id -> nome da qualidade).
    val qualityChoice = remember { mutableMapOf<String, String>() }
    val qualityPrompt = remember { mutableStateOf<Lesson?>(null) }
    val pendingQuality = remember { mutableStateOf<String?>(null) }

    // Expõe o "Assistindo agora": título, tipo, id e host do que está tocando.
    LaunchedEffect(Unit) {
        // Polls every 3 s. Fields are published empty while nothing is playing.
        while (true) {
            val cur = current.value
            vm.setNowPlaying(
                if (cur != null && player.isPlaying) {
                    // Films with no season show only the title. Otherwise the label is appended,
                    // and trim drops the space when the label is blank.
                    if (!cur.series && cur.season <= 0) cur.title
                    else "${cur.title} ${cur.label}".trim()
                } else ""
            )
            // "c" for live-like streams, "s" when a season is set, "f" otherwise.
            vm.setNowKind(if (liveLike.value) "c" else if ((cur?.season ?: 0) > 0) "s" else "f")
            val item = player.currentMediaItem
            vm.setNowVideoId(if (cur != null && player.isPlaying) cur.id else "")
            vm.setNowHost(if (player.isPlaying) item?.localConfiguration?.uri?.host ?: "" else "")
            // Canal cheio: passa para a próxima fonte reserva mantendo a posição.
            if (Repository.moveRequested) {
                // The flag is cleared first, so a request that cannot be served is dropped, not
                // retried.
                Repository.moveRequested = false
                val lesson = items.firstOrNull { it.id == item?.mediaId }
                // used counts reserves already consumed, and reserves[used] is the next one. With
                // 2 reserves, the first request plays reserves[0] and the second reserves[1]. A
                // third is ignored.
                val used = item?.mediaId?.let { reserveUsed[it] } ?: 0
                if (item != null && lesson != null && used < lesson.reserves.size && player.isPlaying) {
                    reserveUsed[item.mediaId] = used + 1
                    swapped.remove(item.mediaId)
                    note(log, "Canal cheio: passando para a fonte reserva ${used + 1} de ${lesson.reserves.size}")
                    // Position is captured before the item is replaced, then restored with seekTo.
                    val idx = player.currentMediaItemIndex
                    val pos = player.currentPosition
                    player.replaceMediaItem(idx, item.buildUpon().setUri(lesson.reserves[used]).build())
                    player.seekTo(idx, pos)
                    player.prepare(); player.play()
                }
            }
            delay(3000)
        }
    }
    // Ao sair da tela, limpa o "Assistindo agora".
    DisposableEffect(Unit) {
        onDispose {
            vm.setNowPlaying("")
            vm.setNowVideoId("")
            vm.setNowHost("")
        }
    }

    // startPlayback must return the DisposableEffect result.
    DisposableEffect(Unit) {
        startPlayback(
            items, vm, course, startId, player, current, qualityChoice, log, bannerTick,
            pendingQuality, qualityPrompt, scope, error, fallbackTried, reconnecting, liveLike,
            retries, stalls, loading, unstable, swapped, failures, reserveUsed, retryJob, attempt
        )
    }

    // ≥ 3 travamentos em 60 s marcam a conexão como instável.
    LaunchedEffect(Unit) {
        // Every 5 s, stalls older than 60 s are dropped. With stalls at 0 s, 20 s and 50 s, the
        // check at 55 s marks the connection unstable. At 65 s only two remain, so it clears.
        while (isActive) {
            delay(5000)
            val now = System.currentTimeMillis()
            stalls.removeAll { now - it > 60_000 }
            unstable.value = stalls.size >= 3
        }
    }
    // Barra oculta: foco volta ao player; barra visível: foco na barra.
    LaunchedEffect(barVisible.value) {
        if (!barVisible.value) {
            // requestFocus throws when the requester is not attached, hence runCatching.
            runCatching { viewRef[0]?.requestFocus() }
        } else {
            // Waits so the bar is composed before its focus requester is used.
            delay(150)
            runCatching { barFocus.requestFocus() }
        }
    }
    // 9 s sem interação: a barra some.
    LaunchedEffect(barVisible.value, barTick.intValue, pickerOpen.value) {
        if (barVisible.value && !pickerOpen.value) {
            delay(9_000)
            barVisible.value = false
        }
    }
    // Back closes the bar before anything else handles it.
    BackHandler(enabled = barVisible.value) { barVisible.value = false }
    // Botão "Próximo episódio ▸" quando faltar 30 s.
    val nextEp = remember { mutableStateOf<Lesson?>(null) }
    LaunchedEffect(Unit) {
        while (isActive) {
            delay(1_000)
            val i = player.currentMediaItemIndex
            val d = player.duration
            // Shown only when the first item is a non-sequence series, the stream is not live, the
            // duration is known and positive, 30 s or less remains, and a next item exists. For
            // example, a duration of 2,400,000 ms at position 2,375,000 leaves 25 s, so items[i +
            // 1] is offered.
            nextEp.value =
                if ((items.firstOrNull()?.season ?: 0) > 0 &&
                    items.firstOrNull()?.sequence != true &&
                    !liveLike.value && d != C.TIME_UNSET && d > 0 &&
                    d - player.currentPosition <= 30_000 &&
                    i < items.size - 1
                ) items.getOrNull(i + 1) else null
        }
    }
    // Keyed on the null check, so focus returns to the player only when the button goes away.
    LaunchedEffect(nextEp.value == null) {
        if (nextEp.value == null) runCatching { viewRef[0]?.requestFocus() }
    }
    // Salva o progresso a cada 5 s enquanto toca.
    LaunchedEffect(Unit) {
        while (isActive) {
            delay(5_000)
            if (player.isPlaying) persist(player, vm)
        }
    }
    // Also runs on first composition, so the banner appears when the screen opens.
    LaunchedEffect(bannerTick.intValue) {
        bannerVisible.value = true
        delay(4_500)
        bannerVisible.value = false
    }

    // Número do controle: após 1,6 s sem novos dígitos, salta direto para o canal.
    LaunchedEffect(typed.value) {
        // Each digit changes typed, which cancels the pending delay, so the jump happens 1.6 s
        // after the last digit ("1" then "2" jumps to 12). Input that does not parse as an Int is
        // discarded.
        if (typed.value.isNotEmpty()) {
            delay(1_600)
            typed.value.toIntOrNull()?.let { jumpToNumber(items, player, retryJob, vm, reconnecting, bannerTick, it) }
            typed.value = ""
        }
    }

    // Re-registers when the lifecycle owner changes.
    DisposableEffect(lifecycleOwner) { observeLifecycle(lifecycleOwner, player, vm) }

    // Tela cheia em paisagem, sem barras do sistema.
    DisposableEffect(Unit) {
        val window = activity?.window
        val insets = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        // Orientation and system bars are restored on dispose.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        insets?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insets?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            insets?.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // Returns false so the key still reaches the focused child. Counting it only keeps the bar's
    // hide timer alive.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent { barTick.intValue += 1; false }
    ) {
        AndroidView(
            factory = {
                createPlayerView(
                    it, player, viewRef, pickerOpen, qualityPrompt, typed, items, vm, retryJob,
                    reconnecting, bannerTick, barVisible, barTick, liveLike
                )
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { it.player = null }
        )
        // Taps are captured only while the bar is hidden, and a tap opens it.
        if (!barVisible.value) {
            TapLayer(
                {
                    barVisible.value = true
                    barTick.intValue += 1
                },
                Modifier.fillMaxSize()
            )
        }
        current.value?.let { lesson ->
            if (bannerVisible.value && !barVisible.value) {
                val number = lesson.number
                Row(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(20.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xCC050E22))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The label wins. Otherwise the number is padded to three digits (7 becomes
                    // "007"). With neither, dots are shown.
                    Text(
                        if (lesson.label.isNotBlank()) lesson.label
                        else if (number > 0) number.toString().padStart(3, '0') else "\u00b7\u00b7\u00b7",
                        color = BrandLight,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace
                    )
                    Column {
                        Text(
                            lesson.title,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            lesson.course + (if (lesson.module.isNotBlank()) " \u00b7 " + lesson.module else ""),
                            color = Color(0xFFD0DCEE),
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
        if (barVisible.value) {
            val qualityNames = current.value?.qualities?.map { it.name } ?: emptyList()
            // The session choice comes first. The default is shown only when there is more than
            // one quality, otherwise nothing is selected.
            val selected = current.value?.let {
                qualityChoice[it.id] ?: if (it.qualities.size > 1) defaultQuality(vm, it) else ""
            } ?: ""
            PlayerBar(
                player,
                current.value,
                items,
                liveLike.value,
                unstable.value,
                resizeMode.intValue,
                { cycleResize(viewRef, resizeMode) },
                { zap(player, items, vm, retryJob, reconnecting, bannerTick, it) },
                { index: Int ->
                    persist(player, vm)
                    // Progress of the current item is saved before switching, and the new item
                    // starts from 0.
                    player.seekTo(index, 0L)
                    player.play()
                    showBanner(bannerTick)
                },
                barFocus,
                log,
                { vm.back() },
                qualityNames,
                selected,
                { changeQuality(qualityChoice, vm, player, current, log, liveLike, it) },
                { id: String, reason: String -> vm.reportProblem(id, reason) },
                { id: String -> vm.epg(id) },
                Modifier.align(Alignment.BottomCenter),
                { open: Boolean -> pickerOpen.value = open }
            )
        } else if (unstable.value || (loading.value && !reconnecting.value)) {
            if (unstable.value) {
                NetworkSignal(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(20.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xCC050E22))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    true
                )
            }
        }
        if (typed.value.isNotEmpty()) {
            Text(
                typed.value,
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(28.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xCC050E22))
                    .padding(horizontal = 22.dp, vertical = 8.dp),
                color = Color.White,
                fontSize = 56.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace
            )
        }
        // The spinner is hidden while the error overlay is up.
        if ((loading.value || reconnecting.value) && error.value == null) {
            Column(
                Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                CircularProgressIndicator(color = Color.White)
                if (reconnecting.value) {
                    Text("Reconectando\u2026", color = Color.White, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // Escolha de idioma e qualidade antes de tocar.
        qualityPrompt.value?.let { lesson ->
            val default = defaultQuality(vm, lesson)
            val choose: (String) -> Unit = {
                chooseQuality(qualityChoice, lesson, vm, qualityPrompt, pendingQuality, it)
            }
            // Back on the prompt plays the default quality instead of leaving.
            BackHandler { choose(default) }
            Box(
                Modifier.fillMaxSize().background(Color(0xF2050E22)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    Modifier.padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        "Escolha o idioma e a qualidade",
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 1
                    )
                    Text(
                        lesson.title,
                        color = Color(0xFFD0DCEE),
                        fontSize = 16.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    val focus = remember { FocusRequester() }
                    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        val audios = lesson.qualities.map { qualityAudio(it.name) }.distinct()
                        // Agrupa por áudio quando há mais de um áudio conhecido.
                        val grouped = audios.size > 1 && audios.any { it.isNotEmpty() }
                        var lastAudio: String? = null
                        for (quality in lesson.qualities) {
                            val audio = qualityAudio(quality.name)
                            // A header is emitted whenever audio differs from the previous item,
                            // so an unsorted list repeats headers.
                            if (grouped && audio != lastAudio) {
                                Text(
                                    when (audio) {
                                        "Dublado" -> "\ud83d\udd0a Dublado"
                                        "Legendado" -> "\ud83d\udcac Legendado"
                                        else -> "\u00c1udio original"
                                    },
                                    Modifier.padding(top = 6.dp),
                                    color = Color(0xFF9FB4D6),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                lastAudio = audio
                            }
                            // Ungrouped entries get an audio prefix only when both the audio part
                            // and the quality part are non-empty.
                            val text =
                                if (!grouped && audio.isNotEmpty() && qualityOnly(quality.name).isNotEmpty())
                                    audio + " \u00b7 " + qualityText(quality.name)
                                else qualityText(quality.name)
                            // The default entry is highlighted and receives the initial focus.
                            TvButton(
                                text,
                                { choose(quality.name) },
                                Modifier.width(320.dp),
                                quality.name == default,
                                if (quality.name == default) focus else null
                            )
                        }
                    }
                }
            }
        }
        nextEp.value?.let { next ->
            val nextFocus = remember { FocusRequester() }
            // Takes focus for each new next episode, but only while the bar is hidden.
            LaunchedEffect(next.id, barVisible.value) {
                if (!barVisible.value) runCatching { nextFocus.requestFocus() }
            }
            TvButton(
                "Pr\u00f3ximo epis\u00f3dio \u25b8 " + next.label,
                { playNext(player, items, vm, retryJob, reconnecting, bannerTick) },
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 28.dp, bottom = if (barVisible.value) 190.dp else 48.dp),
                true,
                nextFocus
            )
        }
        error.value?.let { message ->
            Box(
                Modifier.fillMaxSize().background(Color(0xE60B1B33)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    Modifier.padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Text(message, color = Color.White, fontSize = 18.sp)
                    val focus = remember { FocusRequester() }
                    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        TvButton("Tentar de novo", { retry(player, error, retries) }, Modifier, true, focus)
                        // Falhas de conexão ou de acesso não são problema do vídeo.
                        val canReport = !message.startsWith("Sem conex\u00e3o") && !message.startsWith("O acesso")
                        // Without a current media id, the report button is not shown.
                        val mediaId = player.currentMediaItem?.mediaId
                        if (canReport && mediaId != null) {
                            TvButton("Relatar problema", {
                                vm.reportTakeDown(mediaId)
                                vm.back()
                            })
                        }
                        TvButton("Voltar", { vm.back() })
                    }
                }
            }
        }
    }
}
