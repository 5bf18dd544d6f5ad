/*
 * Accepts only Media3 HTTP invalid-response-code exceptions and rejects null and every other
 * value.
 */
package com.zenvevex.app.ui

import androidx.media3.datasource.HttpDataSource

internal object InvalidResponseCodeFilter3 : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = it is HttpDataSource.InvalidResponseCodeException
}
