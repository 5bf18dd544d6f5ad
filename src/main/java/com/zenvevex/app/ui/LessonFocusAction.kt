/*
 * Binds one lesson to a focus callback, so invoking it reports that lesson.
 */
package com.zenvevex.app.ui

import com.zenvevex.app.data.Lesson

class LessonFocusAction(
    private val onFocused: (Lesson) -> Unit,
    private val lesson: Lesson,
) : () -> Unit {
    override fun invoke() {
        onFocused(lesson)
    }
}
