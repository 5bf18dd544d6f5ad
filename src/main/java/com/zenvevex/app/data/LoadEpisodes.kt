/*
 * Loads the episodes of a series for a lesson id and maps them to an EpisodesResult on the IO
 * dispatcher. The HTTP status is checked first, and both a 403 and a false 'acesso' flag give
 * NoAccess. The series block then supplies the group, module and title that every episode shares.
 * Each episode object becomes a Lesson, with Repository helpers supplying the stream URL,
 * qualities, reserves, instability flag and cast.
 */
package com.zenvevex.app.data

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Os episódios de uma série.
 */
suspend fun Repository.loadEpisodes(c: Credentials, lessonId: String): EpisodesResult =
    withContext(Dispatchers.IO) {
        val res = Repository.get(
            Repository.apiUrl(c, "episodios") + "&video=" + URLEncoder.encode(lessonId, "UTF-8"),
            12000, 20000,
        ) ?: return@withContext EpisodesResult.Failed("Sem conexão com o servidor. Verifique a internet.")

        val (status, body) = res
        // Only 200 falls through to parsing; for 409 the message comes from
        // Repository.limitMessage, which is given the response body.
        when (status) {
            200 -> Unit
            403 -> return@withContext EpisodesResult.NoAccess
            404 -> return@withContext EpisodesResult.Failed("Série não encontrada.")
            409 -> return@withContext EpisodesResult.Failed(Repository.limitMessage(body))
            else -> return@withContext EpisodesResult.Failed("O servidor respondeu com erro $status.")
        }

        try {
            val data = JSONObject(body)
            // A missing 'acesso' key defaults to true, so only an explicit false denies access.
            if (!data.optBoolean("acesso", true)) return@withContext EpisodesResult.NoAccess

            val serie = data.optJSONObject("serie")
            // When 'serie' is absent, these three values become empty strings rather than null,
            // and the same values are passed to every Lesson built below.
            val serieTitulo = serie?.optString("titulo") ?: ""
            val grupo = serie?.optString("grupo") ?: ""
            val modulo = serie?.optString("modulo") ?: ""

            val episodios = data.optJSONArray("episodios")
                ?: return@withContext EpisodesResult.Failed("Resposta inesperada do servidor.")

            val lista = ArrayList<Lesson>()
            for (i in 0 until episodios.length()) {
                val ep = episodios.optJSONObject(i) ?: continue
                // Episodes whose stream URL comes back empty are dropped, so the list can end up
                // shorter than the array, or even empty.
                val streamUrl = Repository.streamUrl(ep)
                if (streamUrl.isEmpty()) continue

                // The positional arguments fill the id, group, module, series title, stream URL,
                // cover and a fixed 0; everything else is named. Missing integer fields become 0,
                // and a missing 'nota' becomes 0.0 before it is converted to Float.
                lista.add(
                    Lesson(
                        ep.optString("id"),
                        grupo,
                        modulo,
                        serieTitulo,
                        streamUrl,
                        ep.optString("capa"),
                        0,
                        Repository.qualities(ep),
                        Repository.reserves(ep),
                        Repository.isUnstable(ep),
                        season = ep.optInt("temporada"),
                        episode = ep.optInt("episodio"),
                        label = ep.optString("rotulo"),
                        guide = ep.optBoolean("guia", false),
                        sequence = ep.optBoolean("sequencia", false),
                        rating = ep.optDouble("nota", 0.0).toFloat(),
                        year = ep.optInt("ano"),
                        genre = ep.optString("genero"),
                        plot = ep.optString("sinopse"),
                        backdrop = ep.optString("fundo"),
                        runtime = ep.optInt("duracao"),
                        epName = ep.optString("nome"),
                        thumb = ep.optString("miniatura"),
                        cast = Repository.castOf(ep),
                        director = ep.optString("direcao"),
                        writer = ep.optString("roteiro"),
                        studio = ep.optString("producao"),
                        certification = ep.optString("classificacao"),
                        tagline = ep.optString("slogan"),
                    )
                )
            }
            // An empty list is reported as Failed rather than as Ok with no items, whether the
            // array itself was empty or every entry was skipped.
            if (lista.isEmpty()) EpisodesResult.Failed("Esta série ainda não tem episódios.")
            else EpisodesResult.Ok(lista)
        } catch (e: Exception) {
            EpisodesResult.Failed("Resposta inesperada do servidor.")
        }
    }
