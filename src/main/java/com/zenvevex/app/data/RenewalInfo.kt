package com.zenvevex.app.data

/** Informacion de renovacion. */
data class RenewalInfo(
    val situation: String,
    val canRenew: Boolean,
    val automatic: Boolean,
    val amountText: String,
    val days: Int,
    val dueDate: String,
    val name: String,
    val whatsapp: String,
    val instructions: String,
    val portal: String,
)
