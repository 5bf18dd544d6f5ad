/*
 * Click handler that writes its fixed season number s into the shared seasonState.
 */
package com.zenvevex.app.ui

import androidx.compose.runtime.MutableIntState

internal class SeasonSelectLambda(val s: Int,
                                  val seasonState: MutableIntState) : () -> kotlin.Unit {
  override operator fun invoke() {
    seasonState.intValue = s
  }
}
