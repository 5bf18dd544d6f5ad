/*
 * Composable item content that renders the lesson at index p2 of items with OptionRow, passing the
 * view model, the lessons in eps, lastId as currentId and compact as compactWatch.
 */
package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.Lesson

class OptionItemLambda(val items: List<com.zenvevex.app.data.Lesson>,
                       val vm: AppViewModel,
                       val eps: List<com.zenvevex.app.data.Lesson>,
                       val shown: List<com.zenvevex.app.data.Lesson>,
                       val lastId: String,
                       val compact: Boolean) {
  @Composable
  operator fun invoke(p1: LazyItemScope, p2: Int) {
    val opt : Lesson =
        items.get(p2)
    val position : Int = p2
    // index is the position p2 in items, while total is the size of shown.
    OptionRow(
      model = vm,
      lessons = eps,
      lesson = opt,
      index = position,
      total = shown.size,
      currentId = lastId,
      compactWatch = compact,
    )
  }
}
