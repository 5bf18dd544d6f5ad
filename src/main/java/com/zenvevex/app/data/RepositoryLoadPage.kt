/*
 * Requests one page of a group's video catalog from the "videos" endpoint and turns each JSON
 * entry into a Lesson. Filter, order and shuffle are passed on to the server. Entries are read
 * leniently with defaults, and every outcome becomes a PageResult: HTTP statuses, a missing
 * connection and parse errors alike.
 */
package com.zenvevex.app.data

import java.net.URLEncoder
import org.json.JSONObject

// Catálogo paginado; filtro e ordem vão para o servidor.
// `filter` filtra por título; `order` = "" (padrão) | "az" | "za" | "es".
internal suspend fun loadPage(
    c: Credentials, group: String, module: String, page: Int,
    filter: String, order: String, random: Boolean
): PageResult {
    // A blank module becomes "__geral__" and a blank filter is left out. Any order other than
    // "az", "za" or "es" sends no ordem parameter, so the server's default order applies.
    var url = Repository.apiUrl(c, "videos") +
        "&grupo=" + URLEncoder.encode(group, "UTF-8") +
        "&modulo=" + URLEncoder.encode(module.ifBlank { "__geral__" }, "UTF-8") +
        "&pagina=" + page +
        (if (filter.isNotBlank()) "&q=" + URLEncoder.encode(filter, "UTF-8") else "") +
        (if (order == "az" || order == "za" || order == "es") "&ordem=$order" else "") +
        (if (random) "&aleatorio=1" else "")
    val res = Repository.get(url, 15_000, 25_000) ?: return PageResult.Failed(
        "Sem conexão com o servidor. Verifique a internet.")
    return when (res.first) {
        200 -> try {
            val o = JSONObject(res.second)
            // As with modules, only an explicit "acesso": false on a 200 response means NoAccess.
            if (!o.optBoolean("acesso", true)) PageResult.NoAccess else {
                val arr = o.optJSONArray("videos")
                    ?: return PageResult.Failed("Resposta inesperada do servidor.")
                // Entries that are not objects are skipped, so vids can be shorter than the array.
                val vids = (0 until arr.length()).mapNotNull { i ->
                    val v = arr.optJSONObject(i) ?: return@mapNotNull null
                    val src = Repository.streamUrl(v)
                    // Sem stream e sem ser série: fora da lista
                    if (src.isEmpty() && !v.optBoolean("serie", false)) return@mapNotNull null
                    // The fallback number comes from the raw array index, so skipped entries still
                    // use up positions. For example, a third element without "numero" gets 3 even
                    // when an earlier entry was dropped. Without "id", the id becomes
                    // group|titulo.
                    Lesson(
                        id = v.optString("id").ifBlank { group + "|" + v.optString("titulo") },
                        // Cada vídeo traz o próprio módulo; em "__todos__" o do pedido não serve
                        course = group, module = v.optString("modulo", module),
                        title = v.optString("titulo").ifBlank { "Vídeo" },
                        url = src, logo = v.optString("capa"),
                        number = v.optInt("numero", i + 1),
                        qualities = Repository.qualities(v), reserves = Repository.reserves(v),
                        unstable = Repository.isUnstable(v),
                        guide = v.optBoolean("guia", false),
                        series = v.optBoolean("serie", false),
                        sequence = v.optBoolean("sequencia", false),
                        episodeCount = v.optInt("episodios"),
                        seasonCount = v.optInt("temporadas"),
                        rating = v.optDouble("nota", 0.0).toFloat(),
                        year = v.optInt("ano"),
                        genre = v.optString("genero"),
                        plot = v.optString("sinopse"),
                        backdrop = v.optString("fundo"),
                        cast = Repository.castOf(v),
                        director = v.optString("direcao"),
                        writer = v.optString("roteiro"),
                        studio = v.optString("producao"),
                        certification = v.optString("classificacao"),
                        tagline = v.optString("slogan"),
                        runtime = v.optInt("duracao")
                    )
                }
                // Without "total", the count falls back to the entries kept on this page. Without
                // "tem_mais", no further page is assumed.
                PageResult.Ok(vids, o.optInt("total", vids.size), o.optBoolean("tem_mais", false))
            }
        } catch (e: Exception) {
            PageResult.Failed("Resposta inesperada do servidor.")
        }
        // A 409 response carries a limit message in its body, which Repository.limitMessage reads.
        409 -> PageResult.Failed(Repository.limitMessage(res.second))
        429 -> PageResult.Failed("Muitas tentativas. Aguarde um instante.")
        403 -> PageResult.NoAccess
        404 -> PageResult.Failed("Este grupo não está disponível para o seu acesso.")
        else -> PageResult.Failed("O servidor respondeu com erro ${res.first}.")
    }
}
