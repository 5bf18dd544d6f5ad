package com.zenvevex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.zenvevex.app.AppViewModel
import kotlinx.coroutines.Job

/** What playlistEffect returns: frees the player when the player screen leaves. */
internal class DisposeHandler(
    val retryJob: Array<Job?>,
    val player: ExoPlayer,
    val listener: Player.Listener,
    val vm: AppViewModel,
) : DisposableEffectResult {
    // Saves playback state, stops any pending retry and frees the player.
    override fun dispose() {
        // Runs before release so the playback state is saved while the player still holds it.
        persist(player, vm)
        // Slot 0 is read only now, so a job stored after construction still gets cancelled.
        retryJob[0]?.cancel()
        player.removeListener(listener)
        player.release()
    }
}
