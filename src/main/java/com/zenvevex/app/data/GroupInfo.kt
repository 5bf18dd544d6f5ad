package com.zenvevex.app.data

/** Grupo: nome, quantidade e capa. */
data class GroupInfo(val name: String, val count: Int, val cover: String)
