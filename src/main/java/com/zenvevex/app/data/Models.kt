package com.zenvevex.app.data

/** Devolve a parte de qualidade, sem o prefixo de áudio. */
fun qualityOnly(name: String): String = when {
    // Example: "Dublado · 4K" gives "4K"; a bare audio word gives empty text, which qualityText
    // shows as Padrão.
    name.contains(" · ") -> name.substringAfter(" · ")
    name == "Dublado" || name == "Legendado" -> ""
    else -> name
}

/** Devolve a palavra de áudio, quando o nome vier no formato Áudio · Qualidade. */
fun qualityAudio(name: String): String = when {
    // Other names without the separator have no audio part, so this returns empty.
    name.contains(" · ") -> name.substringBefore(" · ")
    name == "Dublado" || name == "Legendado" -> name
    else -> ""
}

/** Texto curto de explicação da qualidade. */
fun qualityText(name: String): String = when (qualityOnly(name)) {
    "PADRÃO", "" -> "Padrão"
    "SD" -> "SD · gasta menos internet"
    "FULL HD" -> "FULL HD · melhor imagem"
    "4K" -> "4K · imagem máxima"
    else -> qualityOnly(name)
}

/** É transmissão ao vivo? Detectado pela extensão do stream: .ts/.m3u8 = ao vivo. */
val Lesson.isLive: Boolean
    get() = Regex("""\.(ts|m3u8)(\?|$)""", RegexOption.IGNORE_CASE).containsMatchIn(url)

const val DEFAULT_SITE = "https://site.example"
