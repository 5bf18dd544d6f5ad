/*
 * Loads the live TV grid on the IO dispatcher and splits the response into programmes airing now
 * and upcoming ones. A 403 status or an explicit false 'acesso' flag gives NoAccess, and other
 * failures give Failed with a message.
 */
package com.zenvevex.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * A grade da TV ao vivo: programação em exibição e próximas (endpoint aovivo).
 */
suspend fun Repository.loadLive(c: Credentials): LiveResult = withContext(Dispatchers.IO) {
    val res = Repository.get(
        Repository.apiUrl(c, "aovivo"), 10000, 15000,
    ) ?: return@withContext LiveResult.Failed("Sem conexão com o servidor.")
    val (status, body) = res
    when (status) {
        200 -> Unit
        403 -> return@withContext LiveResult.NoAccess
        else -> return@withContext LiveResult.Failed("O servidor respondeu com erro $status.")
    }
    try {
        val root = JSONObject(body)
        if (!root.optBoolean("acesso", true)) return@withContext LiveResult.NoAccess
        // Local helper that reads the array under the given key from root. A missing key yields an
        // empty list, entries that are not objects are skipped, and absent fields are left at 0,
        // false or empty strings.
        fun itens(chave: String): List<LiveItem> {
            val arr = root.optJSONArray(chave) ?: return emptyList()
            val out = ArrayList<LiveItem>()
            for (i in 0 until arr.length()) {
                val x = arr.optJSONObject(i) ?: continue
                out.add(
                    LiveItem(
                        id = x.optInt("id"),
                        title = x.optString("titulo"),
                        description = x.optString("descricao"),
                        channel = x.optString("canal"),
                        slug = x.optString("slug"),
                        startTs = x.optLong("inicio_ts"),
                        endTs = x.optLong("fim_ts"),
                        day = x.optString("dia"),
                        time = x.optString("hora"),
                        minutes = x.optInt("duracao"),
                        isLive = x.optBoolean("ao_vivo"),
                        url = x.optString("url"),
                    )
                )
            }
            return out
        }
        // Both lists are read from the same root object, so a response that has neither 'agora'
        // nor 'proximos' still gives Ok with two empty lists.
        LiveResult.Ok(LiveSchedule(now = itens("agora"), next = itens("proximos")))
    } catch (e: Exception) {
        LiveResult.Failed("Resposta inesperada do servidor.")
    }
}
