/*
 * Sealed outcomes that a `when` can match exhaustively, each case carrying only its own data.
 */
package com.zenvevex.app.data

// Result of starting a subscription payment.
sealed interface ChargeResult {
    data class Ready(val link: String, val amountText: String, val days: Int) : ChargeResult
    data class NeedsDocument(val portal: String, val message: String) : ChargeResult
    /**
     * Paid is a singleton with no fields, so every Paid is equal.
     */
    data object Paid : ChargeResult
    data class Unavailable(val message: String) : ChargeResult
    data class Failed(val message: String) : ChargeResult
}
