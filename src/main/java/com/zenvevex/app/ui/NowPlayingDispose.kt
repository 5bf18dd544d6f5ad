/*
 * Clears the view model's now-playing title and kind when the effect leaves composition.
 */
package com.zenvevex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.zenvevex.app.AppViewModel

internal class NowPlayingDispose(private val vm: AppViewModel) : DisposableEffectResult {
  override fun dispose() {
    vm.nowPlaying = ""
    vm.nowKind = ""
  }
}
