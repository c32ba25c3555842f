package com.altatix.client.response.dashboard

/** Two files that change together; [strength] is a percent of the rarer one's changes. */
data class CoupledPair(
    val a: String,
    val b: String,
    val together: Int,
    val changesA: Int,
    val changesB: Int,
    val strength: Int,
)
