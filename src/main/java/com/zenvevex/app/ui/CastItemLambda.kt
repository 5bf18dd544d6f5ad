package com.zenvevex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zenvevex.app.data.CastMember

class CastItemLambda(val items: List<com.zenvevex.app.data.CastMember>) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // index must be a valid index into items, or this throws.
    val m : CastMember =
        items.get(index)
    CastCard(m)
  }
}
