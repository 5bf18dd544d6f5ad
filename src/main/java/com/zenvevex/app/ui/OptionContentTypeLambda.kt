/*
 * Returns null for each index in items; other indexes throw at get.
 */
package com.zenvevex.app.ui

class OptionContentTypeLambda(val items: List<com.zenvevex.app.data.Lesson>) : (Int) -> kotlin.Any? {
  override operator fun invoke(p1: Int): kotlin.Any? {
    items.get(p1)
    return null
  }
}
