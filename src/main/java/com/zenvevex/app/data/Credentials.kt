/*
 * Immutable value of a base, user and pass, compared field by field.
 */
package com.zenvevex.app.data

data class Credentials(val base: String, val user: String, val pass: String)
