/*
 * Fetches one group's modules from the "modulos" endpoint and maps the HTTP status and JSON body
 * to a ModulesResult, with a user-facing message for each failure.
 */
package com.zenvevex.app.data

import java.net.URLEncoder
import org.json.JSONObject

internal suspend fun loadModules(c: Credentials, group: String): ModulesResult {
    val url = Repository.apiUrl(c, "modulos") + "&grupo=" + URLEncoder.encode(group, "UTF-8")
    // A null from Repository.get means no response arrived at all.
    val res = Repository.get(url, 15_000, 20_000) ?: return ModulesResult.Failed(
        "Sem conexão com o servidor. Verifique a internet.")
    return when (res.first) {
        200 -> try {
            val o = JSONObject(res.second)
            // A missing "acesso" key counts as true, so only an explicit false gives NoAccess.
            if (!o.optBoolean("acesso", true)) ModulesResult.NoAccess else {
                val arr = o.optJSONArray("modulos")
                    ?: return ModulesResult.Failed("Resposta inesperada do servidor.")
                // Entries that are not objects are dropped, and a missing "qtd" becomes 0.
                ModulesResult.Ok((0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let { ModuleInfo(it.optString("nome"), it.optInt("qtd", 0)) }
                })
            }
        } catch (e: Exception) {
            // Any parse error, such as a body that is not JSON, ends up as this message instead of
            // reaching the caller.
            ModulesResult.Failed("Resposta inesperada do servidor.")
        }
        403 -> ModulesResult.NoAccess
        404 -> ModulesResult.Failed("Este grupo não está disponível para o seu acesso.")
        else -> ModulesResult.Failed("O servidor respondeu com erro ${res.first}.")
    }
}
