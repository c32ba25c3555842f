package com.altatix.client.response.dashboard

/** One kind of work an author does: its share of their changed lines, files and lines. */
data class WorkKind(
    val id: String,
    val label: String,
    val share: Int,
    val files: Int,
    val added: Int,
    val removed: Int,
)
