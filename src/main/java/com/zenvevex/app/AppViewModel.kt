package com.zenvevex.app

/** Chave que representa todos os módulos. */
const val ALL_MODULES = "__todos__"

/** Categoria sintética de "continuar assistindo". */
const val CATEGORY_CONTINUE = "\u0000continuar"

/** Categoria sintética de "ao vivo". */
const val CATEGORY_LIVE = "\u0000aovivo"

/** Categoria sintética da busca. */
const val CATEGORY_SEARCH = "\u0000busca"

/** Chave das séries. */
const val SERIES_KEY = "\u0002serie"

/** Chave do catálogo: grupo e módulo separados por `\u0001`. */
fun catalogKey(group: String, module: String) = "$group\u0001$module"
