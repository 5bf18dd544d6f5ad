package com.zenvevex.app.ui

import com.zenvevex.app.AppViewModel
import com.zenvevex.app.SeriesState
import com.zenvevex.app.data.Lesson

/**
 * Holds the six values fixed at construction and passes them, in this order, to playLessonOrEpisode
 * on every call.
 */
class SeriesPlayAction(val lesson: Lesson?,
                       val model: AppViewModel,
                       val state: SeriesState,
                       val episodes: List<Lesson>,
                       val selected: Lesson?,
                       val options: List<Lesson>) : () -> Unit {
  override operator fun invoke() = playLessonOrEpisode(lesson, model, state, episodes, selected, options)
}
