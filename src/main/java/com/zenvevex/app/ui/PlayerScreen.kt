/*
 * Plays a course's lesson queue full screen in one ExoPlayer, with remote-control zapping, number
 * entry, quality choice, reserve-source switching and live reconnection. PlayerScreen remembers
 * the player and many state holders and hands them, by reference, to a disposable effect that
 * fills the queue and registers the event listener. Several LaunchedEffect loops poll the player
 * to publish now-playing data, save progress, detect unstable connections and offer the next
 * episode. The top-level helpers take the same holders as parameters, so the bar, the remote keys,
 * the error screen and the listener all act on one shared queue, player and log. When the starting
 * lesson has more than one quality, playback waits until the quality prompt is answered.
 */
package com.zenvevex.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.net.Uri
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
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity; returns null
 * when the chain ends at a context that is not a wrapper.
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
internal fun mediaItems(lessons: List<Lesson>, pick: (Lesson) -> String = { it.url }): List<MediaItem> =
    lessons.map { VideoSources.current.mediaItem(it.copy(url = pick(it))) }

/** Timeout, falha ou timeout de conexão, ou qualquer IOException na cadeia de causas. */
private fun PlaybackException.isNetwork(): Boolean {
    // Four platform error codes count as network failures outright; any other code falls through
    // to the cause-chain walk below, which starts with this exception itself.
    val code = errorCode
    if (code == PlaybackException.ERROR_CODE_TIMEOUT ||
        code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED ||
        code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
        code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
    ) return true
    // HttpDataSource "InvalidResponseCode" (p.ex. 403/502) NÃO é queda de rede.
    return generateSequence<Throwable>(this) { it.cause }
        .any { it is IOException && it !is HttpDataSource.InvalidResponseCodeException }
}

// PlayerEventListener pergunta na forma isNetwork(error)
@JvmName("isNetworkOf")
internal fun isNetwork(error: PlaybackException): Boolean = error.isNetwork()

/**
 * Opts into Media3's unstable API for the player builder options used below.
 */
@kotlin.OptIn(androidx.media3.common.util.UnstableApi::class)
@Composable
fun PlayerScreen(vm: AppViewModel, course: String, startId: String) {
    val ctx = LocalContext.current
    // Remembered so the context walk runs once; a null result makes the orientation and system-bar
    // calls further down do nothing.
    val activity = remember { ctx.findActivity() }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // A non-null message shows the error overlay and suppresses the loading spinner.
    val error = remember { mutableStateOf<String?>(null) }
    // Drives the top banner, the bar's selected quality and changeQuality; null hides the banner.
    val current = remember { mutableStateOf<Lesson?>(null) }
    val playing = remember { mutableStateOf(true) }
    val attempt = remember { mutableIntStateOf(0) }
    // retry() resets this to 0 before preparing the player again.
    val retries = remember { mutableIntStateOf(0) }
    // True while a live reconnect is waiting; zap and jumpToNumber clear it, and while it is true
    // the spinner shows "Reconectando".
    val reconnecting = remember { mutableStateOf(false) }
    // One-slot array so the helpers can store and cancel the pending retry coroutine through a
    // shared reference instead of a Compose state.
    val retryJob = remember { arrayOfNulls<Job>(1) }
    // Starts true so the spinner shows before the first load finishes.
    val loading = remember { mutableStateOf(true) }
    val bannerVisible = remember { mutableStateOf(false) }
    // Each increment restarts the 4.5 s banner effect below; showBanner is the helper that bumps
    // it.
    val bannerTick = remember { mutableIntStateOf(0) }
    val typed = remember { mutableStateOf("") }   // dígitos do controle enquanto digita canal
    // barVisible shows the control bar; barTick is bumped on every key press or tap to restart the
    // 9 s hide timer.
    val barVisible = remember { mutableStateOf(false) }
    val barTick = remember { mutableIntStateOf(0) }
    // While true, the bar's hide timer is not started.
    val pickerOpen = remember { mutableStateOf(false) }
    // When true, a quality change keeps the live point instead of seeking, the next-episode button
    // is hidden and nowKind reports "c".
    val liveLike = remember { mutableStateOf(false) }
    // Recomputed every 5 s from stalls; when true, the network signal is drawn.
    val unstable = remember { mutableStateOf(false) }
    // Travamentos recentes (timestamps).
    val stalls = remember { mutableListOf<Long>() }
    // Index into SCREEN_FORMATS, advanced and wrapped by cycleResize.
    val resizeMode = remember { mutableIntStateOf(2) }
    // One-slot holder filled by createPlayerView so the focus and resize code can reach the view
    // after creation.
    val viewRef = remember { arrayOfNulls<TvPlayerView>(1) }
    val barFocus = remember { FocusRequester() }
    // Newest entry first and capped at 60 by note(); shown by the control bar.
    val log = remember { mutableStateListOf<String>() }
    // Built once per screen entry; every effect and helper below shares this instance.
    val player = remember {
        val dataSource = Net.factory()
        // Media3 order: 30 s minimum buffer, 60 s maximum, 1.5 s buffered before first start, 4 s
        // after a rebuffer; time thresholds take priority over the byte-size target.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(30_000, 60_000, 1_500, 4_000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        // With decoder fallback, a decoder that fails to initialise is replaced by the next
        // available one instead of failing playback.
        val renderers = DefaultRenderersFactory(ctx).setEnableDecoderFallback(true)
        // DefaultLoadErrorHandlingPolicy(2) sets the minimum loadable retry count; the true flag
        // lets the player manage audio focus; becoming-noisy pauses on headphone unplug;
        // WAKE_MODE_NETWORK keeps wake and Wi-Fi locks while playing.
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
                // Portuguese audio and subtitle tracks are preferred in the listed order; text
                // tracks with an undetermined language are not auto-selected.
                trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .setPreferredAudioLanguages("pt-BR", "pt", "por")
                    .setPreferredTextLanguages("pt-BR", "pt", "por")
                    .setSelectUndeterminedTextLanguage(false)
                    .build()
            }
    }
    // Lesson queue in the same order as the player's media items, so a player index also indexes
    // this list; maybeLoadMore appends to both together.
    val items = remember { mutableListOf<Lesson>() }
    // Ids are removed from this set when the item moves to a reserve source.
    val swapped = remember { mutableSetOf<String>() }
    val failures = remember { mutableMapOf<String, Int>() }
    val fallbackTried = remember { mutableSetOf<String>() }
    // Fontes reserva já usadas (id -> quantidade usada) na sessão.
    val reserveUsed = remember { mutableMapOf<String, Int>() }
    // Qualidade escolhida na sessão (id -> nome da qualidade).
    val qualityChoice = remember { mutableMapOf<String, String>() }
    // A non-null lesson shows the quality prompt overlay for that lesson.
    val qualityPrompt = remember { mutableStateOf<Lesson?>(null) }
    // Action that chooseQuality runs once a quality is picked; it is cleared before it runs.
    val pendingQuality = remember { mutableStateOf<(() -> Unit)?>(null) }

    // Expõe o "Assistindo agora": título, tipo, id e host do que está tocando.
    LaunchedEffect(Unit) {
        // Polls every 3 s for as long as the screen is composed.
        while (true) {
            val cur = current.value
            // Empty while paused or with no lesson; a non-series without a season shows just the
            // title, otherwise the label is appended and the result trimmed.
            vm.nowPlaying = (
                if (cur != null && player.isPlaying) {
                    if (!cur.series && cur.season <= 0) cur.title
                    else "${cur.title} ${cur.label}".trim()
                } else ""
            )
            // Live takes precedence, then a positive season gives "s", everything else "f"; this
            // is set even when nothing is playing.
            vm.nowKind = if (liveLike.value) "c" else if ((cur?.season ?: 0) > 0) "s" else "f"
            val item = player.currentMediaItem
            vm.nowVideoId = if (cur != null && player.isPlaying) cur.id else ""
            // Host of the current item's URI while playing, otherwise empty.
            vm.nowHost = if (player.isPlaying) item?.localConfiguration?.uri?.host ?: "" else ""
            // Canal cheio: passa para a próxima fonte reserva mantendo a posição.
            if (Repository.moveRequested) {
                // The flag is cleared first, so each request is consumed once even when no reserve
                // is left or the player is paused.
                Repository.moveRequested = false
                val lesson = items.firstOrNull { it.id == item?.mediaId }
                // The count of reserves already used is also the index of the next one: with 2
                // reserves, the first request plays reserves[0] and stores 1, the second plays
                // reserves[1] and stores 2, and a third does nothing because used equals size.
                val used = item?.mediaId?.let { reserveUsed[it] } ?: 0
                if (item != null && lesson != null && used < lesson.reserves.size && player.isPlaying) {
                    reserveUsed[item.mediaId] = used + 1
                    swapped.remove(item.mediaId)
                    note(log, "Canal cheio: passando para a fonte reserva ${used + 1} de ${lesson.reserves.size}")
                    // Index and position are read before the replacement so the same item can
                    // resume at the same point on the new URI.
                    val idx = player.currentMediaItemIndex
                    val pos = player.currentPosition
                    // buildUpon keeps the media id and other fields, so the queue and the id-keyed
                    // maps still match this item.
                    player.replaceMediaItem(idx, item.buildUpon().setUri(lesson.reserves[used]).build())
                    player.seekTo(idx, pos)
                    player.prepare(); player.play()
                }
            }
            // The 3 s delay also bounds how quickly a move request is noticed.
            delay(3000)
        }
    }
    // Ao sair da tela, limpa o "Assistindo agora".
    DisposableEffect(Unit) {
        // Runs when the screen leaves composition, so the previous item's title, id and host are
        // not left behind.
        onDispose {
            vm.nowPlaying = ""
            vm.nowVideoId = ""
            vm.nowHost = ""
        }
    }

    DisposableEffect(Unit) {
        // Hands every shared holder to PlayerDisposableEffect and applies the returned function to
        // this DisposableEffectScope; its result is this effect's disposal. Keyed on Unit, so it
        // runs once per entry into composition.
        PlayerDisposableEffect(
            items, vm, course, startId, player, current, qualityChoice, log, bannerTick,
            pendingQuality, qualityPrompt, scope, error, fallbackTried, reconnecting, liveLike,
            retries, stalls, loading, unstable, swapped, failures, reserveUsed, retryJob, attempt
        )(this)
    }

    // ≥ 3 travamentos em 60 s marcam a conexão como instável.
    LaunchedEffect(Unit) {
        // Every 5 s, timestamps older than 60 s are dropped; for example, stalls recorded 50, 30
        // and 5 s ago still number three, so the connection is marked unstable.
        while (isActive) {
            delay(5000)
            val now = System.currentTimeMillis()
            stalls.removeAll { now - it > 60_000 }
            unstable.value = stalls.size >= 3
        }
    }
    // Barra oculta: foco volta ao player; barra visível: foco na barra.
    LaunchedEffect(barVisible.value) {
        // Hidden bar: focus returns to the player view. runCatching covers a view or requester
        // that is not attached yet.
        if (!barVisible.value) {
            runCatching { viewRef[0]?.requestFocus() }
        } else {
            // The short delay lets the bar compose before barFocus, which it attaches, is asked
            // for focus.
            delay(150)
            runCatching { barFocus.requestFocus() }
        }
    }
    // 9 s sem interação: a barra some.
    LaunchedEffect(barVisible.value, barTick.intValue, pickerOpen.value) {
        // Each change of the three keys cancels the pending delay, so every barTick bump restarts
        // the full 9 s; an open picker keeps the bar up.
        if (barVisible.value && !pickerOpen.value) {
            delay(9_000)
            barVisible.value = false
        }
    }
    // Back closes the bar only while it is visible; otherwise other back handlers receive it.
    BackHandler(enabled = barVisible.value) { barVisible.value = false }
    // Botão "Próximo episódio ▸" quando faltar 30 s.
    val nextEp = remember { mutableStateOf<Lesson?>(null) }
    // Checked every second: only for queues whose first lesson has a positive season and is not a
    // sequence, not live, with a known positive duration, at most 30 s left and a following item.
    // Example: duration 2,400,000 ms and position 2,375,000 ms leave 25,000 ms, so items[i + 1] is
    // offered.
    LaunchedEffect(Unit) {
        while (isActive) {
            delay(1_000)
            val i = player.currentMediaItemIndex
            val d = player.duration
            nextEp.value =
                if ((items.firstOrNull()?.season ?: 0) > 0 &&
                    items.firstOrNull()?.sequence != true &&
                    !liveLike.value && d != C.TIME_UNSET && d > 0 &&
                    d - player.currentPosition <= 30_000 &&
                    i < items.size - 1
                ) items.getOrNull(i + 1) else null
        }
    }
    // Keyed on whether the button exists; when it disappears, focus goes back to the player view.
    LaunchedEffect(nextEp.value == null) {
        if (nextEp.value == null) runCatching { viewRef[0]?.requestFocus() }
    }
    // Salva o progresso a cada 5 s enquanto toca.
    LaunchedEffect(Unit) {
        while (isActive) {
            delay(5_000)
            // Saved only while playing; zap, jumpToNumber and the lifecycle stop save at their own
            // moments.
            if (player.isPlaying) persist(player, vm)
        }
    }
    // The key changes on every showBanner call, restarting the banner's 4.5 s on each channel
    // change.
    LaunchedEffect(bannerTick.intValue) {
        bannerVisible.value = true
        delay(4_500)
        bannerVisible.value = false
    }

    // Número do controle: após 1,6 s sem novos dígitos, salta direto para o canal.
    LaunchedEffect(typed.value) {
        // Each new digit changes typed and restarts the 1.6 s wait, so "1" then "2" jumps to
        // number 12. A value that does not parse as an Int is ignored, and the digits are cleared
        // either way.
        if (typed.value.isNotEmpty()) {
            delay(1_600)
            typed.value.toIntOrNull()?.let { jumpToNumber(items, player, retryJob, vm, reconnecting, bannerTick, it) }
            typed.value = ""
        }
    }

    // Re-registers the lifecycle observer when the owner changes; observeLifecycle returns the
    // disposal.
    DisposableEffect(lifecycleOwner) { observeLifecycle(lifecycleOwner, player, vm) }

    // Tela cheia em paisagem, sem barras do sistema.
    DisposableEffect(Unit) {
        // Landscape by sensor and hidden system bars while on screen; onDispose restores
        // unspecified orientation and shows the bars. Both are skipped when no Activity was found.
        val window = activity?.window
        val insets = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        insets?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insets?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            insets?.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // Returning false leaves key handling to the children; the hook only restarts the bar's hide
    // timer.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent { barTick.intValue += 1; false }
    ) {
        // The factory runs once and wires the view to the shared player and state; onRelease
        // clears the view's player reference when the view is discarded.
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
        // The tap layer exists only while the bar is hidden; a tap shows the bar and starts its
        // timer.
        if (!barVisible.value) {
            TapLayer(
                {
                    barVisible.value = true
                    barTick.intValue += 1
                },
                Modifier.fillMaxSize()
            )
        }
        // The banner shows only for a current lesson, during the banner window and while the bar
        // is hidden.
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
                    // A non-blank label wins; otherwise a positive number is padded to three
                    // digits (7 becomes "007"); otherwise a fixed placeholder is shown.
                    Text(
                        if (lesson.label.isNotBlank()) lesson.label
                        else if (number > 0) number.toString().padStart(3, '0') else "\u00b7\u00b7\u00b7",
                        color = brandLight,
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
                        // Course name, with the module appended only when it is not blank.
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
            // Names in the order the lesson lists them; empty with no current lesson.
            val qualityNames = current.value?.qualities?.map { it.name } ?: emptyList()
            val selected = current.value?.let {
                // The session choice wins; without one, lessons with several qualities show the
                // default and a single quality shows none.
                qualityChoice[it.id] ?: if (it.qualities.size > 1) defaultQuality(vm, it) else ""
            } ?: ""
            // Callbacks reach the same helpers as the remote keys, so bar actions save progress,
            // cancel retries and show the banner the same way.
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
                    // An item picked from the list starts from the beginning; progress of the item
                    // being left is saved first.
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
            // Only the unstable case draws in this branch; the loading spinner is drawn further
            // down.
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
        // Shows the digits while a channel number is being typed, until the 1.6 s wait clears
        // them.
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
        // The spinner covers both first load and reconnect, but never sits on top of the error
        // overlay.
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
            // Every option, and Back, goes through chooseQuality, so the pending start action
            // always runs once.
            val choose: (String) -> Unit = {
                chooseQuality(qualityChoice, lesson, vm, qualityPrompt, pendingQuality, it)
            }
            // Back picks the default rather than dismissing, so playback still begins.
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
                    // Focus goes to the button tagged with the default quality; runCatching covers
                    // the case where none was tagged.
                    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Audio parts of each quality name, deduplicated; an empty string means no
                        // audio part.
                        val audios = lesson.qualities.map { qualityAudio(it.name) }.distinct()
                        // Agrupa por áudio quando há mais de um áudio conhecido.
                        val grouped = audios.size > 1 && audios.any { it.isNotEmpty() }
                        var lastAudio: String? = null
                        for (quality in lesson.qualities) {
                            val audio = qualityAudio(quality.name)
                            // A header is written whenever the audio changes from the previous
                            // option, so qualities with the same audio listed together share one
                            // header.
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
                            // Without headers, the audio is prefixed only when the name also
                            // carries a quality part.
                            val text =
                                if (!grouped && audio.isNotEmpty() && qualityOnly(quality.name).isNotEmpty())
                                    audio + " \u00b7 " + qualityText(quality.name)
                                else qualityText(quality.name)
                            // The default option is highlighted and receives the requester that
                            // gets focus.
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
        // The requester is remembered per button; focus jumps to it when a new next lesson appears
        // or the bar hides.
        nextEp.value?.let { next ->
            val nextFocus = remember { FocusRequester() }
            LaunchedEffect(next.id, barVisible.value) {
                if (!barVisible.value) runCatching { nextFocus.requestFocus() }
            }
            // Goes through playNext, which is zap with +1, so progress is saved and any pending
            // retry is cancelled.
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
        // A full-screen overlay that takes focus with the retry button.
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
                        // Clears the error and the retry count, then prepares the same item again.
                        TvButton("Tentar de novo", { retry(player, error, retries) }, Modifier, true, focus)
                        // Falhas de conexão ou de acesso não são problema do vídeo.
                        val canReport = !message.startsWith("Sem conex\u00e3o") && !message.startsWith("O acesso")
                        // Reporting needs the id of the current media item; with no item, the
                        // button is not offered.
                        val mediaId = player.currentMediaItem?.mediaId
                        if (canReport && mediaId != null) {
                            // Reports the item and leaves the player in one step.
                            TvButton("Relatar problema", {
                                vm.reportTakeDown(mediaId)
                                vm.back()
                            })
                        }
                        // Always offered, whatever the error.
                        TvButton("Voltar", { vm.back() })
                    }
                }
            }
        }
    }
}

// ─── Troca de canal, progresso e escolha de qualidade ─────────────────────────────────────────

// Registro mais recente primeiro, limitado a 60 linhas.
internal fun note(log: SnapshotStateList<String>, text: String) {
    // Prefixes the local time as HH:mm:ss and inserts at the top, so the oldest lines are trimmed
    // from the end.
    log.add(0, SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()) + "  " + text)
    while (log.size > 60) {
        log.removeAt(log.size - 1)
    }
}

/**
 * Expects a non-empty quality list, since names.first() is read when the remembered name carries
 * no audio part.
 */
private fun defaultQuality(model: AppViewModel, lesson: Lesson): String {
    val names = lesson.qualities.map { it.name }
    val remembered = model.store.quality
    // An exact match with the name stored on the device wins outright.
    if (remembered in names) return remembered
    // The remembered name's audio is preferred; if it has none, the audio of the first listed
    // option is used.
    val preferredAudio = remembered.qualityAudio().ifBlank { names.first().qualityAudio() }
    // If no option has that audio, all options stay candidates. Example: remembered audio
    // "Dublado" with options "Legendado HD" and "Legendado SD" falls back to both, and the HD one
    // is returned.
    val sameAudio = names.filter { it.qualityAudio() == preferredAudio }.ifEmpty { names }
    // HD puro é a escolha padrão; sem ele, fica a última opção.
    return sameAudio.firstOrNull { it.qualityOnly() == "HD" } ?: sameAudio.last()
}

// defaultQuality e a ficha leem as partes do nome como extensões das funções de Models.kt
internal fun String.qualityAudio(): String = qualityAudio(this)
internal fun String.qualityOnly(): String = qualityOnly(this)

/**
 * Returns the URL the player should load for a lesson under the current choices.
 */
internal fun urlOf(
    choice: Map<String, String>,
    model: AppViewModel,
    lesson: Lesson,
): String {
    // With fewer than two qualities, the lesson's own URL is used and no default is computed.
    if (lesson.qualities.size < 2) return lesson.url
    val name = choice[lesson.id] ?: defaultQuality(model, lesson)
    // A stored name that no longer matches any option falls back to the lesson's own URL.
    return lesson.qualities.firstOrNull { it.name == name }?.url ?: lesson.url
}

/**
 * Appends the next page of a channel to both the queue and the player when playback nears the end.
 */
internal fun maybeLoadMore(
    playlist: MutableList<Lesson>,
    model: AppViewModel,
    canal: String,
    scope: CoroutineScope,
    player: ExoPlayer,
    choice: Map<String, String>,
    currentIndex: Int,
) {
    // Runs only with three or fewer items from currentIndex to the end: size 20 at index 17 gives
    // 3 and proceeds, index 16 gives 4 and stops.
    if (playlist.size - currentIndex > 3) return
    if (!model.groupState(canal).hasMore) return
    // The model's list must match the queue, otherwise the new slice would not line up with the
    // player's items.
    if (model.lessonsOf(canal).size != playlist.size) return
    scope.launch {
        val before = playlist.size
        // loadMore returning false, or no new lessons appearing, ends the attempt without touching
        // the queue.
        if (!model.loadMore(canal)) return@launch
        val all = model.lessonsOf(canal)
        if (all.size <= before) return@launch
        // If the player's item count changed while loading, the queue was rebuilt or extended
        // elsewhere, so nothing is appended.
        if (player.mediaItemCount != before) return@launch
        val added = all.subList(before, all.size).toList()
        // Queue and player get the same slice in the same order, keeping their indexes aligned;
        // each new item uses urlOf for its quality.
        playlist.addAll(added)
        player.addMediaItems(mediaItems(added) { urlOf(choice, model, it) })
    }
}

/**
 * Saves position and duration for the current media item; does nothing when no item is loaded.
 */
internal fun persist(
    player: ExoPlayer,
    model: AppViewModel,
    forceDone: Boolean = false,
) {
    val item = player.currentMediaItem ?: return
    // An unknown duration is stored as 0, and then the item counts as done only when forceDone is
    // set.
    val dur = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
    val pos = player.currentPosition
    // 92 % counts as watched: with a duration of 1,000,000 ms, any position from 920,000 ms is
    // done.
    val done = forceDone || (dur > 0 && pos >= dur * 0.92)
    model.saveProgress(item.mediaId, pos, dur, done)
}

internal fun showBanner(bannerCount: androidx.compose.runtime.MutableIntState) {
    // Bumping the count restarts the banner effect keyed on it.
    writeBannerCount(bannerCount, readBannerCount(bannerCount) + 1)
}

private fun readMuted(state: MutableState<Boolean>): Boolean = state.value

private fun writeMuted(state: MutableState<Boolean>, muted: Boolean) {
    state.value = muted
}

/**
 * Moves delta items through the queue, wrapping around unless the queue is a series.
 */
internal fun zap(
    player: ExoPlayer,
    playlist: List<Lesson>,
    model: AppViewModel,
    retryJob: Array<Job?>,
    reconnecting: MutableState<Boolean>,
    bannerCount: androidx.compose.runtime.MutableIntState,
    delta: Int,
) {
    val count = player.mediaItemCount
    // With zero or one item there is nowhere to move.
    if (count <= 1) return
    val isSequential = (playlist.firstOrNull()?.season ?: 0) > 0
    val target = player.currentMediaItemIndex + delta
    // Séries não dão a volta: no fim ou no começo da lista, avisa em vez de trocar.
    if (isSequential && (target < 0 || target >= count)) {
        model.say(
            if (delta > 0) {
                if (playlist.firstOrNull()?.sequence == true) {
                    "Esta é a última opção."
                } else {
                    "Este é o último episódio."
                }
            } else if (playlist.firstOrNull()?.sequence == true) {
                "Esta é a primeira opção."
            } else {
                "Este é o primeiro episódio."
            },
        )
        return
    }
    // Progress of the item being left is saved before seeking, and the pending retry is cancelled
    // so it cannot act on the new item.
    persist(player, model)
    retryJob[0]?.cancel()
    reconnecting.value = false
    // Adding count keeps the modulo non-negative for steps down to minus count: with 10 items,
    // index 9 and +1 gives 0, and index 0 and −1 gives 9.
    val next = (player.currentMediaItemIndex + delta + count) % count
    player.seekTo(next, 0)
    player.play()
    showBanner(bannerCount)
}

/**
 * Jumps to the first lesson whose number matches the typed channel number.
 */
private fun jumpToNumber(
    playlist: List<Lesson>,
    player: ExoPlayer,
    retryJob: Array<Job?>,
    model: AppViewModel,
    reconnecting: MutableState<Boolean>,
    bannerCount: androidx.compose.runtime.MutableIntState,
    number: Int,
) {
    val index = playlist.indexOfFirst { it.number == number }
    // A number that no lesson has gives −1 and is ignored, as is an index beyond the player's item
    // count.
    if (index !in 0 until player.mediaItemCount) return
    // Same order as zap: save progress, cancel the pending retry, clear reconnecting, then seek
    // and play.
    persist(player, model)
    retryJob[0]?.cancel()
    reconnecting.value = false
    player.seekTo(index, 0)
    player.play()
    showBanner(bannerCount)
}

private fun readErrorText(state: MutableState<String>): String = state.value

internal fun readCurrentLesson(state: MutableState<Lesson?>): Lesson? = state.value

internal fun readFocusIndex(state: MutableIntState): Int = state.intValue

internal fun readListIndex(state: MutableIntState): Int = state.intValue

private fun readHintShown(state: MutableState<Boolean>): Boolean = state.value

internal fun writeHintShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

private fun readReady(state: MutableState<Boolean>): Boolean = state.value

internal fun writeReady(state: MutableState<Boolean>, ready: Boolean) {
    state.value = ready
}

private fun readMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeMenuOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun readBannerCount(state: MutableIntState): Int = state.intValue

private fun writeBannerCount(state: MutableIntState, count: Int) {
    state.intValue = count
}

private fun readDigits(state: MutableState<String>): String = state.value

private fun readSkipping(state: MutableState<Boolean>): Boolean = state.value

private fun writeSkipping(state: MutableState<Boolean>, skipping: Boolean) {
    state.value = skipping
}

internal fun readRetryCount(state: MutableIntState): Int = state.intValue

private fun readLogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeLogOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

internal fun readUserPaused(state: MutableState<Boolean>): Boolean = state.value

internal fun writeUserPaused(state: MutableState<Boolean>, paused: Boolean) {
    state.value = paused
}

private fun readPipActive(state: MutableState<Boolean>): Boolean = state.value

internal fun writePipActive(state: MutableState<Boolean>, active: Boolean) {
    state.value = active
}

private fun readQualityFocus(state: MutableIntState): Int = state.intValue

private fun readPendingLesson(state: MutableState<Lesson?>): Lesson? = state.value

private fun readPendingAction(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value

private fun writePendingAction(state: MutableState<(() -> Unit)?>, action: (() -> Unit)?) {
    state.value = action
}

private fun writePendingLesson(state: MutableState<Lesson?>, lesson: Lesson?) {
    state.value = lesson
}

/** Cópia da fila atual, para procurar nela enquanto a original pode crescer. */
internal fun playlist(items: List<Lesson>): List<Lesson> = items.toList()

/** "Próximo episódio ▸": o item seguinte da fila. */
internal fun playNext(
    player: ExoPlayer,
    playlist: List<Lesson>,
    model: AppViewModel,
    retryJob: Array<Job?>,
    reconnecting: MutableState<Boolean>,
    bannerCount: MutableIntState,
) = zap(player, playlist, model, retryJob, reconnecting, bannerCount, 1)

/** Qualidade escolhida antes de tocar: guarda a escolha (sessão e aparelho) e começa. */
internal fun chooseQuality(
    choice: MutableMap<String, String>,
    lesson: Lesson,
    model: AppViewModel,
    qualityOptions: MutableState<Lesson?>,
    qualityAction: MutableState<(() -> Unit)?>,
    name: String,
) {
    // The choice is kept for this lesson in the session map and stored on the device as the next
    // default.
    choice[lesson.id] = name
    model.store.quality = name
    // The prompt is cleared and the action taken out before it runs, so it runs at most once even
    // if it opens a prompt again.
    writePendingLesson(qualityOptions, null)
    val action = readPendingAction(qualityAction)
    writePendingAction(qualityAction, null)
    action?.invoke()
}

/** Troca a qualidade do item atual pela barra, mantendo a posição (ao vivo, o ponto ao vivo). */
internal fun changeQuality(
    choice: MutableMap<String, String>,
    model: AppViewModel,
    player: ExoPlayer,
    currentLesson: MutableState<Lesson?>,
    telemetry: SnapshotStateList<String>,
    liveLike: MutableState<Boolean>,
    name: String,
) {
    // Does nothing without a current lesson or when the name is not one of its qualities.
    val lesson = readCurrentLesson(currentLesson) ?: return
    val url = lesson.qualities.firstOrNull { it.name == name }?.url ?: return
    choice[lesson.id] = name
    model.store.quality = name
    note(telemetry, "Trocando a qualidade para ${qualityText(name)}")
    // Index and position are read before the replacement so a non-live item resumes where it was.
    val idx = player.currentMediaItemIndex
    val pos = player.currentPosition
    // The item is rebuilt through mediaItems with the chosen URL, so the current stream-source
    // configuration still applies.
    player.replaceMediaItem(idx, mediaItems(listOf(lesson)) { url }.first())
    if (!liveLike.value) player.seekTo(idx, pos)
    player.prepare()
    player.play()
}

/** "Tentar de novo" na tela de erro: prepara o mesmo item de novo. */
internal fun retry(player: ExoPlayer, error: MutableState<String?>, retries: MutableIntState) {
    // The error is cleared first so the overlay disappears, and the retry count restarts from 0.
    error.value = null
    retries.intValue = 0
    player.prepare()
    player.play()
}

/** Passa ao próximo formato de tela (SCREEN_FORMATS). */
internal fun cycleResize(views: Array<TvPlayerView?>, resizeMode: MutableIntState) {
    // Wraps back to the first format after the last one; the view is updated only when it exists.
    resizeMode.intValue = (resizeMode.intValue + 1) % SCREEN_FORMATS.size
    views[0]?.resizeMode = SCREEN_FORMATS[resizeMode.intValue]
}

/** Ao sair do app, salva o progresso e pausa. */
internal fun observeLifecycle(owner: LifecycleOwner, player: ExoPlayer, model: AppViewModel): DisposableEffectResult {
    // Only ON_STOP is handled: progress is saved, then the player pauses; nothing resumes it
    // automatically on return.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            persist(player, model)
            player.pause()
        }
    }
    // The returned ObserverDispose receives the owner and observer, so the observer can be removed
    // when the effect ends.
    owner.lifecycle.addObserver(observer)
    return ObserverDispose(owner, observer)
}

/** Relato automático: no máximo um por item e motivo. */
internal fun autoReport(
    reported: MutableSet<String>,
    model: AppViewModel,
    telemetry: SnapshotStateList<String>,
    lessonId: String?,
    reason: String,
) {
    // The key is "id|reason", and a Set add returns false for a duplicate, so each pair is
    // reported once; a null id never reports.
    if (lessonId == null || !reported.add("$lessonId|$reason")) return
    model.reportAuto(lessonId, reason)
    note(telemetry, "Problema relatado automaticamente ($reason)")
}

/**
 * A transmissão ao vivo acabou ou pulou de item: volta ao ponto ao vivo dela. Mais de três
 * quedas seguidas (sem um minuto inteiro tocando entre elas) mostram o erro.
 */
internal fun reconnectLive(
    drops: MutableList<Long>,
    player: ExoPlayer,
    playStartedAt: Ref.LongRef,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    reported: MutableSet<String>,
    model: AppViewModel,
    telemetry: SnapshotStateList<String>,
    reconnecting: MutableState<Boolean>,
    index: Int,
) {
    // An index outside the player's items is ignored.
    if (index !in 0 until player.mediaItemCount) return
    val now = System.currentTimeMillis()
    // More than 60 s after playStartedAt clears the earlier drops, so only drops close together
    // accumulate.
    if (now - playStartedAt.element > 60_000) drops.clear()
    drops.add(now)
    val id = player.getMediaItemAt(index).mediaId
    // The fourth drop in a window shows the error and files one automatic report instead of
    // reconnecting again.
    if (drops.size > 3) {
        errorMessage.value = "A transmiss\u00e3o caiu v\u00e1rias vezes. Tente de novo em instantes."
        autoReport(reported, model, telemetry, id, "auto_ao_vivo")
        return
    }
    // The wait grows with the drop count: 1 s after the first drop, 2 s after the second, 3 s
    // after the third.
    reconnecting.value = true
    note(telemetry, "A transmiss\u00e3o parou. Reconectando (${drops.size})")
    // The item index is captured before waiting so a channel change during the delay can be
    // detected.
    val at = player.currentMediaItemIndex
    scope.launch {
        delay(1_000L * drops.size)
        // Trocou de canal enquanto esperava: a reconexão não volta para o anterior.
        if (player.currentMediaItemIndex != at) return@launch
        // Seeking to the default position of a live item puts it back at the live point.
        player.seekToDefaultPosition(index)
        player.prepare()
        player.play()
    }
}

/**
 * Loads the whole queue into the player at the start item and position, logs which server is
 * opened, and starts.
 */
internal fun startPlayback(
    player: ExoPlayer,
    playlist: List<Lesson>,
    startIndex: Int,
    startPosition: Long,
    choice: Map<String, String>,
    model: AppViewModel,
    scope: DisposableEffectScope,
    telemetry: SnapshotStateList<String>,
    bannerCount: androidx.compose.runtime.MutableIntState,
) {
    // Every item gets its URL through urlOf, so session choices and defaults apply to the whole
    // queue.
    player.setMediaItems(mediaItems(playlist) { urlOf(choice, model, it) }, startIndex, startPosition)
    playlist.getOrNull(startIndex)?.let { lesson ->
        val url = urlOf(choice, model, lesson)
        // A URL that fails to parse, or has no host, logs an empty host.
        val host = runCatching { Uri.parse(url).host }.getOrNull().orEmpty()
        // Any URL containing "m3u8", in any case, is logged as HLS; everything else as a direct
        // stream.
        val mode = if (url.lowercase().contains("m3u8")) "HLS" else "fluxo direto"
        val chosen = choice[lesson.id]?.let { " \u00b7 $it" }.orEmpty()
        note(telemetry, "Abrindo no servidor $host ($mode)$chosen")
    }
    // playWhenReady rather than play(), so playback starts as soon as enough is buffered.
    player.prepare()
    player.playWhenReady = true
    // The banner announces the first item as soon as playback is requested.
    showBanner(bannerCount)
}

/**
 * A escolha de qualidade só aparece quando o episódio tem mais de uma opção.
 * Os demais reproduzem direto.
 */
internal fun playerDisposableEffect(
    playlist: MutableList<Lesson>,
    model: AppViewModel,
    canal: String,
    item: String,
    player: ExoPlayer,
    currentLesson: MutableState<Lesson?>,
    choice: Map<String, String>,
    telemetry: SnapshotStateList<String>,
    bannerCount: androidx.compose.runtime.MutableIntState,
    qualityAction: MutableState<(() -> Unit)?>,
    qualityOptions: MutableState<Lesson?>,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    autoReported: MutableSet<String>,
    reconnecting: MutableState<Boolean>,
    liveLike: MutableState<Boolean>,
    retryCount: MutableIntState,
    stalls: MutableList<Long>,
    buffering: MutableState<Boolean>,
    unstable: MutableState<Boolean>,
    swapped: MutableSet<String>,
    agentTries: MutableMap<String, Int>,
    reserveUsed: MutableMap<String, Int>,
    retryJob: Array<Job?>,
    renewals: MutableIntState,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // The queue is cleared and refilled with the model's playlist for the channel, then copied so
    // later appends do not shift the start lookup.
    playlist.clear()
    playlist.addAll(model.playlistFor(canal, item))
    val list = playlist.toList()
    // An id that is not in the list starts at index 0.
    val startIndex = list.indexOfFirst { it.id == item }.coerceAtLeast(0)
    val startLesson = list.getOrNull(startIndex)
    val startId = startLesson?.id.orEmpty()
    // Retoma 2 s antes da posição salva quando o episódio não foi concluído e passou dos 5 s.
    val progress = model.progress(startId)
    // Example: a saved position of 125,000 ms not marked done resumes at 123,000 ms; 4,000 ms, or
    // a finished item, starts at 0.
    val startPosition =
        if (progress != null && !progress.done && progress.positionMs > 5000L) {
            progress.positionMs - 2000
        } else {
            0L
        }
    // The current lesson is set before playback starts, so the banner and the prompt have a lesson
    // right away.
    currentLesson.value = list.getOrNull(startIndex)
    readCurrentLesson(currentLesson)?.let { model.remember(it) }

    // The start is wrapped so it can run now or later from the quality prompt.
    val begin = { startPlayback(player, list, startIndex, startPosition, choice, model, effectScope, telemetry, bannerCount) }
    val opt = list.getOrNull(startIndex)
    // With more than one quality, the start action and the prompt lesson are set, and
    // chooseQuality runs the action once a quality is picked.
    if (opt != null && opt.qualities.size > 1) {
        writePendingAction(qualityAction, begin)
        writePendingLesson(qualityOptions, opt)
    } else {
        begin()
    }

    // Holders kept across listener callbacks: last media id, live item index (unset at first),
    // time playing started, live drop times, last ready flag and stall start time.
    val lastMediaId = Ref.ObjectRef<String?>().apply { element = startLesson?.id }
    val liveIndex = Ref.IntRef().apply { element = C.INDEX_UNSET }
    val playStartedAt = Ref.LongRef().apply { element = System.currentTimeMillis() }
    val liveDrops = mutableListOf<Long>()
    val lastReady = Ref.BooleanRef()
    val stallStartedAt = Ref.LongRef()
    // The listener receives the same queue, maps and states as the screen, so its changes show up
    // in the UI and the helpers.
    val listener = PlayerEventListener(
        liveIndex,
        lastMediaId,
        player,
        liveDrops,
        playStartedAt,
        scope,
        errorMessage,
        autoReported,
        model,
        telemetry,
        reconnecting,
        liveLike,
        playlist,
        currentLesson,
        retryCount,
        bannerCount,
        canal, choice, stallStartedAt, lastReady, stalls, buffering, unstable, swapped, agentTries,
        reserveUsed, retryJob, renewals,
        item,
    )
    // The listener is attached after playback has been started or deferred.
    player.addListener(listener)
    // DisposeHandler receives the retry slot, the player, the listener and the model for this
    // effect's disposal.
    return DisposeHandler(retryJob, player, listener, model)
}
