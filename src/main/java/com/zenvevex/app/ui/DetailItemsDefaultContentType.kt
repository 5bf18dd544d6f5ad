/*
 * Content-type function giving null for every item, whatever value it receives.
 */
package com.zenvevex.app.ui

object DetailItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
