/*
 * Turns an index into a zap call. The index goes last, after the captured player, lesson list,
 * view model, job slots, Boolean state and int state, and those captures are cast back from their
 * erased types on every call.
 */
package com.zenvevex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.Lesson
import kotlinx.coroutines.Job

class LessonIndexCallback(
    private val player: ExoPlayer,
    private val list: List<*>,
    private val model: AppViewModel,
    private val jobs: Array<Job?>,
    private val state: MutableState<*>,
    private val intState: MutableIntState
) : (Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int) {
        return zap(player, list as List<Lesson>, model, jobs, state as MutableState<Boolean>, intState, index)
    }
}
