package com.altatix.client.response.dashboard

/** One code file an author changed, scored by their changes, its dependents and its size. */
data class AuthorSpot(
    val path: String,
    val score: Long,
    val changes: Int,
    val allChanges: Int,
    val ownership: Int,
    val fanIn: Int,
    val lines: Int,
    val added: Int,
    val removed: Int,
    val authoredAlone: Boolean,
    val lastChanged: Long,
    val module: String,
    val layer: String,
)
