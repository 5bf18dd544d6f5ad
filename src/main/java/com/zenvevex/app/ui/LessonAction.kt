/*
 * Adapts the player, lesson list, view model, job slots, a state and an int state into a
 * no-argument callback that casts the stored values back to their real types on each call.
 */
package com.zenvevex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.Lesson
import kotlinx.coroutines.Job

class LessonAction(
    private val player: ExoPlayer,
    private val list: List<*>,
    private val model: AppViewModel,
    private val jobs: Array<Job?>,
    private val state: MutableState<*>,
    private val intState: MutableIntState
) : () -> Unit {
    /**
     * Same captures as LessonIndexCallback but with no index; forwards to playNext.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        // The casts are unchecked, so callers must supply a Lesson list and a Boolean state.
        return playNext(player, list as List<Lesson>, model, jobs, state as MutableState<Boolean>, intState)
    }
}
