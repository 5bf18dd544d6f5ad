package com.zenvevex.app.data

import java.net.URLEncoder

/** Presença com heartbeat: informa o que está sendo assistido; com `leave` avisa a saída.
 *  Retorna a mensagem de limite quando o servidor responde 409, senão null. */
internal suspend fun ping(leave: Boolean, watching: String, kind: String, videoId: String, host: String, c: Credentials): String? {
    // On leave or with nothing watched no watch parameters are sent. Only digits of videoId go in
    // "vi", e.g. "ep-42" becomes 42; none omits it.
    val va = if (leave || watching.isBlank()) "" else
        "&vt=" + URLEncoder.encode(watching.take(160), "UTF-8") +
        "&vk=" + kind +
        videoId.filter { it.isDigit() }.takeIf { it.isNotEmpty() }?.let { "&vi=$it" }.orEmpty() +
        (if (host.isNotBlank()) "&vh=" + URLEncoder.encode(host.take(100), "UTF-8") else "")
    val res = Repository.get(Repository.apiUrl(c, "ping") + (if (leave) "&sair=1" else "") + va, 8000, 10000) ?: return null
    // A resposta pode trazer um pedido de movimento da sessão
    if (res.first == 200 && res.second.contains("\"mover\":true")) Repository.moveRequested = true
    // No response and every status but 409 both give null.
    return if (res.first == 409) Repository.limitMessage(res.second) else null
}
