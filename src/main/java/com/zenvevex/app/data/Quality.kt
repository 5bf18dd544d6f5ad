package com.zenvevex.app.data

/** Qualidade de um vídeo: nome mostrado e endereço do stream. */
data class Quality(val name: String, val url: String)
