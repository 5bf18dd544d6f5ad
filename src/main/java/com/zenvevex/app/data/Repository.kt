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
    internal fun limitMessage(body: String): String =
        try { JSONObject(body).optString("mensagem").ifBlank { "Limite de dispositivos atingido." } }
        catch (_: Exception) { "Limite de dispositivos atingido." }

    // Heartbeat: mantém a sessão viva e reporta o estado do app
    // Devolve o motivo do limite (fim da sessão) ou null
    suspend fun ping(c: Credentials, leave: Boolean = false, playing: String = "",
        kind: String = "", videoId: String = "", host: String = ""): String? = withContext(Dispatchers.IO) {
        com.zenvevex.app.data.ping(leave, playing, kind, videoId, host, c)
    }

    // Registra erro de transmissão para diagnóstico do operador (fire-and-forget)
    suspend fun reportError(c: Credentials, kind: String,
        message: String, version: String): Boolean = withContext(Dispatchers.IO) {
        com.zenvevex.app.data.reportError(c, kind, message, version)
    }

    // Denúncia de transmissão ao painel
    suspend fun report(c: Credentials, lessonId: String, reason: String): Boolean = withContext(Dispatchers.IO) {
        com.zenvevex.app.data.report(c, lessonId, reason)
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
    internal fun get(url: String, connectMs: Int, readMs: Int): Pair<Int, String>? {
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

    suspend fun loadPage(c: Credentials, group: String, module: String, page: Int, filter: String = "",
        order: String = "", random: Boolean = false): PageResult = withContext(Dispatchers.IO) {
        com.zenvevex.app.data.loadPage(c, group, module, page, filter, order, random)
    }

    suspend fun loadModules(c: Credentials, group: String): ModulesResult = withContext(Dispatchers.IO) {
        com.zenvevex.app.data.loadModules(c, group)
    }

    suspend fun portalUrl(c: Credentials): String? = withContext(Dispatchers.IO) {
        com.zenvevex.app.data.portalUrl(c)
    }

    suspend fun search(c: Credentials, term: String, page: Int): PageResult = withContext(Dispatchers.IO) {
        searchPage(c, term, page)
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
    internal fun reserves(v: JSONObject): List<String> {
        val arr = v.optJSONArray("reservas") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { streamUrl(it) }?.takeIf { it.isNotEmpty() }
        }
    }

    // Qualidades disponíveis; só há escolha com duas ou mais
    internal fun qualities(v: JSONObject): List<Quality> {
        val arr = v.optJSONArray("qualidades") ?: return emptyList()
        val list = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val url = streamUrl(o)
            val name = o.optString("nome").trim()
            if (url.isNotEmpty() && name.isNotEmpty()) Quality(name, url) else null
        }
        return if (list.size < 2) emptyList() else list
    }

    internal fun isUnstable(v: JSONObject): Boolean = v.optBoolean("instavel", false)

    // Usa o relay quando a entrada pede costura (stitch) e ele é uma URL http(s)
    internal fun streamUrl(v: JSONObject): String {
        val relay = v.optString("relay").trim()
        if (v.optBoolean("stitch", false) && relay.startsWith("http")) return relay
        return v.optString("url").trim()
    }

    internal fun parseRenewal(json: JSONObject): RenewalInfo? {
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
    internal fun parseUpdate(json: JSONObject): AppUpdate? {
        val o = json.optJSONObject("app") ?: return null
        val code = o.optLong("codigo", 0L)
        val url = o.optString("url").trim()
        if (code > 0L && (url.startsWith("http://") || url.startsWith("https://"))) {
            return AppUpdate(code, o.optString("versao"), url, o.optBoolean("obrigatoria", false), o.optString("novidades"))
        }
        return null
    }

    // Cor ARGB como Long; cor padrão quando o texto é inválido
    internal fun parseColor(hex: String): Long =
        try { Color.parseColor(hex).toLong() and 0xFFFFFFFFL } catch (_: Exception) { 0xFF0A58ADL }

    internal fun castOf(v: JSONObject): List<CastMember> {
        val arr = v.optJSONArray("elenco") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val name = o.optString("nome")
            if (name.isBlank()) null else CastMember(name, o.optString("papel"), o.optString("foto"))
        }
    }

}
