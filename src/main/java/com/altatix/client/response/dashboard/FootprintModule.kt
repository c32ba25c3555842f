package com.altatix.client.response.dashboard

/** One module of an author's footprint: their commits of everyone's there, and their role. */
data class FootprintModule(
    val id: String,
    val label: String,
    val path: String?,
    val commits: Int,
    val areaCommits: Int,
    val share: Int,
    val role: String,
    val added: Int,
    val removed: Int,
)
