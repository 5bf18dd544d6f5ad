package com.zenvevex.app.data

import org.json.JSONObject

/** URL do portal: só https:// ou http:// passam; qualquer outro valor ou falha → null. */
internal suspend fun portalUrl(c: Credentials): String? {
    val res = Repository.get(Repository.apiUrl(c, "portal"), 10_000, 15_000) ?: return null
    if (res.first != 200) return null
    return try {
        val url = JSONObject(res.second).optString("url")
        if (url.startsWith("https://") || url.startsWith("http://")) url else null
    } catch (e: Exception) { null }
}
