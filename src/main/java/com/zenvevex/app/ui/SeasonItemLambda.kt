package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class SeasonItemLambda(val items: List<Int>,
                       val seasonState: androidx.compose.runtime.MutableIntState) : kotlin.jvm.functions.Function4<LazyItemScope,Int,androidx.compose.runtime.Composer,Int,kotlin.Unit> {
  override operator fun invoke(p1: LazyItemScope,
                               p2: Int,
                               p3: androidx.compose.runtime.Composer,
                               p4: Int) {
    sourceInformation(p3, "C152@7074L22:LazyDsl.kt#428nma")
    var dirty : Int = p4
    if (p4 and 6 == 0) dirty = p4 or if (p3.changed(p1)) 4 else 2
    if (p4 and 48 == 0) dirty = dirty or if (p3.changed(p2)) 32 else 16
    // skip when neither the scope nor the index changed
    if (dirty and 147 != 146 || !p3.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      val season : Int = items.get(p2)
      p3.startReplaceGroup(2049250840)
      // For example, season 2 gives "Temporada 2".
      val text : String = "Temporada " + season
      // The button is marked focused only for the season currentSeason reads from seasonState.
      val focused : Boolean = season == currentSeason(seasonState)
      // remembered click handler, recreated only when the season changes
      p3.startReplaceGroup(1451579984)
      val changed : Boolean = p3.changed(season)
      var remembered : Any? = p3.rememberedValue()
      // Empty means nothing is stored yet on first composition. A changed season also rebuilds the
      // handler, so a reused slot never selects the old season.
      if (changed || remembered === androidx.compose.runtime.Composer.Empty) {
        remembered = SeasonSelectLambda(season, seasonState)
        p3.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick = remembered as kotlin.jvm.functions.Function0<kotlin.Unit>
      p3.endReplaceGroup()
      TvButton(text, onClick, null, focused, null, false, p3, 0, 52)
      p3.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      p3.skipToGroupEnd()
    }
  }
}
