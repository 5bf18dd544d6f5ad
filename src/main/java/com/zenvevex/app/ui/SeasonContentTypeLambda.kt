/*
 * Applies contentType to the season number stored at index p1 of items.
 */
package com.zenvevex.app.ui

class SeasonContentTypeLambda(val contentType: (Int) -> kotlin.Any?,
                              val items: List<Int>) : (Int) -> kotlin.Any? {
  override operator fun invoke(p1: Int): kotlin.Any? = contentType(items.get(p1))
}
