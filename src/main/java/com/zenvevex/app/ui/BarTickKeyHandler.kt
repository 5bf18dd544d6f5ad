/*
 * Counts every key event by incrementing the shared tick state, then returns false so the event is
 * never consumed.
 */
package com.zenvevex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.KeyEvent

internal class BarTickKeyHandler(private val barTick: MutableIntState) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        val i = barTick.intValue
        barTick.intValue = i + 1
        return false
    }
}
