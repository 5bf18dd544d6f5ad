/*
 * Fetches the schedule of one live transmission, identified by a lesson id, and turns it into an
 * EpgResult, with the request and parsing both running on the IO dispatcher. A null response, a
 * non-200 status or unparseable JSON becomes Failed with a message for the user. An unavailable or
 * empty schedule becomes Unavailable.
 */
package com.zenvevex.app.data

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * A programação de uma transmissão ao vivo.
 */
suspend fun Repository.loadEpg(c: Credentials, lessonId: String): EpgResult = withContext(Dispatchers.IO) {
    // The lesson id is URL-encoded before it is appended as the video parameter, so characters
    // such as spaces or ampersands cannot break the query string.
    val res = Repository.get(
        Repository.apiUrl(c, "programacao") + "&video=" + URLEncoder.encode(lessonId, "UTF-8"),
        10000, 15000,
    ) ?: return@withContext EpgResult.Failed("Sem conexão com o servidor.")
    val (status, body) = res
    if (status != 200) return@withContext EpgResult.Failed("O servidor respondeu com erro $status.")
    try {
        val data = JSONObject(body)
        val itens = data.optJSONArray("itens")
        // A missing 'disponivel' counts as false, so the server must set it explicitly; items are
        // read only when the flag is true and the array is non-empty.
        if (!data.optBoolean("disponivel", false) || itens == null || itens.length() == 0)
            return@withContext EpgResult.Unavailable
        val out = ArrayList<EpgItem>()
        for (i in 0 until itens.length()) {
            // Entries that are not objects are skipped, and missing fields come out as 0 for
            // timestamps and as empty strings for text.
            val x = itens.optJSONObject(i) ?: continue
            out.add(
                EpgItem(
                    startTs = x.optLong("inicio_ts"),
                    endTs = x.optLong("fim_ts"),
                    time = x.optString("hora"),
                    endTime = x.optString("fim"),
                    title = x.optString("titulo"),
                    description = x.optString("descricao"),
                )
            )
        }
        EpgResult.Ok(out)
    } catch (e: Exception) {
        EpgResult.Failed("Resposta inesperada do servidor.")
    }
}
