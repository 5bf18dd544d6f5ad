package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.zenvevex.app.AppViewModel
import com.zenvevex.app.SeriesState
import com.zenvevex.app.data.Lesson

class EpisodeItemLambda(val items: List<com.zenvevex.app.data.Lesson>,
                        val vm: AppViewModel,
                        val state: SeriesState,
                        val eps: List<com.zenvevex.app.data.Lesson>,
                        val lastId: String) : kotlin.jvm.functions.Function4<LazyItemScope,Int,androidx.compose.runtime.Composer,Int,kotlin.Unit> {
  override operator fun invoke(p1: LazyItemScope,
                               p2: Int,
                               p3: androidx.compose.runtime.Composer,
                               p4: Int) {
    sourceInformation(p3, "C152@7074L22:LazyDsl.kt#428nma")
    var dirty : Int = p4
    // The index bits work the same way: 32 if p2 changed, otherwise 16, and only when p4 left them
    // unset.
    if (p4 and 6 == 0) dirty = p4 or if (p3.changed(p1)) 4 else 2
    if (p4 and 48 == 0) dirty = dirty or if (p3.changed(p2)) 32 else 16
    // skip when neither the scope nor the index changed
    if (dirty and 147 != 146 || !p3.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      // The same vm, state, eps and lastId go to every row; only ep varies with the index.
      val ep : Lesson = items.get(p2)
      p3.startReplaceGroup(2050119739)
      EpisodeRow(
        vm = vm,
        state = state,
        episodes = eps,
        ep = ep,
        lastId = lastId,
        composer = p3,
        changed = Lesson.`$stable` shl 9,
      )
      p3.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      p3.skipToGroupEnd()
    }
  }
}
