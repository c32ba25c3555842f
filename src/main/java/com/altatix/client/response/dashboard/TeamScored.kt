package com.altatix.client.response.dashboard

/** One member's scores and rework facts. */
data class TeamScored(
    val authorId: String,
    val overall: Int?,
    val scores: List<TeamValue>,
    val written: Int,
    val reworkedShare: Int,
    val aiShare: Int,
    val note: String?,
)
