/*
 * Produces an item key for index p1 by applying key to that lesson.
 */
package com.zenvevex.app.ui

class EpisodeKeyLambda(val key: (com.zenvevex.app.data.Lesson) -> kotlin.Any,
                       val items: List<com.zenvevex.app.data.Lesson>) : (Int) -> kotlin.Any {
  override operator fun invoke(p1: Int): kotlin.Any = key(items.get(p1))
}
