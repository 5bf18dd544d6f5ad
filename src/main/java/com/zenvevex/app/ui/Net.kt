/*
 * Builds media data sources that share one lazily created HTTP client and send whatever identity
 * string agent holds at that moment. alternate(tried) offers fallback identities by index.
 */
package com.zenvevex.app.ui

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import okhttp3.OkHttpClient

/** Identidade de acesso + cliente reutilizável com reconexão natural. */
object Net {
  const val APP_AGENT = "GOTV-App/2.0"
  private val ALTERNATES =
    listOf("VLC/3.0.20 LibVLC/3.0.20", "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36")

  /** Identidade usada pela fonte. */
  @Volatile var agent: String = APP_AGENT

  /**
   * Created on first use and then shared by every data source, so each source gets the same
   * redirects, the 10 s connect timeout and the 15 s read timeout.
   */
  private val client: OkHttpClient by lazy {
    OkHttpClient.Builder()
      .followRedirects(true)
      .followSslRedirects(true)
      .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
      .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
      .retryOnConnectionFailure(true)
      .build()
  }

  fun factory(): DataSource.Factory =
    DataSource.Factory {
      // agent is read each time a source is created, so a change to it reaches the next source but
      // not the ones already open.
      OkHttpDataSource.Factory(client)
        .setUserAgent(agent)
        .createDataSource()
    }

  /**
   * Returns null once tried reaches the list size: 0 and 1 give the two alternates, and 2 gives
   * null.
   */
  fun alternate(tried: Int): String? = ALTERNATES.getOrNull(tried)
}
