package com.altatix.client.response.dashboard

/** Files and lines of one age band: last touched between [from] and [until] days ago (no upper edge when null). */
data class AgeBucket(
    val label: String,
    val from: Int,
    val until: Int?,
    val files: Int,
    val lines: Int,
)
