package com.zenvevex.app

import com.zenvevex.app.data.ModuleInfo

/** 模块列表加载状态 */
data class ModulesState(
    val list: List<ModuleInfo> = emptyList(),
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val error: String? = null,
)
