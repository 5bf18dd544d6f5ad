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
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val opt : Lesson =
        items.get(index)
    // The list index doubles as the row's position.
    val position : Int = index
    OptionRow(vm, eps, opt, position, shown.size, lastId, compact)
  }
}
