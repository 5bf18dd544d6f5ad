/*
 * Click handler for a search result: series lessons open their series view, and all other lessons
 * start playback from search.
 */
package com.zenvevex.app.ui

import com.zenvevex.app.AppViewModel
import com.zenvevex.app.data.Lesson

class SearchLessonAction(private val lesson: Lesson, private val vm: AppViewModel) : () -> Unit {
    override fun invoke() {
        if (lesson.series) {
            this.vm.openSeries(this.lesson);
        } else {
            this.vm.playSearch(this.lesson);
        }
    }
}
