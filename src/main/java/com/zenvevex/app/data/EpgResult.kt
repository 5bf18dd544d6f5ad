/*
 * Outcomes of a schedule fetch: a list of items, unavailable, or a failure message.
 */
package com.zenvevex.app.data

sealed interface EpgResult {
    data class Ok(val items: List<EpgItem>) : EpgResult
    data object Unavailable : EpgResult
    data class Failed(val message: String) : EpgResult
}
