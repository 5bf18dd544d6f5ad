/*
 * Shows the last cell of a lazy video grid for one group. Without an error it shows a spinner and
 * asks the view model to load more. With an error it shows a retry button instead.
 */
package com.zenvevex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenvevex.app.AppViewModel
import com.zenvevex.app.GroupState

class VideoGridFooter(
    private val key: String,
    private val state: GroupState,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Restarts when the key, page or error changes, so each new page triggers one further
        // request; the request is skipped while loading or after a failure.
        LaunchedEffect(key, state.page, state.error) {
            if (state.error == null && !state.loading) vm.loadMore(key)
        }
        Box(
            Modifier.fillMaxWidth().padding(12.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (state.error != null) {
                TvButton("Tentar carregar mais", onClick = { vm.retry(key) })
            } else {
                CircularProgressIndicator(color = brandLight)
            }
        }
    }
}
