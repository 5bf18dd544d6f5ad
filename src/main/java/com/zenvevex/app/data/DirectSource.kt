/*
 * Stateless singleton that maps a lesson to a Media3 item with no extra lookup.
 */
package com.zenvevex.app.data

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

// Builds a playable item straight from the lesson's URL.
object DirectSource : VideoSource {

    /**
     * The lesson id becomes the media id, the title goes into metadata, and guessMime on that URL
     * sets the MIME type.
     */
    override fun mediaItem(lesson: Lesson): MediaItem =
        MediaItem.Builder()
            .setUri(lesson.url)
            .setMediaId(lesson.id)
            .setMimeType(guessMime(lesson.url))
            .setMediaMetadata(MediaMetadata.Builder().setTitle(lesson.title).build())
            .build()
}
