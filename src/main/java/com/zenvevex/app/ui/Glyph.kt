package com.zenvevex.app.ui

/** Ícones dos controles de reprodução. */
enum class Glyph { Prev, Next, Play, Pause }
