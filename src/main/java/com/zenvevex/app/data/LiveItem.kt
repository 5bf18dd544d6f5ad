/*
 * One schedule entry: text fields, start and end timestamps, display day and time, a minutes
 * count, a live flag and a URL.
 */
package com.zenvevex.app.data

data class LiveItem(
    val id: Int,
    val title: String,
    val description: String,
    val channel: String,
    val slug: String,
    val startTs: Long,
    val endTs: Long,
    val day: String,
    val time: String,
    val minutes: Int,
    val isLive: Boolean,
    val url: String,
)
