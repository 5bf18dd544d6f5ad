package com.zenvevex.app.data

/** Episódios de uma aula, com caso explícito de "sem acesso". */
sealed interface EpisodesResult {
    data class Ok(val episodes: List<Lesson>) : EpisodesResult
    /**
     * Lack of access is its own case, separate from Failed.
     */
    data object NoAccess : EpisodesResult
    data class Failed(val message: String) : EpisodesResult
}
