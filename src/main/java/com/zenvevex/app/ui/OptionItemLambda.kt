package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.Lesson

class OptionItemLambda(val items: List<com.zenvevex.app.data.Lesson>,
                       val vm: AppViewModel,
                       val eps: List<com.zenvevex.app.data.Lesson>,
                       val shown: List<com.zenvevex.app.data.Lesson>,
                       val lastId: String,
                       val compact: Boolean) : kotlin.jvm.functions.Function4<LazyItemScope,Int,androidx.compose.runtime.Composer,Int,kotlin.Unit> {
  override operator fun invoke(p1: LazyItemScope,
                               p2: Int,
                               p3: androidx.compose.runtime.Composer,
                               p4: Int) {
    sourceInformation(p3, "C188@8866L26:LazyDsl.kt#428nma")
    var dirty : Int = p4
    if (p4 and 6 == 0) dirty = p4 or if (p3.changed(p1)) 4 else 2
    if (p4 and 48 == 0) dirty = dirty or if (p3.changed(p2)) 32 else 16
    // skip when neither the scope nor the index changed
    if (dirty and 147 != 146 || !p3.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
      }
      val opt : Lesson =
          items.get(p2)
      // The list index doubles as the row's position.
      val position : Int = p2
      // The index flags move from bits 16 and 32 up to 1024 and 2048. For example, dirty 34 gives
      // 2048 plus Lesson's stability shifted left by 6. The scope bits 2 and 4 become 128 and 256,
      // which the 0x1c00 mask drops.
      val changed : Int = (Lesson.`$stable` shl 6) or (((dirty and 0x7e) shl 6) and 0x1c00)
      p3.startReplaceGroup(2049777127)
      OptionRow(
        opt = opt,
        position = position,
        episodes = eps,
        total = shown.size,
        vm = vm,
        lastId = lastId,
        compact = compact,
        changed = changed,
        composer = p3,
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
