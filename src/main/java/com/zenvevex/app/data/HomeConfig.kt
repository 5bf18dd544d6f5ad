package com.zenvevex.app.data

/** Configuração da Home: tiles e, se houver, a atualização do app. */
data class HomeConfig(
    val tiles: List<HomeTile>,
    val update: AppUpdate?,
    val access: Boolean = true,
    val renewal: RenewalInfo? = null,
    val groups: List<GroupInfo>? = null,
    val pageSize: Int = 200,
    val hasLive: Boolean = false,
)
