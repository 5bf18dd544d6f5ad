/*
 * Detaches the live listener and releases the player once the effect ends.
 */
package com.zenvevex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerDispose(
  private val player: ExoPlayer,
  private val listener: LiveScreenPlayerListener,
) : DisposableEffectResult {
  override fun dispose() {
    player.removeListener(listener)
    // A released player cannot be used again, so a new screen needs a new player.
    player.release()
  }
}
