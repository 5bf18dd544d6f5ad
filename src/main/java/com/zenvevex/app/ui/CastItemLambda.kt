package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.zenvevex.app.data.CastMember

class CastItemLambda(val items: List<com.zenvevex.app.data.CastMember>) : kotlin.jvm.functions.Function4<LazyItemScope,Int,androidx.compose.runtime.Composer,Int,kotlin.Unit> {
  override operator fun invoke(p1: LazyItemScope,
                               p2: Int,
                               p3: androidx.compose.runtime.Composer,
                               p4: Int) {
    sourceInformation(p3, "C152@7074L22:LazyDsl.kt#428nma")
    var dirty : Int = p4
    // A flag is computed only when p4 left it unset: 4 if the scope changed, otherwise 2.
    if (p4 and 6 == 0) dirty = p4 or if (p3.changed(p1)) 4 else 2
    if (p4 and 48 == 0) dirty = dirty or if (p3.changed(p2)) 32 else 16
    // skip when neither the scope nor the index changed
    if (dirty and 147 != 146 || !p3.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      // p2 must be a valid index into items, or this throws.
      val m : CastMember =
          items.get(p2)
      p3.startReplaceGroup(2046657814)
      CastCard(
        m = m,
        composer = p3,
        changed = 0,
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
