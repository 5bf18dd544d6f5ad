/*
 * Acts as the Context-to-view factory for a TvPlayerView. Given a Context, it calls
 * createPlayerView with the captured player, view holder array, six Compose states, two int
 * states, lesson list, view model and job slots, then returns the view that call builds. The
 * factory keeps no state of its own.
 */
package com.zenvevex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.Lesson
import kotlinx.coroutines.Job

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
    @Suppress("UNCHECKED_CAST")
    override fun invoke(context: Context): TvPlayerView {
        // The state casts follow parameter order: the first, fourth, fifth and sixth states must
        // hold Boolean, the second a nullable Lesson and the third a String.
        return createPlayerView(
            context, player, views, firstState as MutableState<Boolean>, secondState as MutableState<Lesson?>,
            thirdState as MutableState<String>, list as List<Lesson>, model, jobs, fourthState as MutableState<Boolean>,
            firstIntState, fifthState as MutableState<Boolean>, secondIntState, sixthState as MutableState<Boolean>
        )
    }
}
