package com.zenvevex.app.data

import java.net.URLEncoder

/** Relato automático de erros do app; true se o servidor respondeu 200. */
internal suspend fun reportError(c: Credentials, kind: String, message: String, version: String): Boolean {
    // Message is cut to its first 200 characters before encoding.
    val url = Repository.apiUrl(c, "erro_app") +
        "&tipo=" + kind +
        "&msg=" + URLEncoder.encode(message.take(200), "UTF-8") +
        "&v=" + URLEncoder.encode(version, "UTF-8")
    // Timeouts are shorter than other requests; no response returns false.
    val res = Repository.get(url, 6000, 8000) ?: return false
    return res.first == 200
}
