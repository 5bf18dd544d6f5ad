/*
 * Groups live entries into two lists, one for now and one for next.
 */
package com.zenvevex.app.data

data class LiveSchedule(
    val now: List<LiveItem>,
    val next: List<LiveItem>,
)
