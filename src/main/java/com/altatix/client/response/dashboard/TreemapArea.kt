package com.altatix.client.response.dashboard

/** One module of the treemap: its lines and files, and the churn inside it. */
data class TreemapArea(
    val id: String,
    val label: String,
    val parent: String?,
    val lines: Int,
    val files: Int,
    val commits: Int,
    val added: Int,
    val removed: Int,
)
