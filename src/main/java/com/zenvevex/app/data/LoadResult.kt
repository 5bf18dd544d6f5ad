/*
 * Outcome of loading lessons: a lesson list, or a denial or failure, each with a message.
 */
package com.zenvevex.app.data

sealed interface LoadResult {
    data class Ok(val lessons: List<Lesson>) : LoadResult
    data class Denied(val message: String) : LoadResult
    data class Failed(val message: String) : LoadResult
}
