package com.zenvevex.app

import com.zenvevex.app.data.LiveItem

/** Troca de telas: cada estado escolhe o Composable mostrado. */
sealed interface Screen {
    data object Boot : Screen      // carregando ao abrir o app
    data object Login : Screen
    data object Home : Screen      // tela inicial
    data object Renew : Screen     // renovação do acesso
    /**
     * As data classes, two Player screens with the same course and startId compare equal.
     */
    data class Player(             // player
        val course: String,        // grupo da playlist
        val startId: String,       // id do vídeo que toca ao entrar
    ) : Screen
    data class Live(val item: LiveItem) : Screen   // TV ao vivo
}
