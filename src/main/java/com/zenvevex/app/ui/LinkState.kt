/*
 * Holds a connection's kind, signal bars and display label together.
 */
package com.zenvevex.app.ui

data class LinkState(val kind: LinkKind, val bars: Int, val label: String)
