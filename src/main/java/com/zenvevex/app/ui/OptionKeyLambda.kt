/*
 * Builds the item key from both the index and the lesson at that index.
 */
package com.zenvevex.app.ui

class OptionKeyLambda(val key: (Int, com.zenvevex.app.data.Lesson) -> kotlin.Any,
                      val items: List<com.zenvevex.app.data.Lesson>) : (Int) -> kotlin.Any {
  override operator fun invoke(p1: Int): kotlin.Any = key(p1, items.get(p1))
}
