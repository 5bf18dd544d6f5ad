/*
 * Immutable value holding an update's numeric code, version text, URL, mandatory flag and notes.
 */
package com.zenvevex.app.data

data class AppUpdate(
    val code: Long,
    val version: String,
    val url: String,
    val mandatory: Boolean,
    val notes: String,
)
