package com.altatix.client.response.dashboard

/** An area the team builds: its commits, authors, bus factor, top author and each member's commits. */
data class TeamArea(
    val id: String,
    val label: String,
    val path: String?,
    val commits: Int,
    val size: Int,
    val busFactor: Int,
    val top: String,
    val topName: String,
    val by: Map<String, Int>,
)
