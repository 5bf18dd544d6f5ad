package com.zenvevex.app.data

/**
 * Ponto único de troca da fonte. Por padrão aponta para DirectSource.
 */
object VideoSources {
    /**
     * Volatile so a swap made on one thread is seen by readers on others.
     */
    @Volatile
    var current: VideoSource = DirectSource
}
