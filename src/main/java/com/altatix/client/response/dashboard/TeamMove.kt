package com.altatix.client.response.dashboard

/** A suggested move for the team: cover, overlap, load or spread. */
data class TeamMove(
    val kind: String,
    val title: String,
    val why: String,
    val people: List<String>,
    val areaId: String? = null,
    val areaLabel: String? = null,
    val areaPath: String? = null,
)
