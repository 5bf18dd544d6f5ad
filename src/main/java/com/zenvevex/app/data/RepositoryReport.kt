package com.zenvevex.app.data

import java.net.URLEncoder

/** Relata um problema com um vídeo; true se o servidor respondeu 200. */
internal suspend fun report(c: Credentials, lessonId: String, reason: String): Boolean {
    val res = Repository.get(
        Repository.apiUrl(c, "relatar") +
            "&video=" + URLEncoder.encode(lessonId, "UTF-8") +
            "&motivo=" + URLEncoder.encode(reason, "UTF-8"), 10_000, 15_000
    ) ?: return false
    // No response and any non-200 status both return false.
    return res.first == 200
}
