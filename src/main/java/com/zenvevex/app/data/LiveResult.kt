/*
 * Outcome of loading the live schedule: a schedule, no access, or a failure with a message.
 */
package com.zenvevex.app.data

sealed interface LiveResult {
    data class Ok(val schedule: LiveSchedule) : LiveResult
    data object NoAccess : LiveResult
    data class Failed(val message: String) : LiveResult
}
