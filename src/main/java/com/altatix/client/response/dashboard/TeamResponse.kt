package com.altatix.client.response.dashboard

/** The team report: members, areas, skills, overlapping pairs and suggested moves. */
data class TeamResponse(
    val covers: DashboardCoverage,
    val bucket: String,
    val buckets: List<Long>,
    val members: List<TeamMember>,
    val people: Int,
    val areas: List<TeamArea>,
    val skills: List<TeamSkill>,
    val pairs: List<TeamPair>,
    val moves: List<TeamMove>,
)
