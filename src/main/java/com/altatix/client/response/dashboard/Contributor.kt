package com.altatix.client.response.dashboard

/** One contributor's commits and lines per bucket. */
data class Contributor(
    val person: Person,
    val commits: List<Int>,
    val added: List<Int>,
    val removed: List<Int>,
)
