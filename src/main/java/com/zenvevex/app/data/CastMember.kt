/*
 * Immutable value holding one person's name, role and photo string.
 */
package com.zenvevex.app.data

data class CastMember(val name: String, val role: String, val photo: String)
