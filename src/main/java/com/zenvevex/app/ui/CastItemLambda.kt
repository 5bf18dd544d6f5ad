/*
 * Composable item content: looks up the cast member at index p2 in items and renders it with
 * CastCard; indexes outside items throw.
 */
package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zenvevex.app.data.CastMember

class CastItemLambda(val items: List<com.zenvevex.app.data.CastMember>) {
  @Composable
  operator fun invoke(p1: LazyItemScope, p2: Int) {
    val m : CastMember =
        items.get(p2)
    CastCard(
      member = m,
    )
  }
}
