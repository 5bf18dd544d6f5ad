/*
 * Loads the portal home screen for the given credentials and builds a HomeConfig from the JSON
 * response on the IO dispatcher. A blank base address fails before any request is made. Otherwise
 * the status code maps to Denied or Failed, and a 200 body is read for sections, optional groups,
 * update, renewal and paging settings. Any exception during parsing is reported as an unexpected
 * response.
 */
package com.zenvevex.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Carrega a tela inicial do portal: seções, grupos, atualização e renovação.
 */
suspend fun Repository.loadHome(c: Credentials): HomeResult = withContext(Dispatchers.IO) {
    if (c.base.isBlank()) {
        return@withContext HomeResult.Failed("Informe o endereço do site ou o link da lista.")
    }
    val res = Repository.get(Repository.apiUrl(c, "app"), 15000, 20000)
        ?: return@withContext HomeResult.Failed(
            "Sem conexão com o servidor. Verifique a internet e tente de novo."
        )
    val (status, body) = res

    // 403 and 409 produce Denied, while 429 and any other non-200 code produce Failed.
    when (status) {
        200 -> Unit
        403 -> return@withContext HomeResult.Denied(
            "Login ou senha incorretos, ou acesso encerrado. Procure o fornecedor."
        )
        409 -> return@withContext HomeResult.Denied(Repository.limitMessage(body))
        429 -> return@withContext HomeResult.Failed(
            "Muitas tentativas. Aguarde alguns minutos e tente de novo."
        )
        else -> return@withContext HomeResult.Failed(
            "O servidor respondeu com erro $status."
        )
    }

    try {
        val root = JSONObject(body)
        // A body without 'secoes' is treated as not coming from the expected site, so the message
        // asks the user to check the address.
        val sections = root.optJSONArray("secoes")
            ?: return@withContext HomeResult.Failed(
                "O endereço não respondeu como o site do fornecedor. Confira o endereço."
            )

        val secoes = ArrayList<HomeTile>()
        for (i in 0 until sections.length()) {
            val s = sections.optJSONObject(i) ?: continue
            val titulo = s.optString("titulo").trim()
            if (titulo.isEmpty()) continue
            // A section without 'id' gets its 1-based array position, counted before blank-titled
            // entries are skipped: the third entry gets 3 even if the first one was dropped. A
            // missing 'tipo' defaults to "aulas".
            secoes.add(
                HomeTile(
                    id = s.optInt("id", i + 1),
                    title = titulo,
                    description = s.optString("descricao"),
                    type = s.optString("tipo", "aulas"),
                    target = s.optString("destino"),
                    color = Repository.parseColor(s.optString("cor")),
                )
            )
        }

        // Grupos: ficam nulos quando a resposta não traz a chave.
        val grupos: List<GroupInfo>? = root.optJSONArray("grupos")?.let { arr ->
            val out = ArrayList<GroupInfo>()
            for (i in 0 until arr.length()) {
                val g = arr.optJSONObject(i) ?: continue
                val nome = g.optString("nome").trim()
                if (nome.isEmpty()) continue
                // Groups with a blank name are skipped, and a missing count becomes 0.
                out.add(GroupInfo(name = nome, count = g.optInt("qtd", 0), cover = g.optString("capa")))
            }
            out
        }

        // 'por_pagina' defaults to 200 and is clamped to the range 20 to 500, so 1000 becomes 500
        // and 5 becomes 20. A missing 'acesso' counts as true.
        HomeResult.Ok(
            HomeConfig(
                tiles = secoes,
                update = Repository.parseUpdate(root),
                access = root.optBoolean("acesso", true),
                renewal = Repository.parseRenewal(root),
                groups = grupos,
                pageSize = root.optInt("por_pagina", 200).coerceIn(20, 500),
                hasLive = root.optBoolean("ao_vivo", false),
            )
        )
    } catch (e: Exception) {
        HomeResult.Failed("Resposta inesperada do servidor.")
    }
}
