/*
 * Turns a list index into an item key by applying key to items[p1].
 */
package com.zenvevex.app.ui

class CastKeyLambda(val key: (com.zenvevex.app.data.CastMember) -> kotlin.Any,
                    val items: List<com.zenvevex.app.data.CastMember>) : (Int) -> kotlin.Any {
  override operator fun invoke(p1: Int): kotlin.Any = key(items.get(p1))
}
