package com.zenvevex.app.data

sealed interface HomeResult {
    data class Ok(val config: HomeConfig) : HomeResult
    data class Denied(val message: String) : HomeResult
    data class Failed(val message: String) : HomeResult
}
