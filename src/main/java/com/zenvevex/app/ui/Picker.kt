package com.zenvevex.app.ui

/** Qual painel sobreposto está aberto no player. */
internal enum class Picker {
  /**
   * This is the closed state, and every other entry names a single panel.
   */
  None,
  Quality,
  Audio,
  Text,
  Speed,
  List,
  Diag,
  Epg,
  ScreenMenu,
  OptionsMenu,
  Stability,
  Report,
  EpisodesMenu,
  Seasons,
  EpisodeList,
}
