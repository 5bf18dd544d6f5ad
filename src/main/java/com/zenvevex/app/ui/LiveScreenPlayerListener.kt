package com.zenvevex.app.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.LiveItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class LiveScreenPlayerListener(
  private val buffering: MutableState<Boolean>,
  private val status: MutableState<LiveStatus>,
  private val attempts: MutableState<Int>,
  private val message: MutableState<String>,
  private val scope: CoroutineScope,
  private val vm: AppViewModel,
  private val item: LiveItem,
  private val url: MutableState<String>,
  private val player: ExoPlayer,
) : Player.Listener {
  // Set once a fresh URL was asked for; back to false on STATE_READY.
  private var renewed = false

  // -------- ERROS --------
  override fun onPlayerError(error: PlaybackException) {
    // Walks the whole cause chain, so an HTTP status wrapped inside the playback error is still
    // found. It is null when no response-code exception is present.
    val http =
      generateSequence<Throwable>(error) { it.cause }
        .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
        .firstOrNull()

    when {
      // 401, 403 and 410 ask for a fresh URL once. A null result marks the stream as ended rather
      // than retrying; a refusal of the fresh URL shows the failure.
      http != null && http.responseCode in listOf(401, 403, 410) -> {
        if (renewed) {
          status.value = LiveStatus.Failed
          message.value =
            "O acesso a esta transmissão foi encerrado. Renove seu acesso ou procure o fornecedor."
          return
        }
        renewed = true
        // Token expirou: pede uma URL nova e tenta uma vez.
        scope.launch {
          val fresh = vm.freshLiveUrl(item.slug)
          if (fresh != null) {
            url.value = fresh
            startPlayback(player, fresh)
          } else {
            status.value = LiveStatus.Ended
            message.value = "Este programa ao vivo terminou."
          }
        }
      }
      http != null && http.responseCode == 404 -> {
        // A transmissão ainda não começou: aguarda e tenta de novo.
        status.value = LiveStatus.Waiting
        message.value = "Aguardando o início da transmissão…"
        scope.launch {
          delay(6000)
          startPlayback(player, url.value)
        }
      }
      // This check must stay after the HTTP cases, because a response-code exception is also an
      // IOException. Moving it earlier would send 404s and expired tokens into reconnect counting.
      generateSequence<Throwable>(error) { it.cause }.any {
        it is java.io.IOException
      } ||
        error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> {
        // Queda de conexão: insiste até 50 vezes.
        attempts.value = attempts.value + 1
        // The counter returns to zero on STATE_READY, so the limit of 50 counts consecutive
        // failures only.
        if (attempts.value <= 50) {
          status.value = LiveStatus.Waiting
          message.value = "Reconectando à transmissão…"
          scope.launch {
            delay(6000)
            startPlayback(player, url.value)
          }
        } else {
          status.value = LiveStatus.Failed
          message.value = "Não consegui conectar à transmissão. Verifique a internet."
        }
      }
      else -> {
        status.value = LiveStatus.Failed
        message.value = "Não foi possível reproduzir esta transmissão neste aparelho."
      }
    }
  }

  override fun onPlaybackStateChanged(state: Int) {
    // Any state other than buffering clears the spinner, including idle and ended.
    buffering.value = state == Player.STATE_BUFFERING
    if (state == Player.STATE_READY) {
      status.value = LiveStatus.Playing
      attempts.value = 0
      renewed = false
    }
    if (state == Player.STATE_ENDED) {
      status.value = LiveStatus.Ended
      message.value = "A transmissão terminou."
    }
  }
}
