/*
 * Fetches one page of search results from the remote API and turns the reply into a PageResult.
 * The term is URL-encoded and the page number is appended as query parameters to the URL built by
 * Repository.apiUrl. A missing response, HTTP 403 or an explicit denial in the JSON becomes
 * NoAccess or Failed. A 200 reply is mapped entry by entry into Lesson objects.
 */
package com.zenvevex.app.data

import java.net.URLEncoder
import org.json.JSONObject

/**
 * Uma página da busca oficial.
 */
internal suspend fun searchPage(creds: Credentials, term: String, page: Int): PageResult {
    val url = Repository.apiUrl(creds, "busca") +
        "&q=" + URLEncoder.encode(term, "UTF-8") +
        "&pagina=" + page
    // A null from Repository.get ends the search with a connection message. Otherwise first holds
    // the HTTP status and second the body text.
    val resp = Repository.get(url, 15_000, 25_000)
        ?: return PageResult.Failed("Sem conexão com o servidor. Verifique a internet.")

    return when (resp.first) {
        200 -> try {
            val root = JSONObject(resp.second)
            // A missing "acesso" counts as allowed, so only an explicit false turns a 200 reply
            // into NoAccess.
            if (!root.optBoolean("acesso", true)) {
                PageResult.NoAccess
            } else {
                // This return leaves the whole function with Failed when "videos" is absent or not
                // an array. No exception is thrown, so the catch below is not involved.
                val arr = root.optJSONArray("videos")
                    ?: return PageResult.Failed("Resposta inesperada do servidor.")
                val out = mutableListOf<Lesson>()
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped, so the result can hold fewer items
                    // than the array.
                    val o = arr.optJSONObject(i) ?: continue
                    val url = Repository.streamUrl(o)
                    // Série não precisa de vídeo direto; o resto precisa.
                    if (url.isEmpty() && !o.optBoolean("serie", false)) continue
                    // Missing numbers become 0 and missing strings become empty through the opt
                    // getters. A blank title falls back to "Vídeo".
                    out.add(
                        Lesson(
                            id = o.optString("id"),
                            course = o.optString("grupo"),
                            module = o.optString("modulo"),
                            title = o.optString("titulo").ifBlank { "Vídeo" },
                            url = url,
                            logo = o.optString("capa"),
                            qualities = Repository.qualities(o),
                            reserves = Repository.reserves(o),
                            unstable = Repository.isUnstable(o),
                            series = o.optBoolean("serie", false),
                            episodeCount = o.optInt("episodios"),
                            seasonCount = o.optInt("temporadas"),
                            guide = o.optBoolean("guia", false),
                            sequence = o.optBoolean("sequencia", false),
                            rating = o.optDouble("nota", 0.0).toFloat(),
                            year = o.optInt("ano"),
                            genre = o.optString("genero"),
                            plot = o.optString("sinopse"),
                            backdrop = o.optString("fundo"),
                            runtime = o.optInt("duracao"),
                            cast = Repository.castOf(o),
                            director = o.optString("direcao"),
                            writer = o.optString("roteiro"),
                            studio = o.optString("producao"),
                            certification = o.optString("classificacao"),
                            tagline = o.optString("slogan"),
                        )
                    )
                }
                // When the server omits "total", it defaults to the number of entries kept. A
                // missing "tem_mais" reads as false, so such a reply looks like the last page.
                PageResult.Ok(out, root.optInt("total", out.size), root.optBoolean("tem_mais", false))
            }
        } catch (e: Exception) {
            // A malformed body makes the JSONObject constructor throw, and that is reported with
            // the same message as a missing array.
            PageResult.Failed("Resposta inesperada do servidor.")
        }
        403 -> PageResult.NoAccess
        else -> PageResult.Failed("A busca não respondeu (erro ${resp.first}).")
    }
}
