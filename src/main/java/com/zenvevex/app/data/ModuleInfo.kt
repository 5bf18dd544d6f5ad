package com.zenvevex.app.data

data class ModuleInfo(
    val name: String,
    val count: Int,
) {
    /**
     * Blank names, including whitespace-only ones, display as Geral.
     */
    val label: String get() = if (name.isBlank()) "Geral" else name
}
