package com.zenvevex.app.ui

/** Tipo de conexão de rede. */
enum class LinkKind { Wifi, Cable, Mobile, None }
