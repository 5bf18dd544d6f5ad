// Stand-in for the provider's catalogue server (the API that Repository.apiUrl addresses), which
// can't be had here. It answers every `formato` of the data layer from stubs/catalogue.json and the
// request, and makes its own media: MP3 files for videos, live HLS playlists, images, the update file.
// Like a provider's hosts, it asks the app to move a full video (`cheio`) to its reserve in the
// ping's answer, and refuses the media of a video marked `recusa_app` to the app's own User-Agent.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zenvevex.app.ui.Net
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class StubServer private constructor(private val cat: JSONObject) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    /** Every API request's parameters, in order, as the server received them (for assertions). */
    val pings = CopyOnWriteArrayList<Map<String, String>>()
    val reports = CopyOnWriteArrayList<Map<String, String>>()
    val errorReports = CopyOnWriteArrayList<Map<String, String>>()

    private val paid = ConcurrentHashMap.newKeySet<String>()
    private val takenDown = ConcurrentHashMap.newKeySet<String>()
    private val devices = ConcurrentHashMap<String, MutableSet<String>>()
    private val started = System.currentTimeMillis()

    init {
        for (g in objects(cat.getJSONArray("grupos"))) objects(g.getJSONArray("videos")).forEach { it.put("grupo", g.getString("nome")) }
    }

    companion object {
        fun start(file: File = File("stubs/catalogue.json")): StubServer =
            StubServer(JSONObject(file.readText())).apply {
                http.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { it.printStackTrace() }; ex.close() }
                http.executor = pool
                http.start()
            }
    }

    fun stop() { http.stop(0); pool.shutdownNow() }

    /** The only way to pay an account: a test's own in-process call. */
    fun markPaid(user: String) { paid += user }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val (code, type, body) = when {
            // Servidor de mídia que recusa o app pela identidade (User-Agent) e serve aos outros
            ex.requestHeaders.getFirst("User-Agent") == Net.APP_AGENT && allVideos().any { it.optBoolean("recusa_app") && it.optString("url") == path } ->
                Triple(403, "text/plain", "forbidden".toByteArray())
            path.startsWith("/lista/") -> api(q).let { (c, j) -> Triple(c, "application/json", j.toString().toByteArray()) }
            path.startsWith("/midia/") -> media(path.removePrefix("/midia/").removeSuffix(".mp3"))
            path.startsWith("/live/") -> live(path.removePrefix("/live/"))
            path.startsWith("/img/") -> Triple(200, "image/png", png(path))
            path == cat.getJSONObject("app").getString("url") -> Triple(200, "application/vnd.android.package-archive", ByteArray(300_000))
            else -> Triple(404, "text/plain", "not found".toByteArray())
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    // ─── API ───

    private fun api(q: Map<String, String>): Pair<Int, JSONObject> {
        val acc = objects(cat.getJSONArray("contas")).find { it.getString("usuario") == q["username"] }
        if (acc == null || acc.getString("senha") != q["password"]) return 403 to JSONObject().put("erro", "Login ou senha incorretos.")
        val user = acc.getString("usuario")
        val formato = q["formato"] ?: ""
        val dev = q["dev"] ?: ""
        val held = devices.getOrPut(user) { mutableSetOf() }
        if (formato == "ping") pings += q
        if (formato == "ping" && q["sair"] == "1") { synchronized(held) { held -= dev }; return 200 to JSONObject().put("ok", true) }
        val limit = acc.optInt("dispositivos", 3)
        synchronized(held) {
            if (dev !in held && held.size >= limit) return 409 to JSONObject().put("mensagem",
                "Limite de $limit aparelho(s) atingido nesta conta. Saia em outro aparelho para entrar neste.")
            held += dev
        }
        val active = acc.getString("estado") == "ativo" || user in paid
        val ok = JSONObject().put("ok", true)
        return when (formato) {
            "app" -> 200 to home(acc, active)
            "cobranca" -> 200 to charge(acc)
            "portal" -> 200 to JSONObject().put("url", baseUrl + cat.getString("portal"))
            "erro_app" -> { errorReports += q; 200 to ok }
            else -> if (!active) 403 to JSONObject().put("acesso", false) else when (formato) {
                // Canal cheio: pede a mudança para a reserva enquanto o vídeo indicado está marcado
                "ping" -> 200 to ok.put("mover", find(acc, q["vi"] ?: "")?.optBoolean("cheio") == true)
                "videos", "modulos" -> {
                    val group = groupsOf(acc).find { it.getString("nome") == q["grupo"] }
                        ?: return 404 to JSONObject().put("erro", "Grupo não encontrado.")
                    if (formato == "modulos") 200 to modules(group) else 200 to page(videos(group), q)
                }
                "busca" -> {
                    val term = (q["q"] ?: "").trim()
                    200 to page(groupsOf(acc).flatMap { videos(it) }.filter { term.isNotEmpty() }, q)
                }
                "episodios" -> episodes(acc, q["video"] ?: "")
                "relatar" -> {
                    val v = find(acc, q["video"] ?: "") ?: return 404 to JSONObject().put("erro", "Vídeo não encontrado.")
                    reports += q
                    if (q["motivo"] == "tirar_do_ar") takenDown += v.getString("id")
                    200 to ok
                }
                "aovivo" -> 200 to schedule()
                "programacao" -> 200 to guide(find(acc, q["video"] ?: ""))
                else -> 400 to JSONObject().put("erro", "Formato desconhecido: $formato")
            }
        }
    }

    private fun home(acc: JSONObject, active: Boolean): JSONObject {
        val o = JSONObject().put("acesso", active).put("secoes", cat.getJSONArray("secoes"))
            .put("por_pagina", cat.getInt("por_pagina")).put("ao_vivo", cat.getJSONArray("aovivo").length() > 0)
        if (acc.optBoolean("oferta_app")) o.put("app", abs(cat.getJSONObject("app")))
        acc.optJSONObject("renovacao")?.takeIf { !active }?.let { o.put("renovacao", abs(it)) }
        // Servidor antigo: a resposta não traz os grupos
        if (active && !acc.optBoolean("antigo")) o.put("grupos", JSONArray(groupsOf(acc).map {
            JSONObject().put("nome", it.getString("nome")).put("qtd", videos(it).size).put("capa", abs(it.getString("capa")))
        }))
        return o
    }

    // Cobrança: sempre em aberto, salvo markPaid
    private fun charge(acc: JSONObject): JSONObject {
        val r = acc.optJSONObject("renovacao")
        return when {
            acc.getString("usuario") in paid -> JSONObject().put("acesso", true)
            r != null && r.optBoolean("renovar") -> JSONObject().put("link", "$baseUrl/pagar/${acc.getString("usuario")}")
                .put("valor_texto", r.getString("valor_texto")).put("dias", r.getInt("dias"))
            else -> JSONObject().put("erro", "Pagamento automático indisponível para este acesso.")
        }
    }

    private fun groupsOf(acc: JSONObject): List<JSONObject> {
        val names = (acc.optJSONArray("grupos") ?: JSONArray()).let { a -> (0 until a.length()).map { a.getString(it) } }
        return objects(cat.getJSONArray("grupos")).filter { it.getString("nome") in names }
    }

    private fun videos(group: JSONObject): List<JSONObject> =
        objects(group.getJSONArray("videos")).filter { it.getString("id") !in takenDown }

    private fun find(acc: JSONObject, id: String) = groupsOf(acc).flatMap { videos(it) }.find { it.getString("id") == id }

    private fun modules(group: JSONObject) = JSONObject().put("modulos", JSONArray(
        videos(group).groupBy { it.optString("modulo") }.map { (name, list) -> JSONObject().put("nome", name).put("qtd", list.size) }))

    // Página do catálogo: módulo, filtro de título, ordem, sorteio e paginação
    private fun page(all: List<JSONObject>, q: Map<String, String>): JSONObject {
        val term = (q["q"] ?: "").trim().lowercase()
        var list = all.filter {
            when (val m = q["modulo"]) { null, "__todos__" -> true; "__geral__" -> it.optString("modulo").isBlank(); else -> it.optString("modulo") == m }
        }.filter { term.isEmpty() || term in it.getString("titulo").lowercase() }
        list = when (q["ordem"]) {
            "az" -> list.sortedBy { it.getString("titulo").lowercase() }
            "za" -> list.sortedByDescending { it.getString("titulo").lowercase() }
            "es" -> list.sortedByDescending { it.optDouble("nota", 0.0) }
            else -> list
        }
        if (q["aleatorio"] == "1") list = list.shuffled()
        val per = cat.getInt("por_pagina")
        val pageNo = (q["pagina"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return JSONObject().put("total", list.size).put("tem_mais", pageNo * per < list.size)
            .put("videos", JSONArray(list.drop((pageNo - 1) * per).take(per).map { video(it) }))
    }

    // Vídeo como a API o lista: URLs absolutas, contagens da série
    private fun video(v: JSONObject): JSONObject {
        val o = abs(v) as JSONObject
        o.remove("lista"); o.remove("programacao")
        o.put("modulo", v.optString("modulo"))
        v.optJSONArray("lista")?.let { eps ->
            o.put("serie", true).put("episodios", eps.length())
                .put("temporadas", objects(eps).map { it.optInt("temporada", 1) }.distinct().size)
        }
        return o
    }

    private fun episodes(acc: JSONObject, id: String): Pair<Int, JSONObject> {
        val s = find(acc, id)?.takeIf { it.has("lista") } ?: return 404 to JSONObject().put("erro", "Série não encontrada.")
        val seq = s.optBoolean("sequencia")
        val eps = objects(s.getJSONArray("lista")).map { e ->
            val o = abs(e) as JSONObject
            if (!o.has("capa")) o.put("capa", baseUrl + s.getString("capa"))
            o.put("sequencia", seq).put("temporada", e.optInt("temporada", 1))
            o.put("rotulo", e.optString("rotulo").ifBlank { "T${e.optInt("temporada", 1)} E${e.optInt("episodio")}" })
        }
        return 200 to JSONObject().put("serie", JSONObject().put("titulo", s.getString("titulo"))
            .put("grupo", s.getString("grupo")).put("modulo", s.optString("modulo"))).put("episodios", JSONArray(eps))
    }

    // ─── Ao vivo: horários contados a partir do início do servidor ───

    private fun nowSec() = System.currentTimeMillis() / 1000
    private fun hhmm(sec: Long) = SimpleDateFormat("HH:mm").format(Date(sec * 1000))
    private fun startOf(p: JSONObject) = started / 1000 + p.getLong("inicio_min") * 60
    private fun endOf(p: JSONObject) = startOf(p) + p.getLong("duracao") * 60

    private fun schedule(): JSONObject {
        val now = nowSec()
        val today = LocalDate.now()
        val items = objects(cat.getJSONArray("aovivo")).filter { endOf(it) > now }.sortedBy { startOf(it) }.map { p ->
            val start = startOf(p)
            val day = Instant.ofEpochSecond(start).atZone(ZoneId.systemDefault()).toLocalDate()
            JSONObject().put("id", p.getInt("id")).put("titulo", p.getString("titulo")).put("descricao", p.optString("descricao"))
                .put("canal", p.getString("canal")).put("slug", p.getString("slug"))
                .put("inicio_ts", start).put("fim_ts", endOf(p)).put("duracao", p.getInt("duracao")).put("hora", hhmm(start))
                .put("dia", when (day) { today -> "Hoje"; today.plusDays(1) -> "Amanhã"; else -> SimpleDateFormat("EEEE", Locale("pt", "BR")).format(Date(start * 1000)) })
                .put("ao_vivo", start <= now)
                // A entrada é liberada 10 minutos antes do início
                .put("url", if (now >= start - 600) "$baseUrl/live/${p.getString("slug")}.m3u8" else "")
        }
        return JSONObject().put("agora", JSONArray(items.filter { it.getBoolean("ao_vivo") }))
            .put("proximos", JSONArray(items.filter { !it.getBoolean("ao_vivo") }))
    }

    // Programação do canal: os programas em sequência desde o início da hora atual
    private fun guide(v: JSONObject?): JSONObject {
        val progs = v?.optJSONArray("programacao") ?: return JSONObject().put("disponivel", false)
        var t = nowSec() / 3600 * 3600
        return JSONObject().put("disponivel", true).put("itens", JSONArray(objects(progs).map { p ->
            val end = t + p.getLong("min") * 60
            JSONObject().put("inicio_ts", t).put("fim_ts", end).put("hora", hhmm(t)).put("fim", hhmm(end))
                .put("titulo", p.getString("titulo")).put("descricao", p.optString("descricao")).also { t = end }
        }))
    }

    // ─── Mídia feita aqui ───

    // MP3 mudo (MPEG-1 Layer III, 32 kbit/s, 48 kHz, mono): quadros de 96 bytes com 24 ms cada
    private fun mp3(seconds: Double): ByteArray {
        val frame = ByteArray(96).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x14; it[3] = 0xC0.toByte() }
        val out = ByteArrayOutputStream()
        repeat((seconds / 0.024).toInt()) { out.write(frame) }
        return out.toByteArray()
    }

    private fun media(name: String): Triple<Int, String, ByteArray> {
        val seconds = cat.getJSONObject("midia").optDouble(name, 0.0)
        return if (seconds > 0) Triple(200, "audio/mpeg", mp3(seconds)) else Triple(404, "text/plain", "not found".toByteArray())
    }

    // Transmissão HLS sem fim (sem #EXT-X-ENDLIST): segmentos de 4 s numerados pelo relógio
    private fun live(file: String): Triple<Int, String, ByteArray> {
        val slug = file.substringBefore('.').substringBefore('~')
        val now = nowSec()
        // O link do canal pode vir sem ".m3u8" (o app troca de formato)
        val channel = allVideos().any { v ->
            v.optString("url").removeSuffix(".m3u8") == "/live/$slug" || objects(v.optJSONArray("reservas") ?: JSONArray()).any { it.optString("url") == "/live/$slug.m3u8" }
        }
        val on = channel || objects(cat.getJSONArray("aovivo"))
            .any { it.getString("slug") == slug && now >= startOf(it) - 600 && now < endOf(it) }
        if (!on) return Triple(404, "text/plain", "not found".toByteArray())
        if (file.endsWith(".mp3")) return Triple(200, "audio/mpeg", mp3(4.0))
        val seq = now / 4 - 3
        val text = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:$seq\n" +
            (seq until seq + 3).joinToString("") { "#EXTINF:4.0,\n$slug~$it.mp3\n" }
        return Triple(200, "application/vnd.apple.mpegurl", text.toByteArray())
    }

    // Imagem de uma cor só, tirada do nome
    private fun png(path: String): ByteArray {
        val img = BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB)
        val rgb = 0x404040 or (path.hashCode() and 0x7F7F7F)
        for (x in 0 until 64) for (y in 0 until 36) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ─── JSON ───

    private fun objects(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }

    private fun allVideos() = objects(cat.getJSONArray("grupos")).flatMap { objects(it.getJSONArray("videos")) }

    // Cópia com os caminhos do catálogo ("/...") como URLs deste servidor
    private fun abs(x: Any): Any = when (x) {
        is JSONObject -> JSONObject().also { o -> x.keys().forEach { k -> o.put(k, abs(x.get(k))) } }
        is JSONArray -> JSONArray((0 until x.length()).map { abs(x.get(it)) })
        is String -> if (x.startsWith("/")) baseUrl + x else x
        else -> x
    }
}
