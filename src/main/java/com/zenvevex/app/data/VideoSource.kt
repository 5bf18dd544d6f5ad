package com.zenvevex.app.data

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes

/** Provedor dos vídeos. */
interface VideoSource {
    fun mediaItem(lesson: Lesson): MediaItem
}

/**
 * Matches on the lowercased URL, so case does not matter; null leaves the type unset.
 */
fun guessMime(url: String): String? {
    val u = url.lowercase()
    return when {
        u.contains(".m3u8") || u.contains("m3u8?") ||
            u.contains("type=m3u8") || u.contains("output=m3u8") ->
            MimeTypes.APPLICATION_M3U8
        u.contains(".mpd") -> MimeTypes.APPLICATION_MPD
        else -> null   // demais formatos: sem tipo definido
    }
}

/** Alterna entre o formato do link e o alternativo (MP4 ↔ HLS) usando a mesma URL. */
fun otherFormat(item: MediaItem): MediaItem {
    // Any type other than HLS, including none or DASH, switches to HLS; only HLS switches to MP4.
    val want = if (item.localConfiguration?.mimeType == MimeTypes.APPLICATION_M3U8)
        MimeTypes.VIDEO_MP4 else MimeTypes.APPLICATION_M3U8
    return item.buildUpon().setMimeType(want).build()
}
