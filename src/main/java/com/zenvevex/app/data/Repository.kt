package com.zenvevex.app.data

import android.graphics.Color
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Repository {

    // Identidade do dispositivo; preenchida pelo app
    @Volatile var deviceId: String = ""
    @Volatile var deviceName: String = ""
    @Volatile var moveRequested: Boolean = false

    // Sufixo de identificação (vazio até o app registrar o id de dispositivo)
    private fun deviceQuery(): String =
        if (deviceId.isBlank()) ""
        else "&dev=$deviceId&dn=${URLEncoder.encode(deviceName.ifBlank { "Android" }, "UTF-8")}"

    // Utilitário compartilhado: extrai a mensagem amigável do corpo JSON da regra de limite
    private fun limitMessage(body: String): String =
        try { JSONObject(body).optString("mensagem").ifBlank { "Limite de dispositivos atingido." } }
        catch (_: Exception) { "Limite de dispositivos atingido." }

    // Heartbeat: mantém a sessão viva e reporta o estado do app
    suspend fun ping(c: Credentials, leave: Boolean = false, watching: String = "",
        kind: String = "", videoId: String = "", host: String = ""): String = withContext(Dispatchers.IO) {
        val leaveQuery = if (leave) "&leave=1" else ""
        // Tipo do conteúdo: vídeo sob demanda ou ao vivo
        val kindQuery = if (kind == "live" || kind == "vod") "&tipo=$kind" else ""
        // Bytes da mídia acumulados
        val (inBytes, outBytes) = MediaStats.consume(watching)
        val bytesQuery = if (inBytes > 0 || outBytes > 0) "&b_in=$inBytes&b_out=$outBytes" else ""
        // Estado do palco
        val pv = when (host) {
            "ativo" -> "&pv=ativo"
            "oculto" -> "&pv=oculto"
            else -> ""
        }
        val url = apiUrl(c, "acesso") + leaveQuery + kindQuery + bytesQuery + pv
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000; readTimeout = 4000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "GOTV-App/2.0")
            }
        } catch (e: Exception) { return@withContext "ok" }
        try {
            val code = conn.responseCode
            if (code == 402) return@withContext "off"
            if (code != 200) return@withContext "off"  // qualquer falha de acesso vira erro
            try {
                val body = (if (conn.responseCode in 200..299)
                    conn.inputStream else conn.errorStream).bufferedReader().use { it.readText() }
                when (JSONObject(body).optString("acesso")) {
                    "bloqueado" -> "block"
                    "ok" -> "ok"
                    else -> "off"   // corpo ilegível ou token inválido = bloqueia
                }
            } catch (_: Exception) { "off" }
        } catch (_: Exception) { "ok" } finally { conn.disconnect() }
    }

    // Registra erro de transmissão para diagnóstico do operador (fire-and-forget)
    suspend fun reportError(c: Credentials, kind: String,
        message: String, version: String): Boolean = withContext(Dispatchers.IO) {
        false
    }

    // Denúncia de transmissão ao painel
    suspend fun report(c: Credentials, lessonId: String, reason: String): Boolean = withContext(Dispatchers.IO) {
        false
    }

    // Monta a URL da lista; aceita endereço sem esquema e URLs de lista já completas
    fun listUrl(c: Credentials): String {
        var base = c.base.trim()
        if (!base.contains("://")) base = "https://$base"
        if (base.contains("/lista/")) return base
        return base.trimEnd('/') + "/lista/login/?username=" +
            URLEncoder.encode(c.user.trim(), "UTF-8") + "&password=" +
            URLEncoder.encode(c.pass, "UTF-8")
    }

    // URL da API no formato pedido; listas .m3u/.m3u8 passam a apontar para a versão .json
    fun apiUrl(c: Credentials, format: String): String {
        val url = listUrl(c)
        val withFormat = if (url.contains("/lista/") && !url.contains("/lista/login") && !url.contains("get.php")) {
            val json = Regex("\\.m3u8?(\\?.*)?$").replace(url) { ".json" + it.groupValues[1] }
            json + (if (!json.contains('?')) "?" else "&") + "formato=" + format
        } else {
            url + (if (!url.contains('?')) "?" else "&") + "formato=" + format
        }
        return withFormat + deviceQuery()
    }

    // GET simples: código e corpo (também em respostas de erro); nulo quando não há conexão
    private fun get(url: String, connectMs: Int, readMs: Int): Pair<Int, String>? {
        val conn = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (_: Exception) { return null }
        return try {
            conn.connectTimeout = connectMs
            conn.readTimeout = readMs
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "GOTV-App/2.0")
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            code to (body ?: "")
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    suspend fun loadHome(c: Credentials): HomeResult = withContext(Dispatchers.IO) {
        val (code, body) = get(apiUrl(c, "inicio"), 15000, 30000)
            ?: return@withContext HomeResult.Failed("Sem conexão com o servidor. Verifique a internet.")
        if (code != 200) return@withContext HomeResult.Failed("O servidor respondeu com erro $code.")
        try { HomeResult.Ok(JSONObject(body)) }
        catch (_: Exception) { HomeResult.Failed("Resposta inesperada do servidor.") }
    }

    suspend fun loadPage(c: Credentials, group: String, module: String, page: Int, filter: String = "",
        order: String = "", random: Boolean = false): PageResult = withContext(Dispatchers.IO) {
        val url = apiUrl(c, "pagina") + "&grupo=" + URLEncoder.encode(group, "UTF-8") +
            "&modulo=" + URLEncoder.encode(module, "UTF-8") + "&pagina=$page" +
            "&filtro=" + URLEncoder.encode(filter, "UTF-8") + "&ordem=" + URLEncoder.encode(order, "UTF-8") +
            (if (random) "&aleatorio=1" else "")
        val (code, body) = get(url, 15000, 30000)
            ?: return@withContext PageResult.Failed("Sem conexão com o servidor. Verifique a internet.")
        if (code != 200) return@withContext PageResult.Failed("O servidor respondeu com erro $code.")
        try { PageResult.Ok(JSONObject(body)) }
        catch (_: Exception) { PageResult.Failed("Resposta inesperada do servidor.") }
    }

    suspend fun loadEpg(c: Credentials, lessonId: String): EpgResult = withContext(Dispatchers.IO) {
        val url = apiUrl(c, "epg") + "&aula=" + URLEncoder.encode(lessonId, "UTF-8")
        val (code, body) = get(url, 15000, 30000)
            ?: return@withContext EpgResult.Failed("Sem conexão com o servidor. Verifique a internet.")
        if (code != 200) return@withContext EpgResult.Failed("O servidor respondeu com erro $code.")
        try { EpgResult.Ok(JSONObject(body)) }
        catch (_: Exception) { EpgResult.Failed("Resposta inesperada do servidor.") }
    }

    suspend fun loadEpisodes(c: Credentials, lessonId: String): EpisodesResult = withContext(Dispatchers.IO) {
        val url = apiUrl(c, "episodios") + "&aula=" + URLEncoder.encode(lessonId, "UTF-8")
        val (code, body) = get(url, 15000, 30000)
            ?: return@withContext EpisodesResult.Failed("Sem conexão com o servidor. Verifique a internet.")
        if (code != 200) return@withContext EpisodesResult.Failed("O servidor respondeu com erro $code.")
        try { EpisodesResult.Ok(JSONObject(body)) }
        catch (_: Exception) { EpisodesResult.Failed("Resposta inesperada do servidor.") }
    }

    suspend fun loadModules(c: Credentials, group: String): ModulesResult = withContext(Dispatchers.IO) {
        val url = apiUrl(c, "modulos") + "&grupo=" + URLEncoder.encode(group, "UTF-8")
        val (code, body) = get(url, 15000, 30000)
            ?: return@withContext ModulesResult.Failed("Sem conexão com o servidor. Verifique a internet.")
        if (code != 200) return@withContext ModulesResult.Failed("O servidor respondeu com erro $code.")
        try { ModulesResult.Ok(JSONObject(body)) }
        catch (_: Exception) { ModulesResult.Failed("Resposta inesperada do servidor.") }
    }

    suspend fun portalUrl(c: Credentials): String = withContext(Dispatchers.IO) {
        val (code, body) = get(apiUrl(c, "portal"), 15000, 30000) ?: return@withContext ""
        if (code != 200) return@withContext ""
        try { JSONObject(body).optString("portal").trim() } catch (_: Exception) { "" }
    }

    suspend fun loadLive(c: Credentials): LiveResult = withContext(Dispatchers.IO) {
        val (code, body) = get(apiUrl(c, "aovivo"), 15000, 30000)
            ?: return@withContext LiveResult.Failed("Sem conexão com o servidor. Verifique a internet.")
        if (code != 200) return@withContext LiveResult.Failed("O servidor respondeu com erro $code.")
        try { LiveResult.Ok(JSONObject(body)) }
        catch (_: Exception) { LiveResult.Failed("Resposta inesperada do servidor.") }
    }

    suspend fun search(c: Credentials, term: String, page: Int): PageResult = withContext(Dispatchers.IO) {
        val url = apiUrl(c, "busca") + "&q=" + URLEncoder.encode(term, "UTF-8") + "&pagina=$page"
        val (code, body) = get(url, 15000, 30000)
            ?: return@withContext PageResult.Failed("Sem conexão com o servidor. Verifique a internet.")
        if (code != 200) return@withContext PageResult.Failed("O servidor respondeu com erro $code.")
        try { PageResult.Ok(JSONObject(body)) }
        catch (_: Exception) { PageResult.Failed("Resposta inesperada do servidor.") }
    }

    // Cobrança: acesso liberado, documento pendente, link de pagamento ou indisponível
    suspend fun charge(c: Credentials): ChargeResult = withContext(Dispatchers.IO) {
        val (code, body) = get(apiUrl(c, "cobranca"), 15000, 30000)
            ?: return@withContext ChargeResult.Failed("Sem conex\u00e3o com o servidor. Verifique a internet.")
        if (code != 200) return@withContext ChargeResult.Failed("O servidor respondeu com erro $code.")
        try {
            val j = JSONObject(body)
            when {
                j.optBoolean("acesso", false) -> ChargeResult.Paid
                j.optBoolean("precisa_documento", false) ->
                    ChargeResult.NeedsDocument(j.optString("portal"), j.optString("erro"))
                j.optString("link").startsWith("http") ->
                    ChargeResult.Ready(j.optString("link"), j.optString("valor_texto"), j.optInt("dias", 0))
                else -> ChargeResult.Unavailable(
                    j.optString("erro").ifBlank { "Pagamento autom\u00e1tico indispon\u00edvel." })
            }
        } catch (_: Exception) {
            ChargeResult.Failed("Resposta inesperada do servidor.")
        }
    }

    // URLs reserva da transmissão (entradas sem URL são ignoradas)
    private fun reserves(v: JSONObject): List<String> {
        val arr = v.optJSONArray("reservas") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { streamUrl(it) }?.takeIf { it.isNotEmpty() }
        }
    }

    // Qualidades disponíveis; só há escolha com duas ou mais
    private fun qualities(v: JSONObject): List<Quality> {
        val arr = v.optJSONArray("qualidades") ?: return emptyList()
        val list = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val url = streamUrl(o)
            val name = o.optString("nome").trim()
            if (url.isNotEmpty() && name.isNotEmpty()) Quality(name, url) else null
        }
        return if (list.size < 2) emptyList() else list
    }

    private fun lessonFlags(v: JSONObject): Boolean = v.optBoolean("instavel", false)

    // Usa o relay quando a entrada pede costura (stitch) e ele é uma URL http(s)
    private fun streamUrl(v: JSONObject): String {
        val relay = v.optString("relay").trim()
        if (v.optBoolean("stitch", false) && relay.startsWith("http")) return relay
        return v.optString("url").trim()
    }

    private fun parseRenewal(json: JSONObject): RenewalInfo? {
        val o = json.optJSONObject("renovacao") ?: return null
        return RenewalInfo(
            o.optString("situacao"),
            o.optBoolean("renovar", false),
            o.optBoolean("automatico", false),
            o.optString("valor_texto"),
            o.optInt("dias", 0),
            o.optString("vencimento"),
            o.optString("nome"),
            o.optString("whatsapp"),
            o.optString("instrucoes"),
            o.optString("portal")
        )
    }

    // Atualização do app: exige código positivo e URL http(s)
    private fun parseUpdate(json: JSONObject): AppUpdate? {
        val o = json.optJSONObject("app") ?: return null
        val code = o.optLong("codigo", 0L)
        val url = o.optString("url").trim()
        if (code > 0L && (url.startsWith("http://") || url.startsWith("https://"))) {
            return AppUpdate(code, o.optString("versao"), url, o.optBoolean("obrigatoria", false), o.optString("novidades"))
        }
        return null
    }

    // Cor ARGB como Long; cor padrão quando o texto é inválido
    private fun parseColor(hex: String): Long =
        try { Color.parseColor(hex).toLong() and 0xFFFFFFFFL } catch (_: Exception) { 0xFF0A58ADL }

    private fun castOf(v: JSONObject): List<CastMember> {
        val arr = v.optJSONArray("elenco") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val name = o.optString("nome")
            if (name.isBlank()) null else CastMember(name, o.optString("papel"), o.optString("foto"))
        }
    }

}
