/*
 * Wires a live-stream listener onto the player for as long as the composition effect lasts. It
 * returns a disposer that detaches the listener and releases the player.
 */
package com.zenvevex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.LiveItem
import kotlinx.coroutines.CoroutineScope

/** Liga o listener de estado e erros ao player e o libera ao sair da tela. */
internal fun DisposableEffectScope.liveScreenEffect(
  player: ExoPlayer,
  buffering: MutableState<Boolean>,
  status: MutableState<LiveStatus>,
  attempts: MutableState<Int>,
  message: MutableState<String>,
  url: MutableState<String>,
  scope: CoroutineScope,
  vm: AppViewModel,
  item: LiveItem,
): DisposableEffectResult {
  // The listener writes buffering, status, attempts and message, and may replace url with a fresh
  // one, so the screen reads all of them as state.
  val listener = LiveScreenPlayerListener(buffering, status, attempts, message, scope, vm, item, url, player)
  player.addListener(listener)
  // Disposal removes this same listener instance before it releases the player.
  return PlayerDispose(player, listener)
}
