package com.zenvevex.app

import com.zenvevex.app.data.Lesson

/**
 * Estado de um grupo: aulas já carregadas, total, página atual, se há mais páginas,
 * carregamento em andamento e erro.
 */
data class GroupState(
    val lessons: List<Lesson> = emptyList(),
    val total: Int = 0,
    val page: Int = 0,
    val hasMore: Boolean = true,
    val loading: Boolean = false,
    val error: String? = null,
)
