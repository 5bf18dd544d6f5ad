package com.zenvevex.app.ui

class SeasonKeyLambda(val key: kotlin.jvm.functions.Function1<Int,kotlin.Any>,
                      val items: List<Int>) : kotlin.jvm.functions.Function1<Int,kotlin.Any> {
  /**
   * Maps a list index to its season number's key; an out-of-range index throws.
   */
  override operator fun invoke(p1: Int): kotlin.Any = key(items.get(p1))
}
