/*
 * Sets the view model's four now-playing fields to empty strings when the Compose effect that
 * returns this object is disposed.
 */
package com.zenvevex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.zenvevex.app.AppViewModel

class NowPlayingReset(private val vm: AppViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.nowPlaying = ""
        vm.nowKind = ""
        vm.nowVideoId = ""
        vm.nowHost = ""
    }
}
