package com.zenvevex.app

/** Estado da atualização de dentro do app. */
sealed interface UpdateState {
    data object Idle : UpdateState
    /**
     * Repeating the same percent gives an equal state.
     */
    data class Downloading(val percent: Int) : UpdateState
    data class Failed(val message: String) : UpdateState
}
