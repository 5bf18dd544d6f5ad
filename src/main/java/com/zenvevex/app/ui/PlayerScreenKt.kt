package com.zenvevex.app.ui

import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.Lesson
import com.zenvevex.app.data.qualityAudio
import com.zenvevex.app.data.qualityOnly
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// ─── Troca de canal, progresso e escolha de qualidade ─────────────────────────────────────────

// Registro mais recente primeiro, limitado a 60 linhas.
internal fun addNote(log: SnapshotStateList<String>, text: String) {
    // The newest entry goes first and the oldest are dropped from the end, keeping at most 60.
    log.add(0, SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()) + "  " + text)
    while (log.size > 60) {
        log.removeAt(log.size - 1)
    }
}

private fun defaultQuality(model: AppViewModel, lesson: Lesson): String {
    val names = lesson.qualities.map { it.name }
    val remembered = model.store.quality
    if (remembered in names) return remembered
    // Only called when the lesson has at least two qualities. With no remembered audio, the first
    // option's audio is used.
    val preferredAudio = remembered.qualityAudio().ifBlank { names.first().qualityAudio() }
    // If no option shares that audio, all options stay candidates.
    val sameAudio = names.filter { it.qualityAudio() == preferredAudio }.ifEmpty { names }
    // HD puro é a escolha padrão; sem ele, fica a última opção.
    return sameAudio.firstOrNull { it.qualityOnly() == "HD" } ?: sameAudio.last()
}

internal fun urlOf(
    choice: Map<String, String>,
    model: AppViewModel,
    lesson: Lesson,
): String {
    // A lesson with a single quality always plays its own url.
    if (lesson.qualities.size < 2) return lesson.url
    val name = choice[lesson.id] ?: defaultQuality(model, lesson)
    // A remembered or chosen name that no longer exists falls back to the lesson url.
    return lesson.qualities.firstOrNull { it.name == name }?.url ?: lesson.url
}

internal fun maybeLoadMore(
    playlist: MutableList<Lesson>,
    model: AppViewModel,
    canal: String,
    scope: CoroutineScope,
    player: ExoPlayer,
    choice: Map<String, String>,
    currentIndex: Int,
) {
    // Fetches more when three or fewer items remain, e.g. size 20 and index 17.
    if (playlist.size - currentIndex > 3) return
    if (!model.groupState(canal).hasMore) return
    // Loads more only when the local playlist still mirrors the model's list for this channel.
    if (model.lessonsOf(canal).size != playlist.size) return
    scope.launch {
        val before = playlist.size
        if (!model.loadMore(canal)) return@launch
        val all = model.lessonsOf(canal)
        if (all.size <= before) return@launch
        // The player queue must still match the playlist length, so appended items keep the same
        // indices in both lists.
        if (player.mediaItemCount != before) return@launch
        // Copies the new tail out of the model's list before appending it to both the playlist and
        // the player.
        val added = all.subList(before, all.size).toList()
        playlist.addAll(added)
        player.addMediaItems(mediaItems(added) { urlOf(choice, model, it) })
    }
}

internal fun persist(
    player: ExoPlayer,
    model: AppViewModel,
    forceDone: Boolean = false,
) {
    val item = player.currentMediaItem ?: return
    val dur = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
    val pos = player.currentPosition
    // Counts as done at 92% of the duration, e.g. 600000 ms needs 552000 ms; an unknown duration
    // becomes 0 and is done only when forced.
    val done = forceDone || (dur > 0 && pos >= dur * 0.92)
    model.saveProgress(item.mediaId, pos, dur, done)
}

internal fun showBanner(bannerCount: androidx.compose.runtime.MutableIntState) {
    // Each call produces a new value, so repeated calls still change the state.
    writeBannerCount(bannerCount, readBannerCount(bannerCount) + 1)
}

private fun readMuted(state: MutableState<Boolean>): Boolean = state.value

private fun writeMuted(state: MutableState<Boolean>, muted: Boolean) {
    state.value = muted
}

private fun zap(
    player: ExoPlayer,
    playlist: List<Lesson>,
    model: AppViewModel,
    hideJob: Array<Job?>,
    hintShown: MutableState<Boolean>,
    bannerCount: androidx.compose.runtime.MutableIntState,
    delta: Int,
) {
    val count = player.mediaItemCount
    if (count <= 1) return
    // A positive season on the first item marks the list as sequential, which turns off
    // wrap-around.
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
    // Progress is saved before seeking, because after the seek the current item is already the
    // next one.
    persist(player, model)
    hideJob[0]?.cancel()
    writeHintShown(hintShown, false)
    // Wraps around both ends, e.g. with 10 items index 9 + 1 gives 0 and index 0 - 1 gives 9;
    // adding count keeps it non-negative.
    val next = (player.currentMediaItemIndex + delta + count) % count
    player.seekTo(next, 0)
    player.play()
    showBanner(bannerCount)
}

private fun jumpToNumber(
    playlist: List<Lesson>,
    player: ExoPlayer,
    hideJob: Array<Job?>,
    model: AppViewModel,
    hintShown: MutableState<Boolean>,
    bannerCount: androidx.compose.runtime.MutableIntState,
    number: Int,
) {
    val index = playlist.indexOfFirst { it.number == number }
    // A missing number gives -1 and is rejected here, as is an index beyond the player's queue.
    if (index !in 0 until player.mediaItemCount) return
    persist(player, model)
    hideJob[0]?.cancel()
    writeHintShown(hintShown, false)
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

private fun startPlayback(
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
    // The queue, start index and start position are set together before prepare, so playback opens
    // at the resume point.
    player.setMediaItems(mediaItems(playlist) { urlOf(choice, model, it) }, startIndex, startPosition)
    playlist.getOrNull(startIndex)?.let { lesson ->
        val url = urlOf(choice, model, lesson)
        // An unparsable url leaves the host empty in the note.
        val host = runCatching { Uri.parse(url).host }.getOrNull().orEmpty()
        // The HLS label is only a guess from the url text and is used solely for the note.
        val mode = if (url.lowercase().contains("m3u8")) "HLS" else "fluxo direto"
        val chosen = choice[lesson.id]?.let { " \u00b7 $it" }.orEmpty()
        addNote(telemetry, "Abrindo no servidor $host ($mode)$chosen")
    }
    player.prepare()
    player.playWhenReady = true
    showBanner(bannerCount)
}

/**
 * A escolha de qualidade só aparece quando o episódio tem mais de uma opção.
 * Os demais reproduzem direto.
 */
private fun playlistEffect(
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
    stalled: MutableState<Boolean>,
    loggedErrors: MutableSet<String>,
    ready: MutableState<Boolean>,
    skipping: MutableState<Boolean>,
    retryCount: MutableIntState,
    initialPlaylist: MutableList<Lesson>,
    userPaused: MutableState<Boolean>,
    pipActive: MutableState<Boolean>,
    openedOnPlay: MutableSet<String>,
    doneAtOpen: MutableMap<String, Boolean>,
    remainOnPlayIds: Map<String, String>,
    hideJob: Array<Job?>,
    skipCount: MutableIntState,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    playlist.clear()
    playlist.addAll(model.playlistFor(canal, item))
    val list = playlist.toList()
    // If the requested item is missing, playback starts at the first lesson.
    val startIndex = list.indexOfFirst { it.id == item }.coerceAtLeast(0)
    val startLesson = list.getOrNull(startIndex)
    val startId = startLesson?.id.orEmpty()
    // Retoma 2 s antes da posição salva quando o episódio não foi concluído e passou dos 5 s.
    val progress = model.progress(startId)
    val startPosition =
        if (progress != null && !progress.done && progress.positionMs > 5000L) {
            // Example: 65000 ms saved gives a start at 63000 ms, while 4000 ms saved gives a start
            // at 0.
            progress.positionMs - 2000
        } else {
            0L
        }
    currentLesson.value = list.getOrNull(startIndex)
    readCurrentLesson(currentLesson)?.let { model.remember(it) }

    val begin = { startPlayback(player, list, startIndex, startPosition, choice, model, effectScope, telemetry, bannerCount) }
    val opt = list.getOrNull(startIndex)
    // When there are several qualities, playback is deferred and the pending action runs once a
    // quality is chosen.
    if (opt != null && opt.qualities.size > 1) {
        writePendingAction(qualityAction, begin)
        writePendingLesson(qualityOptions, opt)
    } else {
        begin()
    }

    val sessionLabel = list.getOrNull(startIndex)?.id
    val lastMediaId = Ref.ObjectRef<String?>().apply { element = sessionLabel }
    val lastWindow = Ref.IntRef().apply { element = C.INDEX_UNSET }
    val advancedUntil = Ref.LongRef().apply { element = System.currentTimeMillis() }
    val stallTicks = mutableListOf<Long>()
    val stallAlerted = Ref.BooleanRef()
    val lastAdSkipMs = Ref.LongRef()
    val listener = PlayerListener(
        lastWindow,
        lastMediaId,
        player,
        stallTicks,
        advancedUntil,
        scope,
        stalled,
        loggedErrors,
        model,
        telemetry,
        ready,
        skipping,
        playlist,
        currentLesson,
        retryCount,
        bannerCount,
        canal, choice, lastAdSkipMs, stallAlerted, initialPlaylist, userPaused, pipActive, openedOnPlay, doneAtOpen,
        remainOnPlayIds, hideJob, skipCount,
        item,
    )
    player.addListener(listener)
    return DisposeHandler(hideJob, player, listener, model)
}
