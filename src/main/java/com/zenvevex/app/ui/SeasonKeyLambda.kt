/*
 * Derives the item key from the season number at index p1.
 */
package com.zenvevex.app.ui

class SeasonKeyLambda(val key: (Int) -> kotlin.Any,
                      val items: List<Int>) : (Int) -> kotlin.Any {
  override operator fun invoke(p1: Int): kotlin.Any = key(items.get(p1))
}
