package com.zenvevex.app.data

/** Tile da Home. */
data class HomeTile(
    val id: Int,
    val title: String,
    val description: String,
    val type: String,
    val target: String,
    val color: Long,
) {
    /** Os tipos "breve" e "aovivo" contam como "em breve". */
    val comingSoon: Boolean get() = type == "breve" || type == "aovivo"
}
