package com.zenvevex.app

import com.zenvevex.app.data.Lesson

/** Estado da janela de episódios de uma série. */
data class SeriesState(
    val seriesId: String,
    val title: String,
    val episodes: List<Lesson> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val cover: String = "",
    val place: String = "",
    val single: Lesson? = null,
    val playKey: String = "",
    val origin: Lesson? = null,
)
