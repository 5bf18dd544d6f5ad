package com.zenvevex.app.ui

import androidx.compose.runtime.MutableIntState

/**
 * Remembers one season number, so clicking always selects that exact season.
 */
internal class SeasonSelectLambda(val s: Int,
                                  val seasonState: MutableIntState) : kotlin.jvm.functions.Function0<kotlin.Unit> {
  override operator fun invoke() {
    setCurrentSeason(seasonState, s)
  }
}
