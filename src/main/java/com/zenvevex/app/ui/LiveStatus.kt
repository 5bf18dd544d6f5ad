package com.zenvevex.app.ui

// =====================================================================
//  Conteúdo ao vivo.
//  Estabilidade: token renovado sob demanda e versão alternativa da
//  transmissão.
// =====================================================================

internal enum class LiveStatus { Playing, Waiting, Ended, Failed }
