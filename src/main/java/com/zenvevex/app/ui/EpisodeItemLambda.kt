/*
 * Composable item content that picks the lesson at index p2 from items and renders it with
 * EpisodeRow, alongside the view model, series state, full episode list eps and lastId captured at
 * construction.
 */
package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zenvevex.app.AppViewModel
import com.zenvevex.app.SeriesState
import com.zenvevex.app.data.Lesson

class EpisodeItemLambda(val items: List<com.zenvevex.app.data.Lesson>,
                        val vm: AppViewModel,
                        val state: SeriesState,
                        val eps: List<com.zenvevex.app.data.Lesson>,
                        val lastId: String) {
  @Composable
  operator fun invoke(p1: LazyItemScope, p2: Int) {
    val ep : Lesson = items.get(p2)
    EpisodeRow(
      model = vm,
      state = state,
      episodes = eps,
      ep = ep,
      currentId = lastId,
    )
  }
}
