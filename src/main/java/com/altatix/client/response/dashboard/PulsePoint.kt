package com.altatix.client.response.dashboard

/** One bucket of the pulse: its start (ms), commits, people and lines. */
data class PulsePoint(
    val time: Long,
    val commits: Int,
    val people: Int,
    val added: Int,
    val removed: Int,
)
