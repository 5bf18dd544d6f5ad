package com.zenvevex.app.data

import com.zenvevex.app.ALL_MODULES

data class ModuleInfo(
    val name: String,
    val count: Int,
) {
    /**
     * Blank names, including whitespace-only ones, display as Geral.
     * The whole group (ALL_MODULES) displays as Todos.
     */
    val label: String get() = if (name == ALL_MODULES) "Todos" else if (name.isBlank()) "Geral" else name
}
