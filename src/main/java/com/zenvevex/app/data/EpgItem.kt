package com.zenvevex.app.data

// One schedule programme. startTs/endTs are epoch SECONDS for "now" matching.
data class EpgItem(
    val startTs: Long,
    val endTs: Long,
    val time: String,
    val endTime: String,
    val title: String,
    val description: String,
) {
    /**
     * Start is inclusive and end exclusive: with start 100 and end 160, 159 is now but 160 is not.
     */
    fun isNow(nowSec: Long = System.currentTimeMillis() / 1000): Boolean = nowSec in startTs until endTs
}
