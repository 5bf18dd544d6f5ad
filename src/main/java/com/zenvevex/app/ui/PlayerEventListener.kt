package com.zenvevex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.Lesson
import com.zenvevex.app.data.otherFormat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Escuta tudo que acontece no player (carregou, pausou, buffering, trocou,
// travou, deu erro, acabou) e trata cada caso.
class PlayerEventListener(
    private val liveIndex: Ref.IntRef,
    private val lastId: Ref.ObjectRef<String?>,
    private val player: ExoPlayer,
    private val liveDrops: MutableList<Long>,
    private val playStartedAt: Ref.LongRef,
    private val scope: CoroutineScope,
    private val errorMessage: MutableState<String?>,
    private val autoReported: MutableSet<String>,
    private val vm: AppViewModel,
    private val log: SnapshotStateList<String>,
    private val reconnecting: MutableState<Boolean>,
    private val liveLike: MutableState<Boolean>,
    private val items: MutableList<Lesson>,
    private val current: MutableState<Lesson?>,
    private val retries: MutableIntState,
    private val bannerTick: MutableIntState,
    private val course: String,
    private val chosen: Map<String, String>,
    private val stallStartedAt: Ref.LongRef,
    private val lastReady: Ref.BooleanRef,
    private val stalls: MutableList<Long>,
    private val buffering: MutableState<Boolean>,
    private val unstable: MutableState<Boolean>,
    private val swapped: MutableSet<String>,
    private val agentTries: MutableMap<String, Int>,
    private val reserveUsed: MutableMap<String, Int>,
    private val retryJob: Array<Job?>,
    private val renewals: MutableIntState,
    private val startId: String
) : Player.Listener {

    /**
     * For an automatic advance while a live stream is tracked, playback goes back to that stream
     * instead of moving on. Any other transition adopts the new item.
     */
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Apesar da duração, também é transmissão ao vivo: devolve pra ela.
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && liveIndex.element >= 0) {
            reconnectLive(
                liveDrops, player, playStartedAt, scope, errorMessage,
                autoReported, vm, log, reconnecting, liveIndex.element
            )
        } else {
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
            // An automatic advance means the previous item played to its end, so it is saved as
            // finished before lastId is overwritten below.
            lastId.element?.let { vm.saveProgress(it, 0, 0, true) }
        }
        liveIndex.element = -1
        liveLike.value = false
        lastId.element = mediaItem?.mediaId
        current.value = mediaItem?.mediaId?.let { id ->
            playlist(items).find { it.id == id }
        }
        current.value?.let { vm.remember(it) }
        // The retry count is per item, so a new item starts back at zero.
        retries.intValue = 0
        showBanner(bannerTick)
        maybeLoadMore(items, vm, course, scope, player, chosen, player.currentMediaItemIndex)
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        buffering.value = state == Player.STATE_BUFFERING
        // Cronômetro de travamento: conta o tempo parado carregando.
        if (state == Player.STATE_BUFFERING && stallStartedAt.element == 0L) {
            stallStartedAt.element = System.currentTimeMillis()
        }
        if (state == Player.STATE_READY && stallStartedAt.element != 0L) {
            val dur = System.currentTimeMillis() - stallStartedAt.element
            // Stalls of 1.5 s or less are not logged. 2340 ms would be logged as "2.3 s".
            if (dur > 1500) {
                note(log, "Ficou parado carregando por ${"%.1f".format(dur / 1000.0)} s")
            }
            stallStartedAt.element = 0L
            playStartedAt.element = System.currentTimeMillis()  // inicio de uma sessao de reproducao
        }
        // Contador de travamentos no ultimo minuto: 3 ou mais marcam a conexao como instavel.
        if (state == Player.STATE_BUFFERING && lastReady.element && player.playWhenReady) {
            val now = System.currentTimeMillis()
            // Entries older than 60 s are dropped first. With stalls at 0 s, 30 s and 70 s, two
            // remain and unstable stays false.
            stalls.removeAll { now - it > 60_000 }
            stalls.add(now)
            unstable.value = stalls.size >= 3
        }
        // This is updated after the stall check, so that check sees the previous state. Only a
        // rebuffer right after READY counts, not the initial load.
        lastReady.element = state == Player.STATE_READY
        if (state == Player.STATE_READY) {
            reconnecting.value = false
            // Recovered: the next drop gets its six retries again.
            retries.intValue = 0
            // An unknown duration is also treated as live, even when the player does not flag the
            // item as live.
            val live = player.isCurrentMediaItemLive || player.duration == C.TIME_UNSET
            liveLike.value = live
            liveIndex.element = if (live) player.currentMediaItemIndex else -1
        }
        if (state == Player.STATE_ENDED) {
            if (liveIndex.element >= 0) {
                reconnectLive(
                    liveDrops, player, playStartedAt, scope, errorMessage,
                    autoReported, vm, log, reconnecting, player.currentMediaItemIndex
                )
            } else {
                // A recorded item reached its end, so it is saved with the finished flag.
                persist(player, vm, true)
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) reconnecting.value = false
    }

    override fun onPlayerError(error: PlaybackException) {
        // Walks the cause chain to the first HTTP status error, if there is one, for the log line.
        val http = generateSequence<Throwable>(error) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()
        vm.reportError(
            "player",
            error.errorCodeName +
                (error.cause?.javaClass?.simpleName?.let { " · $it" } ?: "")
        )
        // Mostra o codigo do erro no log de detalhes. Assim a gente
        // consegue ver o recado real (ex.: "servidor respondeu 403").
        note(
            log,
            "ERRO ${error.errorCodeName}" +
                (http?.let { " · o servidor respondeu ${it.responseCode}" } ?: "") +
                (error.cause?.javaClass?.simpleName?.let { " · $it" } ?: "")
        )
        // Fonte de video que o celular nao consegue abrir: troca de formato
        // e tenta de novo.
        val formatErr = error.errorCode in listOf(
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED
        ) || generateSequence<Throwable>(error) { it.cause }.any { it is UnrecognizedInputFormatException }
        val live = player.currentMediaItem
        // add returns false once the id has been swapped, so each item gets only one format
        // switch. If the second format fails too, handling falls through to the checks below.
        if (formatErr && live != null && swapped.add(live.mediaId)) {
            val li = player.currentMediaItemIndex
            val pos = player.currentPosition
            // The position is read before the swap and restored after it, so playback resumes
            // where it failed.
            // replaceMediaItem would keep the old source (media3 updates a source in place when only
            // the type differs), so the swapped item goes in as a new one and the old one out.
            player.addMediaItem(li + 1, otherFormat(live))
            player.removeMediaItem(li)
            player.seekTo(li, pos)
            player.prepare()
            player.play()
            return
        }
        // O servidor recusou o aplicativo: tenta o provedor como outro
        // aplicativo (outro "disfarce") antes de desistir.
        val recusa = generateSequence<Throwable>(error) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()
        // 403 also counts as expired below, so it reaches that branch only after every alternate
        // agent is used up.
        if (recusa != null && recusa.responseCode in listOf(400, 403, 406) && live != null) {
            val tries = agentTries[live.mediaId] ?: 0
            // Tries are counted per media id. A null result means no alternates remain.
            val disfarce = Net.alternate(tries)
            if (disfarce != null) {
                agentTries[live.mediaId] = tries + 1
                Net.agent = disfarce
                note(log, "O servidor recusou o app (${recusa.responseCode}). Tentando como \"${disfarce.substringBefore('/')}\"")
                val li = player.currentMediaItemIndex
                val pos = player.currentPosition
                player.replaceMediaItem(li, live)
                player.seekTo(li, pos)
                player.prepare()
                player.play()
                return
            }
            Net.agent = Net.APP_AGENT  // esgotou: volta ao normal
        }
        // Acesso vencido/encerrado no servidor (401/403/410): nao adianta insistir.
        val authCode = generateSequence<Throwable>(error) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()?.responseCode
        // A null authCode (no HTTP error) is never in the list, so vencido is false.
        val vencido = authCode in listOf(401, 403, 410)
        // Fornecedores reserva: troca automatica antes da recuperacao.
        val lessonId = live?.mediaId
        val lesson = items.find { it.id == lessonId }
        val reserva = lessonId?.let { reserveUsed[it] } ?: 0
        // Non-network errors switch to a reserve at once. Network errors switch only after two
        // plain retries. Reserves are used once each, in list order.
        if (lessonId != null && lesson != null && !vencido &&
            reserva < lesson.reserves.size &&
            // Falha de rede tambem ganha novas tentativas normais antes de trocar.
            (!isNetwork(error) || retries.intValue >= 2)
        ) {
            reserveUsed[lessonId] = reserva + 1
            // The reserve URL is a new source, so it gets its own format switch.
            swapped.remove(lessonId)
            retries.intValue = 0
            reconnecting.value = false
            note(log, "A fonte falhou. Trocando para o fornecedor reserva ${reserva + 1} de ${lesson.reserves.size}")
            val idx = player.currentMediaItemIndex
            val pos = player.currentPosition
            // live is non-null here because lessonId was taken from it.
            player.replaceMediaItem(idx, live!!.buildUpon().setUri(lesson.reserves[reserva]).build())
            player.seekTo(idx, pos)
            player.prepare()
            player.play()
            return
        }
        // At most three renewals share this listener's counter. The fourth expired error shows the
        // message instead.
        if (vencido && renewals.intValue < 3) {
            renewals.intValue++
            val idx = player.currentMediaItemIndex
            val pos = player.currentPosition
            // Tem acesso a rede aqui: roda numa tarefa (coroutine).
            scope.launch {
                // Uses idx and pos captured before launch, since the player may have moved by the
                // time this runs.
                reloadPlaylist(vm, course, player, startId, items, idx, pos, chosen)
            }
        } else if (vencido) {
            errorMessage.value =
                "O acesso a este vídeo foi encerrado. Renove seu acesso ou procure o fornecedor."
        // Falha de rede: espera e tenta de novo, em vez de desistir logo.
        } else if (isNetwork(error) && retries.intValue < 6) {
            // The delay grows with the count. Live waits 700, 1400, 2100, 2800, 3000, 3000 ms;
            // recordings wait 1500, 3000, 4500, 6000, 7500, 8000 ms. At most six tries are made in a row.
            retries.intValue++
            reconnecting.value = true
            // Retransmissao: tenta rapido (cortes curtos). Gravacao: tenta mais espacado
            // dando tempo para a rede voltar.
            // Quanto mais tentativas, maior a espera (ate o teto).
            val delay = if (liveLike.value || player.duration == C.TIME_UNSET) {
                (700L * retries.intValue).coerceAtMost(3000L)     // ao vivo: rapido (cortes curtos)
            } else {
                (1500L * retries.intValue).coerceAtMost(8000L)    // gravacao: mais espacado
            }
            val idx = player.currentMediaItemIndex
            val pos = player.currentPosition
            val id = live?.mediaId
            // Only one retry is pending at a time. A newer error replaces the older wait.
            retryJob[0]?.cancel()
            retryJob[0] = scope.launch {
                kotlinx.coroutines.delay(delay)
                // So retoma se o player ainda estiver no mesmo video.
                if (player.currentMediaItem?.mediaId == id) {
                    player.seekTo(idx, pos)
                    player.prepare()
                    player.play()
                }
            }
        } else if (isNetwork(error)) {
            // Network retries are exhausted.
            errorMessage.value = "Sem conexão com a internet. Verifique a rede e tente de novo."
            autoReport(autoReported, vm, log, lessonId, "auto_rede")
        } else {
            // Conta a situacao do jeito que ela e e registra o problema
            // automaticamente, separando erro de formato dos demais.
            errorMessage.value =
                "Não foi possível reproduzir este vídeo neste aparelho. " +
                "Tente outro vídeo ou avise o fornecedor."
            // Decoder failures count as format problems too, alongside the parsing errors found
            // above.
            val formato = formatErr ||
                error.errorCode in listOf(
                    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                    PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
                    PlaybackException.ERROR_CODE_DECODING_FAILED,
                    PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
                    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED)
            autoReport(autoReported, vm, log, lessonId,
                if (formato) "auto_formato" else "auto_nao_abre")
        }
    }
}
