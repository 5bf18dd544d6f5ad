package com.zenvevex.app

/** 应用内更新状态 */
sealed interface UpdateState {
    data object Idle : UpdateState
    /**
     * Repeating the same percent gives an equal state.
     */
    data class Downloading(val percent: Int) : UpdateState
    data class Failed(val message: String) : UpdateState
}
