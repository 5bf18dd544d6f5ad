/*
 * Holds one lesson record as immutable values: identifiers and a main URL, fallback URLs and
 * qualities, season and episode numbering, and display metadata such as rating, plot, images and
 * cast.
 */
package com.zenvevex.app.data

/**
 * Only the first six fields are required, and the rest default to zero, false, an empty string or
 * an empty list, so a record can be built from partial data; the generated equals, hashCode and
 * copy cover every field, lists included.
 */
data class Lesson(
    val id: String,
    val course: String,
    val module: String,
    val title: String,
    val url: String,
    val logo: String,
    val number: Int = 0,
    val qualities: List<Quality> = emptyList(),
    val reserves: List<String> = emptyList(),  // URLs de reserva
    val unstable: Boolean = false,
    val series: Boolean = false,
    val episodeCount: Int = 0,
    val seasonCount: Int = 0,
    val season: Int = 0,
    val episode: Int = 0,
    val label: String = "",
    val guide: Boolean = false,
    val sequence: Boolean = false,
    val rating: Float = 0f,
    val year: Int = 0,
    val genre: String = "",
    val plot: String = "",
    val backdrop: String = "",       // URL de imagen de fondo
    val runtime: Int = 0,
    val epName: String = "",         // Nombre del episodio
    val thumb: String = "",          // Thumbnail del episodio
    val cast: List<CastMember> = emptyList(),
    val director: String = "",
    val writer: String = "",
    val studio: String = "",
    val certification: String = "",
    val tagline: String = ""
)
