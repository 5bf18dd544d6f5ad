package com.zenvevex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.zenvevex.app.AppViewModel
import kotlinx.coroutines.Job

/**
 * Builds a TvPlayerView for a Context through createPlayerView. Six parameters share MutableState
 * and two share MutableIntState, so a swapped argument still compiles but silently mixes up the
 * states.
 */
class PlayerViewFactory(
    private val player: ExoPlayer,
    private val views: Array<TvPlayerView?>,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
    private val list: List<*>,
    private val model: AppViewModel,
    private val jobs: Array<Job?>,
    private val fourthState: MutableState<*>,
    private val firstIntState: MutableIntState,
    private val fifthState: MutableState<*>,
    private val secondIntState: MutableIntState,
    private val sixthState: MutableState<*>
) : (Context) -> TvPlayerView {
    override fun invoke(context: Context): TvPlayerView {
        return createPlayerView(
            player, views, firstState, secondState, thirdState, list, model, jobs,
            fourthState, firstIntState, fifthState, secondIntState, sixthState, context
        )
    }
}
