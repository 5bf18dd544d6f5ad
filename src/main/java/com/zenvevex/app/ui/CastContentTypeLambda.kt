/*
 * Applies contentType to the cast member at the given index; an out-of-range index throws.
 */
package com.zenvevex.app.ui

class CastContentTypeLambda(val contentType: (com.zenvevex.app.data.CastMember) -> kotlin.Any?,
                            val items: List<com.zenvevex.app.data.CastMember>) : (Int) -> kotlin.Any? {
  override operator fun invoke(p1: Int): kotlin.Any? = contentType(items.get(p1))
}
