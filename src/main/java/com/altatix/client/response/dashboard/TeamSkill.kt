package com.altatix.client.response.dashboard

/** A language, field or layer, with the lines each member wrote in it. */
data class TeamSkill(
    val kind: String,
    val id: String,
    val label: String,
    val lines: Map<String, Int>,
)
