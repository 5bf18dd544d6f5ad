package com.zenvevex.app

import com.zenvevex.app.data.ModuleInfo

/** Estado do carregamento da lista de módulos. */
data class ModulesState(
    val list: List<ModuleInfo> = emptyList(),
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val error: String? = null,
)
