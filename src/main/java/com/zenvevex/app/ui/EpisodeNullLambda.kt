/*
 * Singleton function that returns null for any argument, including null.
 */
package com.zenvevex.app.ui

object EpisodeNullLambda : (Any?) -> Nothing? {
  override operator fun invoke(p1: Any?): Nothing? = null
}
