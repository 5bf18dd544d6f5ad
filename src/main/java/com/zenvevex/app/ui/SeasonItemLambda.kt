package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class SeasonItemLambda(val items: List<Int>,
                       val seasonState: androidx.compose.runtime.MutableIntState) {
  @Composable
  operator fun invoke(p1: LazyItemScope, p2: Int) {
    val season : Int = items.get(p2)
    // For example, season 2 gives "Temporada 2".
    val text : String = "Temporada " + season
    // The button is marked only for the season read from seasonState.
    val selected : Boolean = season == seasonState.intValue
    // remembered click handler, recreated only when the season changes
    val onClick = remember(season) { SeasonSelectLambda(season, seasonState) }
    TvButton(text, onClick, primary = selected)
  }
}
