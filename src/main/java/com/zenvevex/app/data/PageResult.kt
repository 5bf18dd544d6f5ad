/*
 * Outcome of loading a lesson page: lessons with a total and more-pages flag, no access, or a
 * failure message.
 */
package com.zenvevex.app.data

/** Una pagina de lecciones. */
sealed interface PageResult {
    data class Ok(val lessons: List<Lesson>, val total: Int, val hasMore: Boolean) : PageResult
    data object NoAccess : PageResult
    data class Failed(val message: String) : PageResult
}
