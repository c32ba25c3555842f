package com.altatix.client.response.dashboard

/** One bucket of an author's activity; [total] is everyone's commits in it. */
data class AuthorPoint(
    val day: Long,
    val contributions: Int,
    val added: Int,
    val removed: Int,
    val total: Int,
)
